/*
 * Drives a display that shows either the inherited screen mode or a three-plane colour bitmap read
 * straight from emulated memory. step is called with elapsed cycles. Once the count reaches the
 * timing for the current pair of scanlines, it draws that row, advances two scanlines and, after
 * the last row, ends the frame. Only cells whose three plane bytes changed since the last pass are
 * redrawn. Choosing palette 1 selects bitmap mode, but the drawing mode changes only at a frame
 * boundary.
 */
package crt;

import app.c80.BoardConfig;
import hal8999.util.ChoiceList;

import java.io.File;

public final class Tvd04Screen extends DisplayModeB {
    /**
     * 85 shifted left by 6 gives 5440 cycles, which are charged on top of the elapsed cycles
     * whenever a row is drawn.
     */
    private static final int drawCycles = (int)Math.ceil(85.0) << 6;
    /**
     * Base addresses of the three bit planes for each bank choice. Banks 0 to 2 point all planes
     * at one block, so each pixel reads the same bit three times and can only take palette entry 0
     * or 7. Bank 3 uses three separate blocks.
     */
    private static final int[][] bankTable = {{59392, 59392, 59392}, {61440, 61440, 61440}, {63488, 63488, 63488},
            {59392, 61440, 63488}};
    private int cycleCount;
    private int nextStep;
    private int scanline;
    private boolean graphicsSelected;
    private boolean graphicsShown;
    private int addressMask;
    private int planeA;
    private int planeB;
    private int planeC;
    private int[] memory;

    public Tvd04Screen(BoardConfig config, int[] memory) {
        super(config, new int[DisplayModeB.tvd04Palette.length]);
        this.memory = memory;
        // On the smaller board, addresses wrap to 14 bits. For example, 59392 masked with 16383
        // gives 10240, the 2800 block in the first choice list.
        this.addressMask = config.isComkit8060 ? 16383 : 65535;
        this.selectVideoMemory(config.vramChoices.selectedIndex);
        // Palette 1 is read first. Its readPalette call selects screen 1, and the palette-0 load
        // runs after that selection.
        this.loadPalette(1, config.displayFiles[1]);
        this.loadPalette(0, config.displayFiles[0]);
        this.refresh(true);
    }

    final void flush() {
        // Bitmap mode redraws through the display directly and bypasses the parent's flush.
        if(this.graphicsSelected) {
            this.display.redrawScreen(0, 0);
            return;
        }

        super.flush();
    }

    public final int step(int cycles) {
        int result;
        if(this.graphicsShown) {
            this.cycleCount += cycles;
            if(this.cycleCount < this.nextStep) {
                return this.advanceTiming(cycles);
            }

            if(this.scanline == 0) {
                this.display.setCellSize(16, 2);
            }

            // Rows are 256 pixels wide and each row pair holds 16 cells, so scanline 2 starts at
            // pixel 512 and cell 16.
            int pixel = this.scanline << 8;
            int cell = this.scanline << 3;
            // Each bit of the three planes becomes a 2x2 pixel block
            for(int column = 0; column < 256; column += 16, ++cell, pixel += 16) {
                int plane0 = this.memory[this.planeA + cell];
                int plane1 = this.memory[this.planeB + cell] << 1;
                int plane2 = this.memory[this.planeC + cell] << 2;
                // With byte-sized plane values, packed holds plane A in bits 0 to 7, plane B in
                // bits 8 to 15 and plane C in bits 16 to 23. Comparing it with the cached entry
                // skips unchanged cells.
                int packed = plane0 | plane1 << 7 | plane2 << 14;
                if(packed != this.dirty[cell]) {
                    // Bit k of each plane forms the palette index A + 2B + 4C, with bit 0
                    // leftmost. For example, if bit 0 is set in planes A and C only, 1 | 4 = 5
                    // picks activePalette[5] for pixels 0, 1, 256 and 257.
                    this.buffer[pixel + 256] = this.activePalette[plane0 & 1 | plane1 & 2 | plane2 & 4];
                    this.buffer[pixel + 257] = this.buffer[pixel + 256];
                    this.buffer[pixel + 1] = this.buffer[pixel + 256];
                    this.buffer[pixel] = this.buffer[pixel + 256];
                    this.buffer[pixel + 258] = this.activePalette[(plane0 & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    this.buffer[pixel + 259] = this.buffer[pixel + 258];
                    this.buffer[pixel + 3] = this.buffer[pixel + 258];
                    this.buffer[pixel + 2] = this.buffer[pixel + 258];
                    this.buffer[pixel + 260] = this.activePalette[(plane0 & 4 | plane1 & 8 | plane2 & 16) >>> 2];
                    this.buffer[pixel + 261] = this.buffer[pixel + 260];
                    this.buffer[pixel + 5] = this.buffer[pixel + 260];
                    this.buffer[pixel + 4] = this.buffer[pixel + 260];
                    this.buffer[pixel + 262] = this.activePalette[(plane0 & 8 | plane1 & 16 | plane2 & 32) >>> 3];
                    this.buffer[pixel + 263] = this.buffer[pixel + 262];
                    this.buffer[pixel + 7] = this.buffer[pixel + 262];
                    this.buffer[pixel + 6] = this.buffer[pixel + 262];
                    this.buffer[pixel + 264] = this.activePalette[(plane0 & 16 | plane1 & 32 | plane2 & 64) >>> 4];
                    this.buffer[pixel + 265] = this.buffer[pixel + 264];
                    this.buffer[pixel + 9] = this.buffer[pixel + 264];
                    this.buffer[pixel + 8] = this.buffer[pixel + 264];
                    this.buffer[pixel + 266] = this.activePalette[(plane0 & 32 | plane1 & 64 | plane2 & 128) >>> 5];
                    this.buffer[pixel + 267] = this.buffer[pixel + 266];
                    this.buffer[pixel + 11] = this.buffer[pixel + 266];
                    this.buffer[pixel + 10] = this.buffer[pixel + 266];
                    this.buffer[pixel + 268] = this.activePalette[(plane0 & 64 | plane1 & 128 | plane2 & 256) >>> 6];
                    this.buffer[pixel + 269] = this.buffer[pixel + 268];
                    this.buffer[pixel + 13] = this.buffer[pixel + 268];
                    this.buffer[pixel + 12] = this.buffer[pixel + 268];
                    this.buffer[pixel + 270] = this.activePalette[(plane0 & 128 | plane1 & 256 | plane2 & 512) >>> 7];
                    this.buffer[pixel + 271] = this.buffer[pixel + 270];
                    this.buffer[pixel + 15] = this.buffer[pixel + 270];
                    this.buffer[pixel + 14] = this.buffer[pixel + 270];
                    this.display.markCell(column, this.scanline);
                    this.dirty[cell] = packed;
                }
            }

            result = this.advanceTiming(Tvd04Screen.drawCycles + cycles);
            if(this.scanline < 214) {
                this.scanline += 2;
                // The next row fires when cycleCount reaches the inherited timing for that
                // scanline.
                this.nextStep = this.lineTimings[this.scanline];
                return result;
            }

            // This is reached after the row at scanline 214, the 108th row pair, so marked cells
            // are pushed out once per frame.
            this.display.flushCells(this.frameBackground);
        }
        else {
            this.cycleCount += cycles;
            if(this.cycleCount < this.nextStep) {
                // The other mode is drawn by the parent on the same row schedule tracked here.
                return super.step(cycles);
            }

            result = super.step(Tvd04Screen.drawCycles + cycles);
            if(this.scanline < 214) {
                this.scanline += 2;
                this.nextStep = this.lineTimings[this.scanline];
                return result;
            }
        }

        this.nextStep = 0;
        this.scanline = 0;
        // Subtracting a fixed amount instead of zeroing keeps any cycles that overran the last row
        // for the next frame.
        this.cycleCount -= 4258540;
        // Switch drawing mode only at the end of a frame
        if(this.graphicsShown ^ this.graphicsSelected) {
            this.graphicsShown = this.graphicsSelected;
            this.resetDirty();
        }

        return result;
    }

    public final File loadPalette(int index, File file) {
        // Palette 0 is handled by the parent. Other indices load through readPalette with the
        // TVD-04 defaults.
        return index == 0 ? super.loadPalette(index, file) : this.readPalette(index, file, DisplayModeB.tvd04Palette);
    }

    protected final String getDisplayName(int index) {
        return index == 0 ? "CRT[TVD-02]" : "CRT[TVD-04]";
    }

    final void usePalette(int index) {
        super.usePalette(index);
        // Only palette 1 selects bitmap mode, and step picks this up at the next frame end. The
        // flush is skipped until a display is attached, as happens during construction.
        this.graphicsSelected = index == 1;
        if(this.display == null) {
            return;
        }

        this.flush();
    }

    /**
     * bank must be 0 to 3. The same index is returned unchanged.
     */
    public final int selectVideoMemory(int bank) {
        this.planeA = Tvd04Screen.bankTable[bank][0] & this.addressMask;
        this.planeB = Tvd04Screen.bankTable[bank][1] & this.addressMask;
        this.planeC = Tvd04Screen.bankTable[bank][2] & this.addressMask;
        return bank;
    }

    /**
     * Type 1 lists the masked low addresses and type 2 the full ones. Any other type returns null
     * and no selection is applied.
     */
    public static final ChoiceList videoMemoryChoices(int type, int selection) {
        ChoiceList choices = null;
        switch(type) {
            case 1: {
                choices = new ChoiceList(new String[]{"TVD-04 : 2800-2FFF", "TVD-04 : 3000-37FF", "TVD-04 : 3800-3FFF", "TVD-04 x3 : 2800-3FFF"}, 0);
                break;
            }
            case 2: {
                choices = new ChoiceList(new String[]{"TVD-04 : E800-EFFF", "TVD-04 : F000-F7FF", "TVD-04 : F800-FFFF", "TVD-04 x3 : E800-FFFF"}, 0);
                break;
            }
        }

        if(choices != null) {
            choices.select(selection);
        }

        return choices;
    }

    public final String getName() {
        return "TVD-04";
    }
}
