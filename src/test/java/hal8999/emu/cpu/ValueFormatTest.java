package hal8999.emu.cpu;

import static org.junit.Assert.assertEquals;

import app.c80.BoardConfig;
import hal8999.c80.ins8060.Ins8060Machine;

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
		vm.resolveInput(data);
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
}
