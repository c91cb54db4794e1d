/*
 * Tone timing built directly on ToneTiming, with its own speed state. Codes 11 to 14 pick
 * multipliers 8, 4, 2 or 1, starting at code 12, and the cycle counts scale ticks by 10/96 and
 * 10/48.
 */
package hal8999.cassette;

public final class ToneRateAlt extends ToneTiming {

	//////////////////////////////////////////////////////////////////////
	// Variable
	//////////////////////////////////////////////////////////////////////

	private int		speed;



	//////////////////////////////////////////////////////////////////////
	// コンストラクター
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	コンストラクター
	*/
	/*-------------------------------------------------------*/
	public ToneRateAlt(int[][] data, int sampleRate) {
		super(data, 0,sampleRate);
		setSpeedBits(speedFromCode(12, 4));
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	private static int speedFromCode(int typeBits, int defaultValue) {
		switch (typeBits & 0x1F) {
		case 11: return 8;
		case 12: return 4;
		case 13: return 2;
		case 14: return 1;
		default: return defaultValue;
		}
	}



	public final int selectSpeed(int typeBits, int defaultValue) {
		return setSpeedBits(speedFromCode(typeBits, defaultValue));
	}



	/**
	 * Scales each bit pattern's length by the multiplier to give pulses per bit, so a 4-entry
	 * pattern at speed 4 gives 16.
	 */
	private int setSpeedBits(int speed) {
		pulseCounts[0] = bitStreams[0].length * speed;
		pulseCounts[1] = bitStreams[1].length * speed;
		this.speed = speed;
		return speed;
	}




	public final int getSpaceCycles(int ticks) {
		// Multiplying before dividing keeps precision: 96 ticks give 10 cycles.
		return (ticks * 5) / 48;		//  *10/96 == *5/48
	}



	public final int getMarkCycles(int ticks) {
		// 48 ticks give 10 cycles.
		return (ticks * 5) / 24;		//  *10/48 == *5/24
	}




	public final int getStopBits() {
		return (speed == 1) ? 2 : 2;
	}



	/*-------------------------------------------------------*/
	/**
	*	typeBits
	*/
	/*-------------------------------------------------------*/
	public final int decodeSpeed(int typeBits) {
		// Same lookup as selectSpeed, but it leaves the state untouched and defaults to 4.
		return speedFromCode(typeBits, 4);
	}



}
