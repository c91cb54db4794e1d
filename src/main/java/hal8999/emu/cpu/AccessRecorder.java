package hal8999.emu.cpu;

final class AccessRecorder extends Memory {
    private final int[] addresses, values;
    int pos;
    final int[] fetchFlags, readFlags, writeFlags, portFlags;
    int touched, mask6, mask7;
    private Memory memory;
    AccessRecorder(Memory m) { addresses = new int[16]; values = new int[16]; fetchFlags = new int[65536]; readFlags = new int[65536]; writeFlags = new int[65536]; portFlags = new int[65536]; memory = m; }
    final int nextValue() { return values[pos++]; }
    final int lastAddress() { return addresses[pos]; }
    protected final int fetchOpcode(int p) {
        int opcode = memory.fetchOpcode(p);
        addresses[pos] = p; values[pos++] = opcode;
        touched |= fetchFlags[p] | (opcode == 6 ? mask6 : opcode == 7 ? mask7 : 0); return opcode;
    }
    protected final int read(int p) {
        int value = memory.read(p);
        addresses[pos] = p; values[pos++] = value;
        touched |= readFlags[p]; return value;
    }
    protected final void writeByte(int p, int a) {
        memory.writeByte(p, a);
        addresses[pos] = p; values[pos++] = a;
        touched |= writeFlags[p];
    }
}
