/*
 * Boots machines from an assembled ROM image and a command file, then checks them through RAM read
 * from the disassembly view: running and resetting, a decimal add, loading images, sources and
 * dumps into memory, and a printer latch that writes to a file. await polls one address for up to
 * 500 sleeps of 10 ms and then asserts its value.
 */
package hal8999.c80.ins8060;

import static org.junit.Assert.*;

import app.c80.BoardConfig;
import hal8999.assembler.IspAssembler;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;
import hal8999.emu.cpu.Disassembly;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachineTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** assembles source into a ROM image of size bytes and returns its path (the SC/MP starts at 0001) */
	private String rom(String source, int size) throws Exception {
		File src = dir.newFile("rom.asm");
		Files.writeString(src.toPath(), "\tNOP\n" + source);
		int[] image = new int[size];
		new IspAssembler().assembleToArray("ROM", image, 0, src);
		File rom = dir.newFile("test.rom");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			// write(int) keeps only the low byte of each int, so the file is size bytes long.
			for (int b : image) out.write(b);
		}
		return rom.getPath();
	}

	private Ins8060Machine machine(String lines) throws Exception {
		File cmd = dir.newFile("c80.cmd");
		Files.writeString(cmd.toPath(), lines);
		BoardConfig config = new BoardConfig(cmd);
		Ins8060Machine vm = new Ins8060Machine(config);
		vm.configure(config, new SoundDriver(config, vm.getSoundSystem()));
		vm.setTargets(new EmulatorCallbacks() { }, null);
		return vm;
	}

	private static int[] ram(Ins8060Machine vm) {
		Disassembly d = vm.getMachine().disassembly;
		d.select(0, 0);
		return d.data;
	}

	private static void await(Ins8060Machine vm, int addr, int value) throws Exception {
		for (int i = 0; i < 500 && ram(vm)[addr] != value; i++) Thread.sleep(10);
		assertEquals(value, ram(vm)[addr]);
	}

	@Test
	public void runsItsRomWritesRamAndStartsAgainOnReset() throws Exception {
		// counts 1, 2, 3 ... into $1000 and $1001
		Ins8060Machine vm = machine("R_80\t" + rom("\tLDI\t10H\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n"
				+ "\tST\t1(P1)\n\tLDI\t5AH\n\tST\t0(P1)\nLOOP:\tILD\t1(P1)\n\tJMP\tLOOP\n", 0x1000)
				+ "\nOPTION\t-clear\n");
		// The ROM stores 5AH at $1000 and keeps incrementing $1001.
		vm.start();
		await(vm, 0x1000, 0x5A);
		int count = ram(vm)[0x1001];
		Thread.sleep(100);
		// Reads 100 ms apart differ only while the CPU runs.
		assertNotEquals(count, ram(vm)[0x1001]);
		// After reset, $1000 no longer holds 5AH until resume runs the ROM again.
		assertTrue(vm.reset());
		assertNotEquals(0x5A, ram(vm)[0x1000]); // the power-on pattern is back
		vm.resume();
		await(vm, 0x1000, 0x5A);
		vm.exit();
		// The 50 ms lets the stopped thread settle before the two reads of $1001, which must then
		// match.
		Thread.sleep(50);
		int stopped = ram(vm)[0x1001];
		Thread.sleep(100);
		assertEquals(stopped, ram(vm)[0x1001]);
	}

	@Test
	public void decimalAddCarriesOutOfTheLowDigit() throws Exception {
		Ins8060Machine vm = machine("R_80\t" + rom("\tLDI\t10H\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n"
				+ "\tCCL\n\tLDI\t09H\n\tDAI\t09H\n\tST\t0(P1)\nHERE:\tJMP\tHERE\n", 0x1000) + "\n");
		vm.start();
		// 09 + 09 is 18 in decimal; a binary add would give 12H, so 18H shows the carry out of the
		// low digit.
		await(vm, 0x1000, 0x18); // 09 + 09
		vm.exit();
	}

	@Test
	public void theOrangeWithoutATeletypeTakesABootKeyAndTapeInput() throws Exception {
		Ins8060Machine vm = machine("R_82\t" + rom("HERE:\tJMP\tHERE\n", 0x1800) + "\nOPTION\t-boot=0x41\n");
		// Passes if switching tape input on and then off throws nothing.
		vm.setTapeInput(true);
		vm.setTapeInput(false);
	}

	@Test
	public void loadsImagesSourcesAndDumpsIntoMemory() throws Exception {
		Ins8060Machine vm = machine("R_80\t" + rom("HERE:\tJMP\tHERE\n", 0x1000) + "\n");
		int[] before = ram(vm).clone();
		File image = dir.newFile("image.bin");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		File source = dir.newFile("load.asm");
		Files.writeString(source.toPath(), "\tORG\t1200H\n\tDB\t11H,22H\n\tORG\t1300H\n\tDB\t33H\n");
		File dump = dir.newFile("load.dmp");
		// The sum is 44 + 55 = 99.
		Files.writeString(dump.toPath(), "addr : +0 +1 : sum\n2000 : 44 55 : 99\n");
		vm.loadMemoryImage(image);
		vm.loadSourceOrDump(source);
		vm.loadSourceOrDump(dump);
		int[] after = ram(vm);
		// The image goes to 0-2, source bytes go to their ORG addresses and dump bytes go to 2000;
		// every other byte must match the snapshot.
		int[] expected = before.clone();
		expected[0] = 1; expected[1] = 2; expected[2] = 3;
		expected[0x1200] = 0x11; expected[0x1201] = 0x22; expected[0x1300] = 0x33;
		expected[0x2000] = 0x44; expected[0x2001] = 0x55;
		assertArrayEquals(expected, after);
		File whole = dir.newFile("whole.bin");
		byte[] all = new byte[0x10000];
		Arrays.fill(all, (byte) 7);
		Files.write(whole.toPath(), all);
		// A 64 KiB image fills memory, so $3000 reads 7.
		vm.loadMemoryImage(whole);
		assertEquals(7, ram(vm)[0x3000]);
	}

	@Test
	public void printerLatchStrobedByCasAppendsToThePrinterFile() throws Exception {
		// writes 'A' CR LF to the latch at $1C00, each strobed by CAS bit 2
		Ins8060Machine vm = machine("R_82\t" + rom("PUT\tMACRO\tC\n\tLDI\tC\n\tST\t0(P1)\n"
				+ "\tLDI\t04H\n\tCAS\n\tLDI\t0\n\tCAS\n\tENDM\n"
				+ "\tLDI\t1CH\n\tXPAH\tP1\n\tLDI\t0\n\tXPAL\tP1\n"
				+ "\tPUT\t41H\n\tPUT\t0DH\n\tPUT\t0AH\nHERE:\tJMP\tHERE\n", 0x1800) + "\n");
		// The PUT macro stores each byte at $1C00 and pulses CAS bit 2 with 04H and then 0.
		File paper = new File(dir.getRoot(), "printer.txt");
		vm.openPrinterFile(paper);
		vm.start();
		// Waits up to 3 seconds for three bytes and exits the machine before reading the file.
		for (int i = 0; i < 300 && paper.length() < 3; i++) Thread.sleep(10);
		vm.exit();
		assertArrayEquals(new byte[] { 'A', 13, 10 }, Files.readAllBytes(paper.toPath()));
	}
}
