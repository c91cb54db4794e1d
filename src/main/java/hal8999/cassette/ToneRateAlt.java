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
	public ToneRateAlt(int[][] data, int rate) {
		super(data, 0,rate);
		setSpeedBits(speedFromCode(12, 4));
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	private static int speedFromCode(int rate, int defaultValue) {
		switch (rate & 0x1F) {
		case 11: return 8;
		case 12: return 4;
		case 13: return 2;
		case 14: return 1;
		default: return defaultValue;
		}
	}



	public final int selectSpeed(int rate, int defaultValue) {
		return setSpeedBits(speedFromCode(rate, defaultValue));
	}



	private int setSpeedBits(int rate) {
		pulseCounts[0] = bitStreams[0].length * rate;
		pulseCounts[1] = bitStreams[1].length * rate;
		this.speed = rate;
		return rate;
	}




	public final int getByteCount(int bitCount) {
		return (bitCount * 5) / 48;		//  *10/96 == *5/48
	}



	public final int getHalfCount(int bitCount) {
		return (bitCount * 5) / 24;		//  *10/48 == *5/24
	}




	public final int getChannels() {
		return (speed == 1) ? 2 : 2;
	}



	/*-------------------------------------------------------*/
	/**
	*	rate
	*/
	/*-------------------------------------------------------*/
	public final int decodeSpeed(int rate) {
		return speedFromCode(rate, 4);
	}



}
