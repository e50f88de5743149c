// Stand-in for AE2's ScreenStyle: a shape only.
package appeng.client.gui.style;

public class ScreenStyle {
}
