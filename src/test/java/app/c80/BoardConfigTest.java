/*
 * Tests BoardConfig by writing a script to a temporary file and checking the fields it parses. The
 * first test covers each board's type, enhance level, clock, screen size, ROM slot and the display
 * class an Ins8060Machine builds. The others check option and INIT lines, then error reports on
 * System.err and the defaults that remain after them.
 */
package app.c80;

import static org.junit.Assert.*;

import crt.CrtRenderer;
import crt.DisplayModeB;
import crt.ScreenRenderer;
import crt.Tvd04Screen;
import hal8999.c80.ins8060.Ins8060Machine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoardConfigTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private BoardConfig read(String script) throws Exception {
		// Each call makes a new, uniquely named file, so several reads in one test don't collide.
		File cmd = dir.newFile();
		Files.writeString(cmd.toPath(), script);
		return new BoardConfig(cmd);
	}

	@Test
	public void eachBoardGivesItsTypeClockSizeRomAndMachine() throws Exception {
		// Only the recorded path is checked; the ROM file itself is never written.
		String rom = new File(dir.getRoot(), "x.rom").getPath();
		// line, board type, enhance, clock, height, ROM index, display class
		Object[][] boards = {
			{ "R_80\t" + rom + "\nENHANCE\t0\n", 0, 0, 4000000, 192, 0, DisplayModeB.class },
			{ "R_80\t" + rom + "\nENHANCE\t1\n", 0, 1, 4000000, 192, 0, CrtRenderer.class },
			{ "R_80\t" + rom + "\nENHANCE\t2\n", 0, 2, 4000000, 216, 0, Tvd04Screen.class },
			{ "R_81\t" + rom + "\nENHANCE\t0\n", 1, 0, 4000000, 192, 4, DisplayModeB.class },
			{ "R_81\t" + rom + "\nENHANCE\t1\n", 1, 1, 4000000, 192, 4, CrtRenderer.class },
			{ "R_81\t" + rom + "\nENHANCE\t2\n", 1, 2, 4000000, 216, 4, Tvd04Screen.class },
			{ "R_82\t" + rom + "\t0x10\nENHANCE\t2\n", 2, 0, 3579333, 216, 5, ScreenRenderer.class },
		};
		// Each row's script doubles as the assertion message, so a failure names its script.
		for (Object[] b : boards) {
			String at = (String) b[0];
			BoardConfig c = read(at);
			assertEquals(at, b[1], c.boardType);
			assertEquals(at, b[2], c.enhanceLevel);
			assertEquals(at, b[3], c.baseClock);
			// Width is 256 for every row.
			assertEquals(256, c.displayWidth);
			assertEquals(at, b[4], c.displayHeight);
			// The ROM lands in imageNames at 0 for R_80, 4 for R_81 and 5 for R_82.
			assertEquals(rom, c.imageNames[(Integer) b[5]]);
			assertEquals(at, b[6], new Ins8060Machine(c).display.getClass());
		}
		// The third field of an R_82 line is its file offset.
		assertEquals(0x10, read("R_82\t" + rom + "\t0x10\n").imageOffsets[5]);
		// With no ROM line baudRate is 110; an R_81 line gives 300.
		assertEquals(110, read("ENHANCE\t0\n").baudRate);
		assertEquals(300, read("R_81\t" + rom + "\n").baudRate);
	}

	@Test
	public void optionAndInitLinesReachTheirSettings() throws Exception {
		// Options are tab-separated; -clear takes no value and sets a flag.
		BoardConfig c = read("OPTION\t-doubler=3\t-typer=500\t-clear\t-boot=0x41\nINIT:3\tinit.bin\t0x20\n");
		assertEquals(3, c.doublerSetting.selectedValue);
		assertEquals(500, c.typingSpeedSetting.selectedValue);
		assertTrue(c.clearOnBoot);
		assertEquals(0x41, c.bootValues[0]);
		// endsWith is used because the stored path may have a directory in front.
		assertTrue(c.initFiles[3].endsWith("init.bin"));
		assertEquals(0x20, c.initOffsets[3]);
	}

	@Test
	public void scriptErrorsAreReportedWithTheirLineAndDefaultsStand() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stderr is swapped for an auto-flushing buffer so the error text can be checked, and the
		// finally block restores it.
		System.setErr(new PrintStream(out, true));
		try {
			BoardConfig c = read("CONFIG\tX\nENHANCE\ttwo\nR_81\tlater.rom\n");
			// The report names the line number and repeats the line's text.
			assertTrue(out.toString(), out.toString().contains("Line(2) : ENHANCE\ttwo"));
			// After the bad ENHANCE line, the later R_81 line leaves boardType at 0.
			assertEquals(0, c.boardType);
			// Here R_81 follows a Patch line and a BUS line whose file is only a comment, and it
			// still sets boardType 1.
			assertEquals(1, read("Patch\nBUS\t// no file\nR_81\tlater.rom\n").boardType); // the lines after a tag with no file
			BoardConfig missing = new BoardConfig(new File(dir.getRoot(), "none.cmd"));
			// A missing script is reported by name and keeps the default clock.
			assertTrue(out.toString().contains("none.cmd"));
			assertEquals(4000000, missing.baseClock);
		} finally {
			System.setErr(err);
		}
	}
}
