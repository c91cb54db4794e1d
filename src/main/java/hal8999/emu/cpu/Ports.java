package hal8999.emu.cpu;

/** Status port access used by {@link Cpu}. */
public abstract class Ports {
    protected abstract int readStatus();
    /**
     * Cpu keeps only bits 0x30 of the result as status input bits.
     */
    protected abstract int read(int flags);
    protected abstract void write(int flags);
}
