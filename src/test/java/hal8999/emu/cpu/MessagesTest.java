/*
 * Drives the debugger of an 8060 running a small assembled loop: single steps, PC and memory-write
 * breakpoints, register edits and the memory slots. machine assembles the ROM, writes c80.cmd,
 * builds the machine, makes every debugger stop release one semaphore permit, switches debugging
 * on and sets the step mode. stopped takes one permit within five seconds and returns the next
 * address from the register dump; go sets a step mode and resumes; the @After method shuts the
 * machine down.
 */
package hal8999.emu.cpu;

import static org.junit.Assert.*;

import app.c80.BoardConfig;
import hal8999.assembler.IspAssembler;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagesTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Ins8060Machine vm;
	private Messages m;
	/**
	 * Starts with no permits, so each stopped call consumes exactly one stop the listener
	 * reported.
	 */
	private final Semaphore stops = new Semaphore(0);

	/** a machine for the ROM below (the SC/MP starts at 0001), the debugger on */
	private void machine(int stepMode) throws Exception {
		File src = dir.newFile("rom.asm");
		// The loop increments the byte at 1001h with ILD 1(P1) and stores the result at 1002h.
		Files.writeString(src.toPath(), "\tNOP\n\tLDI\t10H\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n"
				+ "LOOP:\tILD\t1(P1)\n\tST\t2(P1)\n\tDLY\t0\n\tNOP\n\tJMP\tLOOP\n"); // LOOP = 0007, ST = 0009, DLY = 000B
		int[] image = new int[0x1000];
		new IspAssembler().assembleToArray("ROM", image, 0, src);
		File rom = dir.newFile("test.rom");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			// write(int) keeps only the low 8 bits of each word.
			for (int b : image) out.write(b);
		}
		File cmd = dir.newFile("c80.cmd");
		Files.writeString(cmd.toPath(), "R_80\t" + rom.getPath() + "\n");
		BoardConfig config = new BoardConfig(cmd);
		vm = new Ins8060Machine(config);
		vm.configure(config, new SoundDriver(config, vm.getSoundSystem()));
		vm.setTargets(new EmulatorCallbacks() { }, null);
		m = vm.getMachine();
		m.setListener(stops::release);
		assertTrue(vm.toggleDebug(0));
		m.setStepMode(stepMode);
	}

	/** waits until the machine stops and returns its next address */
	private String stopped() throws Exception {
		assertTrue("stops", stops.tryAcquire(5, TimeUnit.SECONDS));
		assertTrue(m.isHalted());
		return m.dumpRegisters().substring(0, 4);
	}

	private void go(int stepMode) {
		m.setStepMode(stepMode);
		vm.resume();
	}

	@After
	public void exit() {
		if (vm != null) vm.exit();
	}

	@Test
	public void stepModeZeroStopsAfterEachInstruction() throws Exception {
		machine(0);
		vm.start();
		assertEquals("0003", stopped()); // LDI 10H
		assertTrue(m.dumpRegisters().contains("AC:10"));
		vm.resume(); // halted: stays stopped
		// No stop arrives within 200 ms, since resume alone leaves a halted machine stopped.
		assertFalse(stops.tryAcquire(200, TimeUnit.MILLISECONDS));
		go(0);
		assertEquals("0004", stopped()); // XPAH P1
		assertTrue(m.disassembly.format(1, 2, 7).contains("LDI  010H"));
	}

	@Test
	public void runToBreakpointStopsAtPcAndAfterAWrite() throws Exception {
		machine(-1);
		// An unknown kind such as "XX" is rejected.
		assertFalse(m.setBreak("XX", 7, true));
		assertTrue(m.setBreak("PC", 0x0007, true));
		vm.start();
		assertEquals("0007", stopped());
		assertEquals("PC at 0007", m.getReason());
		int count = m.disassembly.data[0x1001];
		go(-1);
		assertEquals("0007", stopped()); // once round the loop
		// One pass through the loop ran ILD once more, wrapping at 8 bits, so a count of FFh
		// becomes 00h.
		assertEquals(count + 1 & 0xFF, m.disassembly.data[0x1001]);
		m.setBreak("PC", 0x0007, false);
		m.setBreak("MW", 0x1002, true);
		go(-1);
		assertEquals("000B", stopped()); // after ST 2(P1)
		assertEquals("MW at 000B", m.getReason());
		// Since the count was read, ILD has run twice, and ST copied that value to 1002h.
		assertEquals(count + 2 & 0xFF, m.disassembly.data[0x1002]);
	}

	@Test
	public void stepOverKindOneRunsOutTheDelayAndTheNextInstruction() throws Exception {
		machine(-1);
		m.setBreak("PC", 0x000B, true);
		vm.start();
		assertEquals("000B", stopped());
		go(0);
		assertEquals("000D", stopped()); // DLY, its delay still running
		go(1);
		assertEquals("000E", stopped()); // the target ScmpCpu records: 000D + 1
	}

	@Test
	public void clearBreaksRemovesEveryKind() throws Exception {
		machine(-1);
		m.setBreak("PC", 0x0007, true);
		m.setBreak("MW", 0x1002, true);
		m.clearBreaks();
		m.setBreak("PC", 0x000D, true);
		vm.start();
		assertEquals("000D", stopped());
	}

	@Test
	public void aRegisterSetChangesTheRun() throws Exception {
		machine(0);
		vm.start();
		assertEquals("0003", stopped());
		assertFalse(m.setRegister("XX", 0));
		assertTrue(m.setRegister("PC", 0x0008) && m.setRegister("P1", 0x1000) && m.setRegister("AC", 0x5A));
		// The dump shows 0009 as the next address for PC 0008, one past PC.
		assertTrue(m.dumpRegisters().startsWith("0009 - PC:0008 - P1:1000"));
		go(0);
		assertEquals("000B", stopped()); // ST 2(P1)
		// From 0009, ST 2(P1) with P1 at 1000h writes AC's 5Ah to 1002h.
		assertEquals(0x5A, m.disassembly.data[0x1002]);
	}

	@Test
	public void theSlotAfterTheBanksIsTheCpusMap() throws Exception {
		machine(0);
		m.setSlot(3); // PAGE 1
		// The slot index equal to cache.length selects the CPU's map, 4000h bytes in size.
		m.setSlot(m.disassembly.cache.length);
		assertEquals(0x4000, m.disassembly.data.length);
		assertEquals(0xC4, m.disassembly.data[0x0001]); // LDI 10H
	}
}
