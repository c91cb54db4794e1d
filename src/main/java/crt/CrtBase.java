/*
 * Base for the emulated display boards. It keeps up to two colour palettes, the screen size, a
 * pixel buffer shared with the host display, and a dirty cache that subclasses fill per cell.
 * Selecting a screen activates a palette, caches its key colours and clears the dirty cache, so
 * the next pass redraws everything.
 */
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
    int frameBackground;
    int[] activePalette;
    private int displayHeight;
    private int displayWidth;
    int[] buffer;
    int[] dirty;
    private int[][] palettes;
    int foregroundColor;
    private int borderColor;
    int backgroundColor;

    static {
        CrtBase.nameTable = new String[]{"CRT", "CRT:1", "CRT:2"};
    }

    /**
     * A null secondary leaves slot 1 empty, and usePalette then falls back to the primary palette
     * for index 1.
     */
    CrtBase(BoardConfig config, int[] primary, int[] secondary) {
        super();
        this.palettes = new int[2][];
        this.displayWidth = config.displayWidth;
        this.displayHeight = config.displayHeight;
        this.palettes[0] = primary;
        if(secondary == null) {
            return;
        }

        this.palettes[1] = secondary;
    }

    /**
     * The force flag is not consulted here. The dirty cache is always reset, even with no display
     * attached.
     */
    public void refresh(boolean force) {
        if(this.attached) {
            this.display.clearScreen(this.backgroundColor);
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

    /**
     * The buffer is allocated only on the first attach. A later attach to a different target
     * passes the same buffer with showPixels. Re-attaching the current target only resets the
     * dirty cache.
     */
    public final void attach(EmulatorCallbacks target) {
        if(!this.attached) {
            this.buffer = new int[this.displayWidth * this.displayHeight];
            target.setPixels(this.buffer, this.backgroundColor);
            this.display = target;
            this.flush();
            this.attached = true;
        }
        else if(target != this.display) {
            target.showPixels(this.buffer, this.backgroundColor, false);
            this.display = target;
            this.flush();
        }

        this.resetDirty();
    }

    void flush() {
        this.display.redrawScreen(0, 0);
    }

    final void resetDirty() {
        // -1 marks every cached cell value as stale, so subclasses comparing against it redraw
        // each cell.
        Arrays.fill(this.dirty, -1);
    }

    public abstract int step(int cycles);

    /**
     * The order matters: the file is loaded into slot index, the applyPalette hook sees the
     * result, and then selectScreen makes that palette the active one.
     */
    protected final File readPalette(int index, File file, int[] defaults) {
        file = this.loadColorFile(this.getDisplayName(index), index, file, defaults);
        this.applyPalette(index, this.palettes[index]);
        this.selectScreen(index);
        return file;
    }

    protected String getDisplayName(int index) {
        return CrtBase.nameTable[0];
    }

    protected final void setColor(int index, int slot, int color) {
        this.palettes[index][slot] = color;
    }

    protected void applyPalette(int index, int[] palette) {
    }

    public final void selectScreen(int index) {
        this.usePalette(index);
        this.frameBackground = this.backgroundColor;
        this.resetDirty();
    }

    /**
     * Palettes need at least nine entries: slot 0 is the background, slot 7 the foreground and
     * slot 8 the border.
     */
    void usePalette(int index) {
        int[] palette = this.palettes[index];
        if(palette == null) {
            palette = this.palettes[0];
        }

        this.activePalette = palette;
        this.backgroundColor = palette[0];
        this.foregroundColor = palette[7];
        this.borderColor = palette[8];
    }

    /**
     * While running, the border follows the background colour; otherwise the palette's own border
     * slot is used.
     */
    public final int getBorderColor(boolean running) {
        return running ? this.backgroundColor : this.borderColor;
    }

    public abstract void setTrace(boolean enabled);

    public int selectVideoMemory(int value) {
        return value;
    }

    public void clearScreen() {
    }

    public void setClockLevel(int level) {
    }

    public final void saveScreen(File file) {
        if(!this.attached) {
            return;
        }

        this.display.saveScreen(file);
    }

    public final void saveMemoryImage(File file, int start, int end) {
        if(!this.attached) {
            return;
        }

        this.display.saveMemoryImage(file, start, end);
    }
}
