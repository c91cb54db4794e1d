/*
 * Holds the waveform and bit-pattern arrays plus a sample rate, and declares the speed and
 * cycle-count operations that subclasses supply. The constructor takes data in a fixed order:
 * index 0 is the space wave, 1 the mark wave, and 2 and 3 become bitStreams[0] and bitStreams[1].
 * The arrays are stored by reference, not copied.
 */
package hal8999.cassette;

public abstract class ToneTiming {

	//////////////////////////////////////////////////////////////////////
	// DECLARE VARIABLES
	//////////////////////////////////////////////////////////////////////

	public final int			mode;

	public final int[][]		bitStreams;

	public final int[]			spaceWave;
	public final int[]			markWave;

	/**
	 * Pulse counts for bitStreams[0] and bitStreams[1], filled by subclasses from the pattern
	 * lengths and the speed multiplier.
	 */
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
		spaceWave		= data[0];
		markWave		= data[1];
		this.mode		= mode;
		this.sampleRate=sampleRate;
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	public abstract int selectSpeed(int typeBits, int defaultValue);


	public abstract int getSpaceCycles(int ticks);



	public abstract int getMarkCycles(int ticks);

	

	/*-------------------------------------------------------*/
	/**
	*	サンプリング周波数に合わせて位置をスケーリングする
	*/
	/*-------------------------------------------------------*/
	public final int scaleSample(int ticks) {
		// Divides by 50 first, so at 48000 Hz the factor is 960 per 96 ticks: 96 ticks map to 960
		// samples and 48 ticks to 480.
		return sampleRate / 50 * ticks / 96;
	}



	public abstract int getStopBits();



	public abstract int decodeSpeed(int typeBits);



}
