package hal8999.emu.cpu;

/** Memory access; opcode fetches use a separate method from data reads. */
public abstract class Memory {
    /**
     * Kept separate from read so wrappers can tell opcode fetches from data reads.
     */
    protected abstract int fetchOpcode(int address);
    protected abstract int read(int address);
    protected abstract void writeByte(int address, int value);
}
