/*
 * Generates the square-wave tables for a cassette channel and turns incoming tape levels back into
 * bits. The constructor sizes the shared periods tables from the sound rate and builds the
 * BitWriter decoder over them. makeTone fills three of the tables for a given amplitude. Each
 * decodeBit call returns one waveform sample, advances the wave position by one, and moves the
 * decoder's run-length state machine along.
 */
package hal8999.c80.ins8060;

import app.c80.BoardConfig;
import hal8999.emu.BitWriter;
import hal8999.emu.CassetteChannel;
import hal8999.cassette.CmuWriter;
import hal8999.cassette.ToneRate;

import java.io.File;

public final class CassetteTapeReader extends CassetteChannel {
	
	private int[][] periods;
	private BitWriter decoder;

	public final int makeTone(int level) {
		// Levels 1 to 5 become amplitudes 1024 up to 16384 (16384 >>> 4 down to >>> 0); zero or
		// negative levels are used unchanged.
		if(level > 0) level = 16384 >>> (5 - level);
		generateTone(periods[0], level, 0, false, 1);
		generateTone(periods[1], level, 1, false, 1);
		generateTone(periods[3], level, 1, false, 2);
		return level;
	}
	
	private static void generateTone(int[] tone, int bits, int low, boolean monaural, int cycles) {
		int high = bits | low;
		// 交差基準位相オフセットをPIとする
		double scale = 2.0d * Math.PI * cycles / tone.length;
		for(int i = 0; i < tone.length; i++) {
			double sine = Math.sin(scale * i + Math.PI);
			if(sine < -0.01) { // 明確な負の範囲
				tone[i] = low;
			}else if(sine > 0.01) {
				tone[i] = high;
			}else {
				// あいまいな範囲(ほぼゼロ交差)
				// cosの符号で切り出し
				if(Math.cos(scale * i + Math.PI) > 0) {
					tone[i] = high;
				}else {
					tone[i] = low;
				}
			}
		}
	}
	
	public CassetteTapeReader(BoardConfig config, int speedMode) {
		super(config, speedMode, 0x3fff, 0x0f, 0x7f);
		int rate = config.soundSettings[1];
		// 1200Hz波形データ群を作成
		int markLength = (int)Math.round(rate / (((speedMode == 1) ? 1210.0d : 1200.0d) * 2.0d));
		periods = CmuWriter.createTable(markLength << 1, markLength, 2);
		this.format = new ToneRate(this.periods, rate);
		this.decoder = new BitWriter(this, this.periods, this.format.decodeSpeed(speedMode), rate << 2);
	}
	
	// ビットに対応する波形サンプルを返し、パルス長からビット列を復元する
	public final int decodeBit(int value) {
		BitWriter decoder = this.decoder;
		int mask = (this.recordPath == null) ? 0 : 0xff00;
		// The input is inverted, so value 1 is bit 0 and value 0 is bit 1. The bit also picks
		// which waveform buffer supplies the sample.
		int bit = value ^ 1;
		int sample = mask & decoder.buffers[bit][decoder.wavePos];
		decoder.wavePos = (decoder.wavePos + 1) % decoder.length;
		// States: -2 waits for the first 1 after silence, -1 counts a leader of 1s, and 0 and 1
		// measure runs of the current bit and emit one bit per span samples.
		switch(decoder.state) {
		case -2:
			if(bit == 0) {
				decoder.zeroRun++;
				break;
			}
			decoder.state = -1;
			decoder.zeroRun = 0;
			decoder.oneRun = 1;
			break;
		case -1:
			if(bit != 0) {
				decoder.oneRun++;
				if(decoder.written > 0 && decoder.oneRun >= decoder.idleLength) {
					decoder.state = -2;
					decoder.zeroRun = 0;
					decoder.oneRun = 0;
					decoder.written = 0;
					decoder.deck.close();
				}
				break;
			}
			decoder.state = 0;
			decoder.zeroRun = 1;
			decoder.oneRun = 0;
			decoder.bitCount = -1;
			break;
		case 0:
			if(bit == 0) {
				// With span 8 and half 4, a 13-sample run of 0s emits a 0 at sample 8. If putBit
				// returns false, the counter drops to 0 and reaches 5 by the next 1, and since 5
				// >= 4 a second 0 is emitted then.
				if(++decoder.zeroRun >= decoder.span) {
					if(!decoder.putBit(0)) {
						decoder.zeroRun -= decoder.span;
					}
				}
				break;
			}
			if(decoder.zeroRun >= decoder.half) {
				decoder.putBit(0);
			}
			decoder.state = 1;
			decoder.zeroRun = 0;
			decoder.oneRun = 1;
			break;
		case 1:
			if(bit != 0) {
				if(++decoder.oneRun >= decoder.span) {
					if(!decoder.putBit(1)) {
						decoder.oneRun -= decoder.span;
						if(decoder.bitCount < 0) {
							decoder.state = -1;
							decoder.zeroRun = 0;
						}
					}
				}
				break;
			}
			if(decoder.oneRun >= decoder.half) {
				if(decoder.putBit(1)) {
					break;
				}
				if(decoder.bitCount < 0) {
					decoder.state = -1;
					decoder.zeroRun = 1;
					decoder.oneRun = 0;
					break;
				}
			}
			decoder.state = 0;
			decoder.zeroRun = 1;
			decoder.oneRun = 0;
			break;
		default:
			break;
		}
		return sample;
	}
	
	@Override
	public final void reset() {
		super.reset();
		this.setRunning(false);
	}
	
	@Override
	public final File load(File file, int count) {
		return loadTrack(file, count);
	}
	
	public final int readSample() {
		if((this.track == null) || (this.paused)) return 0x1;
		return read(this.track.read());
	}
}
