/*
 * Supplies tape and key input through the sound system. Each read or write takes a cassette sample
 * and adds its upper byte to a bit decoded from the key controller's scan of the sample's low bit.
 */
package t88;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.c80.ins8060.CassetteTapeReader;
import hal8999.c80.ins8060.KeyController;
import hal8999.c80.ins8060.KeyInputState;
import hal8999.emu.SoundSystem;

public final class CodeBoard extends SoundSystem {
    private CassetteTapeReader tapeReader;
    private KeyController teletype;
    private int lastValue;

    public CodeBoard(BoardConfig config, TapeFileExporter exporter, KeyInputState printerPort, CassetteTapeReader reader, KeyController controller) {
        super(config, exporter, printerPort);
        this.teletype = controller;
        int[] options = config.indexedTables[0][0];
        this.tapeReader = reader;
        // The reader is assigned before this call, because setValue forwards to it.
        this.setValue(0, options[0]);
    }

    public final int write(int cycles) {
        int sample = this.tapeReader.readSample();
        return (sample & 65280) + this.tapeReader.decodeBit(this.teletype.scan(cycles, sample & 1));
    }

    public final int read(int cycles) {
        int sample = this.tapeReader.readSample();
        // Only read caches its result, so available returns the last read and never a write.
        this.lastValue = (sample & 65280) + this.tapeReader.decodeBit(this.teletype.scan(cycles, sample & 1));
        return this.lastValue;
    }

    public final int available() {
        return this.lastValue;
    }

    /**
     * Only index 0 has an effect, and it sets the reader's tone.
     */
    public final void setValue(int index, int value) {
        switch(index) {
            case 0: {
                this.tapeReader.makeTone(value);
                break;
            }
        }
    }

    public final String getName(int index) {
        switch(index) {
            case 0: {
                return this.tapeReader.getMonitorTitle();
            }
            default: {
                return null;
            }
        }
    }
}
