package hal8999.cassette;

public abstract class ToneRateBase extends ToneTiming {

	//////////////////////////////////////////////////////////////////////
	// DECLARE VARIABLES
	//////////////////////////////////////////////////////////////////////

	private final int		multiplier;
	protected int			speed;




	//////////////////////////////////////////////////////////////////////
	// コンストラクター
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	コンストラクター
	*/
	/*-------------------------------------------------------*/
	protected ToneRateBase(int[][] data, int mode,int rate) {
		super(data, mode,rate);
		multiplier =  2;
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	protected final int setSpeedBits(int rate) {
		pulseCounts[0] = bitStreams[0].length * rate;
		pulseCounts[1] = bitStreams[1].length * rate;
		this.speed = rate;
		return rate;
	}



	public final int getByteCount(int bitCount) {
		return (bitCount << 1) >>> 3;
	}




	public final int getHalfCount(int bitCount) {
		return (bitCount << 1) >>> 2;
	}

}
