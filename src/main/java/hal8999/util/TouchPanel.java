/*
 * Maps points on a width by height panel to rectangular areas. Each area has a key-code value and
 * a label, held in three parallel lists under the same index. findArea turns a point into that
 * index, which getKeyCodes and getLabel then use.
 */
package hal8999.util;

import java.util.ArrayList;

/**
 * タッチパネル: width x height の座標上の矩形領域とキーコード・ラベル
 * 重なった領域は後から加えたものが優先
 */
public class TouchPanel {

	private final int width, height;
	private final ArrayList<int[]> areas = new ArrayList<int[]>();
	private final ArrayList<Long> codes = new ArrayList<Long>();
	private final ArrayList<String> labels = new ArrayList<String>();

	public TouchPanel(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void clear() {
		// All three lists are emptied together so their indexes stay aligned.
		areas.clear();
		codes.clear();
		labels.clear();
	}

	/** codes は最大4つの16ビットのキーコード(最初のコードが下位) */
	public void addArea(int x1, int y1, int x2, int y2, long codes, String label) {
		areas.add(new int[] { x1, y1, x2, y2 });
		this.codes.add(codes);
		labels.add(label);
	}

	/** (x,y) を含む領域の番号、無ければ -1 */
	public int findArea(int x, int y) {
		// Points outside the panel give -1 even when an area extends past the edge; both corners
		// of an area are inclusive.
		if (x < 0 || y < 0 || x >= width || y >= height)
			return -1;
		// The newest area is checked first: with (0,0,9,9) added before (5,5,14,14), point (7,7)
		// gives 1.
		for (int i = areas.size() - 1; i >= 0; i--) {
			int[] a = areas.get(i);
			if (x >= a[0] && x <= a[2] && y >= a[1] && y <= a[3])
				return i;
		}
		return -1;
	}

	public long getKeyCodes(int area) {
		// An index of -1 or one past the list makes ArrayList.get throw IndexOutOfBoundsException.
		return codes.get(area);
	}

	public String getLabel(int x, int y) {
		int i = findArea(x, y);
		return i < 0 ? null : labels.get(i);
	}
}
