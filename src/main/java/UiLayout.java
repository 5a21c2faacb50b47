/**
 * Holds shared mutable menu state (selection, top, height, scroll), set in a static block, plus
 * constant tables for four buttons and their sound ids.
 */
public final class UiLayout {

	public static int selectedIndex;
	public static int menuTop;
	public static int menuHeight;
	public static int scrollOffset;
	public static final int[] soundIds = new int[]{'\u0228', '\u0229', '\u0228', '\u0229'};
	public static final int[][] buttonBounds = new int[][]{{0,65,20,20,0xffcc00}, {0, 105, 20, 20,  0xffcc00}, {210, 65, 20, 20,  0xffcc00},{210, 105, 20, 20,  0xffcc00}};//x,y,w,h,color
	static {
		selectedIndex= 0;
		menuTop= 31;
		menuHeight= 124;
		scrollOffset= 0;
	}
}
