/*
 * Checks the memory editor's formatting and page-bank reads on Ins8060Machine instances that are
 * never started. The first test loads nine bytes at 1000H, selects the PAGE 1 slot and compares
 * format(0, 9, lv) for levels 1 to 6; the second builds each board from a one-line c80.cmd and
 * checks readBlock lengths for page banks.
 */
package hal8999.emu.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValueFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachViewLevelShowsTheBankFromItsBaseAddress() throws Exception {
		Ins8060Machine vm = new Ins8060Machine(new BoardConfig(tmp.newFile("c80.cmd")));
		File data = tmp.newFile("data.asm");
		Files.writeString(data.toPath(), "\tORG\t1000H\n\tDB\t41H,42H,0,0FFH,12H,34H,56H,78H,9AH\n");
		vm.loadSourceOrDump(data);
		vm.setSlot(3); // the memory editor's bank "PAGE 1": $1000-$1FFF
		Disassembly d = vm.getMachine().disassembly;
		String[] views = {
			"1000 : 41 42 00 FF 12 34 56 78 9A                      : AB...4Vx.\n",
			"1000 : 41 42  00 FF  12 34  56 78  9A                        \n",
			"1000 : 4 1 4 2 0 0 F F 1 2 3 4 5 6 7 8\n1008 : 9 A\n",
			"1000 : 41 42 00 FF  12 34 56 78  9A                      \n",
			"1000 : 4142 00FF 1234 5678                    \n",
			"1000 : 414200FF 12345678                  \n",
		};
		for (int lv = 1; lv <= 6; lv++) assertEquals("level " + lv, views[lv - 1], d.format(0, 9, lv));
	}

	@Test
	public void aPageBankIsTheFourKilobytesOfItsPageOnEachBoard() throws Exception {
		for (String rom : new String[] { "R_80", "R_81", "R_82" }) {
			File cmd = tmp.newFile(rom + ".cmd");
			Files.writeString(cmd.toPath(), rom + "\t" + new File(tmp.getRoot(), "x.rom") + "\n");
			EmulatorCallbacks bus = new Ins8060Machine(new BoardConfig(cmd)).getMachine().disassembly.bus;
			// A 2000h-byte read from 0000 gives only 1000h bytes, one page bank.
			assertEquals(rom, 0x1000, bus.readBlock(bus.getPageBank(0x0000), 0x0000, 0x2000).length);
			// From 3800h only 0800h bytes remain before the bank's end at 4000h.
			assertEquals(rom, 0x0800, bus.readBlock(bus.getPageBank(0x3800), 0x3800, 0x2000).length);
			// 0FFFh lies outside the bank that begins at 1000h, so the read gives null.
			assertNull(rom, bus.readBlock(bus.getPageBank(0x1000), 0x0FFF, 16)); // not in page 1
		}
	}
}
