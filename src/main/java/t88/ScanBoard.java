/*
 * Moves cassette data through the sound system with a three-state machine in state: -1 is idle, 0
 * reads the cassette and 1 produces a square wave. read and write each return one sample. If more
 * than samplesPerStep samples pass without a new call to readSerialInput or signalHalt, the board
 * returns to idle and stops the cassette.
 */
package t88;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.c80.ins8060.CassetteInput;
import hal8999.c80.ins8060.KeyInputState;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundSystem;

public final class ScanBoard extends SoundSystem implements EmulatorCallbacks {
    private int samplesPerStep;
    private int state;
    private int outputLevel;
    private int count;
    public int flag;
    private int bitMask;
    private int lastValue;
    private CassetteInput cassette;

    public ScanBoard(BoardConfig config, TapeFileExporter exporter, KeyInputState printerPort, CassetteInput input) {
        super(config, exporter, printerPort);
        int sampleRate = config.soundSettings[1];
        int[] options = config.indexedTables[0][0];
        // For example, a setting of 44100 gives a timeout of 441 samples.
        this.samplesPerStep = sampleRate / 100;
        this.state = -1;
        this.cassette = input;
        this.setValue(0, options[0]);
    }

    public final void flush() {
        this.count = 0;
        this.state = -1;
        this.flag = 0;
        this.outputLevel = 0;
    }

    public final int write(int cycles) {
        int value;
        if(this.state == -1) {
            value = 0;
        }
        else {
            if(this.state == 0) {
                int sample = this.cassette.nextSample();
                // Bit 4 of the sample is kept in the public flag as 16 or 0, and the upper byte
                // becomes the output.
                this.flag = sample & 16;
                value = sample & 65280;
            }
            else {
                value = this.outputLevel;
            }

            // Stop once the step has run out
            if(++this.count > this.samplesPerStep) {
                this.state = -1;
                this.cassette.setRunning(false);
            }
        }

        return value;
    }

    /**
     * Same sequence as write, but the value is also cached for available.
     */
    public final int read(int cycles) {
        int value;
        if(this.state == -1) {
            value = 0;
        }
        else {
            if(this.state == 0) {
                int sample = this.cassette.nextSample();
                this.flag = sample & 16;
                value = sample & 65280;
            }
            else {
                value = this.outputLevel;
            }

            if(++this.count > this.samplesPerStep) {
                this.state = -1;
                this.cassette.setRunning(false);
            }
        }

        this.lastValue = value;
        return this.lastValue;
    }

    public final int available() {
        return this.lastValue;
    }

    /**
     * Each call restarts the count, so the cassette keeps running as long as calls arrive within
     * the timeout.
     */
    public final int readSerialInput() {
        if(this.state != 0) {
            this.state = 0;
            this.cassette.setRunning(true);
        }

        this.count = 0;
        return this.cassette.takePending();
    }

    public final void signalHalt() {
        // Ignored while reading from the cassette.
        if(this.state == 0) {
            return;
        }

        if(this.state == -1) {
            this.state = 1;
            this.cassette.setRunning(true);
        }

        // The cassette receives the number of samples since the previous toggle, then the level
        // flips between 0 and bitMask. For example, two calls 20 samples apart hold one level for
        // 20 samples.
        this.cassette.feedLevel(this.count);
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
                this.bitMask = this.cassette.makeTone(value);
                break;
            }
        }
    }

    public final String getName(int index) {
        switch(index) {
            case 0: {
                return this.cassette.getMonitorTitle();
            }
            default: {
                return null;
            }
        }
    }
}
