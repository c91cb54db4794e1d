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
	private int lastValue2;
	private int prevFlag;
	private int bitFlag;

	private ReaderState decoder;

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

		final int half = (int)Math.round(sampleRate / 500.0);
		final int full = (int)Math.round(sampleRate / 1000.0);

		buffers = CmuWriter.createTable(half, full, 1);

		format = new ToneRateAlt(buffers, sampleRate);

		final int idleOffset = (half + full) * 55 / 200;

		decoder = new ReaderState(this, format.decodeSpeed(12), idleOffset);
	}

	public final int nextSample()
	{
		if((track != null) && !monitor)
			return decodeFlags(read(track.read()));
		else
			return decodeFlags(0);
	}

	private int decodeFlags(int v)
	{
		final int v2 = v & 0xff00;
		final int flag;

		if((flag = (v & 0x0080)) != prevFlag)
		{
			pending = 0x80;

			lastValue2 = bitFlag;

			bitFlag = (v & 0x0010);

			prevFlag = flag;
		}
		return v2 | lastValue2;
	}

	public final int takePending()
	{
		final int _pending = pending;
		pending = 0;
		return _pending;
	}

	public final void feedLevel(final int level)
	{
		final ReaderState rd = decoder;

		if(level > rd.slot)
		{
			if(rd.phase > 0)
			{
				rd.phase = 0;
				return;
			}
			if(++rd.level == rd.sampleCount)
			{
				rd.lastBit++;
				rd.level = 0;
			}
		}
		else
		{
			if(rd.level > 0)
			{
				rd.level = 0;
				return;
			}
			if(rd.lastBit == -1)
				return;

			if(++rd.phase == rd.sampleLimit)
			{
				rd.pending |= (1 << rd.lastBit);
				rd.lastBit++;
				rd.phase = 0;
			}
		}
		if((rd.lastBit >= 9) && ((rd.pending & 0x100) != 0))
		{
			final int b = (rd.pending & 0xff);
			rd.clear();
			rd.deck.write(b);
		}
	}

	public final int makeTone(final int baud)
	{
		final int baudRate = (baud > 0) ? (0x4000 >>> 5 - baud) : baud;
		final int v = baudRate | 0x0080;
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
