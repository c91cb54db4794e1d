package hal8999.c80.ins8060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.c80.BoardConfig;
import hal8999.emu.cpu.Cpu;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** キー入力・キーマップ・自動入力がマシン(8062 は $1C00、8060/8061 はセンス B)に届くこと */
public class KeyboardMachineTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private BoardConfig config;
	private Ins8060Machine vm;
	private KeyboardEmulator kb;
	private final List<Boolean> senseB = new ArrayList<>();

	/** rom = R_80 / R_81 / R_82。ROM は 0: NOP, 1: ST 0(1), 3: LD 0(1) */
	private void boot(String rom, File keymap) throws Exception {
		File img = tmp.newFile();
		Files.write(img.toPath(), new byte[] { 0x00, (byte) 0xC9, 0x00, (byte) 0xC1, 0x00 });
		File cmd = tmp.newFile();
		Files.write(cmd.toPath(), (rom + "\t" + img.getPath() + "\n").getBytes());
		vm = new Ins8060Machine(config = new BoardConfig(cmd));
		kb = (KeyboardEmulator) vm.getDrive();
		vm.openFile(0, keymap);
	}

	private void boot(String rom) throws Exception {
		boot(rom, new File("keyboard/default.key"));
	}

	@SuppressWarnings("unchecked")
	private <T> T part(String name) throws Exception {
		Field f = Ins8060Machine.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(vm);
	}

	/** CPU が select を $1C00 に書いてから $1C00 を読んだ値 */
	private int matrix(int select) throws Exception {
		Cpu cpu = part("clock");
		cpu.scanRange(0, 0);
		cpu.scanRange(1, 0x1C00);
		cpu.scanRange(4, select);
		cpu.execute();
		cpu.execute();
		return cpu.setSpeedLevel(4);
	}

	/** tick2 を ticks 回(1/600 秒ごと)進め、その間のセンス B を 1 tick に 4 回記録する */
	private void run(int ticks) throws Exception {
		KeyController tty = part("teletype");
		tty.repeatInterval = (4000000 / tty.keyboardMode) << 6;
		int step = ((config.screenWidth << 6) / 600) / 4;
		for (int t = 0; t < ticks; t++) {
			kb.tick2();
			for (int s = 0; s < 4; s++) {
				tty.scan(step, 0);
				senseB.add((tty.matrix.flags & 0x20) != 0);
			}
		}
	}

	/** 記録したセンス B を調歩同期(スタート 0、データ 8 ビット LSB から、ストップ 1)で読む */
	private String frames() throws Exception {
		KeyController tty = part("teletype");
		double bit = tty.repeatInterval / (double) (((config.screenWidth << 6) / 600) / 4);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i + 10 * bit < senseB.size(); i++) {
			if ((i > 0 && !senseB.get(i - 1)) || senseB.get(i)) continue;
			int c = 0;
			for (int b = 0; b < 8; b++)
				if (senseB.get(i + (int) ((b + 1.5) * bit))) c |= 1 << b;
			assertTrue("stop bit", senseB.get(i + (int) (9.5 * bit)));
			out.append(String.format("%02X ", c));
			i += (int) (9 * bit);
		}
		return out.toString().trim();
	}

	/** 8062 の自動入力を tick ごとに行 0..7 を走査して読み、押されたキーを keyCodeTable2 の形で並べる */
	private String typed8062(int ticks) throws Exception {
		StringBuilder out = new StringBuilder();
		boolean down = false;
		for (int t = 0; t < ticks; t++) {
			kb.tick2();
			int key = 0, row0 = ~matrix(0xFE) & 0xFF;
			for (int r = 0; r < 8; r++) {
				int bits = r == 0 ? row0 & 0x1F : ~matrix(~(1 << r) & 0xFF) & 0xFF;
				if (bits != 0) key = r << 8 | bits;
			}
			if (key != 0 && !down) out.append(String.format("%04X ", (row0 & 0xE0) << 8 | key));
			down = key != 0;
		}
		return out.toString().trim();
	}

	private File file(byte[] data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void keysOn8062ReachTheMatrixAt1C00() throws Exception {
		boot("R_82");
		assertEquals(0xFF, matrix(0xEF));
		assertTrue(kb.isPressed(KeyEvent.VK_A));		// row 4 bit 1
		assertEquals(0xFD, matrix(0xEF));
		assertEquals(0xFF, matrix(0xDF));
		kb.isPressed(KeyEvent.VK_SHIFT);				// row 0 bit 7
		assertEquals(0x7D, matrix(0xEE));
		assertTrue(kb.isHeld(KeyEvent.VK_A));
		kb.isHeld(KeyEvent.VK_SHIFT);
		assertEquals(0xFF, matrix(0xEE));
		assertFalse(kb.isPressed(KeyEvent.VK_F1));		// 8060 専用の行は 8062 では無視される
		kb.isEnabled(0);								// SHIFT Lock
		assertEquals(0x7F, matrix(0xFE));
	}

	@Test
	public void keysOn8060SendSerialFramesOnSenseB() throws Exception {
		boot("R_80");
		assertTrue(kb.isPressed(KeyEvent.VK_A));
		run(100);
		kb.isPressed(KeyEvent.VK_A);					// 離すまでは送り直さない
		run(100);
		kb.isHeld(KeyEvent.VK_A);
		kb.isPressed(KeyEvent.VK_A);
		run(100);
		kb.isHeld(KeyEvent.VK_A);
		kb.isPressed(KeyEvent.VK_SHIFT);
		kb.isPressed(KeyEvent.VK_1);
		run(100);
		kb.isHeld(KeyEvent.VK_SHIFT);
		kb.isPressed(KeyEvent.VK_CONTROL);
		kb.isPressed(KeyEvent.VK_C);
		run(100);
		assertEquals("41 41 21 03", frames());
	}

	@Test
	public void kanaKeyOn8061SetsBit7() throws Exception {
		boot("R_81");
		kb.isPressed(KeyEvent.VK_ALT);
		kb.isPressed(KeyEvent.VK_A);
		run(50);
		kb.isHeld(KeyEvent.VK_ALT);
		kb.isHeld(KeyEvent.VK_A);
		kb.isPressed(KeyEvent.VK_A);
		run(50);
		assertEquals("C1 41", frames());
	}

	@Test
	public void textIsTypedOn8060WithEveryCharacter() throws Exception {
		boot("R_80");
		vm.setText("Ab \uFF71\uFF81 z\r");
		run(1000);
		assertEquals("41 42 20 0E 31 41 20 0F 5A 0D", frames());
		senseB.clear();
		vm.writeFile(file("AB\r\nC".getBytes()));	// RAW、CR LF は CR と休み
		run(800);
		assertEquals("41 42 0D 43", frames());
	}

	@Test
	public void textIsTypedOn8061() throws Exception {
		boot("R_81");
		vm.writeFile(file("Ab ｱﾁ z\r\n".getBytes(StandardCharsets.UTF_8)));	// TXT (UTF-8)
		run(800);
		assertEquals("41 42 20 F1 C1 20 5A 0D", frames());
	}

	@Test
	public void textIsTypedOn8062ThroughTheMatrix() throws Exception {
		boot("R_82");
		vm.setText("A!\uFF71\r");
		assertEquals("0402 8202 4202 0010", typed8062(500));
		vm.writeFile(file("Z\r\n;".getBytes()));
		assertEquals("0704 0010 0308", typed8062(500));
	}

	@Test
	public void badKeymapLinesAreReportedWithTheirLine() throws Exception {
		File map = file("65\t4\t1\t0\n2000\t0\t0\t255\n66\t4\t2\t1\n67\t4\n68\t4\t4\t3\n".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			boot("R_82", map);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().contains("Unknown Key = 2000"));
		assertTrue(log.toString(), log.toString().contains("Line(2) : 2000"));
		assertTrue(log.toString(), log.toString().contains("Line(4) : 67"));
		assertTrue(kb.isPressed(KeyEvent.VK_B));		// 未知のキーの後も読む
		assertFalse(kb.isPressed(KeyEvent.VK_D));		// 壊れた行で読み止める
	}
}
