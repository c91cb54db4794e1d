/*
 * Holds the counters and limits for reading bits from a cassette channel, and clear rearms it with
 * bitIndex -1 and empty counts.
 */
package hal8999.emu;

// 読込器(B)
public final class ReaderState {

	public CassetteChannel deck;
	public int threshold;

	public int oneCount;
	public int zeroCount;
	public int bitIndex;
	public int pending;

	public int zeroLimit;
	public int oneLimit;

	public final void clear () {
		oneCount = zeroCount = 0;
		bitIndex = -1;
		pending = 0;
	}

	// コンストラクタ
	public ReaderState (CassetteChannel cmt, int cycles, int threshold) {
		this();
		deck = cmt; this.threshold = threshold;
		// Both limits start at twice cycles, for example 8 for cycles 4.
		zeroLimit = oneLimit = cycles << 1;
		clear();
	}
	public ReaderState () {	}

}
