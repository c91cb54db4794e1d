/*
 * Assembles a small ROM, boots an 8060 on it with a tape playing into CMT #1 and recording into
 * out.cmt, and expects the recording to equal the tape. run writes and assembles the source, packs
 * it into a 4 KB image, writes a one-line c80.cmd, opens the recording before playback, starts the
 * machine, and returns the recording once it reaches the wanted length or the wait runs out.
 */
package hal8999.cassette;

import static org.junit.Assert.*;

import app.c80.BoardConfig;
import hal8999.assembler.IspAssembler;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachineTapeTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// echoes the tape input (sense B) to F0, inverted as the recorder reads it
	private static final String ECHO = "\tORG\t0\n\tNOP\n"
			+ "LOOP:\tCSA\n\tANI\t20H\n\tJZ\tSPACE\n\tLDI\t0\n\tCAS\n\tJMP\tLOOP\n"
			+ "SPACE:\tLDI\t1\n\tCAS\n\tJMP\tLOOP\n\tEND\n";

	// an 8060 whose ROM the test assembles, recording into out.cmt; tape in CMT #1
	private byte[] run(String asm, File tape, int length) throws Exception {
		File src = new File(dir.getRoot(), "rom.asm");
		Files.write(src.toPath(), asm.getBytes("US-ASCII"));
		int[] mem = new int[0x1000];
		assertTrue(new IspAssembler().assembleToArray("rom", mem, 0, src) >>> 16 > 0);
		byte[] image = new byte[0x1000];
		// The cast keeps only the low 8 bits of each assembled word.
		for (int i = 0; i < mem.length; i++)
			image[i] = (byte) mem[i];
		File rom = new File(dir.getRoot(), "rom.bin");
		Files.write(rom.toPath(), image);
		File cmd = new File(dir.getRoot(), "c80.cmd");
		Files.write(cmd.toPath(), ("R_80\t" + rom.getPath() + "\n").getBytes("US-ASCII"));
		BoardConfig c = new BoardConfig(cmd);

		Ins8060Machine m = new Ins8060Machine(c);
		m.configure(c, new SoundDriver(c, m.getSoundSystem()));
		m.setTargets(new EmulatorCallbacks() {}, new EmulatorCallbacks() {});
		File rec = new File(dir.getRoot(), "out.cmt");
		m.recordTape(0, rec);
		assertTrue(m.playTape(0, tape, 1).isFile());
		m.setTapeInput(true);
		m.start();
		// Polls at most 500 times every 20 ms, about 10 seconds, and reads whatever was recorded
		// even when the length is not reached.
		for (int i = 0; i < 500 && rec.length() < length; i++)
			Thread.sleep(20);
		m.exit();
		return Files.readAllBytes(rec.toPath());
	}

	@Test
	public void aTapePlayedIntoTheMachineComesBackOutOfIt() throws Exception {
		File tape = new File(dir.getRoot(), "in.cmt");
		Files.write(tape.toPath(), new byte[] { 0x12, 0x55, 0x2A, 0x7E });
		// The four bytes have to survive the whole path from playback through the ROM's echo loop
		// to the recorder.
		assertArrayEquals(new byte[] { 0x12, 0x55, 0x2A, 0x7E }, run(ECHO, tape, 4));
	}
}
