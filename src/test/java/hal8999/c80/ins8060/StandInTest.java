package hal8999.c80.ins8060;

import static org.junit.Assert.*;

import app.c80.BoardConfig;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;
import hal8999.emu.cpu.Disassembly;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** the stand-in ROMs of stubs/, started from a c80.cmd as app.c80.C80.start does */
public class StandInTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Last pixel buffer passed to setPixels; start resets it to null so a later board's checks
	 * wait for that board's own first frame.
	 */
	private int[] screen;

	private File text(String name, String s) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.writeString(f.toPath(), s);
		return f;
	}

	private Ins8060Machine start(String rom, String lines, boolean noWait) throws Exception {
		String stubs = new File("stubs").getAbsolutePath();
		// rom.charAt(3) picks the board digit, so "R_82" loads monitor8062.rom; each extra line
		// the caller passes is appended after the ROM, FONT and -KEY entries.
		BoardConfig c = new BoardConfig(text("c80.cmd", rom + "\t" + stubs + "/monitor806" + rom.charAt(3) + ".rom\t64\n"
				+ "FONT\t" + stubs + "/font.fon\t64\n-KEY\t" + new File("keyboard/default.key").getAbsolutePath() + "\n" + lines));
		Ins8060Machine vm = new Ins8060Machine(c);
		screen = null;
		vm.configure(c, new SoundDriver(c, vm.getSoundSystem()));
		vm.setTargets(new EmulatorCallbacks() {
			public void setPixels(int[] buffer, int color) { screen = buffer; }
		}, new EmulatorCallbacks() { });
		vm.loadKeymap(0, c.keyboardFiles[0]);
		// typeFile is called only when keyboardFiles[2] is not a directory.
		if (!c.keyboardFiles[2].isDirectory()) vm.typeFile(c.keyboardFiles[2]);
		if (noWait) vm.toggleNoWait();
		vm.start();
		return vm;
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls every 20 ms at most 1000 times, about 20 seconds, and returns quietly on timeout,
		// so callers that need the condition assert it afterward.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(20);
	}

	/** the 8062's text row r (codes 80H + c in its first band, columns 1-30) */
	private static String row(Ins8060Machine vm, int r) {
		Disassembly d = vm.getMachine().disassembly;
		d.select(0, 0);
		StringBuilder s = new StringBuilder();
		// Each text row spans 96 bytes from 4000h, and & 0x7F turns a cell code 80H + c back into
		// c; row 2 column 1, for example, is read at 4000h + 192 + 1 = 40C1h.
		for (int c = 1; c <= 30; c++) s.append((char) (d.data[0x4000 + 96 * r + c] & 0x7F));
		return s.toString().trim();
	}

	/** the keys held down until done, then let go (the stand-in takes a key once it has seen none down) */
	private static void press(Ins8060Machine vm, BooleanSupplier done, int... keys) throws Exception {
		for (int k : keys)
			vm.getKeyboard().pressKey(k);
		await(done);
		for (int k : keys)
			vm.getKeyboard().releaseKey(k);
		Thread.sleep(100);
	}

	/** the TVD-02 terminal's first n cells: the glyph of the stand-in font (bit 6 at the left) that each 8x12 cell shows */
	private String terminal(byte[] font, int n) {
		StringBuilder s = new StringBuilder();
		for (int cell = 0; cell < n; cell++) {
			// Codes 32 to 126 are tried in turn; a cell that matches none ends at 127, and that
			// character makes the comparison fail.
			int c = 32;
			while (c < 127 && !shows(font, cell, c)) c++;
			s.append((char) c);
		}
		return s.toString();
	}

	private boolean shows(byte[] font, int cell, int c) {
		for (int row = 0; row < 8; row++) {
			int bits = 0;
			for (int x = 0; x < 8; x++)
				bits = bits << 1 | (screen[((cell >> 5) * 12 + row) * 256 + (cell & 31) * 8 + x] == 0xFFFFFFFF ? 1 : 0);
			// Glyphs start at byte 64 of the font, 8 bytes per code, so 'A' (65) row 0 is byte
			// 584; the shift puts font bit 6 at the leftmost pixel and the mask drops bit 7.
			if (bits != ((font[64 + c * 8 + row] & 0xFF) << 1 & 0xFF)) return false;
		}
		return true;
	}

	@Test
	public void the8062PlaysATextFileOntoTheScreenAndRecordsTheLineTyped() throws Exception {
		Ins8060Machine vm = start("R_82", "", false);
		File rec = new File(dir.getRoot(), "rec.txt");
		vm.playTape(0, text("tape.txt", "HELLO 123\nWORLD\n"), 1);
		vm.recordTape(0, rec);
		vm.resume();
		// The prompt ">" in row 2 shows that the monitor is ready for keys.
		await(() -> row(vm, 2).equals(">"));
		// Ctrl+P is held until the tape's second line reaches row 3; the first line must then
		// follow the prompt on row 2.
		press(vm, () -> row(vm, 3).equals("WORLD"), KeyEvent.VK_CONTROL, KeyEvent.VK_P);
		assertEquals("> HELLO 123", row(vm, 2));
		press(vm, () -> row(vm, 4).equals("H"), KeyEvent.VK_H);
		press(vm, () -> row(vm, 4).equals("HI"), KeyEvent.VK_I);
		// Ctrl+R is held until rec.txt has 4 bytes, that is "HI" and CR LF.
		press(vm, () -> rec.length() == 4, KeyEvent.VK_CONTROL, KeyEvent.VK_R);
		vm.exit();
		assertEquals("HI\r\n", Files.readString(rec.toPath()));
	}

	@Test
	public void the8060And8061TakeTextTypedFromTheStart() throws Exception {
		File typed = text("typed.txt", "HELLO 123\nWORLD\n");
		byte[] font = Files.readAllBytes(new File("stubs/font.fon").toPath());
		for (String[] board : new String[][] { { "R_80", "OPTION\t-typer=300" }, { "R_81", "" } }) {
			Ins8060Machine vm = start(board[0], "ENHANCE\t0\n-INP\t" + typed + "\n" + board[1] + "\n", true);
			// "HELLO 123" is 9 characters; with 23 spaces the first line fills all 32 cells of a
			// row, so WORLD starts the second row and 37 cells cover it.
			String expected = "HELLO 123" + " ".repeat(23) + "WORLD";
			await(() -> screen != null && terminal(font, 37).equals(expected));
			vm.exit();
			assertEquals(board[0], expected, terminal(font, 37));
		}
	}
}
