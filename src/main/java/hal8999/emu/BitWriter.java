/*
 * Collects bits least significant first into bytes and passes each finished byte to the cassette
 * channel, closing the channel when a byte ends with a zero bit.
 */
package hal8999.emu;

// 記録器(B)
public final class BitWriter {

	public CassetteChannel deck;
	public int idleLength;
	public int length, wavePos;
	public int half, span;
	public int[][] buffers;

	public int state;
	public int zeroRun;
	public int oneRun;
	public int written;

	public int bitCount;
	private int buffer;


	private void clear () {
		zeroRun = 0;
		oneRun = 0;
		written = 0;

		state = -2;
		buffer = 0;
	}

	public final boolean putBit (int bit) {
		if(bitCount < 0) {
			buffer = 0;
			bitCount = 0;
			return false;
		}
		if(bitCount < 8) {
			buffer |= (bit << bitCount);
			bitCount++;
			return false;
		}
		// On the ninth bit, zero closes the deck and resets the counters, while one writes the
		// byte and rearms for a new leading bit.
		if(bit == 0) {
			deck.close();
			this.clear();
			return true;}

		deck.write(buffer);
		written++;
		bitCount = -1;

		return false;
	}

	public BitWriter (CassetteChannel deck, int[][] table, int cycles, int idleLength) {
		this();

		this.deck = deck;
		this.idleLength = idleLength;
		buffers = new int[2][];
		buffers[0] = table[2];
		buffers[1] = table[3];

		length = buffers[0].length;
		// With cycles 3 and an 8-entry table, span is 24 and half is 12.
		span = length * cycles;
		half = span / 2;

		clear();
	}
	public BitWriter () {}

}
