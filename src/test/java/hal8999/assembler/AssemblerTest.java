/*
 * Runs IspAssembler and Dmp2Obj against int arrays sized as memory, mostly filled with -1 first so
 * that untouched bytes stay visible. The tests cover a source using many forms and directives, a
 * single line, an error that must leave memory alone, an assembly through the board's bus that an
 * END message cancels, and dumps and binaries that wrap past FFFF. stderr() redirects System.err
 * into a UTF-8 buffer so that Log's reports can be read, and source() writes its files in
 * Windows-31J.
 */
package hal8999.assembler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.cpu.Disassembly;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Job {
		void run() throws Exception;
	}

	// what the job writes to System.err (Log's errors)
	private static String stderr(Job job) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is put back in finally, so a failing job never leaves System.err redirected.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setErr(err);
		}
		return out.toString("UTF-8");
	}

	private File source(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("Windows-31J"));
		return f;
	}

	@Test
	public void assemblesEveryFormAndDirectiveIntoMemory() throws Exception {
		source("sub.asm", "SUBV:\tDB\t'C'|80H\n");
		File f = source("main.asm", "; every form\n"
				+ "VAL\tEQU\t5\nCNT\t=\t0C4H\n\tORG\t0100H\n"
				+ "START:\tLD\tDATA\n\tST\tDATA\n\tJMP\tNEXT\n"
				+ "\tLD\t2(P1)\n\tST\t@-1(P2)\n\tILD\t(P3)\n"
				+ "\tLDI\tCNT\n\tANI\t0000_1111B\n"
				+ "\tXPAL\tP1\n\tXPAH\tP2\n\tXPPC\tP3\n\tHALT\n"
				+ "NEXT:\tJNZ\tSTART\t; back\n"
				+ "DATA:\tDB\t'AB',VAL\n\tDW\t$1234\n\tDS\t2\n"
				+ "\tIF\tVAL>5\n\tDB\t1\n\tELSE\n\tDB\t2\n\tENDIF\n"
				+ "\tIFDEF\tVAL\n\tDB\t3\n\tENDIF\n"
				+ "\tIFDEF\tNOPE\n\tDB\t4\n\tENDIF\n"
				+ "WAIT\tMACRO\tN\n\tLDI\tN\nL#:\tDLD\tDATA\n\tJNZ\tL#\n\tENDM\n"
				+ "\tWAIT\t3\n\tWAIT\t4\n"
				+ "\tREPT\t2\n\tNOP\n\tENDM\n"
				+ "TWICE\tFUNCTION X,(X)*2\n\tDB\tTWICE(VAL+1)\n"
				+ "\tINCLUDE\t'sub.asm'\n\tDW\tSUBV\n\tEND\n");
		int[] mem = new int[0x10000];
		Arrays.fill(mem, -1);
		int span = new IspAssembler().assembleToArray("test", mem, 0, f);
		// The result packs the start address into the low 16 bits and the byte count above them:
		// here 0x100 and 0x31 = 49 bytes, so the compared range 0xFF..0x131 holds -1 at both ends.
		assertEquals(0x100 | 0x31 << 16, span);
		// DS 2 reserves two bytes without writing them, so they stay -1, and IFDEF NOPE produces
		// no byte.
		assertArrayEquals(new int[] { -1,
				0xC0, 0x15, 0xC8, 0x13, 0x90, 0x0E, // LD, ST DATA; JMP NEXT
				0xC1, 0x02, 0xCE, 0xFF, 0xAB, 0x00, 0xC4, 0xC4, 0xD4, 0x0F,
				0x31, 0x36, 0x3F, 0x00, 0x9C, 0xEA, // ... JNZ START
				0x41, 0x42, 0x05, 0x12, 0x34, -1, -1, 0x02, 0x03,
				0xC4, 0x03, 0xB8, 0xF4, 0x9C, 0xFC, // WAIT 3: L#0000
				0xC4, 0x04, 0xB8, 0xEE, 0x9C, 0xFC, // WAIT 4: L#0001
				0x08, 0x08, 0x0C, 0xC3, 0x01, 0x2E, -1 },
				Arrays.copyOfRange(mem, 0xFF, 0x132));
		// as the Cpu reads them: data at (displacement byte)+disp, jumps go on at that+1
		assertEquals(0x116, 0x101 + (byte) mem[0x101]);
		// mem[0x101] = 0x15 gives 0x101 + 0x15 = 0x116, which is DATA; JMP's 0x0E gives 0x105 +
		// 0x0E + 1 = 0x114, which is NEXT.
		assertEquals(0x114, 0x105 + (byte) mem[0x105] + 1);
	}

	@Test
	public void assemblesOneLineAtZero() {
		IspAssembler asm = new IspAssembler();
		int[] buf = new int[4];
		// assembleLine returns the number of bytes and writes from buf[0].
		assertEquals(2, asm.assembleLine(buf, "LD 5(P1)"));
		assertEquals(0xC1, buf[0]);
		assertEquals(0x05, buf[1]);
		assertEquals(2, asm.assembleLine(new int[1], "DB 1,2,3"));
	}

	@Test
	public void errorsNameTheirLineAndLeaveNoBytes() throws Exception {
		File f = source("bad.asm", "\tORG\t0\n\tJMP\tFAR\n\tDS\t200\nFAR:\tHALT\n");
		int[] mem = new int[0x100];
		Arrays.fill(mem, -1);
		String err = stderr(() -> new IspAssembler().assembleToArray("bad", mem, 0, f));
		assertTrue(err, err.contains("Offset Out of Range"));
		assertTrue(err, err.contains("Line(2) : \tJMP\tFAR"));
		// Even the bytes before the bad line stay -1, so a failed assembly writes nothing at all.
		for (int b : mem)
			assertEquals(-1, b);
	}

	// the memory editor assembles with the one assembler of the board's memory map
	@Test
	public void anEndMessageStopsItsOwnAssemblyOnly() throws Exception {
		Disassembly d = new Ins8060Machine(new BoardConfig(source("c80.cmd", ""))).getMachine().disassembly;
		int[] before = d.data.clone();
		File stop = source("stop.asm", "\tORG\t1000H\n\tDB\t1\n\tEND\t'stop'\n");
		// With an END message the call returns 0 and data stays equal to the snapshot.
		assertEquals(0, d.bus.assembleFile("ASM", d.data, d.baseAddr, stop, 7));
		assertArrayEquals(before, d.data);
		File go = source("go.asm", "\tORG\t1000H\n\tDB\t2\n");
		// One byte at 0x1000 is packed as count 1 above start 0x1000.
		assertEquals(1 << 16 | 0x1000, d.bus.assembleFile("ASM", d.data, d.baseAddr, go, 7));
		assertEquals(2, d.data[0x1000]);
	}

	@Test
	public void convertsDumpAcrossFFFF() throws Exception {
		int[] mem = new int[0x10000];
		// The sum is the low byte of the four data bytes: AA + BB + CC + DD = 0x30E gives 0E.
		// FFFE's bytes wrap to 0000 and 0001, and *EOF ends reading, so the line after it is never
		// parsed.
		Dmp2Obj.convert(mem, new BufferedReader(new StringReader(
				"addr : +0 +1 +2 +3 : sum\n" + "FFFA : 01 02 03 04 : 0A\n"
						+ "FFFE : 10 20 30 40 : A0\n"
						+ "0002 : AA BB CC DD : 0E\n"
						+ "0010 : 01 02 03 04 : 0A\n*EOF\nnot a dump line\n")), 0);
		assertArrayEquals(new int[] { -1, 1, 2, 3, 4, 0x10, 0x20 },
				Arrays.copyOfRange(mem, 0xFFF9, 0x10000));
		assertArrayEquals(new int[] { 0x30, 0x40, 0xAA, 0xBB, 0xCC, 0xDD, -1 },
				Arrays.copyOfRange(mem, 0, 7));
		assertArrayEquals(new int[] { -1, 1, 2, 3, 4, -1 }, Arrays.copyOfRange(mem, 0x0F, 0x15)); // after a gap
	}

	@Test
	public void includesABinaryAcrossFFFF() throws Exception {
		File bin = source("four.bin", "ABCD");
		int[] mem = new int[0x10000];
		// ORG 0FFFEH puts A and B at FFFE and FFFF; C and D wrap to 0000 and 0001, and mem[2]
		// keeps its 0.
		new IspAssembler().assembleToArray("inc", mem, 0,
				source("inc.asm", "\tORG\t0FFFEH\n\tBINCLUDE\t'" + bin.getPath() + "'\n"));
		assertArrayEquals(new int[] { 'C', 'D', 0 }, Arrays.copyOfRange(mem, 0, 3));
		assertArrayEquals(new int[] { 'A', 'B' }, Arrays.copyOfRange(mem, 0xFFFE, 0x10000));
	}

	@Test
	public void malformedDumpLineIsNamed() throws Exception {
		// Each dump is converted separately and its CmuException is logged: the first has a
		// one-byte line under a two-byte header, the second is an address alone, and the third has
		// 01 + 02 against a sum of 00.
		String[] dumps = { "0100 : 01 02 : 03\n0102 : 01 : 01\n", "0100\n", // a short first line
				"0101 : 01 02 : 03\n0103 : 01 02 : 00\n" }; // a bad sum
		String err = stderr(() -> {
			for (String dump : dumps) {
				try {
					Dmp2Obj.convert(new int[0x10000], new BufferedReader(new StringReader("addr : +0 +1 : sum\n" + dump)), 0);
				} catch (CmuException e) {
					Log.error(null, e);
				}
			}
		});
		assertTrue(err, err.contains("Illegal Format"));
		// Line numbers count the header, so the first dump's second data line is Line(3).
		assertTrue(err, err.contains("Line(3) : 0102 : 01 : 01"));
		assertTrue(err, err.contains("Line(2) : 0100\n"));
		assertTrue(err, err.contains("Error : H SUM : ERROR(1)"));
	}
}
