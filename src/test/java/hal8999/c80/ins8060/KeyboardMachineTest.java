/*
 * Boots machines whose ROM holds a small assembled program that copies keyboard input into RAM,
 * drives the KeyboardEmulator, typed text and keymap loading, and reads RAM back through the
 * disassembly view. For R_80 and R_81 the receiver program samples sense B as a serial line and
 * stores each byte; for R_82, SCAN writes rows to the matrix at $1C00, reads them back and logs
 * each change. The helpers poll RAM with 10 ms sleeps under a time limit, and each test exits its
 * machine afterwards.
 */
package hal8999.c80.ins8060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.c80.BoardConfig;
import hal8999.assembler.IspAssembler;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.KeyBuffer;
import hal8999.emu.SoundDriver;
import hal8999.emu.cpu.Disassembly;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** キー入力・キーマップ・自動入力が、動いているマシンの ROM(8062 は $1C00、8060/8061 はセンス B)に届くこと */
public class KeyboardMachineTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Ins8060Machine vm;
	private KeyboardEmulator kb;

	/** 8060/8061: センス B を調歩同期(スタート 0、LSB から 8 ビット、ストップ 1)で受け、$1010 から並べる($1002 = 個数)。
	 *  a1/d1 はスタートの縁からビット 0 の中ほどまで、a2/d2 は 1 ビットの DLY(13 + 2a + 514d マイクロサイクル、ループの分を引く) */
	private static String receiver(int a1, int d1, int a2, int d2) {
		// P1 points at $1000 (byte, bit counter, count) and P2 at $1010; WAIT loops while CSA bit
		// 20H is 1. Each bit leaves 80H or 0 in E, and the byte becomes (byte >> 1) | E, so after
		// eight bits the first bit received ends in bit 0.
		return "\tLDI\t10H\n\tXPAH\tP1\n\tLDI\t10H\n\tXPAH\tP2\n\tLDI\t0\n\tXPAL\tP1\n\tLDI\t10H\n\tXPAL\tP2\n\tLDI\t0\n\tST\t2(P1)\n"
				+ "WAIT:\tCSA\n\tANI\t20H\n\tJNZ\tWAIT\n\tLDI\t" + a1 + "\n\tDLY\t" + d1 + "\n\tLDI\t8\n\tST\t1(P1)\n"
				+ "BIT:\tCSA\n\tANI\t20H\n\tJZ\tZERO\n\tLDI\t80H\nZERO:\tXAE\n\tLD\t0(P1)\n\tSR\n\tORE\n\tST\t0(P1)\n"
				+ "\tLDI\t" + a2 + "\n\tDLY\t" + d2 + "\n\tDLD\t1(P1)\n\tJNZ\tBIT\n\tLD\t0(P1)\n\tST\t@1(P2)\n\tILD\t2(P1)\n\tJMP\tWAIT\n";
	}
	/**
	 * By the formula, RX110's a2 = 106 and d2 = 17 give 13 + 212 + 8738 = 8963 microcycles, and
	 * RX300's 54 and 6 give 13 + 108 + 3084 = 3205.
	 */
	private static final String RX110 = receiver(104, 26, 106, 17), RX300 = receiver(155, 9, 54, 6);

	/** 8062: 行 7..0 を 1 行ずつ選んで $1C00 を読み、$5000 から(行 7 が先)置く。変わった行は (選択, 値) を $5100 から書き足し、0 で終える */
	private static final String SCAN = "\tLDI\t1CH\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n\tLDI\t50H\n\tXPAH\tP2\n"
			+ "\tLDI\t51H\n\tXPAH\tP3\n\tLDI\t0\n\tXPAL\tP3\n\tLDI\t0\n\tST\t0(P3)\n"
			+ "SCAN:\tLDI\t0\n\tXPAL\tP2\n\tLDI\t7FH\n\tXAE\n"
			+ "ROW:\tLDE\n\tST\t0(P1)\n\tLD\t0(P1)\n\tXOR\t0(P2)\n\tJZ\tSAME\n\tXOR\t0(P2)\n\tST\t0(P2)\n"
			+ "\tLDE\n\tST\t@1(P3)\n\tLD\t0(P2)\n\tST\t@1(P3)\n\tLDI\t0\n\tST\t0(P3)\n"
			+ "SAME:\tLD\t@1(P2)\n\tLDE\n\tXRI\t0FEH\n\tJZ\tSCAN\n\tLDE\n\tRR\n\tXAE\n\tJMP\tROW\n";

	/** rom = R_80 / R_81 / R_82 に program を置いたマシンを動かし、program が RAM を整える(ready が want になる)まで待つ */
	private void boot(String rom, String program, int ready, int want, File keymap) throws Exception {
		File src = tmp.newFile("rom.asm");
		Files.writeString(src.toPath(), "\tNOP\n" + program);
		int[] image = new int[0x1000];
		new IspAssembler().assembleToArray("ROM", image, 0, src);
		byte[] b = new byte[image.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) image[i];
		File img = file(b);
		// The command file holds only the ROM key and the image path.
		BoardConfig config = new BoardConfig(file((rom + "\t" + img + "\n").getBytes()));
		vm = new Ins8060Machine(config);
		vm.configure(config, new SoundDriver(config, vm.getSoundSystem()));
		vm.setTargets(new EmulatorCallbacks() { }, null);
		kb = (KeyboardEmulator) vm.getKeyboard();
		vm.loadKeymap(0, keymap);
		vm.start();
		// Waits up to 300 sleeps of 10 ms for ram()[ready] to equal want.
		for (int i = 0; i < 300 && ram()[ready] != want; i++) Thread.sleep(10);
	}

	private void boot(String rom) throws Exception {
		// For R_82 it waits until row 0, stored last at $5007, reads FF; for the others it waits
		// until the count at $1002 is 0.
		if (rom.equals("R_82")) boot(rom, SCAN, 0x5007, 0xFF, new File("keyboard/default.key"));
		else boot(rom, rom.equals("R_80") ? RX110 : RX300, 0x1002, 0, new File("keyboard/default.key"));
	}

	@After
	public void exit() {
		if (vm != null) vm.exit();
	}

	/** メモリエディタと同じく、いまの $0000- の内容 */
	private int[] ram() {
		Disassembly d = vm.getMachine().disassembly;
		// select(0, 0) makes data indexed by address from $0000.
		d.select(0, 0);
		return d.data;
	}

	/** 8060/8061 の ROM が受けたバイト: n 個来るまで(3 秒まで)待ち、余分が来ないか 0.2 秒見る */
	private String received(int n) throws Exception {
		for (int i = 0; i < 300 && ram()[0x1002] < n; i++) Thread.sleep(10);
		// The extra 200 ms lets any unwanted byte arrive and be counted.
		Thread.sleep(200);
		int[] m = ram();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < m[0x1002]; i++) s.append(String.format("%02X ", m[0x1010 + i]));
		return s.toString().trim();
	}

	/** 8062 の ROM が読んだ行 r の値: want になるまで 1 秒まで待つ */
	private int row(int r, int want) throws Exception {
		// Rows are stored row 7 first from $5000, so row r is at $5007 - r.
		for (int i = 0; i < 100 && ram()[0x5007 - r] != want; i++) Thread.sleep(10);
		return ram()[0x5007 - r];
	}

	/** 8062 の ROM の記録をたどり、キーが押された時を matrixCodeTable の形で並べる(n 個そろうまで 3 秒まで待つ) */
	private String typed8062(int n) throws Exception {
		String out = "";
		// Each pass replays the whole log from scratch until n keys are found or 300 passes have
		// run.
		for (int t = 0; t < 300 && out.split(" ").length < n; t++, Thread.sleep(10)) {
			int[] m = ram(), row = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
			boolean down = false;
			out = "";
			for (int p = 0x5100; m[p] != 0; p += 2) {
				// The select byte has one 0 bit, and its position is the row: for example, 0xEF
				// gives ~0xEF & 0xFF = 0x10, which is row 4.
				row[Integer.numberOfTrailingZeros(~m[p] & 0xFF)] = m[p + 1];
				int key = 0;
				for (int r = 0; r < 8; r++) {
					// Only row 0's bits 0-4 count as keys; the highest row with a key down sets
					// key = row << 8 | bits.
					int bits = ~row[r] & (r == 0 ? 0x1F : 0xFF);
					if (bits != 0) key = r << 8 | bits;
				}
				// Row 0's bits 5-7 move up to bits 13-15, so for example '!' shows as 0x8000 |
				// 0x0202 = 8202; a key is recorded only when one goes down while none was held.
				if (key != 0 && !down) out += String.format(" %04X", (~row[0] & 0xE0) << 8 | key);
				down = key != 0;
			}
			out = out.trim();
		}
		return out;
	}

	private File file(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void keysOn8062ReachTheMatrixAt1C00() throws Exception {
		boot("R_82");
		assertEquals(0xFF, row(4, 0xFF));
		assertTrue(kb.pressKey(KeyEvent.VK_A));		// row 4 bit 1
		assertEquals(0xFD, row(4, 0xFD));
		assertEquals(0xFF, row(5, 0xFF));
		kb.pressKey(KeyEvent.VK_SHIFT);				// row 0 bit 7
		assertEquals(0x7F, row(0, 0x7F));
		assertTrue(kb.releaseKey(KeyEvent.VK_A));
		kb.releaseKey(KeyEvent.VK_SHIFT);
		assertEquals(0xFF, row(4, 0xFF));
		assertEquals(0xFF, row(0, 0xFF));
		assertFalse(kb.pressKey(KeyEvent.VK_F1));		// 8060 専用の行は 8062 では無視される
		kb.toggleLock(0);								// SHIFT Lock
		assertEquals(0x7F, row(0, 0x7F));
	}

	@Test
	public void keysOn8060SendSerialFramesOnSenseB() throws Exception {
		boot("R_80");
		assertTrue(kb.pressKey(KeyEvent.VK_A));
		assertEquals("41", received(1));
		kb.pressKey(KeyEvent.VK_A);					// 離すまでは送り直さない
		assertEquals("41", received(1));
		kb.releaseKey(KeyEvent.VK_A);
		kb.pressKey(KeyEvent.VK_A);
		assertEquals("41 41", received(2));
		kb.releaseKey(KeyEvent.VK_A);
		kb.pressKey(KeyEvent.VK_SHIFT);
		kb.pressKey(KeyEvent.VK_1);
		assertEquals("41 41 21", received(3));
		kb.releaseKey(KeyEvent.VK_SHIFT);
		kb.pressKey(KeyEvent.VK_CONTROL);
		kb.pressKey(KeyEvent.VK_C);
		assertEquals("41 41 21 03", received(4));
	}

	@Test
	public void kanaKeyOn8061SetsBit7() throws Exception {
		boot("R_81");
		kb.pressKey(KeyEvent.VK_ALT);
		kb.pressKey(KeyEvent.VK_A);
		received(1);
		kb.releaseKey(KeyEvent.VK_ALT);
		kb.releaseKey(KeyEvent.VK_A);
		kb.pressKey(KeyEvent.VK_A);
		assertEquals("C1 41", received(2));
	}

	@Test
	public void textIsTypedOn8060WithEveryCharacter() throws Exception {
		boot("R_80");
		// Lowercase b and z arrive as 42 and 5A, and the two halfwidth kana are sent between 0E
		// and 0F.
		vm.typeText("Ab \uFF71\uFF81 z\r");
		vm.resume();
		assertEquals("41 42 20 0E 31 41 20 0F 5A 0D", received(10));
		vm.typeFile(file("AB\r\nC".getBytes()));	// RAW、CR LF は CR と休み
		vm.resume();
		assertEquals("41 42 20 0E 31 41 20 0F 5A 0D 41 42 0D 43", received(14));
	}

	@Test
	public void textIsTypedOn8062ThroughTheMatrix() throws Exception {
		boot("R_82");
		vm.typeText("A!\uFF71\r");
		vm.resume();
		assertEquals("0402 8202 4202 0010", typed8062(4));
		vm.typeFile(file("Z\r\n;".getBytes()));
		vm.resume();
		assertEquals("0402 8202 4202 0010 0704 0010 0308", typed8062(7));
	}

	@Test
	public void anEmptyTextLeavesTheBufferEmpty() {
		KeyBuffer buffer = new KeyBuffer();
		buffer.setSource(new int[0]);
		assertTrue(buffer.isEmpty());
	}

	@Test
	public void badKeymapLinesAreReportedWithTheirLine() throws Exception {
		File map = file("65\t4\t1\t0\n2000\t0\t0\t255\n66\t4\t2\t1\n67\t4\n68\t4\t4\t3\n".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			boot("R_82", SCAN, 0x5007, 0xFF, map);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().contains("Unknown Key = 2000"));
		assertTrue(log.toString(), log.toString().contains("Line(2) : 2000"));
		assertTrue(log.toString(), log.toString().contains("Line(4) : 67"));
		assertTrue(kb.pressKey(KeyEvent.VK_B));		// 未知のキーの後も読む
		assertFalse(kb.pressKey(KeyEvent.VK_D));		// 壊れた行で読み止める
	}
}
