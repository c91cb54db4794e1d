/*
 * Renders a memory-mapped video area into a 256-pixel-wide frame buffer, either as one monochrome
 * bit plane or as two planes whose bit pairs index a 16-entry colour table. selectVideoMemory
 * decodes a choice index into a memory base plus mode flags. applyPalette fills the colour table,
 * and usePalette decides whether this class draws or leaves drawing to the parent display. step is
 * fed cycle counts and spends a per-frame budget; when the budget runs out it redraws through one
 * of the draw routines, then passes the frame's cost to the timing code in calls of at most 9216
 * cycles. Each draw routine compares every video byte, or byte pair plus mode tag, with the
 * inherited dirty cache, and repaints and marks only the cells that changed.
 */
package crt;

import app.c80.BoardConfig;
import hal8999.util.ChoiceList;
import hal8999.util.Log;
import java.io.File;

/**
 * Builds on DisplayModeB and uses the inherited buffer, dirty cache, display, colours,
 * advanceTiming and resetDirty. Stepping and palette handling are overridden so a second,
 * colour-capable drawing path can run beside the parent's own.
 */
public final class CrtRenderer
extends DisplayModeB {
	/**
	 * Returns the 16 labels in the same order as vramBases. Entries 0-3 are 256-byte monochrome
	 * areas, 4-7 use the same bases with 128-byte areas, and 8-15 are colour variants. A selected
	 * index is later used directly as an index into vramBases, so the two lists must stay aligned.
	 */
	public static final ChoiceList videoMemoryChoices(int selection) {
		ChoiceList choices = new ChoiceList(new String[] {
			"TVD-01 : 2000-20FF", "TVD-01 : 2200-22FF", "TVD-01 : 2400-24FF", "TVD-01 : 2600-26FF",
			"TVD-01 : 2000-207F (32x32)", "TVD-01 : 2200-227F (32x32)", "TVD-01 : 2400-247F (32x32)", "TVD-01 : 2600-267F (32x32)",
			"TVD-03 : COLOR[1-1]", "TVD-03 : COLOR[1-2]", "TVD-03 : COLOR[2-1]", "TVD-03 : COLOR[2-2]",
			"TVD-03 : COLOR[1-1] (32x32)", "TVD-03 : COLOR[1-2] (32x32)", "TVD-03 : COLOR[2-1] (32x32)", "TVD-03 : COLOR[2-2] (32x32)"
		}, 0);

		// The caller's selection is applied before returning, so the list starts on that entry.
		choices.select(selection);
		return choices;
	}

	/**
	 * Frame cost of a monochrome high-resolution redraw: ceil(1360.0) is 1360, and shifting left
	 * by 6 multiplies by 64, giving 87040 cycles. Colour high resolution charges twice this,
	 * 174080.
	 */
	private static final int cycles1sln = (int) Math.ceil(1360.0D) << 6;
	/**
	 * Half the high-resolution cost: 680 × 64 = 43520 cycles, charged for monochrome low
	 * resolution. Colour low resolution charges twice this, 87040.
	 */
	private static final int cycles2sln = (int) Math.ceil(680.0D)  << 6;
	/**
	 * Indexed by the choice index. The low 16 bits are the memory base. For entries 8-15, the bits
	 * from 17 upward carry mode flags that selectVideoMemory extracts and then masks off; for
	 * example, 0x0c2000 yields flags 0x0c and base 0x2000.
	 */
	private static final int[] vramBases = {
			0x002000, 0x002200, 0x002400, 0x002600, 0x002000, 0x002200, 0x002400, 0x002600,
			0x002000, 0x082000, 0x102000, 0x182000, 0x042000, 0x0c2000, 0x142000, 0x1c2000
	};
	/**
	 * Nine default ARGB colours. Its length sizes the parent's colour array in the constructor,
	 * and loadPalette hands it to readPalette for every index other than 0. applyPalette reads
	 * only entries 0-7 of a palette.
	 */
	private static final int[] colorPalette = {
			0xff000000, 0xff0000ff, 0xff00ff00, 0xffff0000,
			0xff8080ff, 0xff80ff80, 0xffff8080, 0xffffffff,
			0xff404040,
	};

	/**
	 * vramData is the whole memory array, indexed by absolute address. colorLut holds four groups
	 * of four colours, and colorRegion picks the group.
	 */
	private int[] vramData, colorLut;
	/**
	 * vramBase is the first address read, with flags stripped in colour modes. cycleBudget counts
	 * down to the next redraw. colorRegion is 0, 4, 8 or 12. modeTag is OR-ed into every colour
	 * cache entry. modeFlags keeps the decoded flag bits.
	 */
	private int vramBase, cycleBudget, colorRegion, modeTag, modeFlags;
	/**
	 * colorMode covers choices 8-15, and highResolution covers choices 0-3. colorHighResolution
	 * holds while flag bit 0x04 is clear. graphicsSelected is what usePalette last asked for;
	 * graphicsShown is what step currently uses and only follows graphicsSelected at a redraw.
	 */
	private boolean colorMode, highResolution, colorHighResolution, graphicsSelected, graphicsShown;

	public CrtRenderer(BoardConfig config, int[] memory) {
		// The parent receives a fresh colour array with one slot per entry in colorPalette.
		super(config, new int[colorPalette.length]);

		// Only a reference is kept, so writes to memory by other code appear at the next redraw
		// with no extra call.
		vramData = memory;
		// Decodes the configured choice first; this sets vramBase and every mode field that step
		// and the draw routines read.
		selectVideoMemory(config.vramChoices.selectedIndex);
		// colorLut has to exist before loadPalette(1, ...), because applyPalette for index 1
		// writes all sixteen entries. Palette 1 is loaded before palette 0.
		colorLut = new int[16]; loadPalette(1, config.displayFiles[1]); loadPalette(0, config.displayFiles[0]);
		// The parent's refresh runs last, once memory, mode and both palettes are in place.
		refresh(true);
	}

	/**
	 * Returns cycles consumed. Between redraws this is whatever the timing call reports for the
	 * passed count. At a redraw it is the passed count plus the frame cost of the current mode.
	 */
	@Override public final int step(int cycles) {
		// Holds cycles plus frame cost on the redraw path, and is returned after the budget is
		// refilled.
		int expired;

		// Set only at a redraw that saw graphicsSelected; this branch draws here, while the other
		// branch leaves drawing to super.step.
		if (graphicsShown) {
			// Redraw only once the frame's cycle budget is used up
			if ((cycleBudget -= cycles) > 0) {
				// Before expiry, the cycles go straight to advanceTiming and nothing is drawn.
				return advanceTiming(cycles);
			}

			// Colour mode is tested first, so highResolution is never consulted while colorMode is
			// set.
			if (colorMode) {
				if (colorHighResolution) {
					int drawn;

					// With modeFlags bit 1 set, a colour high-resolution choice draws only the
					// first plane in monochrome and costs 87040 instead of 174080.
					if ((modeFlags & 2) == 2) {
						drawn = drawHighResolution();
					}
					else {
						// Inline colour high-resolution pass: the same cell layout as
						// drawHighResolution, but each pixel's colour comes from two bits.
						int raw, combined;
						int bufferPos = 0;
						// The first plane starts at datPos and the second at datPos + 256.
						int datPos = vramBase;
						int[] frame = buffer;

						// One cell is one byte: 8 bits × 4 pixels = 32 wide and 6 rows tall. Eight
						// cells per row across 32 rows cover 256 × 192 pixels.
						display.setCellSize(32, 6);

						// Covers 256 byte pairs, reading addresses datPos through datPos + 511 in
						// all.
						for (int pos = 0; pos < 256; pos++) {
							// combined packs the first-plane byte into bits 0-7, the second-plane
							// byte into bits 8-15 and modeTag above them. Comparing it with
							// dirty[pos] repaints a cell when either plane changes, and also when
							// the colour choice changes.
							if ((combined = (raw = vramData[datPos + pos]) | vramData[datPos + pos + 256] << 8 | modeTag) != dirty[pos]) {
								// Each statement paints one bit as a 4 × 6 block with rows 256
								// entries apart. The colour index is colorRegion | first-plane bit
								// << 1 | second-plane bit. For example, region 4 with bit 7 set
								// only in the first plane gives 4 | 2 | 0 = 6.
								frame[bufferPos] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x80) >>> (7 - 1) | (combined >>> 8 & 0x80) >>> 7];
								// Java evaluates array indices left to right, so bufferPos += 4
								// takes effect before the other indices in the chain, and they all
								// address the next 4-pixel column.
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x40) >>> (6 - 1) | (combined >>> 8 & 0x40) >>> 6];
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x20) >>> (5 - 1) | (combined >>> 8 & 0x20) >>> 5];
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x10) >>> (4 - 1) | (combined >>> 8 & 0x10) >>> 4];
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x08) >>> (3 - 1) | (combined >>> 8 & 0x08) >>> 3];
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x04) >>> (2 - 1) | (combined >>> 8 & 0x04) >>> 2];
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x02) >>> (1 - 1) | (combined >>> 8 & 0x02) >>> 1];
								// Bit 0 needs a left shift to reach index bit 1, while the
								// second-plane bit already sits at bit 0.
								frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
								frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
								frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
								frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
								frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
								frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =          colorLut[colorRegion | (raw & 0x01) << 1    |               combined >>> 8 & 0x01  ];

								// The cell origin is (column × 32, row × 6). Caching combined
								// keeps the cell untouched until a byte or the mode changes.
								display.markCell((pos & 0x7) << 5, (pos >>> 3) * 6); dirty[pos] = combined;
								// After painting, bufferPos is 28 past the cell start. Adding 4
								// reaches the next cell; after column 7, adding 1284 gives 28 +
								// 1284 = 1312, and 7 × 32 + 1312 = 1536 = 6 × 256, the first pixel
								// of the next cell row.
								bufferPos += (pos & 0x07) == 0x07 ? 1284 : 4;
							}
							else {
								// Unchanged cells advance the same total distance as painted ones:
								// 32, or 1312 after column 7.
								bufferPos += (pos & 0x07) == 0x07 ? 1312 : 32;
							}
						}

						// One flush per frame, after every changed cell has been marked.
						display.flushCells(frameBackground);
						// Reading two planes is charged at twice the high-resolution cost: 174080
						// cycles.
						drawn = cycles1sln + cycles1sln;
					}

					expired = cycles + drawn;
				}
				else {
					// The low-resolution colour pass reports 87040, or 43520 when it falls back to
					// monochrome.
					expired = cycles + drawColorLowResolution();
				}
			}
			else if (highResolution) {
				// Monochrome 256-byte choices 0-3 cost 87040.
				expired = cycles + drawHighResolution();
			}
			else {
				// Monochrome 128-byte choices 4-7 cost 43520.
				expired = cycles + drawLowResolution();
			}

			int remaining;
			// Splits expired into advanceTiming calls of 9216 cycles, subtracting what each call
			// reports. If each call returns its argument, 100 + 174080 = 174180 gives 18 calls of
			// 9216 followed by a final call of 8292.
			for (remaining = expired; remaining > 9216; remaining -= advanceTiming(9216)) {}
			// The remainder is at most 9216 and is always passed on.
			advanceTiming(remaining);
		}
		else {
			// Graphics not shown: the budget still counts down, so redraw points keep the same
			// spacing on both paths.
			if ((cycleBudget -= cycles) > 0) {
				// Between redraws, the parent steps with the same cycle count.
				return super.step(cycles);
			}

			// Nothing is drawn here, but a frame cost is still charged from the mode fields:
			// colour 174080 or 87040, monochrome 87040 or 43520.
			if (colorMode) {
				expired = cycles + (colorHighResolution ? cycles1sln + cycles1sln : cycles2sln + cycles2sln);
			}
			else {
				expired = cycles + (highResolution ? cycles1sln : cycles2sln);
			}

			int remaining;
			// Same chunking as the drawing path, through super.step.
			for (remaining = expired; remaining > 9216; remaining -= super.step(9216)) {}
			super.step(remaining);
		}

		// The refill is added to a remainder that may be zero or negative, so overshoot shortens
		// the next period; for example, -50 becomes 4258490.
		cycleBudget += 4258540;

		// A palette switch takes effect only here, at a redraw point. When the drawing side
		// changes, the inherited dirty cache is reset.
		if (graphicsShown ^ graphicsSelected) { graphicsShown = graphicsSelected; resetDirty(); }

		// On this path the result includes the frame cost, not just the cycles passed in.
		return expired;
	}

	/**
	 * Draws 256 monochrome bytes as 8 × 32 cells of 32 × 6 pixels and returns 87040. Set bits take
	 * foregroundColor and clear bits take backgroundColor, both read once before the loop.
	 */
	private final int drawHighResolution() {
		int raw;
		int bufferPos = 0;
		int[] frame = buffer;
		int activeColor = foregroundColor, idleColor = backgroundColor;

		// One byte per 32 × 6 cell, matching the marks placed below.
		display.setCellSize(32, 6);

		// Reads vramBase through vramBase + 255.
		for (int pos = 0; pos < 256; pos++) {
			// Only bytes that differ from dirty[pos] are repainted; monochrome cache entries hold
			// the plain byte.
			if ((raw = vramData[vramBase + pos]) != dirty[pos]) {
				// Bit 7 fills the leftmost 4-pixel column of the cell, on six rows 256 entries
				// apart.
				frame[bufferPos] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x80) == 0x00 ? idleColor : activeColor;
				// The += 4 runs before the other indices are evaluated, moving the whole 4 × 6
				// block one column right.
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x40) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x20) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x10) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x08) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x04) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x02) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 4] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =                (raw & 0x01) == 0x00 ? idleColor : activeColor;

				// Marks the cell at (column × 32, row × 6) and caches the byte so the next frame
				// skips it unless it changes.
				display.markCell((pos & 0x7) << 5, (pos >>> 3) * 6); dirty[pos] = raw;
				// Painting left bufferPos 28 into the cell; +4 reaches the next cell, and +1284
				// after column 7 gives 7 × 32 + 1312 = 1536, six pixel rows down.
				bufferPos += (pos & 0x07) == 0x07 ? 1284 : 4;
			}
			else {
				// Skipped cells move the same total distance: 32, or 1312 at the end of a row.
				bufferPos += (pos & 0x07) == 0x07 ? 1312 : 32;
			}
		}

		// Pushes every cell marked in this pass.
		display.flushCells(frameBackground);
		// Cost charged by step for this mode.
		return cycles1sln;
	}

	/**
	 * Draws 128 monochrome bytes, four per row, with each bit an 8 × 6 block; 4 × 32 cells of 64 ×
	 * 6 cover the same 256 × 192 area. Returns 43520, and also serves as the fallback for colour
	 * low resolution.
	 */
	private final int drawLowResolution() {
		int raw;
		int bufferPos = 0;
		int[] frame = buffer;
		int activeColor = foregroundColor, idleColor = backgroundColor;

		// Cells are twice as wide as in high resolution because each bit spans 8 columns.
		display.setCellSize(64, 6);

		// Reads vramBase through vramBase + 127.
		for (int pos = 0; pos < 128; pos++) {
			if ((raw = vramData[vramBase + pos]) != dirty[pos]) {
				// Each bit fills offsets +0 to +7 on each of six rows spaced 256 apart.
				frame[bufferPos] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x80) == 0x00 ? idleColor : activeColor;
				// The += 8 is evaluated before the remaining indices, shifting the 8 × 6 block to
				// the next bit.
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x40) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x20) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x10) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x08) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x04) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x02) == 0x00 ? idleColor : activeColor;
				frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
				frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
				frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
				frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
				frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
				frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
				frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
				frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
				frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
				frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
				frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
				frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =             (raw & 0x01) == 0x00 ? idleColor : activeColor;

				// The cell origin is (column × 64, row × 6), and the cache keeps the plain byte.
				display.markCell((pos & 0x3) << 6, (pos >>> 2) * 6); dirty[pos] = raw;
				// Painting left bufferPos 56 into the cell. Adding 8 reaches the next cell; after
				// column 3, adding 1288 gives 56 + 1288 = 1344, and 3 × 64 + 1344 = 1536 = six
				// rows of 256.
				bufferPos += (pos & 0x03) == 0x03 ? 1288 : 8;
			}
			else {
				// Unchanged cells advance 64, or 1344 at the end of a row, keeping the same total.
				bufferPos += (pos & 0x03) == 0x03 ? 1344 : 64;
			}
		}

		// One flush after all four-cell rows are processed.
		display.flushCells(frameBackground);
		// Cost charged by step for this mode.
		return cycles2sln;
	}

	/**
	 * Colour low-resolution pass: the first 128 bytes of two planes at vramBase and vramBase + 256
	 * are combined bit by bit, and each bit pair fills an 8 × 6 block. Returns 87040, or 43520 on
	 * the monochrome fallback.
	 */
	private final int drawColorLowResolution() {
		// With modeFlags bit 1 set, only the first plane is drawn, in monochrome.
		if ((modeFlags & 2) == 2) {
			return drawLowResolution();
		}
		else {
			int raw, combined;
			int bufferPos = 0;
			int datPos = vramBase;
			int[] frame = buffer;
	
			// 64 × 6 cells, as in drawLowResolution.
			display.setCellSize(64, 6);
	
			// Only the first 128 bytes of each plane are read, matching the ranges logged by
			// selectVideoMemory.
			for (int pos = 0; pos < 128; pos++) {
				// Packs both plane bytes and modeTag as in the high-resolution colour pass. The
				// tag includes flag bit 0x04, so a cached high-resolution entry never matches a
				// low-resolution one.
				if ((combined = (raw = vramData[datPos + pos]) | vramData[datPos + pos + 256] << 8 | modeTag) != dirty[pos]) {
					// Bit 7 of each plane forms the index colorRegion | a << 1 | b. With region 8
					// and both bits set, the result is 8 | 2 | 1 = 11.
					frame[bufferPos] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion | (raw & 0x80) >>> (7 - 1) | (combined >>> 8 & 0x80) >>> 7];
					// The += 8 is applied first, so this block starts eight columns to the right.
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x40) >>> (6 - 1) | (combined >>> 8 & 0x40) >>> 6];
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x20) >>> (5 - 1) | (combined >>> 8 & 0x20) >>> 5];
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x10) >>> (4 - 1) | (combined >>> 8 & 0x10) >>> 4];
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x08) >>> (3 - 1) | (combined >>> 8 & 0x08) >>> 3];
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x04) >>> (2 - 1) | (combined >>> 8 & 0x04) >>> 2];
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =          colorLut[colorRegion         | (raw & 0x02) >>> (1 - 1) | (combined >>> 8 & 0x02) >>> 1];
					// For bit 0, the first-plane bit is shifted left into index bit 1, and the
					// second-plane bit stays at bit 0.
					frame[bufferPos += 8] = frame[bufferPos + 1] = frame[bufferPos + 2] = frame[bufferPos + 3] =
					frame[bufferPos + 4] = frame[bufferPos + 5] = frame[bufferPos + 6] = frame[bufferPos + 7] =
					frame[bufferPos + 256] = frame[bufferPos + 257] = frame[bufferPos + 258] = frame[bufferPos + 259] =
					frame[bufferPos + 260] = frame[bufferPos + 261] = frame[bufferPos + 262] = frame[bufferPos + 263] =
					frame[bufferPos + 512] = frame[bufferPos + 513] = frame[bufferPos + 514] = frame[bufferPos + 515] =
					frame[bufferPos + 516] = frame[bufferPos + 517] = frame[bufferPos + 518] = frame[bufferPos + 519] =
					frame[bufferPos + 768] = frame[bufferPos + 769] = frame[bufferPos + 770] = frame[bufferPos + 771] =
					frame[bufferPos + 772] = frame[bufferPos + 773] = frame[bufferPos + 774] = frame[bufferPos + 775] =
					frame[bufferPos + 1024] = frame[bufferPos + 1025] = frame[bufferPos + 1026] = frame[bufferPos + 1027] =
					frame[bufferPos + 1028] = frame[bufferPos + 1029] = frame[bufferPos + 1030] = frame[bufferPos + 1031] =
					frame[bufferPos + 1280] = frame[bufferPos + 1281] = frame[bufferPos + 1282] = frame[bufferPos + 1283] =
					frame[bufferPos + 1284] = frame[bufferPos + 1285] = frame[bufferPos + 1286] = frame[bufferPos + 1287] =         colorLut[colorRegion         | (raw & 0x01) << 1    |               combined >>> 8 & 0x01  ];
	
					// The origin is (column × 64, row × 6). Caching the combined value means a
					// later mode change repaints the cell.
					display.markCell((pos & 0x3) << 6, (pos >>> 2) * 6); dirty[pos] = combined;
					// Same stepping as the monochrome low-resolution pass: 56 + 8 or 56 + 1288.
					bufferPos += (pos & 0x03) == 0x03 ? 1288 : 8;
				}
				else {
					// Skipped cells move 64, or 1344 at the end of a row.
					bufferPos += (pos & 0x03) == 0x03 ? 1344 : 64;
				}
			}
	
			// One flush per frame.
			display.flushCells(frameBackground);
			// Two planes are charged at double the low-resolution cost: 87040.
			return cycles2sln + cycles2sln;
		}
	}

	/**
	 * Index 0 is handled by the parent. Any other index is read through readPalette with
	 * colorPalette supplied.
	 */
	@Override
	public final File loadPalette(int index, File file) {
		if (index == 0) return super.loadPalette(index, file);

		return readPalette(index, file, colorPalette);
	}

	/**
	 * Index 0 is left entirely to the parent. For any other index, the eight palette colours are
	 * spread over the 16 lookup entries.
	 */
	@Override
	protected final void applyPalette(int index, int colors[]) {
		if (index == 0) return;

		// Build the 16-entry lookup table from the 8 palette colors
		colorLut[0] = colors[1]; colorLut[1] = colors[2]; colorLut[2] = colors[3]; colorLut[3] = colors[0]; // Region 1-1
		// Within each group, entries 0-2 use colours 1-3 in groups 1-x and colours 4-6 in groups
		// 2-x. Entry 3, reached when both plane bits are set, uses colors[0] in groups 1-1 and 2-1
		// and colors[7] in groups 1-2 and 2-2.
		colorLut[4] = colors[1]; colorLut[5] = colors[2]; colorLut[6] = colors[3]; colorLut[7] = colors[7]; // Region 1-2
		colorLut[8] = colors[4]; colorLut[9] = colors[5]; colorLut[10] = colors[6]; colorLut[11] = colors[0]; // Region 2-1
		// colorRegion 12 lands here. For example, both bits set gives index 15, which resolves to
		// colors[7].
		colorLut[12] = colors[4]; colorLut[13] = colors[5]; colorLut[14] = colors[6]; colorLut[15] = colors[7]; // Region 2-2
	}

	@Override
	protected final String getDisplayName(int index) {
		// Index 0 gets one label and every other index gets the second.
		return (index == 0) ? "CRT[TVD-02]" : "CRT[TVD-03]";
	}

	/**
	 * Forwards to the parent, then records which side should draw. step applies the choice at its
	 * next redraw point.
	 */
	@Override final void usePalette(int index) {
		super.usePalette(index);

		// Only palette 1 routes drawing to this class's routines.
		graphicsSelected = index == 1;
	}

	/**
	 * value must be 0-15, because it indexes vramBases directly. The same value is returned
	 * unchanged.
	 */
	@Override public final int selectVideoMemory(int value) {
		// Receives the extracted flag bits for colour choices and stays 0 otherwise.
		int modeBits = 0;

		vramBase = vramBases[value];

		// Choices 8-15 are colour. For choices 0-7, highResolution is set to value < 4 in the
		// branch below; colour choices leave it unchanged, and step does not read it in colour
		// mode.
		if ((colorMode = value >= 8)) {
			// The flags are bits 17-20 of the table entry. For example, 0x142000 >>> 16 is 0x14,
			// and masking with 0x1e keeps 0x14.
			modeFlags = modeBits = vramBase >>> 16 & 0x1e;
			// For flags 0x14, modeTag is 0x15 << 16 = 0x150000. colorHighResolution is false
			// because 0x14 & 0x04 is nonzero, and colorRegion is (0x14 & 0x18) >>> 1 = 8. Bit 16
			// in the tag is always set here.
			modeTag = (modeBits | 0x01) << 16; colorHighResolution = (modeBits & 0x04) == 0x00; colorRegion = (modeBits & 0x18) >>> 1;
			// The flags are removed only after they are decoded, leaving a base such as 0x2000.
			// High resolution logs one 512-byte span covering both planes; low resolution logs two
			// 128-byte spans 256 apart.
			vramBase &= 0xffff; if (colorHighResolution) Log.print("VRAM", "0x" + Log.hex(vramBase, 2) + "-" + "0x" + Log.hex(vramBase + 511, 2));
			else Log.print("VRAM", "0x" + Log.hex(vramBase, 2) + "-" + "0x" + Log.hex(vramBase + 127, 2) + " + " + "0x" + Log.hex(vramBase + 256, 2) + "-" + "0x" + Log.hex(vramBase + 256 + 127, 2));
		}
		else if ((highResolution = value < 4)) Log.print("VRAM", "0x" + Log.hex(vramBase, 2) + "-" + "0x" + Log.hex(vramBase + 255, 2));
		else Log.print("VRAM", "0x" + Log.hex(vramBase, 2) + "-" + "0x" + Log.hex(vramBase + 127, 2));

		// Returns the index as given.
		return value;
	}


	/** Get the board's generic name. */
	@Override public final String getName() {
		// One fixed name, whatever the selected mode.
		return "TVD-01/03";
	}
}
