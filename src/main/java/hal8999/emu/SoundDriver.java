/*
 * Turns the sound system's output into signed 16-bit little-endian mono samples for a Java Sound
 * line. play turns elapsed cycles into samples, taking one every chunk cycles with chunk sizes
 * rotating through chunkTable, and buffers them; writeSamples hands the buffer to the line.
 */
package hal8999.emu;

import hal8999.util.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Java Sound の出力ライン。ラインが開けたときはエミュレーションの速度をこれに合わせ、
 * 開けないときは isActive() が false となり、スリープで速度を合わせる。
 */
public final class SoundDriver extends SoundInterface {
	private SourceDataLine line;
	private final byte[] samples;
	private int count;
	private int volume = 5;

	public SoundDriver(EmulatorConfig settings, SoundSystem system) {
		super(settings, system);
		// The buffer holds smoothMs of samples, at least 2, at two bytes each; for example, 44100
		// Hz and 20 ms gives 882 samples or 1764 bytes.
		samples = new byte[Math.max(2, rate * smoothMs / 1000) << 1];
		try {
			AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
			line = AudioSystem.getSourceDataLine(format);
			// The line's buffer is four times the local buffer.
			line.open(format, samples.length << 2);
			line.start();
		} catch (Exception e) {
			Log.warn("SoundIF", "no output : " + e);
			line = null;
		}
		enabled = line != null;
	}

	public boolean isActive() {
		return line != null;
	}

	public int play(int cycles) {
		state += cycles;
		while (state >= chunk) {
			// Only the high byte of the value read is kept, then scaled by volume/5, so 5 is full
			// level and 0 is silent.
			int v = (system.read(chunk) & 0xff00) * volume / 5;
			// Once the buffer is full, further samples are dropped until writeSamples empties it.
			if (count < samples.length) {
				samples[count++] = (byte) v;
				samples[count++] = (byte) (v >> 8);
			}
			state -= chunk;
			chunk = chunkTable[chunkIndex];
			chunkIndex = (chunkIndex + 1) % chunkTable.length;
		}
		return cycles;
	}

	public void writeSamples() throws InterruptedException {
		if (count == 0) return;
		line.write(samples, 0, count);
		count = 0;
	}

	/** 音量 0..5 */
	public void setVolume(int level) {
		volume = Math.max(0, Math.min(5, level));
	}

	protected void reset() {
		count = 0;
		state = 0;
		if (line != null) line.flush();
	}

	public void awaitIdle() {
		if (line != null) line.drain();
	}

	public void exit() {
		if (line != null) line.close();
	}
}
