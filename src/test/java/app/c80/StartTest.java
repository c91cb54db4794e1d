/*
 * Builds a machine from a command file that names a keymap, a tape to play, a tape to record, a
 * printer file and a panel file that does not exist, then runs C80.start with System.err captured.
 * The assertions read back from the machine what start handed over, and the captured text shows
 * the report for the missing panel.
 */
package app.c80;

import static org.junit.Assert.*;

import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void theStartHandsTheConfiguredFilesToTheMachine() throws Exception {
		File tape = dir.newFile("tape.dat");
		Files.write(tape.toPath(), new byte[] { 1, 2, 3 });
		File cmd = dir.newFile("c80.cmd");
		Files.writeString(cmd.toPath(), "-KEY\t" + new File("keyboard/default.key").getAbsolutePath()
				+ "\n-CMT:1\t" + tape + "\n-CMT:2\t" + new File(dir.getRoot(), "rec.dat")
				+ "\n-PRN\t" + new File(dir.getRoot(), "paper.txt") + "\n-PNL\t" + new File(dir.getRoot(), "none.pnl") + "\n");
		BoardConfig config = new BoardConfig(cmd);
		Ins8060Machine vm = new Ins8060Machine(config);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The autoflush stream puts each report into out as it is written, and the finally block
		// restores the real System.err even if start throws.
		System.setErr(new PrintStream(out, true));
		try {
			C80.start(config, vm, new EmulatorCallbacks() { });
		} finally {
			System.setErr(err);
		}
		try {
			assertTrue(vm.getKeyboard().pressKey(KeyEvent.VK_A)); // the keymap is loaded
			// Both the CMT:1 and the CMT:2 files are read back from deck 0, where the boolean
			// picks the playback file (false) or the recording file (true), and only the file name
			// comes back, not its path.
			assertEquals("tape.dat", vm.getTapeFileName(0, false));
			assertEquals("rec.dat", vm.getTapeFileName(0, true));
			assertEquals("paper.txt", vm.getPrinterFileName());
			assertTrue(out.toString(), out.toString().contains("TouchPanel\tjava.io.FileNotFoundException")); // a missing panel is reported
		} finally {
			Thread.sleep(300); // the machine's thread is under way
			vm.exit();
		}
	}
}
