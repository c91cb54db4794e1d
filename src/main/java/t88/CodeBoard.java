package t88;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.c80.ins8060.CassetteTapeReader;
import hal8999.c80.ins8060.KeyController;
import hal8999.c80.ins8060.KeyInputState;
import hal8999.emu.SoundSystem;

public final class CodeBoard extends SoundSystem {
    private CassetteTapeReader keyboard;
    private KeyController keyMap;
    private int lastValue;

    public CodeBoard(BoardConfig config, TapeFileExporter channel, KeyInputState inputState, CassetteTapeReader reader, KeyController controller) {
        super(config, channel, inputState);
        this.keyMap = controller;
        int[] cfg = config.soundSettings;
        int[] options = config.indexedTables[0][0];
        this.keyboard = reader;
        this.setValue(0, options[0]);
    }

    public final int write(int port) {
        int sample = this.keyboard.readSample();
        return (sample & 65280) + this.keyboard.decodeBit(this.keyMap.scan(port, sample & 1));
    }

    public final int read(int port) {
        int sample = this.keyboard.readSample();
        this.lastValue = (sample & 65280) + this.keyboard.decodeBit(this.keyMap.scan(port, sample & 1));
        return this.lastValue;
    }

    public final int available() {
        return this.lastValue;
    }

    public final void setValue(int index, int value) {
        switch(index) {
            case 0: {
                this.keyboard.makeTone(value);
                break;
            }
        }
    }

    public final String getName(int index) {
        switch(index) {
            case 0: {
                return this.keyboard.getMonitorTitle();
            }
            default: {
                return null;
            }
        }
    }
}
