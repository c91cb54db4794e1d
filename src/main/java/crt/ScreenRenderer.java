package crt;

import app.c80.BoardConfig;
import hal8999.emu.cpu.Cpu;
import java.io.File;
import java.util.Arrays;

public final class ScreenRenderer extends CrtBase
{
	/**
	 * Extra cycles charged for each band drawn: 185 shifted left by 6 is 11840.
	 */
	private static final int drawCycles = (int)Math.ceil(184.6935828D) << 6;
	/**
	 * Cycle count at which each scanline starts, rounded from 14544.591 per line; lineCycles[4] is
	 * 58178.
	 */
	private static final int[] lineCycles = new int[263];
	/**
	 * Masks indexed like ax in step, 32 per cell-row: 0 blanks a cell, 15 clears its left half,
	 * 240 its right half, 0xff keeps all.
	 */
	private static final int[] colorMasks;
	private static final int[] palette;

	static
	{
		for (int i = 0; i < 262; i++)
			lineCycles[i] = (int)(14544.591F*i + 0.5);
		lineCycles[262] = 3810683;

		colorMasks = new int[6912];
		Arrays.fill(colorMasks, 0xff);

		// The first and last 128 entries, four cell-rows each, are fully blanked.
		for (int i = 0; i < 128; i++)
		{
			colorMasks[    i] = 0;
			colorMasks[6784+i] = 0;
		}

		// Each remaining row blanks the left half of its first cell and the right half of its
		// last.
		for (int i = 128; i < 6784; i += 32)
		{
			colorMasks[  i] =  15;
			colorMasks[31+i] = 240;
		}

		// Cell 31 of row 3 loses only its right half, and cell 31 of row 211, set to 240 by the
		// loop, is fully blanked.
		colorMasks[127] = 240;
		colorMasks[6783] =  0;

		// Fifteen opaque ARGB colours; applyPalette reads indices 0, 7 and 9 to 14 of the table it
		// is given.
		palette = new int[]
		{
			0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFF00FF00,
			0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF,
			0xFF404040, 0xFF5F5F5F, 0xFF3F3F3F, 0xFF5F5F5F,
			0xFF7F7F7F, 0xFF9F9F9F, 0xFF7F7F7F,
		};
	}


	private int[] vram;
	private Cpu cpu;
	private int[] fontTiles;
	/**
	 * Eight colours for low codes while CPU flag bit 0 is clear; filled by applyPalette.
	 */
	private int[] f0ClearPalette;
	/**
	 * cycleCounter accumulates across calls, nextThreshold is the count at which the next band is
	 * drawn, and scanline is that band's first line, always a multiple of 4.
	 */
	private int cycleCounter, nextThreshold, scanline;


	public ScreenRenderer(BoardConfig config, int[] vram, Cpu cpu)
	{
		super(config, new int[palette.length], null);
		this.vram = vram;
		// One cached word per cell: 54 bands of 32 cells.
		this.dirty = new int[1728];
		this.cpu = cpu;

		// Twelve ints per glyph: eight font rows then four zero rows, so rows 8 to 11 draw
		// background.
		this.fontTiles = new int[1536];
		int[] fontBytes = new int[1024];
		readRawBytes("FONT", fontBytes, config.imageNames[3], config.imageOffsets[3]);
		// The left shift moves bit 7 outside the tested bits, so bits 6 to 0 become pixels 0 to 6
		// and pixel 7 is always background.
		for (int code = 0, src = 0, tgt = 0; code < 128; code++, src += 8, tgt += 12)
			for (int i = 0; i < 8; i++)
				this.fontTiles[tgt+i] = fontBytes[src+i]<<1;

		this.loadPalette(0, config.displayFiles[0]);
		super.refresh(true);
	}


	public final int step(int cycles)
	{
	    if ((this.cycleCounter += cycles) < this.nextThreshold)
	        return cycles;

	    if (this.scanline < 216)
	    {
	        final int scan = this.scanline;

	        if (scan == 0)
	            this.display.setCellSize(8, 4);

	        int offCRT = scan << 8;
	        // For scan a multiple of 4 this is scan*8, the band's first cell; scan 8 gives 64.
	        int offVid = (scan & 252) << 3;
	        int[] current;
	        int paletteTag = 0;

	        if ((this.cpu.flags & 1) == 0)
	           current = this.f0ClearPalette;
	        else
	        {
	           current = activePalette;
	           // Folding this bit into the cached word makes a change of flag bit 0 redraw cells
	           // whose code is unchanged.
	           paletteTag = 256;
	        }

	        // Each pass renders four scanlines
	        for (int cx=0, ax=(scan<<5); cx<256; cx+=8, offVid++, offCRT+=8, ax++)
	        {
	            int code = this.vram[0x4000 | offVid];
	            int word = code | paletteTag;

	            if (word == this.dirty[offVid])
	                continue;

	            // Low codes: two colour cells taken from the left and right nibble
	            if (code < 128)
	            {
	                // Bits 4 to 6 pick the left 4-pixel colour and bits 0 to 2 the right; each row
	                // is masked separately so edge rows can blank one half.
	                int attr = code & 0x77;
	                int c = attr & this.colorMasks[ax];
	                this.buffer[offCRT]   = this.buffer[offCRT+1]=this.buffer[offCRT+2]=this.buffer[offCRT+3]=current[c>>>4];
	                this.buffer[offCRT+4] = this.buffer[offCRT+5]=this.buffer[offCRT+6]=this.buffer[offCRT+7]=current[c&7];
	                c = attr & this.colorMasks[ax+32];
	                this.buffer[offCRT+256] = this.buffer[offCRT+257]=this.buffer[offCRT+258]=this.buffer[offCRT+259]=current[c>>>4];
	                this.buffer[offCRT+260] = this.buffer[offCRT+261]=this.buffer[offCRT+262]=this.buffer[offCRT+263]=current[c&7];
	                c = attr & this.colorMasks[ax+64];
	                this.buffer[offCRT+512] = this.buffer[offCRT+513]=this.buffer[offCRT+514]=this.buffer[offCRT+515]=current[c>>>4];
	                this.buffer[offCRT+516] = this.buffer[offCRT+517]=this.buffer[offCRT+518]=this.buffer[offCRT+519]=current[c&7];
	                c = attr & this.colorMasks[ax+96];
	                this.buffer[offCRT+768] = this.buffer[offCRT+769]=this.buffer[offCRT+770]=this.buffer[offCRT+771]=current[c>>>4];
	                this.buffer[offCRT+772] = this.buffer[offCRT+773]=this.buffer[offCRT+774]=this.buffer[offCRT+775]=current[c&7];
	            }
	            // High codes: character glyph from the font
	            else
	            {
	                // scan%12 is 0, 4 or 8, so the four rows read stay within the glyph's 12
	                // slots.
	                final int src = (code&127)*12+scan%12;
	                int bg = this.backgroundColor;
	                final int fg = this.foregroundColor;
	                int bits;
	                this.buffer[offCRT]   = ((bits=this.fontTiles[src] & this.colorMasks[ax]) &128)==0 ? bg : fg;
	                this.buffer[offCRT+1] = (bits&64)==0 ? bg : fg;
	                this.buffer[offCRT+2] = (bits&32)==0 ? bg : fg;
	                this.buffer[offCRT+3] = (bits&16)==0 ? bg : fg;
	                this.buffer[offCRT+4] = (bits&8) ==0 ? bg : fg;
	                this.buffer[offCRT+5] = (bits&4) ==0 ? bg : fg;
	                this.buffer[offCRT+6] = (bits&2) ==0 ? bg : fg;
	                this.buffer[offCRT+7] = (bits&1) ==0 ? bg : fg;
	                this.buffer[offCRT+256] = ((bits=this.fontTiles[src+1] & this.colorMasks[ax+32])&128)==0 ? bg : fg;
	                this.buffer[offCRT+257] = (bits&64)==0 ? bg : fg;
	                this.buffer[offCRT+258] = (bits&32)==0 ? bg : fg;
	                this.buffer[offCRT+259] = (bits&16)==0 ? bg : fg;
	                this.buffer[offCRT+260] = (bits&8) ==0 ? bg : fg;
	                this.buffer[offCRT+261] = (bits&4) ==0 ? bg : fg;
	                this.buffer[offCRT+262] = (bits&2) ==0 ? bg : fg;
	                this.buffer[offCRT+263] = (bits&1) ==0 ? bg : fg;
	                this.buffer[offCRT+512] = ((bits=this.fontTiles[src+2] & this.colorMasks[ax+64])&128)==0 ? bg : fg;
	                this.buffer[offCRT+513] = (bits&64)==0 ? bg : fg;
	                this.buffer[offCRT+514] = (bits&32)==0 ? bg : fg;
	                this.buffer[offCRT+515] = (bits&16)==0 ? bg : fg;
	                this.buffer[offCRT+516] = (bits&8) ==0 ? bg : fg;
	                this.buffer[offCRT+517] = (bits&4) ==0 ? bg : fg;
	                this.buffer[offCRT+518] = (bits&2) ==0 ? bg : fg;
	                this.buffer[offCRT+519] = (bits&1) ==0 ? bg : fg;
	                this.buffer[offCRT+768] = ((bits=this.fontTiles[src+3] & this.colorMasks[ax+96])&128)==0 ? bg : fg;
	                this.buffer[offCRT+769] = (bits&64)==0 ? bg : fg;
	                this.buffer[offCRT+770] = (bits&32)==0 ? bg : fg;
	                this.buffer[offCRT+771] = (bits&16)==0 ? bg : fg;
	                this.buffer[offCRT+772] = (bits&8) ==0 ? bg : fg;
	                this.buffer[offCRT+773] = (bits&4) ==0 ? bg : fg;
	                this.buffer[offCRT+774] = (bits&2) ==0 ? bg : fg;
	                this.buffer[offCRT+775] = (bits&1) ==0 ? bg : fg;
	            }
	            this.display.markCell(cx, scan);
	            this.dirty[offVid] = word;
	        }
	        // After the last band scanline is 216, so the next call reaching lineCycles[216] ends
	        // the frame.
	        this.nextThreshold = lineCycles[this.scanline+=4];
	        return cycles + drawCycles;
	    }
	    this.display.flushCells(this.frameBackground);
	    // A threshold of 0 lets the next call draw band 0 at once; subtracting 3810683, equal to
	    // lineCycles[262], keeps cycles run past the frame end.
	    this.nextThreshold = 0;
	    this.scanline = 0;
	    this.cycleCounter -= 3810683;
	    return cycles;
	}


	public final File loadPalette(int index, File file)
	{
		// Passes the built-in table to readPalette as the default colours.
		return this.readPalette(index, file, palette);
	}


	protected final void applyPalette(int index, int[] colors)
	{
	    // Index 1 leaves f0ClearPalette unchanged.
	    if (index == 1)
	        return;
	    if (this.f0ClearPalette == null)
	        this.f0ClearPalette = new int[8];
	    // Colours 0 and 7 are kept in place, and slots 1 to 6 take source colours 9 to 14.
	    this.f0ClearPalette[0] = colors[0];
	    this.f0ClearPalette[1] = colors[9];
	    this.f0ClearPalette[2] = colors[10];
	    this.f0ClearPalette[3] = colors[11];
	    this.f0ClearPalette[4] = colors[12];
	    this.f0ClearPalette[5] = colors[13];
	    this.f0ClearPalette[6] = colors[14];
	    this.f0ClearPalette[7] = colors[7];
	}


	public final void setTrace(boolean enabled)
	{
	}
}
