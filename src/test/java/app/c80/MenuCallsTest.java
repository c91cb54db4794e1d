package app.c80;

import static org.junit.Assert.*;

import hal8999.c80.ins8060.CassetteTapeReader;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.c80.ins8060.KeyboardEmulator;
import hal8999.util.Log;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ウィンドウのメニューが呼ぶマシンの操作: 本物のキーボードとテープデッキで */
public class MenuCallsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	private Ins8060Machine boot(String lines) throws Exception {
		return new Ins8060Machine(new BoardConfig(file("c80.cmd", lines)));
	}

	// 8062: the row select goes to scanColumns (bit i = 0 selects row i), the columns come back (0 = down)
	@Test
	public void keyboardMenuLocksAutoFireRateTypingSpeedPasteAndRomaji() throws Exception {
		// none.rom does not exist; the keyboard and its menu calls still work.
		Ins8060Machine vm = boot("R_82\tnone.rom\n");
		KeyboardEmulator kb = (KeyboardEmulator) vm.getKeyboard();
		// The keymap path is relative, so it resolves against the working directory.
		vm.loadKeymap(0, new File("keyboard/default.key"));

		assertTrue(vm.getKeyboard().toggleLock(0)); // SHIFT Lock holds SHIFT (row 0 bit 7) down
		assertEquals(0x7F, kb.scanColumns(0xFE));
		assertFalse(vm.getKeyboard().toggleLock(0));
		assertEquals(0xFF, kb.scanColumns(0xFE));

		assertTrue(vm.enableAutoBlaster(20)); // 20 shots/sec turns auto-fire on: SPACE comes up again after 300 / 20 ticks
		vm.getKeyboard().pressKey(KeyEvent.VK_SPACE);
		// SPACE (row 0 bit 0) stays down for 14 of the 15 ticks.
		for (int t = 0; t < 14; t++)
			kb.tickFrame();
		assertEquals(0xFE, kb.scanColumns(0xFE));
		kb.tickFrame();
		assertEquals(0xFF, kb.scanColumns(0xFE));

		vm.setTypingSpeed(6000); // 6000 cpm: a pasted key is down after one tick, and typed after four
		vm.typeText("A");
		kb.scanColumns(0xEF);
		kb.tickFrame();
		// A is row 4 bit 1: selecting row 4 with 0xEF gives 0xFD while it is down.
		assertEquals(0xFD, kb.scanColumns(0xEF));
		for (int t = 0; t < 3; t++)
			kb.tickFrame();
		assertEquals(0xFF, kb.scanColumns(0xEF));

		assertTrue(vm.getKeyboard().toggleRomaji()); // romaji input: K (row 5 bit 3) waits for its vowel
		vm.getKeyboard().pressKey(KeyEvent.VK_K);
		// K alone reads as no key: 0xFF.
		assertEquals(0xFF, kb.scanColumns(0xDF));
	}

	@Test
	public void aPlayedTapeLoadsItsKeymapAndPanelPausesAtEachFileAndShowsItsProgress() throws Exception {
		Ins8060Machine vm = boot("");
		file("k.key", "112\t0\t0\t255\n"); // F1
		file("p.pnl", "0\t0\t128\t128\tA\tLEFT\n");
		file("d.dat", "HELLO\r\n");
		// The * lines give the tape's title, keymap and panel; d.dat is its data file.
		File tape = file("t.cas", "*TITLE\tA\n*KEY\tk.key\n*PNL\tp.pnl\nd.dat\n");

		assertTrue(vm.togglePauseAtEachFile(0));
		vm.playTape(0, tape, 1);
		C80.loadTapeKeys(vm, new String[2]);
		// F1 is mapped only once the tape's keymap has been loaded.
		assertTrue(vm.getKeyboard().pressKey(KeyEvent.VK_F1));
		assertEquals("p.pnl", vm.getPanelFileName());

		CassetteTapeReader deck = (CassetteTapeReader) vm.tapes[0];
		int level = 1;
		// ANDing every sample catches any single 0, so a start bit shows up even if it lasts only
		// one sample.
		for (int i = 0; i < 300000; i++)
			level &= deck.readSample();
		assertEquals(1, level); // paused at the first file: no start bit comes
		vm.toggleTapePause(0);
		// One sample after resuming is enough for the status to show the first file at 0%.
		deck.readSample();
		assertTrue(Log.getStatus(), Log.getStatus().contains("[*___*]   0%"));
	}
}
