package hal8999.emu.cpu;

import hal8999.emu.EmulatorCallbacks;

/** SC/MP processor with {@link Memory}, {@link Ports}, and additional callback interfaces for accessing other components. */
public final class Cpu implements EmulatorCallbacks {
    /** Creates a CPU with given memory and ports and default callbacks. */
    public Cpu(Memory m, Ports p) { this(m, p, new HighBus(), new NullBus(), (byte) 0); }
    /** Creates a CPU with given memory, ports, and specified callbacks for bus signals or other components. */
    public Cpu(Memory m, Ports p, EmulatorCallbacks b, EmulatorCallbacks n) { this(m, p, b, n, (byte) 0); }
    /**
     * The debugger is built before reset, and reset already reads and writes the ports.
     */
    private Cpu(Memory m, Ports p, EmulatorCallbacks b, EmulatorCallbacks n, byte c) {
        memory = m; ports = p; bitSource = b; auxBus = n;
        id = 0; debugger = new ScmpCpu(this, m); reset();
    }
    private Memory memory;
    /**
     * Set only by prepareRun, which must run before execute or executeWithDebugger.
     */
    private Memory activeMemory;
    private Ports ports;
    private EmulatorCallbacks bitSource;
    private EmulatorCallbacks auxBus;
    private int[] registers = new int[4];
    private int accumulator;
    private int extension;
    public int flags;
    int pendingCycles;
    int id;
    private ScmpCpu debugger;
    private boolean debug;
    private boolean debugging;
    /** Clears the pointer registers, sets status bits 0x30 on the port status and writes it back to the ports. */
    public final void reset() {
        registers[0] = 0; registers[1] = 0; registers[2] = 0; registers[3] = 0;
        // Accumulator and extension keep their values; the status comes from the ports with bits
        // 0x30 forced on.
        flags = ports.readStatus() | 0x30;
        ports.write(flags); pendingCycles = 0;
    }
    /** Executes one instruction, or the next part of a pending delay, and returns its duration. */
    public final int execute() {
        // A delay is paid out in chunks of at most 5888, the longest instruction; 12000 pending
        // gives 5888, 5888, then 224.
        if (pendingCycles > 0) {
            if (pendingCycles > 5888) { pendingCycles -= 5888; return 5888; }
            else { int r = pendingCycles; pendingCycles = 0; return r; }
        }
        // status bits 0x10 and 0x08 both set: exchange PC with register 3 and clear bit 0x08
        if ((flags & 0x18) == 24) {
            // This exchange takes the place of an opcode fetch and does not advance the PC.
            int t = registers[0]; registers[0] = registers[3]; registers[3] = t;
            flags &= 0xf7; return 1792;
        }
        // The PC is incremented before the fetch, and only its low 12 bits wrap: 0x1FFF becomes
        // 0x1000.
        int pc = registers[0]; registers[0] = pc = pc & 0xf000 | (pc + 1) & 0xfff;
        int opcode;
        switch (opcode = activeMemory.fetchOpcode(pc)) {
            case 0: auxBus.signalHalt(); return 2048; // halt
            case 1: { int t = accumulator; accumulator = extension; extension = t; return 1792; } // exchange accumulator and extension register
            case 2: flags &= 0x7f; return 1280; // clear carry flag
            case 3: flags |= 0x80; return 1280; // set carry flag
            case 4: flags &= 0xf7; return 1536; // clear status bit 0x08
            case 5: flags |= 0x08; return 1536; // set status bit 0x08
            // Only bits 0x30 come from the ports; the other bits keep the current status.
            case 6: accumulator = flags = ports.read(flags) & 0x30 | flags & 0xcf; return 1280; // copy status with port input bits to accumulator
            // Bits 0x30 of the accumulator are ignored, and the current status keeps its own bits
            // 0x30.
            case 7: ports.write(flags = accumulator & 0xcf | flags & 0x30); return 1536; // copy accumulator to status and write it to the ports
            case 8: return 1280; // do nothing
            // Also sets status bit 0x10.
            case 25: accumulator = bitSource.readSerialInput() & 0x80 | accumulator >>> 1; flags |= 0x10; return 1280; // shift input bit into bit 7
            case 28: accumulator >>>= 1; return 1280; // shift right
            // The carry already sits at bit 0x80, so it lands in bit 7 without a shift.
            case 29: accumulator = accumulator >>> 1 | (flags & 0x80) >>> 0; return 1280; // shift carry into msb
            case 30: accumulator = accumulator >>> 1 | (accumulator & 1) << 7; return 1280; // rotate right
            // Bit 0 is taken before the shift so that it can become the new carry.
            case 31: { int carry = (accumulator & 1) << 7; accumulator = accumulator >>> 1 | (flags & 0x80) >>> 0; flags = flags & 0x7f | carry; return 1280; } // rotate right through carry
            case 48: case 49: case 50: case 51: { // exchange accumulator with low byte of a register
                int r = opcode & 3;
                int low = registers[r] & 0xff;
                // The accumulator is at most 0xff here, so only the low byte changes.
                registers[r] = registers[r] & 0xff00 | accumulator;
                accumulator = low;
                return 2048;
            }
            case 52: case 53: case 54: case 55: { // exchange accumulator with high byte of a register
                int r = opcode & 3;
                int high = registers[r] >>> 8;
                registers[r] = registers[r] & 0xff | accumulator << 8;
                accumulator = high;
                return 2048;
            }
            case 60: case 61: case 62: case 63: { // exchange PC with another register
                int t = registers[0];
                int r = opcode & 3;
                registers[0] = registers[r];
                registers[r] = t;
                return 1792;
            }
            case 64: accumulator = extension; return 1536; // load accumulator from extension register
            case 80: accumulator &= extension; return 1536; // logical and
            case 88: accumulator |= extension; return 1536; // logical or
            case 96: accumulator ^= extension; return 1536; // logical exclusive or
            case 104: addDecimal(extension); return 2816; // decimal add
            // Bit 8 of the sum becomes the carry 0x80 and bit 7 becomes status bit 0x40; 0xF0 +
            // 0x20 with no carry gives 0x10 and sets the carry.
            case 112: accumulator += extension + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 1792; // add with carry
            // Adding the complement plus the carry subtracts, so a set carry means no borrow: 5 -
            // 3 with carry gives 5 + 0xFC + 1 = 0x102, so 2 with the carry set.
            case 120: accumulator += (extension ^ 255) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 2048; // subtract with borrow
            case 143: { // delay depending on accumulator and the following byte
                // Reading the byte also advances the PC past it.
                int disp = activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1);
                // The shift binds after the sum, so accumulator 1 and byte 1 give (2 + 514) << 8 =
                // 132096; all durations are multiples of 256.
                pendingCycles = 2 * accumulator + disp * 514 << 8;
                return 3328;
            }
            case 144: case 145: case 146: case 147: // jump
                registers[0] = indexAddress(opcode & 3); return 2816;
            case 148: case 149: case 150: case 151: // jump if accumulator is positive
                // A branch that is not taken still reads the displacement byte to step over it.
                // 128 and above is bit 7 set, or negative.
                if (accumulator >= 128) { activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2304; }
                registers[0] = indexAddress(opcode & 3); return 2816;
            case 152: case 153: case 154: case 155: // jump if accumulator is zero
                if (accumulator != 0) { activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2304; }
                registers[0] = indexAddress(opcode & 3); return 2816;
            case 156: case 157: case 158: case 159: // jump if accumulator is not zero
                if (accumulator == 0) { activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2304; }
                registers[0] = indexAddress(opcode & 3); return 2816;
            case 168: case 169: case 170: case 171: { // increment memory and load it
                int addr = indexAddress(opcode & 3);
                // The value wraps from 0xFF to 0.
                activeMemory.writeByte(addr, accumulator = activeMemory.read(addr) + 1 & 0xff);
                return 5632;
            }
            case 184: case 185: case 186: case 187: { // decrement memory and load it
                int addr = indexAddress(opcode & 3);
                // The value wraps from 0 to 0xFF.
                activeMemory.writeByte(addr, accumulator = activeMemory.read(addr) - 1 & 0xff);
                return 5632;
            }
            case 192: case 193: case 194: case 195: // load from memory
                accumulator = activeMemory.read(indexAddress(opcode & 3)); return 4608;
            case 196: accumulator = activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2560; // load immediate
            // Register 0 with update is opcode 196, load immediate, so only registers 1 to 3 are
            // handled here.
            case 197: case 198: case 199: // load from memory with update
                accumulator = activeMemory.read(indexAddressUpdate(opcode & 3)); return 4608;
            case 200: case 201: case 202: case 203: // store in memory
                activeMemory.writeByte(indexAddress(opcode & 3), accumulator); return 4608;
            // 204 is not listed, so it reaches the default case and skips one byte.
            case 205: case 206: case 207: // store in memory with update
                activeMemory.writeByte(indexAddressUpdate(opcode & 3), accumulator); return 4608;
            case 208: case 209: case 210: case 211: // logical and with memory
                accumulator &= activeMemory.read(indexAddress(opcode & 3)); return 4608;
            case 212: accumulator &= activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2560; // logical and immediate
            case 213: case 214: case 215: // logical and with update
                accumulator &= activeMemory.read(indexAddressUpdate(opcode & 3)); return 4608;
            case 216: case 217: case 218: case 219: // logical or with memory
                accumulator |= activeMemory.read(indexAddress(opcode & 3)); return 4608;
            case 220: accumulator |= activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2560; // logical or immediate
            case 221: case 222: case 223: // logical or with update
                accumulator |= activeMemory.read(indexAddressUpdate(opcode & 3)); return 4608;
            case 224: case 225: case 226: case 227: // exclusive or with memory
                accumulator ^= activeMemory.read(indexAddress(opcode & 3)); return 4608;
            case 228: accumulator ^= activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1); return 2560; // exclusive or immediate
            case 229: case 230: case 231: // exclusive or with update
                accumulator ^= activeMemory.read(indexAddressUpdate(opcode & 3)); return 4608;
            case 232: case 233: case 234: case 235: // decimal add from memory
                addDecimal(activeMemory.read(indexAddress(opcode & 3))); return 5888;
            case 236: addDecimal(activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1)); return 3840; // decimal add immediate
            case 237: case 238: case 239: // decimal add with update
                addDecimal(activeMemory.read(indexAddressUpdate(opcode & 3))); return 5888;
            case 240: case 241: case 242: case 243: // add memory with carry
                accumulator += activeMemory.read(indexAddress(opcode & 3)) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 4864;
            case 244: accumulator += activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 2816; // add immediate with carry
            case 245: case 246: case 247: // add with carry and update
                accumulator += activeMemory.read(indexAddressUpdate(opcode & 3)) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 4864;
            case 248: case 249: case 250: case 251: // add one's complement of memory with carry
                accumulator += (activeMemory.read(indexAddress(opcode & 3)) ^ 255) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 5120;
            case 252: accumulator += (activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1) ^ 255) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 3072; // add one's complement of immediate with carry
            case 253: case 254: case 255: // add one's complement with carry and update
                accumulator += (activeMemory.read(indexAddressUpdate(opcode & 3)) ^ 255) + (flags >>> 7); flags = flags & 0x3f | (accumulator & 0x180) >>> 1; accumulator &= 255; return 5120;
            default:
                // Any other opcode with bit 7 set has a displacement byte.
                if ((opcode & 0x80) == 0) return 1280; // one-byte opcode: do nothing
                activeMemory.read(registers[0] = 0xf000 & pc | 0xfff & pc + 1);
                return 2560; // two-byte opcode: skip the following byte
        }
    }
    // Reads the displacement byte after the opcode (0x80 selects the extension register) and adds it to register i.
    private int indexAddress(int i) {
        int pc = registers[0];
        // The PC advances first, so a PC-relative address is based on the displacement byte's own
        // address.
        int disp = activeMemory.read(registers[0] = 0xf000 & pc | 0xfff&(pc+1));
        if (disp == 128) disp = extension;
        pc = registers[i];
        // The displacement is signed and only the low 12 bits add, so the page bits stay fixed:
        // 0x1FFE + 5 gives 0x1003, and 0xFE gives -2.
        return pc&0xf000 | (0xfff&(pc+(disp&127)-(disp&128)));
    }
    // Like indexAddress, but also stores the new address in register i; a positive displacement returns the old address.
    private int indexAddressUpdate(int i) {
        int pc = registers[0];
        int disp = activeMemory.read(registers[0] = 0xf000 & pc | 0xfff&(pc+1));
        if (disp == 128) disp = extension;
        pc = registers[i];
        // A zero or positive displacement returns the old address and then steps the register; a
        // negative one steps the register first and returns the new address.
        if (disp < 128) {
            registers[i] = pc&0xf000 | 0xfff&(pc+(disp&127)-(disp&128));
        } else {
            pc = registers[i] = pc&0xf000 | 0xfff&(pc+(disp&127)-(disp&128));
        }
        return pc;
    }
    // Decimal add of value and carry to the accumulator.
    private void addDecimal(int value) {
        int result = accumulator + value + (flags >>> 7);
        // 0x19 + 0x28 gives 0x41; the low digits sum to 17, so adding 6 makes 0x47.
        if ((accumulator & 0xf) + (value & 0xf) + (flags >>> 7) > 9) result += 6;  // low digit correct
        // 0x95 + 0x10 gives 0xA5, and adding 0x60 gives 0x105, which is carry set and 0x05.
        if (result > 0x9f) result += 0x60;  // high digit correct
        flags = flags & 0x3f | (result & 0x180) >>> 1;
        accumulator = result & 0xff;
    }
    /** Sets or clears status bit 0x20. */
    public final void setSenseB(boolean high) { if (high) flags |= 0x20; else flags &= 0xdf; }
    /**
     * Shortens only a delay already in progress, and never below zero.
     */
    public final void consumeCycles(int cycles) { if (pendingCycles == 0) return; pendingCycles -= cycles; if (pendingCycles < 0) pendingCycles = 0; }
    /* EmulatorCallbacks */
    public final int getId() { return 0; }
    /** Calls {@link ScmpCpu#setLogNames}. */
    public final void setLogNames(String[] names) { debugger.setLogNames(names); }
    /** Calls {@link ScmpCpu#setTrace}. */
    public final void setTrace(boolean trace) { debugger.setTrace(trace); }
    /** Calls {@link ScmpCpu#dumpRegisters()}. */
    public final String dumpRegisters() { return debugger.dumpRegisters(); }
    /** Enables or disables debugger access. */
    public final void setDebuggerEnabled(boolean enabled) { debug = enabled; }
    /** Returns {@code true} if debugger access is enabled. */
    public final boolean isDebuggerEnabled() { return debug; }
    /** Returns 0-6 if {@code label} starts with one of the known labels, or -1 otherwise; when {@code p} is -1 only 0 is returned as a match. */
    public final int findBreakKind(String label, int p) {
        int i;
             if (label.startsWith("IM:0")) i = 0;
        else if (label.startsWith("M1"))   i = 1;
        else if (label.startsWith("MR"))   i = 2;
        else if (label.startsWith("MW"))   i = 3;
        else if (label.startsWith("PC"))   i = 4;
        else if (label.startsWith("IN"))   i = 5;
        else if (label.startsWith("OT"))   i = 6;
        else i = -1;
        // With p equal to -1, only the "IM:0" label is accepted.
        return p == -1 && i != 0 ? -1 : i;
    }
    /** Calls {@link ScmpCpu#setBreak}. */
    public final void setBreakpoint(int kind, int address, int count, int breakFlags) { debugger.setBreak(kind, address, count, breakFlags); }
    /** Calls {@link ScmpCpu#clearBreaks()}. */
    public final void clearBreaks() { debugger.clearBreaks(); }
    /** Selects the debugger's memory when debugger access is enabled, else the plain memory. */
    public final void prepareRun(int stepMode) { if (debug) { activeMemory = debugger.recorder; debugger.setSkip(stepMode); debugging = true; } else { activeMemory = memory; if (debugger != null) debugger.setPending(stepMode == -2); debugging = false; } 
    }
    /** Copies the registers to the debugger while debugging, then executes one instruction. */
    public final int executeWithDebugger() {
        if (debugging) {
            // The argument is true when the next execute will do the register-3 exchange rather
            // than fetch an opcode.
            debugger.startRun((pendingCycles == 0) && (flags & 0x18) == 24);
            // The snapshot is taken before execution, so the debugger sees the state before the
            // instruction.
            debugger.registers[0] = registers[0];
            debugger.registers[1] = registers[1];
            debugger.registers[2] = registers[2];
            debugger.registers[3] = registers[3];
            debugger.registers[4] = accumulator;
            debugger.registers[5] = extension;
            debugger.registers[6] = flags;
        }
        return execute();
    }
    /** Returns {@code true} only while debugging and if {@link ScmpCpu#step} returns {@code true}. */
    public final boolean stepDebugger(boolean redirected) {
        return debugging && debugger.step(redirected);
    }
    /** Calls {@link ScmpCpu#getBreakHits()}. */
    public final int getBreakHits() { return debugger.getBreakHits(); }
    /** Calls {@link ScmpCpu#getLastAddress()}. */
    public final int getLastAddress() { return debugger.getLastAddress(); }
    /** Returns register value for index 0-6, or the status for any other index. */
    public final int getRegisterValue(int r) {
        // Indexes 0-3 are the pointer registers, 4 the accumulator, 5 the extension and 6 the
        // status, matching the debugger's register layout.
        switch (r) {
            case 0: return registers[0];
            case 1: return registers[1];
            case 2: return registers[2];
            case 3: return registers[3];
            case 4: return accumulator;
            case 5: return extension;
            case 6: return flags;
            default: return flags;
        }
    }
    /** Sets register value (if index is 0-6) and returns new value. */
    public final int setRegisterValue(int r, int value) {
        // Values are stored without masking; other indexes change nothing but still return the
        // value.
        switch (r) {
            case 0: registers[0] = value; break;
            case 1: registers[1] = value; break;
            case 2: registers[2] = value; break;
            case 3: registers[3] = value; break;
            case 4: accumulator = value; break;
            case 5: extension = value; break;
            case 6: flags = value; break;
        }
        return value;
    }
    /** Calls {@link ScmpCpu#disassemble}. */
    public final int disassembleInstruction(StringBuffer buffer, int[] cells, int pos, int base) { return ScmpCpu.disassemble(buffer, cells, pos, base, false); }
}
