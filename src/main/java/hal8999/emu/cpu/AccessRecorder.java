/*
 * Forwards every fetch, read and write to the wrapped memory and records each access's address and
 * value in the next of 16 slots at pos. It also ORs the per-address flag words into touched. pos
 * must be rewound before a 17th access, or the arrays overflow.
 */
package hal8999.emu.cpu;

final class AccessRecorder extends Memory {
    private final int[] addresses, values;
    int pos;
    final int[] fetchFlags, readFlags, writeFlags, pcFlags;
    int touched, inputFlags, outputFlags;
    private Memory memory;
    AccessRecorder(Memory m) { addresses = new int[16]; values = new int[16]; fetchFlags = new int[65536]; readFlags = new int[65536]; writeFlags = new int[65536]; pcFlags = new int[65536]; memory = m; }
    final int nextValue() { return values[pos++]; }
    /**
     * Does not advance pos, so read the address before calling nextValue for the same record.
     */
    final int nextAddress() { return addresses[pos]; }
    protected final int fetchOpcode(int address) {
        int opcode = memory.fetchOpcode(address);
        addresses[pos] = address; values[pos++] = opcode;
        // Opcodes 6 and 7 are the status port read and write in Cpu, so they also add inputFlags
        // or outputFlags.
        touched |= fetchFlags[address] | (opcode == 6 ? inputFlags : opcode == 7 ? outputFlags : 0); return opcode;
    }
    protected final int read(int address) {
        int value = memory.read(address);
        addresses[pos] = address; values[pos++] = value;
        touched |= readFlags[address]; return value;
    }
    protected final void writeByte(int address, int value) {
        memory.writeByte(address, value);
        addresses[pos] = address; values[pos++] = value;
        touched |= writeFlags[address];
    }
}
