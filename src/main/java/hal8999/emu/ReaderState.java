package hal8999.emu;

// 読込器(B)
public final class ReaderState {

	public CassetteChannel deck;
	public int slot;

	public int phase;
	public int level;
	public int lastBit;
	public int pending;

	public int sampleCount;
	public int sampleLimit;

	public final void clear () {
		phase = level = 0;
		lastBit = -1;
		pending = 0;
	}

	// コンストラクタ
	public ReaderState (CassetteChannel cmt, int cnt, int slot) {
		this();
		deck = cmt; this.slot = slot;
		sampleCount = sampleLimit = cnt << 1;
		clear();
	}
	public ReaderState () {	}

}
