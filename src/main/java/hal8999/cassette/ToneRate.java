/*
 * Tone timing whose speed multiplier is chosen from a 5-bit type code through speedFromCode,
 * starting at code 5 (multiplier 2) and reporting two stop bits only at multiplier 11.
 */
package hal8999.cassette;

public final class ToneRate extends ToneRateBase {

	//////////////////////////////////////////////////////////////////////
	// コンストラクター
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	コンストラクター
	*/
	/*-------------------------------------------------------*/
	public ToneRate(int[][] data, int sampleRate) {
		super(data, 0,sampleRate);
		setSpeedBits(speedFromCode(5, 2));
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	private static int speedFromCode(int typeBits, int defaultValue) {
		// Only the low five bits count, so 0x23 reads as 3 and gives 8; unlisted codes give
		// defaultValue.
		switch (typeBits & 0x1F) {
		case 1: return 11;
		case 3: return 8;
		case 4: return 4;
		case 5: return 2;
		case 6: return 1;
		default: return defaultValue;
		}
	}



	public final int selectSpeed(int typeBits, int defaultValue) {
		return setSpeedBits(speedFromCode(typeBits, defaultValue));
	}



	public final int getStopBits() {
		return (speed == 11) ? 2 : 1;
	}



	/*-------------------------------------------------------*/
	/**
	*	typeBits : ピット長《Bit 0～4有効・用途相違》
	*/
	/*-------------------------------------------------------*/
	public final int decodeSpeed(int typeBits) {
		// Looks up the multiplier without changing pulseCounts, and falls back to 2.
		return speedFromCode(typeBits, 2);
	}



}
