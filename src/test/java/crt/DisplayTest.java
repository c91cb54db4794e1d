/*
 * Assembles a short program into a ROM image, pairs it with a font in which the first row of each
 * glyph is that character's code, boots a machine on both, and checks the calls the
 * EmulatorCallbacks target receives as well as the pixels in the screen buffer. The target
 * collects its calls into one list per frame, closes each list on flushCells, and releases a
 * semaphore so that frames() can run the machine for a set number of frame ends. Because each
 * glyph spells out its code, text() can turn buffer pixels back into characters.
 */
package crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.c80.BoardConfig;
import hal8999.assembler.IspAssembler;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 組み立てたプログラムが各画面に書いたものが、表示先(EmulatorCallbacks)とバッファに届くこと */
public class DisplayTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Ins8060Machine vm;
	private CrtBase crt;
	/** 表示先が受けた呼び出し: "C w,h" "O x,y" "M bg"。フレームの終わり(M)ごとに 1 つ */
	private final List<List<String>> shown = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds the calls of the frame in progress; flushCells hands this list to shown and starts a
	 * new one, so a list already in shown gets no further entries from the target.
	 */
	private List<String> calls = new ArrayList<>();
	/**
	 * Gets one permit per frame end; frames() waits on these permits to count frames.
	 */
	private final Semaphore frameEnds = new Semaphore(0);
	private final EmulatorCallbacks target = new EmulatorCallbacks() {
		public void setCellSize(int w, int h) { calls.add("C " + w + "," + h); }
		public void markCell(int x, int y) { calls.add("O " + x + "," + y); }
		public void flushCells(int bg) {
			calls.add("M " + Integer.toHexString(bg));
			shown.add(calls);
			calls = new ArrayList<>();
			frameEnds.release();
		}
	};

	/**
	 * Opaque white and opaque black in ARGB, the values a lit and an unlit pixel take under the
	 * default palette in these assertions.
	 */
	private static final int FG = 0xFFFFFFFF, BG = 0xFF000000;
	/** P1 の文字列を 0 まで F0 に反転して送る: スタート 0、LSB から 8 ビット、ストップ 1(1 ビット 9091 マイクロサイクル = 110 baud) */
	private static final String PUTS = "NEXT:\tLD\t@1(P1)\n\tJZ\tDONE\n\tST\t0(P2)\n\tLDI\t10\n\tST\t1(P2)\n"
			+ "\tLDI\t0\n\tXAE\nBIT:\tLDE\n\tXRI\t1\n\tCAS\n\tLDI\t102\n\tDLY\t17\n"
			+ "\tLD\t0(P2)\n\tANI\t1\n\tXAE\n\tLD\t0(P2)\n\tSCL\n\tSRL\n\tST\t0(P2)\n"
			+ "\tDLD\t1(P2)\n\tJNZ\tBIT\n\tJMP\tNEXT\nDONE:\tJMP\tDONE\n";

	private File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** ROM(rom = R_80/R_81/R_82)にプログラムを置き、設定 lines でマシンを作り、表示先をつなぐ */
	private void boot(String rom, String program, String lines) throws Exception {
		// The leading NOP fills address 0, so the test's program follows it from 0001; bytes the
		// assembler leaves unwritten stay 0 in the image.
		int[] img = new int[0x1800];
		new IspAssembler().assembleToArray("test", img, 0, file("\tORG\t0\n\tNOP\n" + program));
		byte[] b = new byte[img.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) img[i];
		File romFile = tmp.newFile(), font = tmp.newFile();
		Files.write(romFile.toPath(), b);
		// 文字 c のグリフは 1 行目だけ c の 7 ビット(bit 6 が左端)
		byte[] f = new byte[1024];
		// Only the first byte of each 8-byte glyph is set, so glyph c has c as its top row and
		// blank rows below it; for example, 'H' = 0x48 = 1001000 lights columns 0 and 3.
		for (int c = 0; c < 128; c++) f[c * 8] = (byte) c;
		Files.write(font.toPath(), f);
		// The command file names the ROM under the given key, then the font, then the caller's
		// extra lines.
		BoardConfig config = new BoardConfig(file(rom + "\t" + romFile + "\nFONT\t" + font + "\n" + lines));
		vm = new Ins8060Machine(config);
		vm.configure(config, new SoundDriver(config, vm.getSoundSystem()));
		vm.setTargets(target, null);
		// crt is the display that the configuration built; tests that depend on its kind assert
		// its class first.
		crt = (CrtBase) vm.display;
	}

	@After
	public void exit() {
		vm.exit();
	}

	/** マシンを動かし(onLoop が CPU・画面・F0 の受信を進める)、フレームの終わりが n 回来たら止める */
	private void frames(int n) throws Exception {
		// Frame ends left over from an earlier run are dropped so that tryAcquire counts only new
		// ones, and waitIdle is awaited before the caller reads the buffer.
		frameEnds.drainPermits();
		vm.start();
		vm.resume();
		// Fails the test if n frame ends do not arrive within 10 seconds.
		assertTrue(frameEnds.tryAcquire(n, 10, TimeUnit.SECONDS));
		vm.waitIdle();
	}

	/** フレーム from 以降の呼び出し */
	private List<String> callsFrom(int from) {
		List<String> all = new ArrayList<>();
		for (List<String> f : shown.subList(from, shown.size())) all.addAll(f);
		return all;
	}

	/** 最後のフレームの呼び出し(動かし直した直後のフレームは全セルを描き直す) */
	private List<String> lastFrame() {
		return shown.get(shown.size() - 1);
	}

	private int px(int x, int y) {
		// The buffer is 256 pixels wide, so pixel (x, y) is at index y * 256 + x; x must stay
		// below 256, or the index spills into the next row.
		return crt.buffer[y << 8 | x];
	}

	/** 8x12 のセルの 1 行目を読み、グリフ番号(= 文字)に戻す */
	private String text(int row, int cols) {
		// Reads the seven leftmost pixels of each 8-pixel cell in the top pixel row of text row
		// row (pixel row row * 12), taking the first pixel as the highest bit, so a top row of
		// 1001000 gives 0x48, which is 'H'.
		StringBuilder s = new StringBuilder();
		for (int c = 0; c < cols; c++) {
			int code = 0;
			for (int x = 0; x < 7; x++)
				code = code << 1 | (px(c * 8 + x, row * 12) == crt.foregroundColor ? 1 : 0);
			s.append((char) code);
		}
		return s.toString();
	}

	@Test
	public void tvd02ShowsCharactersSentOnF0AndReportsOnlyChangedCells() throws Exception {
		// P2 is set to $1000 for PUTS's two work bytes and P1 to MSG; after the DLY the program
		// sends H, I, CR, LF and A on F0.
		boot("R_80", "\tLDI\t010H\n\tXPAH\tP2\n\tLDI\t0\n\tXPAL\tP2\n\tXPAH\tP1\n\tLDI\tMSG\n\tXPAL\tP1\n"
				+ "\tDLY\t20\n" + PUTS + "MSG:\tDB\t'HI',0DH,0AH,'A',0\n", "ENHANCE\t0\n");
		assertEquals(DisplayModeB.class, crt.getClass());
		frames(33);
		List<String> first = shown.get(0);
		// Worked layout: row r begins at index 33r, so the last row's C is at 15 * 33 = 495, its
		// last cell is at (31 * 8, 15 * 12) = (248, 180) at index 527, and M closes the frame at
		// 528.
		assertEquals(529, first.size()); // 16 行、行ごとに C と 32 の O
		assertEquals("C 8,12", first.get(0));
		assertEquals("C 8,12", first.get(495));
		assertEquals("O 248,180", first.get(527));
		assertEquals("M ff000000", first.get(528));
		assertEquals("HI ", text(0, 3));
		assertEquals("A ", text(1, 2));
		assertEquals(FG, px(3, 0)); // 'H' = 1001000
		assertEquals(BG, px(7, 0));
		assertEquals(BG, px(0, 1)); // グリフの 2 行目以降は空
		List<String> changed = callsFrom(1);
		changed.removeIf(c -> !c.startsWith("O"));
		assertEquals(List.of("O 0,0", "O 8,0", "O 0,12"), changed);
	}

	/** F0 の波形を Java で作って送る: スタート 0、LSB から 8 ビット、ストップ stop */
	private void send(DisplayModeB d, int bit, int code, int stop) {
		// One frame is twelve levels: idle 1, start 0, eight data bits from bit 0 up, the stop
		// level, and idle 1.
		int[] levels = { 1, 0, code & 1, code >> 1 & 1, code >> 2 & 1, code >> 3 & 1, code >> 4 & 1,
				code >> 5 & 1, code >> 6 & 1, code >> 7 & 1, stop, 1 };
		// Each level is spread over 20 update calls of bit/20 each and is passed to update
		// inverted with ^1.
		for (int level : levels)
			for (int t = 0; t < 20; t++) d.update(bit / 20, level ^ 1);
	}

	@Test
	public void tvd02WrapsScrollsDropsBadFramesAndFollowsTheClockLevel() throws Exception {
		boot("R_81", "L:\tJMP\tL\n", "ENHANCE\t0\n");
		DisplayModeB d = (DisplayModeB) crt;
		// (4000000 / 300) << 6 = 13333 * 64 = 853312 units per bit.
		int bit = (4000000 / 300) << 6;
		frames(1); // F0 = 0 (アイドル)
		send(d, bit, 'X', 1);
		send(d, bit, 'Q', 0); // ストップビットが 0: 捨てる
		// X took column 0, so a..z and a..e fill columns 1 to 31 of row 0; f and g then wrap to
		// row 1, and Z and ! follow them in columns 2 and 3.
		for (int i = 0; i < 33; i++) send(d, bit, 'a' + i % 26, 1); // 32 桁で折り返す
		send(d, bit, 0x80 | 'Z', 1); // bit 7 は見ない
		vm.setLevel(1); // クロック x2: 1 ビットの時間も半分
		frames(1);
		// At the doubled clock, a frame sent with half the bit time must still be received whole.
		send(d, bit / 2, '!', 1);
		frames(2);
		assertEquals("Xa", text(0, 2));
		assertEquals("fgZ!", text(1, 4));
		// Fifteen line feeds take the cursor from row 1 past row 15, scrolling the screen up one
		// row: row 1's text moves to row 0 and the bottom row comes in blank.
		for (int i = 0; i < 15; i++) send(d, bit / 2, '\n', 1);
		frames(2);
		assertEquals("fgZ!", text(0, 4));
		assertEquals("   ", text(15, 3));
		vm.clearScreen(); // Display > Clear the screen
		frames(1);
		assertEquals("    ", text(0, 4));
	}

	@Test
	public void tvd01DrawsBytesAt2000OnceTheBoardIsSelected() throws Exception {
		// P1 is set to $2000; the program stores 81H at $2000 and F0H at $2009, then loops.
		boot("R_80", "\tLDI\t020H\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n\tLDI\t081H\n\tST\t0(P1)\n"
				+ "\tLDI\t0F0H\n\tST\t9(P1)\nL:\tJMP\tL\n", "ENHANCE\t1\nOPTION\t-vram=0\n");
		frames(1);
		assertEquals("C 8,12", shown.get(0).get(0)); // はじめは TVD-02
		vm.selectScreen(1);
		frames(3); // 切り替えはフレームの終わりで
		assertTrue(callsFrom(1).contains("C 32,6"));
		assertTrue(callsFrom(1).contains("O 32,6"));
		assertEquals(FG, px(3, 5));
		assertEquals(BG, px(4, 0));
		assertEquals(FG, px(28, 0));
		assertEquals(FG, px(47, 6));
		assertEquals(BG, px(48, 11));
		assertEquals(List.of("C 32,6", "M ff000000"), lastFrame()); // 変わらないセルは送らず、TVD-02 は描かない
	}

	@Test
	public void textCellsAfterGraphicsMidFrameAreReportedAs8x12() throws Exception {
		boot("R_80", "L:\tJMP\tL\n", "ENHANCE\t1\nOPTION\t-vram=0\n");
		crt.attach(target); // マシンは動かさず、画面を手で進める
		vm.selectScreen(1); // Display > Graphics
		for (int i = 0; i < 1000; i++) crt.step(9216); // 2 フレーム余り: グラフィックを描くぶん TVD-02 の行はずれる
		vm.selectScreen(0); // Display > Text screen
		shown.clear();
		while (shown.isEmpty()) crt.step(9216); // グラフィックの最後のフレーム、そのあとで切り替わる
		shown.clear();
		for (int i = 0; i < 1000; i++) crt.step(9216);
		String size = "C 32,6"; // 表示先が最後に受けたセルの大きさ
		// Follows the last cell size the target was sent, starting from the graphics size C 32,6,
		// and requires every O call in these text frames to come after a C 8,12.
		for (String c : callsFrom(0)) {
			if (c.startsWith("C")) size = c;
			else if (c.startsWith("O")) assertEquals(c, "C 8,12", size);
		}
		assertTrue(callsFrom(0).contains("O 248,180"));
	}

	@Test
	public void tvd04DrawsThreePlanesAsColours() throws Exception {
		// The program stores 1 at $2800 and $2810, 2 at $3000 and 6 at $3800, and writes 0 at
		// offset 16 in the second and third areas, so only $2810 is lit in the second cell row.
		boot("R_80", "\tLDI\t028H\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n\tLDI\t1\n\tST\t0(P1)\n\tST\t16(P1)\n"
				+ "\tLDI\t030H\n\tXPAH\tP1\n\tLDI\t2\n\tST\t0(P1)\n\tLDI\t0\n\tST\t16(P1)\n"
				+ "\tLDI\t038H\n\tXPAH\tP1\n\tLDI\t6\n\tST\t0(P1)\n\tLDI\t0\n\tST\t16(P1)\nL:\tJMP\tL\n",
				"ENHANCE\t2\nOPTION\t-vram=3\n");
		vm.selectScreen(1);
		frames(3);
		assertTrue(callsFrom(0).contains("C 16,2"));
		assertTrue(callsFrom(0).contains("O 0,0"));
		assertTrue(callsFrom(0).contains("O 0,2"));
		assertEquals(0xFF0000FF, px(1, 1)); // A
		assertEquals(0xFFFFFF00, px(2, 0)); // B + C
		assertEquals(0xFFFF0000, px(5, 1)); // C
		assertEquals(BG, px(6, 0));
		assertEquals(0xFF0000FF, px(0, 2)); // $2810
		assertEquals(List.of("C 16,2", "M ff000000"), lastFrame());
		vm.selectVideoMemory(0); // Display > Video memory: TVD-04 : 2800-2FFF
		frames(2);
		assertEquals(FG, px(1, 1)); // one plane: $2800 alone, in white
		assertEquals(BG, px(2, 0));
	}

	@Test
	public void orangeDrawsColourCellsAndGlyphsFrom4000() throws Exception {
		// After CAS 1, P1 is set to $4080; C1H goes to $4080 - 30 = $4062 and 12H goes to $4080 +
		// 35 = $40A3.
		boot("R_82", "\tLDI\t1\n\tCAS\n\tLDI\t040H\n\tXPAH\tP1\n\tLDI\t080H\n\tXPAL\tP1\n"
				+ "\tLDI\t0C1H\n\tST\t-30(P1)\n\tLDI\t012H\n\tST\t35(P1)\nL:\tJMP\tL\n", "");
		assertEquals(ScreenRenderer.class, crt.getClass());
		frames(2);
		assertEquals("C 8,4", shown.get(0).get(0));
		assertTrue(callsFrom(0).contains("O 16,12"));
		assertEquals('A', text(1, 3).charAt(2)); // $4062: 帯 3、桁 2 = グリフの 1 行目
		assertEquals(0xFF0000FF, px(24, 20)); // $40A3 の左 = palette[1]
		assertEquals(0xFFFF0000, px(31, 23)); // 右 = palette[2]
	}

	@Test
	public void paletteFilesChangeTheColours() throws Exception {
		// Mixes comment lines, a hex value and a line holding -1; the check below covers entry 0,
		// whose third value 0x80 gives 0xFF000080.
		File pal = file("##\tblue screen\n// bg\n0\t0\t0x80\n-1\n1\t2\t3\n");
		boot("R_80", "\tLDI\t1\n\tCAS\nL:\tJMP\tL\n", "ENHANCE\t0\n-CRT:1\t" + pal + "\n");
		frames(1);
		assertEquals(0xFF000080, px(0, 0));
		assertEquals(FG, px(1, 0)); // 短いファイル: 残りは既定(7 = 白)
		// Seven black lines, then #FF 0x80 0 on the eighth line; the foreground becomes 0xFFFF8000
		// and the background turns black.
		vm.loadPalette(0, file("0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n0\t0\t0\n#FF\t0x80\t0\n"));
		frames(2); // 全セルを描き直す
		assertEquals(BG, px(0, 0));
		assertEquals(0xFFFF8000, px(1, 0));
	}
}
