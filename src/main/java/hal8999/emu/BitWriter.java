package hal8999.emu;

// 記録器(B)
public final class BitWriter {

	public CassetteChannel deck;
	public int index;
	public int length, extra;
	public int half, span;
	public int[][] buffers;

	public int state;
	public int runCount;
	public int runLength;
	public int written;

	public int bitCount;
	private int buffer;


	private void clear () {
		runCount = 0;
		runLength = 0;
		written = 0;

		state = -2;
		buffer = 0;
	}

	public final boolean putBit (int content) {
		if(bitCount < 0) {
			buffer = 0;
			bitCount = 0;
			return false;
		}
		if(bitCount < 8) {
			buffer |= (content << bitCount);
			bitCount++;
			return false;
		}
		if(content == 0) {
			deck.close();
			this.clear();
			return true;}

		deck.write(buffer);
		written++;
		bitCount = -1;

		return false;
	}

	public BitWriter (CassetteChannel deck, int[][] spectrum, int extra, int index) {
		this();

		this.deck = deck;
		this.index = index;
		buffers = new int[2][];
		buffers[0] = spectrum[2];
		buffers[1] = spectrum[3];

		length = buffers[0].length;
		span = length * extra;
		half = span / 2;

		clear();
	}
	public BitWriter () {}

}
