package hal8999.cassette;

public abstract class ToneTiming {

	//////////////////////////////////////////////////////////////////////
	// DECLARE VARIABLES
	//////////////////////////////////////////////////////////////////////

	public final int			mode;

	public final int[][]		bitStreams;

	public final int[]			headerTimes;
	public final int[]			trailerTimes;

	protected final int[]		pulseCounts		= new int[2];

	private static final String[] MOD_ID = {"FSK - 1200Hz / 2400Hz (KCS)",
												"FSK - 1800Hz / 3600Hz (KCSx3/2)",
												"FSK - 2400Hz / 4800Hz (KCSx2)",
												"FSK - \u2007500Hz / 1000Hz (ORANGE)",
												"FSK - 2400Hz / 1200Hz (PWM)",
												"ASK - 2400Hz (ToneBurst)", };
	private final int						sampleRate;





	//////////////////////////////////////////////////////////////////////
	// コンストラクター
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	コンストラクター
	*/
	/*-------------------------------------------------------*/
	public ToneTiming(int[][] data, int mode,int sampleRate) {
		bitStreams		= new int[2][];			// 0/1bit pattern
		bitStreams[0]	= data[2];
		bitStreams[1]	= data[3];
		headerTimes		= data[0];
		trailerTimes	= data[1];
		this.mode		= mode;
		this.sampleRate=sampleRate;
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	public abstract int selectSpeed(int typeBits, int defaultValue);


	public abstract int getByteCount(int bitCount);



	public abstract int getHalfCount(int bitCount);

	

	/*-------------------------------------------------------*/
	/**
	*	サンプリング周波数に合わせて位置をスケーリングする
	*/
	/*-------------------------------------------------------*/
	public final int scaleSample(int samplePosition) {
		return sampleRate / 50 * samplePosition / 96;
	}



	public abstract int getChannels();



	public abstract int decodeSpeed(int typeBits);



}
