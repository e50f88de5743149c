// Stand-in for AE2's UnsuitableCpus: why no CPU could take a job.
package appeng.api.networking.crafting;

public record UnsuitableCpus(int offline, int busy, int tooSmall, int excluded) {
}
