package hal8999.emu.cpu;

/** Memory access; opcode fetches use a separate method from data reads. */
public abstract class Memory {
    protected abstract int fetchOpcode(int p);
    protected abstract int read(int p);
    protected abstract void writeByte(int p, int a);
}
