package crt;

import app.c80.BoardConfig;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.PaletteLoader;

import java.io.File;
import java.util.Arrays;

public abstract class CrtBase extends PaletteLoader {
    private static String[] nameTable;
    EmulatorCallbacks display;
    private boolean attached;
    int lastIndex;
    int[] activeConfig;
    private int rows;
    private int columns;
    int[] buffer;
    int[] dirty;
    private int[][] configs;
    int width;
    private int altValue;
    int baseValue;

    static {
        CrtBase.nameTable = new String[]{"CRT", "CRT:1", "CRT:2"};
    }

    CrtBase(BoardConfig config, int[] primary, int[] secondary) {
        super();
        this.configs = new int[2][];
        this.columns = config.displayWidth;
        this.rows = config.displayHeight;
        this.configs[0] = primary;
        if(secondary == null) {
            return;
        }

        this.configs[1] = secondary;
    }

    public void refresh(boolean force) {
        if(this.attached) {
            this.display.clearScreen(this.baseValue);
        }

        this.resetDirty();
    }

    public final void exit() {
        if(this.display == null) {
            return;
        }

        this.display.exit();
        this.display = null;
    }

    public final void attach(EmulatorCallbacks target) {
        if(!this.attached) {
            this.buffer = new int[this.columns * this.rows];
            target.setPixels(this.buffer, this.baseValue);
            this.display = target;
            this.flush();
            this.attached = true;
        }
        else if(target != this.display) {
            target.showPixels(this.buffer, this.baseValue, false);
            this.display = target;
            this.flush();
        }

        this.resetDirty();
    }

    void flush() {
        this.display.redrawScreen(0, 0);
    }

    final void resetDirty() {
        Arrays.fill(this.dirty, -1);
    }

    public abstract int step(int cycles);

    protected final File saveTo(int index, File file, int[] palette) {
        file = this.loadColorFile(this.getDisplayName(index), index, file, palette);
        this.applyConfig(index, this.configs[index]);
        this.setSpeed(index);
        return file;
    }

    protected String getDisplayName(int index) {
        return CrtBase.nameTable[0];
    }

    protected final void setColor(int index, int slot, int color) {
        this.configs[index][slot] = color;
    }

    protected void applyConfig(int index, int[] config) {
    }

    public final void setSpeed(int index) {
        this.loadConfig(index);
        this.lastIndex = this.baseValue;
        this.resetDirty();
    }

    void loadConfig(int index) {
        int[] cfg = this.configs[index];
        if(cfg == null) {
            cfg = this.configs[0];
        }

        this.activeConfig = cfg;
        this.baseValue = cfg[0];
        this.width = cfg[7];
        this.altValue = cfg[8];
    }

    public final int getFlag(boolean primary) {
        return primary ? this.baseValue : this.altValue;
    }

    public abstract void setMode(boolean enabled);

    public int mapValue(int value) {
        return value;
    }

    public void onReset() {
    }

    public void onSelect(int index) {
    }

    public final void saveFile(File file) {
        if(!this.attached) {
            return;
        }

        this.display.saveScreen(file);
    }

    public final void applyFile(File file, int start, int end) {
        if(!this.attached) {
            return;
        }

        this.display.saveMemoryImage(file, start, end);
    }
}
