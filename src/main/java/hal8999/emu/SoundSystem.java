/*
 * Default sound back end whose hooks do nothing and report 0 or null, so subclasses override only
 * what they need; the constructor copies the rate and keeps the exporter and the printer port that
 * SoundInterface.setChannel wires boards into.
 */
package hal8999.emu;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.KeyInputState;
import hal8999.c80.ins8060.TapeFileExporter;

public abstract class SoundSystem {
	public int rate;
	public TapeFileExporter exporter;
	public KeyInputState printerPort;

	public void flush() {}

	public int write(int cycles) {
		return 0;
	}
	public int read(int cycles) {
		return 0;
	}
	public int available() {
		return 0;
	}
	public void setValue(int index, int value) {}

	public String getName(int index) {
		return null;
	}

	public final String getBoardName() {
		return "SYS : == NC ==";
	}
	public SoundSystem(BoardConfig settings, TapeFileExporter exporter, KeyInputState printerPort) {
		super();
		this.rate = settings.soundSettings[1];
		this.exporter = exporter;
		this.printerPort = printerPort;
	}
}
