package net.neoforged.fml.loading.mixin;

import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Starts the game once for the whole test run (Mixin, then the mod's lifecycle) and makes JUnit
 * load every test class through the mixin class loader, so tests see the mixins applied.
 */
public final class MixinLauncherInterceptor implements LauncherInterceptor {
    private final ClassLoader loader;

    public MixinLauncherInterceptor() throws Exception {
        loader = MixinBoot.boot();
        Class.forName("net.neoforged.fml.loading.StandInLoader", true, loader).getMethod("load").invoke(null);
    }

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {
    }
}
