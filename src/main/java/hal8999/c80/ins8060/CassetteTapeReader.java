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

	public final int setPhase(int buffered) {
		if(buffered > 0) buffered = 16384 >>> (5 - buffered);
		generateTone(periods[0], buffered, 0, false, 1);
		generateTone(periods[1], buffered, 1, false, 1);
		generateTone(periods[3], buffered, 1, false, 2);
		return buffered;
	}
	
	private static void generateTone(int[] tone, int phase, int infrasonic, boolean monaural, int hz_300to400) {
		int range = phase | infrasonic;
		// 交差基準位相オフセットをPIとする
		double l = 2.0d * Math.PI * hz_300to400 / tone.length;
		for(int i = 0; i < tone.length; i++) {
			double a = Math.sin(l * i + Math.PI);
			if(a < -0.01) { // 明確な負の範囲
				tone[i] = infrasonic;
			}else if(a > 0.01) {
				tone[i] = range;
			}else {
				// あいまいな範囲(ほぼゼロ交差)
				// cosの符号で切り出し
				if(Math.cos(l * i + Math.PI) > 0) {
					tone[i] = range;
				}else {
					tone[i] = infrasonic;
				}
			}
		}
	}
	
	public CassetteTapeReader(BoardConfig config, int speedMode) {
		super(config, speedMode, 0x3fff, 0x0f, 0x7f);
		int rate = config.soundSettings[1];
		// 1200Hz波形データ群を作成
		int lff = (int)Math.round(rate / (((speedMode == 1) ? 1210.0d : 1200.0d) * 2.0d));
		periods = CmuWriter.createTable(lff << 1, lff, 2);
		this.format = new ToneRate(this.periods, rate);
		this.decoder = new BitWriter(this, this.periods, this.format.decodeSpeed(speedMode), rate << 2);
	}
	
	// ビットに対応する波形サンプルを返し、パルス長からビット列を復元する
	public final int decodeBit(int value) {
		BitWriter decoder = this.decoder;
		int mask = (this.recordPath == null) ? 0 : 0xff00;
		int bit = value ^ 1;
		int sample = mask & decoder.buffers[bit][decoder.extra];
		decoder.extra = (decoder.extra + 1) % decoder.length;
		switch(decoder.state) {
		case -2:
			if(bit == 0) {
				decoder.runCount++;
				break;
			}
			decoder.state = -1;
			decoder.runCount = 0;
			decoder.runLength = 1;
			break;
		case -1:
			if(bit != 0) {
				decoder.runLength++;
				if(decoder.written > 0 && decoder.runLength >= decoder.index) {
					decoder.state = -2;
					decoder.runCount = 0;
					decoder.runLength = 0;
					decoder.written = 0;
					decoder.deck.close();
				}
				break;
			}
			decoder.state = 0;
			decoder.runCount = 1;
			decoder.runLength = 0;
			decoder.bitCount = -1;
			break;
		case 0:
			if(bit == 0) {
				if(++decoder.runCount >= decoder.span) {
					if(!decoder.putBit(0)) {
						decoder.runCount -= decoder.span;
					}
				}
				break;
			}
			if(decoder.runCount >= decoder.half) {
				decoder.putBit(0);
			}
			decoder.state = 1;
			decoder.runCount = 0;
			decoder.runLength = 1;
			break;
		case 1:
			if(bit != 0) {
				if(++decoder.runLength >= decoder.span) {
					if(!decoder.putBit(1)) {
						decoder.runLength -= decoder.span;
						if(decoder.bitCount < 0) {
							decoder.state = -1;
							decoder.runCount = 0;
						}
					}
				}
				break;
			}
			if(decoder.runLength >= decoder.half) {
				if(decoder.putBit(1)) {
					break;
				}
				if(decoder.bitCount < 0) {
					decoder.state = -1;
					decoder.runCount = 1;
					decoder.runLength = 0;
					break;
				}
			}
			decoder.state = 0;
			decoder.runCount = 1;
			decoder.runLength = 0;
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
		if((this.track == null) || (this.monitor)) return 0x1;
		int value = this.track.read();
		return read(value);
	}
}
