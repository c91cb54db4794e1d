// c80 stand-in builder: assembles the stand-ins in stubs/ (the COMKIT ROMs and the MCM6573A font can't
// be had) into the images the configs load, each after a 64-byte text header that says what it is.
// Run from the project root: jshell --class-path target/c80.jar stubs/build.jsh

import hal8999.assembler.IspAssembler;

void build(String source, String image, String what, int size, int fill) throws Exception {
	int[] mem = new int[size];
	Arrays.fill(mem, -1);
	int span = new IspAssembler().assembleToArray(source, mem, 0, new File("stubs", source));
	if (Arrays.stream(mem).allMatch(b -> b < 0))
		throw new IllegalStateException("stubs/" + source + " did not assemble");
	String head = String.format("%-63s\n", "c80 stand-in for the " + what + ": stubs/" + source);
	byte[] out = new byte[64 + size];
	System.arraycopy(head.getBytes("US-ASCII"), 0, out, 0, 64);
	for (int i = 0; i < size; i++) out[64 + i] = (byte) (mem[i] < 0 ? fill : mem[i]);
	Files.write(Paths.get("stubs", image), out);
	System.out.printf("stubs/%s: %04X-%04X of %04X%n", image, span & 0xFFFF, (span & 0xFFFF) + (span >>> 16) - 1, size);
}

build("monitor8060.asm", "monitor8060.rom", "COMKIT 8060 ROM", 0x1000, 0xFF);
build("monitor8061.asm", "monitor8061.rom", "COMKIT 8061 ROM", 0x1000, 0xFF);
build("monitor8062.asm", "monitor8062.rom", "COMKIT 8062 ROM", 0x1800, 0xFF);
build("font.asm", "font.fon", "MCM6573A font", 0x400, 0x00);
/exit
