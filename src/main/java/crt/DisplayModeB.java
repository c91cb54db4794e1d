/*
 * A serial video terminal. update samples the inverted F0 line and assembles bytes, and receive
 * writes printable codes into a page of 32-column rows, handling CR, LF and scrolling. step is
 * paced by accumulated CPU cycles and draws one 12-raster text row per due call into the shared
 * pixel buffer, skipping cells whose code matches the dirty array. advanceTiming keeps the same
 * row timing without drawing, and each frame is 4258540 cycles spread over 262 raster lines.
 */
package crt;

import app.c80.BoardConfig;
import hal8999.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * TVD-02: CPU の F0 から送られるシリアル文字を表示するビデオターミナル
 * 32 桁、8x12 ドットの文字セル、フォントは ROM[FONT]
 */
public class DisplayModeB extends CrtBase {
    static final int[] lineTimings = new int[263];
    private int baudRate;
    private int bitTime;
    private int[] font;
    private int[] page;
    private int rows;
    private int cursor;
    private int rxLevel;
    private int rxCount;
    private int rxTimer;
    private int rxData;
    private boolean trace;
    private int cycleCount;
    private int nextStep;
    private int row;

    static {
        for(int i = 0; i < 262; ++i) {
            DisplayModeB.lineTimings[i] = (int)(i * 4258540 / 262.0 + 0.5);
        }

        DisplayModeB.lineTimings[262] = 4258540;
    }

    /**
     * Unlike the package constructor, this one also loads the palette from the first display file
     * and forces a refresh.
     */
    public DisplayModeB(BoardConfig config) {
        this(config, null);
        this.loadPalette(0, config.displayFiles[0]);
        this.refresh(true);
    }

    DisplayModeB(BoardConfig config, int[] palette) {
        super(config, new int[DisplayModeB.tvd02Palette.length], palette);
        // The dirty array holds one entry per cell with the last code drawn there. It starts at 0
        // while the page starts as spaces (32), so the first frame draws every cell.
        this.dirty = new int[1728];
        this.baudRate = config.baudRate;
        this.setClockLevel(0);
        // Each text row is 12 pixels high, and the page holds 32 codes per row.
        this.rows = config.displayHeight / 12;
        this.page = new int[this.rows << 5];
        Arrays.fill(this.page, 32);
        // The font table has 128 codes of 12 rasters each; rasters 8..11 stay 0 and draw as
        // background under each glyph.
        this.font = new int[1536];
        int[] fontBytes = new int[1024];
        DisplayModeB.readRawBytes("FONT", fontBytes, config.imageNames[3], config.imageOffsets[3]);
        // 1 文字 8 バイト(bit 6 が左端)を 12 ラスタのセルに置く
        for(int code = 0, src = 0, tgt = 0; code < 128; ++code, src += 8, tgt += 12) {
            for(int i = 0; i < 8; ++i) {
                // Shifting left by one moves bit 6 to bit 7, which step reads as the leftmost
                // pixel.
                this.font[tgt + i] = fontBytes[src + i] << 1;
            }
        }
    }

    /** 受信: アイドル 1、スタートビット 0、データ 8 ビット(LSB から)、ストップビット 1 (F0 は反転、テープの記録と同じ) */
    public void update(int cycles, int sod) {
        // Inverting the line gives idle 1 and start bit 0.
        sod ^= 1;
        if(this.rxCount == 0) {
            // A start bit is accepted only on a 1-to-0 edge, which rxLevel remembers between
            // calls.
            if(sod == 0 && this.rxLevel != 0) {
                // スタートビットの立ち下がり、最初のデータビットの中央で標本化する
                this.rxCount = 9;
                // 9 samples cover 8 data bits plus the stop bit. Waiting 1.5 bit times puts the
                // first sample mid-bit; for example, with bitTime 100 it comes after 150 cycles.
                this.rxTimer = this.bitTime + (this.bitTime >> 1);
            }

            this.rxLevel = sod;
            return;
        }

        if((this.rxTimer -= cycles) > 0) {
            return;
        }

        // The bit time is added to the remainder, not reset, so sampling does not drift.
        this.rxTimer += this.bitTime;
        if(--this.rxCount > 0) {
            // Each bit enters at bit 7, so after 8 shifts the first-received bit sits at bit 0.
            this.rxData = this.rxData >>> 1 | sod << 7;
            return;
        }

        this.rxLevel = sod;
        // The ninth sample is the stop bit; a byte with a low stop bit is dropped, and rxCount 0
        // returns the receiver to edge detection.
        if(sod != 0) {
            this.receive(this.rxData);
        }
    }

    private void receive(int data) {
        if(this.trace) {
            Log.debug("TVD-02", "0x" + Log.hex(data, 1));
        }

        // Bit 7 is ignored.
        int code = data & 127;
        if(code == 13) {
            // CR clears the low 5 bits, putting the cursor at column 0 of its row.
            this.cursor &= ~31;
        }
        else if(code == 10) {
            // LF moves down one row in the same column.
            this.cursor += 32;
        }
        else if(code >= 32 && code < 127) {
            // The cursor wraps from column 31 straight to the next row.
            this.page[this.cursor++] = code;
        }
        else {
            // Other codes change neither the page nor the cursor.
            return;
        }

        // 最下行を越えたら 1 行スクロール
        if(this.cursor >= this.page.length) {
            // Rows move up one, the bottom row is filled with spaces, and the cursor stays in the
            // same column.
            System.arraycopy(this.page, 32, this.page, 0, this.page.length - 32);
            Arrays.fill(this.page, this.page.length - 32, this.page.length, 32);
            this.cursor -= 32;
        }
    }

    public int step(int cycles) {
        // step always returns the cycles it was given; it only draws once nextStep is reached.
        if((this.cycleCount += cycles) < this.nextStep) {
            return cycles;
        }

        if(this.row < this.rows) {
            // 行ごとに: フレームの途中でグラフィックから戻っても、セルは 8x12
            this.display.setCellSize(8, 12);

            int y = this.row * 12;
            int fg = this.foregroundColor;
            int bg = this.backgroundColor;
            // The buffer is 256 pixels wide (y << 8), and cell indices run row*32 through
            // row*32+31.
            for(int x = 0, cell = this.row << 5, pixel = y << 8; x < 256; x += 8, ++cell, pixel += 8) {
                int code = this.page[cell];
                if(code == this.dirty[cell]) {
                    continue;
                }

                // Each glyph raster is 8 bits; shifting left by j and testing bit 7 takes pixels
                // from left to right.
                for(int i = 0, src = code * 12, p = pixel; i < 12; ++i, ++src, p += 256) {
                    int bits = this.font[src];
                    for(int j = 0; j < 8; ++j) {
                        this.buffer[p + j] = (bits << j & 128) == 0 ? bg : fg;
                    }
                }

                this.display.markCell(x, y);
                this.dirty[cell] = code;
            }

            // The next row is due at the first raster line of that text row; for example, after
            // row 0 it is lineTimings[12] = 195048.
            this.nextStep = DisplayModeB.lineTimings[++this.row * 12];
            return cycles;
        }

        // After the last row, the frame's cells are flushed. Subtracting one frame keeps leftover
        // cycles, and nextStep 0 makes the next call draw row 0 at once.
        this.display.flushCells(this.frameBackground);
        this.nextStep = 0;
        this.row = 0;
        this.cycleCount -= 4258540;
        return cycles;
    }

    /** step と同じ時間を進めるが描かない(グラフィックボードの画面を表示中) */
    int advanceTiming(int cycles) {
        if((this.cycleCount += cycles) < this.nextStep) {
            return cycles;
        }

        if(this.row < this.rows) {
            this.nextStep = DisplayModeB.lineTimings[++this.row * 12];
            return cycles;
        }

        this.nextStep = 0;
        this.row = 0;
        this.cycleCount -= 4258540;
        return cycles;
    }

    public void setClockLevel(int level) {
        // baudRate must be set before this call. For example, at 1200 baud and level 0,
        // (4000000/1200) << 6 = 3333 << 6 = 213312 cycles per bit.
        this.bitTime = (4000000 / this.baudRate) << (6 - level);
    }

    public void clearScreen() {
        // The dirty array is left alone; step redraws only the cells whose codes changed.
        Arrays.fill(this.page, 32);
        this.cursor = 0;
    }

    public File loadPalette(int index, File file) {
        return this.readPalette(index, file, DisplayModeB.tvd02Palette);
    }

    public void setTrace(boolean enabled) {
        this.trace = enabled;
    }

    protected String getDisplayName(int index) {
        return "CRT[TVD-02]";
    }

    public String getName() {
        return "TVD-02";
    }
}
