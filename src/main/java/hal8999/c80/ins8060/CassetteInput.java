/*
 * Emulates a cassette input channel that uses 500 Hz and 1000 Hz square-wave tables. nextSample
 * turns tape samples into sound bits plus a level flag that lags by one edge, and raises a pending
 * edge marker that takePending clears. feedLevel sorts pulse lengths against a threshold into bits
 * and writes each framed byte to the deck. makeTone rebuilds both tables, and logStart clears the
 * decoder before logging starts.
 */
package hal8999.c80.ins8060;

import app.c80.BoardConfig;
import hal8999.cassette.CmuWriter;
import hal8999.cassette.ToneRateAlt;
import hal8999.emu.CassetteChannel;
import hal8999.emu.ReaderState;

public final class CassetteInput extends CassetteChannel
{

	private int[][] buffers;

	private int pending;
	private int lastBitFlag;
	private int prevFlag;
	private int bitFlag;

	private ReaderState decoder;

	/**
	 * Fills one period with low in the first half and high in the second; samples within 0.01 of a
	 * zero crossing are settled by the cosine. For example, length 8 gives four low values, then
	 * four high.
	 */
	private static void fillSquareWave(int[] out, int bits, int low, boolean inverted)
	{
		final int high = bits | low;
		final double scale = Math.PI * 2.0 / out.length;

		for(int i = 0 ; i < out.length ; i++)
		{
			final double v = Math.sin((i * scale) + Math.PI);
			if(v < -0.01)
				out[i] = low;
			else if(v > 0.01)
				out[i] = high;
			else
			{
				final double w = Math.cos((i * scale) + Math.PI);

				if(w > 0.0)
					out[i] = high;
				else
					out[i] = low;
			}
		}
	}

	public CassetteInput(BoardConfig config)
	{
		super(config, 12);

		final int sampleRate = config.soundSettings[1];

		// At 48000 Hz this gives 96 samples for a 500 Hz period and 48 for a 1000 Hz period.
		final int spaceLength = (int)Math.round(sampleRate / 500.0);
		final int markLength = (int)Math.round(sampleRate / 1000.0);

		buffers = CmuWriter.createTable(spaceLength, markLength, 1);

		format = new ToneRateAlt(buffers, sampleRate);

		// Pulses longer than 55% of the mean period count as long: (96+48)*55/200 = 39.
		final int threshold = (spaceLength + markLength) * 55 / 200;

		decoder = new ReaderState(this, format.decodeSpeed(12), threshold);
	}

	public final int nextSample()
	{
		if((track != null) && !paused)
			return decodeFlags(read(track.read()));
		else
			return decodeFlags(0);
	}

	private int decodeFlags(int v)
	{
		final int sound = v & 0xff00;
		final int flag;

		// Only a change in bit 0x80 is an edge, and the flag returned is the one captured at the
		// previous edge.
		if((flag = (v & 0x0080)) != prevFlag)
		{
			pending = 0x80;

			lastBitFlag = bitFlag;

			bitFlag = (v & 0x0010);

			prevFlag = flag;
		}
		return sound | lastBitFlag;
	}

	public final int takePending()
	{
		final int _pending = pending;
		pending = 0;
		return _pending;
	}

	public final void feedLevel(final int length)
	{
		final ReaderState rd = decoder;

		// A pulse whose length differs from the current run resets that run and is itself dropped.
		if(length > rd.threshold)
		{
			if(rd.oneCount > 0)
			{
				rd.oneCount = 0;
				return;
			}
			if(++rd.zeroCount == rd.zeroLimit)
			{
				rd.bitIndex++;
				rd.zeroCount = 0;
			}
		}
		else
		{
			if(rd.zeroCount > 0)
			{
				rd.zeroCount = 0;
				return;
			}
			// Short pulses are ignored until long ones have moved bitIndex off -1.
			if(rd.bitIndex == -1)
				return;

			if(++rd.oneCount == rd.oneLimit)
			{
				rd.pending |= (1 << rd.bitIndex);
				rd.bitIndex++;
				rd.oneCount = 0;
			}
		}
		// Bit 8 set means a one-valued stop bit after eight data bits, so the low byte is
		// complete.
		if((rd.bitIndex >= 9) && ((rd.pending & 0x100) != 0))
		{
			final int b = (rd.pending & 0xff);
			rd.clear();
			rd.deck.write(b);
		}
	}

	public final int makeTone(final int level)
	{
		// For level 1 to 5 this is 0x4000 >>> (5 - level), so level 3 gives 0x1000; zero or
		// negative levels pass through unchanged.
		final int amplitude = (level > 0) ? (0x4000 >>> 5 - level) : level;
		final int v = amplitude | 0x0080;
		fillSquareWave(buffers[0], v, 0x00, false);
		fillSquareWave(buffers[1], v, 0x10, false);
		return v;
	}

	public final void reset()
	{
		super.reset();
		setRunning(false);
	}

	public final void logStart()
	{
		decoder.clear();
		super.logStart();
	}
}
