package t88;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.c80.ins8060.CassetteInput;
import hal8999.c80.ins8060.KeyInputState;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundSystem;

public final class ScanBoard extends SoundSystem implements EmulatorCallbacks {
    private int cyclesPerStep;
    private int state;
    private int outputLevel;
    private int count;
    public int flag;
    private int bitMask;
    private int lastValue;
    private CassetteInput board;

    public ScanBoard(BoardConfig config, TapeFileExporter channel, KeyInputState inputState, CassetteInput input) {
        super(config, channel, inputState);
        int clockRate = config.soundSettings[1];
        int[] options = config.indexedTables[0][0];
        this.cyclesPerStep = clockRate / 100;
        this.state = -1;
        this.board = input;
        this.setValue(0, options[0]);
    }

    public final void flush() {
        this.count = 0;
        this.state = -1;
        this.flag = 0;
        this.outputLevel = 0;
    }

    public final int write(int port) {
        int value;
        if(this.state == -1) {
            value = 0;
        }
        else {
            if(this.state == 0) {
                int sample = this.board.nextSample();
                this.flag = sample & 16;
                value = sample & 65280;
            }
            else {
                value = this.outputLevel;
            }

            // Stop once the step has run out
            if(++this.count > this.cyclesPerStep) {
                this.state = -1;
                this.board.setRunning(false);
            }
        }

        return value;
    }

    public final int read(int port) {
        int value;
        if(this.state == -1) {
            value = 0;
        }
        else {
            if(this.state == 0) {
                int sample = this.board.nextSample();
                this.flag = sample & 16;
                value = sample & 65280;
            }
            else {
                value = this.outputLevel;
            }

            if(++this.count > this.cyclesPerStep) {
                this.state = -1;
                this.board.setRunning(false);
            }
        }

        this.lastValue = value;
        return this.lastValue;
    }

    public final int available() {
        return this.lastValue;
    }

    public final int readSerialInput() {
        if(this.state != 0) {
            this.state = 0;
            this.board.setRunning(true);
        }

        this.count = 0;
        return this.board.takePending();
    }

    public final void signalHalt() {
        if(this.state == 0) {
            return;
        }

        if(this.state == -1) {
            this.state = 1;
            this.board.setRunning(true);
        }

        this.board.feedLevel(this.count);
        this.count = 0;
        int level = 0;
        if(this.outputLevel == 0) {
            level = this.bitMask;
        }

        this.outputLevel = level;
    }

    public final void setValue(int index, int value) {
        switch(index) {
            case 0: {
                this.bitMask = this.board.makeTone(value);
                break;
            }
        }
    }

    public final String getName(int index) {
        switch(index) {
            case 0: {
                return this.board.getMonitorTitle();
            }
            default: {
                return null;
            }
        }
    }
}
