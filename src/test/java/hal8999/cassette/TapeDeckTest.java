/*
 * Drives the cassette path without a running CPU: raw tapes and .cas scripts go through the deck
 * classes in loops that stand in for the machine's tape routines, and CmuWriter tapes opened from
 * scripts are read sample by sample. loop8060 and loop8062 each run 600000 steps and return what
 * the deck recorded; open builds a tone table whose values tell space, mark and silence apart.
 * Other tests check exporters, script conversion, file navigation and repeats, and the error text
 * written to System.err.
 */
package hal8999.cassette;

import static org.junit.Assert.*;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.CassetteInput;
import hal8999.c80.ins8060.CassetteTapeReader;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.util.CmuException;
import hal8999.util.Log;
import t88.T88Reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TapeDeckTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String name, byte[] data) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private File text(String name, String s) throws Exception {
		return file(name, s.getBytes("UTF-8"));
	}

	private BoardConfig config(String script) throws Exception {
		return new BoardConfig(text("c80.cmd", script));
	}

	// 8060/8061: the tape's line level goes back out on F0 (F0 = 0 is mark) into decodeBit
	private byte[] loop8060(BoardConfig c, File tape) throws Exception {
		CassetteTapeReader deck = new CassetteTapeReader(c, CmuWriter.speedMode(c.baudRate));
		deck.configure(c, 0);
		deck.makeTone(3);
		File rec = new File(dir.getRoot(), "rec" + System.nanoTime());
		assertTrue(deck.load(tape, 1).isFile());
		deck.openRecord(rec);
		for (int i = 0; i < 600000; i++)
			deck.decodeBit((deck.readSample() & 1) ^ 1);
		deck.close();
		return Files.readAllBytes(rec.toPath());
	}

	// 8062: each edge of the tape tone ends a half-wave, whose length goes to feedLevel
	private byte[] loop8062(BoardConfig c, File tape) throws Exception {
		CassetteInput deck = new CassetteInput(c);
		deck.configure(c, 0);
		deck.makeTone(3);
		File rec = new File(dir.getRoot(), "rec" + System.nanoTime());
		assertTrue(deck.load(tape, 1).isFile());
		deck.openRecord(rec);
		int n = 0;
		// n counts samples since the last edge; each time takePending is nonzero, the half-wave
		// length goes to feedLevel and the count restarts, so edges 20 samples apart feed 20.
		for (int i = 0; i < 600000; i++) {
			deck.nextSample();
			n++;
			if (deck.takePending() != 0) {
				deck.feedLevel(n);
				n = 0;
			}
		}
		deck.close();
		return Files.readAllBytes(rec.toPath());
	}

	private static byte[] mask(byte[] b, int m) {
		// Clears every bit not in m; the 8060 loop is compared after masking with 0x7f, the 8062
		// loop against whole bytes.
		byte[] r = b.clone();
		for (int i = 0; i < r.length; i++)
			r[i] &= m;
		return r;
	}

	@Test
	public void tapesComeBackThroughTheRecorder() throws Exception {
		byte[] raw = { 0x00, 0x55, (byte) 0xAA, (byte) 0xFF, 0x0D, (byte) 0x80, 0x7F, 0x31 };
		File rawTape = file("raw.cmt", raw);
		// BIN: start 1000h, end 1005h, then 5 bytes
		byte[] data = { 0x01, (byte) 0x82, 0x03, (byte) 0xC4, 0x05 };
		file("prog.bin", new byte[] { 0x00, 0x10, 0x05, 0x10, 0x01, (byte) 0x82, 0x03, (byte) 0xC4, 0x05 });
		File script = text("loop.cas", "*TITLE\tLOOP\n*BIN\tprog.bin\n");
		int sum = 0;
		// Sums the complement of each data byte: 254 + 125 + 252 + 59 + 250 = 940, and the cast
		// keeps its low byte, ACh.
		for (byte b : data)
			sum += (b & 0xff) ^ 0xff;
		// Three records, each led by a colon: the first has 10h, 00h and -10h, the second has 5,
		// the five data bytes and the sum, and the last has two zeros.
		byte[] records = { ':', 0x10, 0x00, (byte) -0x10, ':', 5, 0x01, (byte) 0x82, 0x03, (byte) 0xC4, 0x05,
				(byte) sum, ':', 0, 0 };
		String rom = new File(dir.getRoot(), "x.rom").getPath();

		BoardConfig c8060 = config("");
		assertArrayEquals(mask(raw, 0x7f), loop8060(c8060, rawTape));
		assertArrayEquals(mask(records, 0x7f), loop8060(c8060, script));
		BoardConfig orange = config("R_82\t" + rom + "\n");
		assertArrayEquals(raw, loop8062(orange, rawTape));
		assertArrayEquals(records, loop8062(orange, script));
	}

	// tone values that tell space (0x200), mark (0x100) and silence (0) apart
	private static CmuWriter open(File f, String key) throws CmuException {
		int[][] t = CmuWriter.createTable(40, 20, 2);
		// read is masked with 0x300 below, so 0x101 reads as mark (0x100); row 2 keeps the values
		// createTable gave it.
		java.util.Arrays.fill(t[0], 0x200);
		java.util.Arrays.fill(t[1], 0x101);
		java.util.Arrays.fill(t[3], 0x101);
		return TapeOpener.openFormatted(f, 1, key, new ToneRate(t, 48000), 1);
	}

	@Test
	public void scriptLinesConvertAndPlayInOrder() throws Exception {
		file("p.bin", new byte[] { 0x00, 0x10, 0x02, 0x10, 0x11, 0x22 });
		file("raw.dat", new byte[] { 1, 2, 3 });
		file("m.tk8", new byte[1024]);
		byte[] cmu = new byte[31];
		// Ten 0xFE bytes at offsets 0, 3, …, 27 in a 31-byte file.
		for (int i = 0; i < 30; i += 3)
			cmu[i] = (byte) 0xFE;
		file("m.cmu", cmu);
		ByteArrayOutputStream t88 = new ByteArrayOutputStream();
		t88.write("PC-8801 Tape Image(T88)\0".getBytes("US-ASCII"));
		// The last two bytes of this tag, 41h and 42h, come back in tags.get(5).
		t88.write(new byte[] { 0x01, 0x01, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0x0C, 1, 0x41, 0x42 });
		t88.write(new byte[] { 0x03, 0x01, 8, 0, 0, 0, 0, 0, (byte) 0xE0, 0x01, 0, 0 });
		t88.write(new byte[] { 0, 0, 0, 0 });
		file("t.t88", t88.toByteArray());
		file("b.ipl", new byte[] { 0x0C });
		File script = text("all.cas", "##\tleader\n*TITLE\tFIRST\n%%\tnote\n*KEY\tk.key\tCFG\n"
				+ "*USART\t-300\t-7\t-even\n*MARK\t100msec\n*SPACE\t10msec\n*BLANK\t480tick\n*INDEX\n"
				+ "*BIN\tp.bin\tname=36,1,2,3,4,5\nraw.dat\n"
				+ "*TITLE\tSECOND\n*TK8\tm.tk8\n*T88\tt.t88\n*CMU\tm.cmu\t// comment\n"
				+ "*IPL\tb.ipl\n*USART\t-1200\nraw.dat\n"); // beside the script; *USART after a converter's speed
		// The key "CFG" is the one the script's *KEY line names.
		CmuWriter tape = open(script, "CFG");

		assertArrayEquals(new String[] { "FIRST", "SECOND" }, tape.getFileNames());
		assertEquals("leader", tape.getDescription());
		assertEquals(0x20, tape.getStatus());
		assertEquals("note", tape.getComment());
		assertTrue(tape.getKeymapName().endsWith("k.key"));

		// run lengths: 100msec mark, 10msec space, 480 ticks blank, then the lead-in of the BIN
		// register block and its first byte '$' (0100100) at 300 baud (160 samples/bit), 7 bits, even parity
		List<Integer> runs = new ArrayList<>();
		List<String> tags = new ArrayList<>();
		int status = 0, last = -1;
		// Each read ORs the status into status, logs a file number and title on bit 0x20 and the
		// current tag on bit 1, and counts equal values into the first 20 runs.
		for (int i = 0; i < 6000000; i++) {
			int v = tape.read() & 0x300;
			int s = tape.getStatus();
			status |= s;
			if ((s & 0x20) != 0)
				tags.add("#" + tape.getFileNumber() + " " + tape.getFileTitle());
			if ((s & 1) != 0)
				tags.add(tape.getCurrentTag());
			if (runs.size() < 20) {
				if (v != last)
					runs.add(0);
				runs.set(runs.size() - 1, runs.get(runs.size() - 1) + 1);
				last = v;
			}
		}
		// At 48000 samples a second, 100msec is 4800 and 10msec is 480; 480 ticks give 4800, so a
		// tick is 10 samples; 300 baud is 48000 / 300 = 160 samples a bit.
		assertEquals(List.of(4800, 480, 4800, 48000, 480, 160, 320, 160, 320, 160), runs.subList(0, 10));
		assertEquals(0x80 | 0x20 | 0x04 | 0x01, status);
		assertEquals(10, tags.size());
		// The name=36,… option shows as 24h, since 36 is 24h.
		assertEquals("[MONITOR] 24 01 02 03 04 05", tags.get(0));
		assertEquals("[MONITOR] 1000-1001", tags.get(1));
		assertEquals("[raw.dat] 300bps 3 bytes : 01 02 03", tags.get(2));
		assertEquals("#2 SECOND", tags.get(3));
		assertEquals("[TK-80:MONITOR] 110bps 8000-83FF", tags.get(4));
		assertEquals("[DataTag#001] 1200bps 2 bytes : 41 42", tags.get(5));
		assertEquals("[AMDEK:COMPU-MUSIC] 600bps \"J80\"", tags.get(6));
		assertTrue(tags.get(7).startsWith("[COMPU-MUSIC] 600bps"));
		assertEquals("[b.ipl] 600bps 1 bytes : 0C", tags.get(8));
		// The first raw.dat plays at 300bps under the first *USART, this one at 1200bps after the
		// later *USART line.
		assertEquals("[raw.dat] 1200bps 3 bytes : 01 02 03", tags.get(9));
		assertEquals(100, tape.getProgress());
	}

	@Test
	public void shortDataAndEndOffsetsBoundWhatIsRead() throws Exception {
		// BIN: start 1000h, end 1005h, but only 3 bytes
		File bin = file("short.bin", new byte[] { 0x00, 0x10, 0x05, 0x10, 1, 2, 3 });
		// The header gives 1000h-1005h, but only three data bytes follow, so the export reports
		// 1000-1002.
		assertEquals("[1000-1002]", TapeFileExporter.exportBin(new CmuWriter(null, -1, 1), bin, -1, -1, -1, null));
		// T88: a blank tag, then a data tag at offset 36, which the end offset 36 leaves out
		ByteArrayOutputStream t88 = new ByteArrayOutputStream();
		t88.write("PC-8801 Tape Image(T88)\0".getBytes("US-ASCII"));
		t88.write(new byte[] { 0x00, 0x01, 8, 0, 0, 0, 0, 0, 0x30, 0, 0, 0 });
		t88.write(new byte[] { 0x01, 0x01, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0x0C, 1, 0x41, 0x42, 0, 0, 0, 0 });
		try {
			// The 24-byte header and the 12-byte blank tag put the data tag at offset 36, which
			// the end offset leaves out, so no data remains.
			T88Reader.readFile(new CmuWriter(null, -1, 1), file("t.t88", t88.toByteArray()), -1, 36);
			fail();
		} catch (CmuException e) {
			assertEquals("No CMT Data", e.getMessage());
		}
	}

	@Test
	public void usartKeepsTheDefaultFieldsItDoesNotName() throws Exception {
		CmuWriter tape = new CmuWriter(null, 0x224, 1); // 300 baud, 7 bits, even parity
		CasScriptConverter.convert(tape, text("u.cas", "*USART\t-1200\n"), null);
		// Only the speed changes, 0x224 becoming 0x226; the 7 bits and even parity stay.
		assertEquals(0x226, tape.getBlockMode());
	}

	@Test
	public void tapeMovesBetweenFilesRepeatsAndSkipsTheRestOfABlockAtMotorOff() throws Exception {
		file("a.dat", new byte[100]);
		File script = text("two.cas", "*TITLE\tA\na.dat\n*TITLE\tB\n*MARK\t1sec\n");
		CmuWriter tape = open(script, null);
		tape.getStatus();
		tape.skipFiles(1);
		assertEquals(0x20, tape.getStatus());
		assertEquals("B", tape.getFileTitle());
		tape.previousFile();
		assertEquals("A", tape.getFileTitle());
		// lead-in 48000 samples, then 11 bits of 440 samples per byte: stop inside byte 3
		for (int i = 0; i < 48000 + 2 * 4840 + 100; i++)
			tape.read();
		assertEquals(1, tape.getBlockNumber());
		// With two of a.dat's 100 bytes read, stopping reports 98; a second stop right after
		// reports 0.
		assertEquals(98, tape.stopPlayback());
		assertEquals(0, tape.stopPlayback());
		tape.read();
		assertEquals("B", tape.getFileTitle());
		assertEquals(-100, tape.stopPlayback());
		tape.getStatus();
		tape.skipFiles(5);
		// Skipping beyond the last file yields 0x80, the same bit the long script read reports in
		// its status.
		assertEquals(0x80, tape.getStatus());

		// count 2 plays the tape twice
		CmuWriter twice = TapeOpener.openFormatted(script, 2, null, new ToneRate(CmuWriter.createTable(40, 20, 2), 48000), 1);
		twice.skipFiles(1);
		twice.getStatus();
		// B is one second of mark, 48000 samples; 10 more samples run past its end, and with count
		// 2 the tape starts over at A, giving 0x21.
		for (int i = 0; i < 48000 + 10; i++)
			twice.read();
		assertEquals(0x21, twice.getStatus());
		assertEquals("A", twice.getFileTitle());
	}

	@Test
	public void aBadFileIsReportedWithTheScriptLineThatNamedIt() throws Exception {
		File script = text("bad.cas", "*TITLE\tX\n%%\tc\n*BIN\tmissing.bin\n");
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is swapped for a buffer so the logged errors can be matched, and restored in
		// finally.
		System.setErr(new PrintStream(out, true));
		try {
			BoardConfig c = config("");
			CassetteTapeReader deck = new CassetteTapeReader(c, CmuWriter.speedMode(c.baudRate));
			deck.configure(c, 0);
			assertTrue(deck.load(script, 1).isDirectory());
			assertNull(deck.getNames());
			try {
				open(text("ipl.cas", "*IPL\tNONE\n"), null);
				fail();
			} catch (CmuException e) {
				Log.error("IPL", e);
			}
			file("long.cmu", new byte[400]); // no 0xFE event before the end given
			try {
				open(text("cut.cas", "*CMU\tlong.cmu\t0\t5\n"), null);
				fail();
			} catch (CmuException e) {
				Log.error("CMU", e);
			}
		} finally {
			System.setErr(err);
		}
		String s = out.toString();
				// Line(3) is the *BIN line, the script's third line, shown under the title X.
				assertTrue(s, s.contains("CasUtil : Converter Error\nError : No Data / File Not Found\nTitle : X\nLine(3) : *BIN\tmissing.bin"));
		assertTrue(s, s.contains("File : " + script.getPath()));
		assertTrue(s, s.contains("Error : No Data / File Not Found\nTitle :  < No Title >\nLine(1) : *IPL\tNONE"));
		// long.cmu is all zeros, so it has no 0xFE event before the end offset 5.
		assertTrue(s, s.contains("Error : Bad CMU File\nTitle :  < No Title >\nLine(1) : *CMU\tlong.cmu\t0\t5"));
	}
}
