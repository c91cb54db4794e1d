package hal8999.emu.cpu;

import static org.junit.Assert.assertEquals;

import hal8999.emu.EmulatorCallbacks;

import org.junit.Test;

public class ValueFormatTest {
	@Test
	public void eachViewLevelShowsTheBankFromItsBaseAddress() {
		Disassembly d = new Disassembly(new EmulatorCallbacks() {
			public int[][] getTable() { return new int[][] { { 0, 9, 1 } }; }
			public String[] getNames() { return new String[] { "RAM" }; }
			public int findIndex(int[] c, int bank) {
				int[] v = { 0x41, 0x42, 0x00, 0xFF, 0x12, 0x34, 0x56, 0x78, 0x9A };
				System.arraycopy(v, 0, c, 0, v.length);
				return 0x1000;
			}
		});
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
