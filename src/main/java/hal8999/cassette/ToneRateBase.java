/*
 * Shared speed handling for tone timings: the chosen multiplier is kept in speed for subclasses,
 * and cycle counts come from shifts on the tick count.
 */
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
	protected ToneRateBase(int[][] data, int mode,int sampleRate) {
		super(data, mode,sampleRate);
		multiplier =  2;
	}



	//////////////////////////////////////////////////////////////////////
	// public method
	//////////////////////////////////////////////////////////////////////

	protected final int setSpeedBits(int speed) {
		// Pulses per bit are the pattern length times speed, so a 4-entry pattern at speed 2 gives
		// 8.
		pulseCounts[0] = bitStreams[0].length * speed;
		pulseCounts[1] = bitStreams[1].length * speed;
		this.speed = speed;
		return speed;
	}



	public final int getSpaceCycles(int ticks) {
		// Equals ticks / 4 for non-negative input, so 100 ticks give 25; getMarkCycles gives ticks
		// / 2, so 50.
		return (ticks << 1) >>> 3;
	}




	public final int getMarkCycles(int ticks) {
		return (ticks << 1) >>> 2;
	}

}
