/*
 * Turns the execution of an 8-bit processor with 16-bit pointer registers into trace text, and
 * disassembles its machine code. On each call, step decides from break flags and skip settings
 * whether to list the instruction. It then rewinds the AccessRecorder cursor and reads back the
 * opcode fetch, the operand and any data access in a fixed order. It pairs the registers snapshot,
 * as before-values, with Cpu register values, as after-values, to build one log line. setBreak,
 * clearBreaks, setSkip, setPending and startRun set the shared state that step consults, and
 * startRun clears the hit accumulators that getBreakHits reports. The static disassemble method
 * formats one instruction from an int buffer, using the same mnemonic tables indexed by the low
 * opcode bits.
 */
package hal8999.emu.cpu;

import hal8999.util.Log;
import java.util.Arrays;

/**
 * One instance serves one Cpu, and its instance methods share the mutable fields below;
 * disassemble and the table helpers are static and need no instance.
 */
public final class ScmpCpu {

    /** Register names: PC, P1, P2, P3, AC, E, SR */
    static final String[] registerNames = {
        "PC", "P1", "P2", "P3", "AC", "E", "SR"
    };

    /** Pointer register names indexed by addressing mode (opcode bits 2-0): index 4 = null (immediate) */
    private static final String[] operandNames = {
        "PC", "P1", "P2", "P3", null, "P1", "P2", "P3",
    };

    /** Load instruction mnemonics by addressing mode (opcode bits 2-0); modes 5-7 are auto-indexed. */
    private static final String[] loadMnemonics = {
        " LD   ", " LD   ", " LD   ", " LD   ",
        " LDI  ", " LD  @", " LD  @", " LD  @"
    };

    /** Store instruction mnemonics by addressing mode. There is no immediate store. */
    private static final String[] storeMnemonics = {
        " ST   ", " ST   ", " ST   ", " ST   ",
        null,    " ST  @", " ST  @", " ST  @"
    };

    /** AND instruction mnemonics by addressing mode. Items 5-7 include @ (auto-indexed). */
    private static final String[] andMnemonics = {
        " AND  ", " AND  ", " AND  ", " AND  ",
        " ANI  ", " AND @", " AND @", " AND @"
    };

    /** OR instruction mnemonics by addressing mode. Items 5-7 include @ (auto-indexed). */
    private static final String[] orMnemonics = {
        " OR   ", " OR   ", " OR   ", " OR   ",
        " ORI  ", " OR  @", " OR  @", " OR  @"
    };

    /** XOR instruction mnemonics by addressing mode. Items 5-7 include @ (auto-indexed). */
    private static final String[] xorMnemonics = {
        " XOR  ", " XOR  ", " XOR  ", " XOR  ",
        " XRI  ", " XOR @", " XOR @", " XOR @"
    };

    /** DAD (Decimal Add) instruction mnemonics by addressing mode. Items 5-7 include @. */
    private static final String[] dadMnemonics = {
        " DAD  ", " DAD  ", " DAD  ", " DAD  ",
        " DAI  ", " DAD @", " DAD @", " DAD @"
    };

    /** ADD (Binary Add) instruction mnemonics by addressing mode. Items 5-7 include @. */
    private static final String[] addMnemonics = {
        " ADD  ", " ADD  ", " ADD  ", " ADD  ",
        " ADI  ", " ADD @", " ADD @", " ADD @"
    };

    /** CAD (Complement Add) instruction mnemonics by addressing mode. Items 5-7 include @. */
    private static final String[] cadMnemonics = {
        " CAD  ", " CAD  ", " CAD  ", " CAD  ",
        " CAI  ", " CAD @", " CAD @", " CAD @"
    };

    /**
     * Status register bit labels, a pair (cleared, set) per bit from bit 7 down.
     */
    private static final String[] bitLabels = {
        "_", "C", "_", "V", "0", "B", "0", "A", "D", "E", "0", "1", "0", "1", "0", "1"
    };

    /** Binary digit labels, a pair per bit from bit 7 down; bit 3 is preceded by a separator */
    private static final String[] byteBitLabels = {
        "0", "1", "0", "1", "0", "1", "0", "1",
        "_0", "_1", "0", "1", "0", "1", "0", "1"
    };

    /** Bit labels for the shift, rotate and serial I/O instructions */
    private static final String[] ioBitLabels = {
        "0", "1", "_AC:0", "_AC:1", "0", "1", "0", "1",
        "_0", "_1", "0", "1", "0", "1", "0", "1"
    };

    /**
     * Supplies the register values after the instruction through getRegisterValue (0 = PC up to 6
     * = SR, in registerNames order), and pendingCycles for the DLY note.
     */
    private Cpu cpu;
    /**
     * Wraps the memory passed to the constructor. Its flag arrays are indexed by 16-bit address,
     * touched accumulates hit flags (step ORs PC flags into it), and pos is the read cursor that
     * step rewinds before replaying one instruction's accesses.
     */
    AccessRecorder recorder;
    /**
     * Set only by startRun. When true, step lists an interrupt entry instead of decoding an opcode
     * and copies interruptFlags into interruptTouched. If breakOnInterrupt is also set, a step the
     * filter would otherwise suppress is listed.
     */
    private boolean interruptPending;
    /** CPU registers (PC, P1, P2, P3, AC, E, SR — index 0-6) */
    int[] registers = new int[7];
    /**
     * The PC taken from cpu, plus one, wrapped within its 4K page; it is the address compared
     * against skipAddress, the PC break flags and the stored branch targets.
     */
    private int currentAddress;
    /** Status register captured at the start of a step */
    private int statusRegister;
    /**
     * When true, step never suppresses an instruction, whatever the break flags hold. It is set by
     * setSkip(0), and by a step-mode setSkip whose target is already reached or whose previous
     * step was not listed.
     */
    private boolean skipping;
    /**
     * Address at which suppression ends even without a PC flag. -1 means none and can never equal
     * currentAddress, which is always masked into 0-0xFFFF.
     */
    private int skipAddress = -1;
    /** Addresses recorded for setSkip, indexed by skip kind */
    private int[] branchTargets = new int[4];
    /**
     * Set by setBreak kind 0 when its flags are positive; combined with interruptPending, it
     * forces listing.
     */
    private boolean breakOnInterrupt;
    /**
     * Holds -2 initially and after setPending(true), and -1 after setSkip or setPending(false).
     * Otherwise it holds currentAddress of the last listed step, and getLastAddress returns it.
     */
    private int lastAddress = -2;
    /**
     * Break flags for interrupts, copied into interruptTouched by each step while an interrupt is
     * pending.
     */
    private int interruptFlags;
    /**
     * Interrupt part of the hit mask returned by getBreakHits; cleared by startRun.
     */
    private int interruptTouched;
    /**
     * When true, step writes the register header line before every listed instruction, not only
     * before the first one after a reset or skip.
     */
    private boolean trace;
    /** -1 = reset, 0 = last step was listed, 1 = last step was skipped */
    private int state = -1;
    /**
     * Log receiving instruction lines and the skipped marker.
     */
    private String traceLogName;
    /**
     * Log receiving register header lines; it equals traceLogName unless setLogNames gives a
     * separate name.
     */
    private String listLogName;
    /**
     * Appended to each written line; empty by default.
     */
    private String lineSuffix;
    /**
     * Reused by step's header line and by dumpRegisters. Each clears it first and then writes or
     * returns a String copy, so earlier results stay unchanged.
     */
    private StringBuffer lineBuffer = new StringBuffer();
    /** Pointer register names for the disassembler, indexed by addressing mode */
    private static final String[] pointerSuffixes = {null, "P1", "P2", "P3", null, "P1", "P2", "P3"};
    /**
     * Builds the note column: ':' plus the mnemonic, passed to Log.pad with width 20 so notes line
     * up, then '; ' and the note text.
     */
    private static String formatComment(String mnemonic, String note){
        return new StringBuffer().append(Log.pad(new StringBuffer(":").append(mnemonic).toString()
            , ' ', 20)).append("; ").append(note).toString();
    }
    private static String padOperand(int opcode){
        return new StringBuffer().append(Log.hex(opcode,1)).append("______ ").toString();
    }
    private static String padTwoOperands(int opcode, int operand) {
        return new StringBuffer().append(Log.hex(opcode,1)).append(
            Log.hex(operand,1)).append("____ ").toString();
    }
    private static String combineMnemonic(String mnPart1, String mnOperand, String mnPart2){
        StringBuffer buffer = new StringBuffer();
        buffer.append(mnPart1);
        if(mnPart2 == null){
            if(mnOperand != null){
                buffer.append(mnOperand);
            }
        } else {
            buffer.append(mnPart2);
            if(mnOperand != null){
                buffer.append("(").append(mnOperand).append(")");
            }
        }
        return buffer.toString();
    }
    /**
     * Renders the low eight bits from bit 7 down, taking one entry of each bit's label pair. Null
     * entries are skipped, and prefix and suffix are added when not null. With bitLabels, a value
     * of 0x81 gives 'C', '_', '0', '0', 'D', '0', '0', '1', which step wraps as '[C_00D001]'.
     */
    private static String bitsToLabel(int bits, String[] labels, String prefix, String suffix){
        StringBuffer buffer = new StringBuffer();
        if(prefix != null){buffer.append(prefix);}
        for (int i = 0; i < 8; i++) {
            // pair i holds the labels of bit 7-i
            String s = labels[i << 1 | bits >>> 7 - i & 1];
            if (s != null) {
                buffer.append(s);
            }
        }
        if(suffix != null){buffer.append(suffix);}
        return buffer.toString();
    }
    /**
     * setLogNames(null) installs the default log names and an empty line suffix.
     */
    ScmpCpu(Cpu cpu, Memory memory) {
        this.cpu = cpu;
        recorder = new AccessRecorder(memory);
        setLogNames(null);
    }

    /**
     * A non-null names[0] becomes the line suffix and switches on custom names: names[1] and
     * names[2] are each followed by the default label to form the trace and list log names. A null
     * names[1] uses the label alone, and a null names[2] reuses the trace name, so both streams
     * share one log. A null array or null names[0] restores the defaults.
     */
    final void setLogNames(String[] names){
        String sufx = Messages.defaultLabels[0];
        if((names!=null) && (names[0] != null)){
            lineSuffix = names[0];
            traceLogName = (names[1]==null) ? sufx : new StringBuffer().append(names[1]).append(sufx).toString();
            listLogName = (names[2]==null) ? traceLogName : new StringBuffer().append(names[2]).append(sufx).toString();
        } else {
            lineSuffix = "";
            listLogName = traceLogName = sufx;
        }
    }
    /**
     * Kind 0 sets the interrupt break. Kinds 1-4 write breakFlags into the fetch, read, write or
     * PC flag array for count addresses starting at address. Kinds 5 and 6 set the single input
     * and output flags and ignore address and count. Other kinds do nothing, and a count of zero
     * or less sets no address.
     */
    final void setBreak(int kind, int address, int count, int breakFlags) {
        switch (kind) {
            case 0:
                breakOnInterrupt = breakFlags > 0;
                interruptFlags = breakFlags;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                // Each index is masked to 16 bits, so a range wraps past 0xFFFF: address 0xFFFE
                // with count 4 sets entries 0xFFFE, 0xFFFF, 0x0000 and 0x0001.
                int end = address + count;
                switch (kind) {
                    case 1:
                        for (int i = address; i < end; i++) {
                            recorder.fetchFlags[i & 0xffff] = breakFlags;
                        }
                        break;
                    case 2:
                        for (int i = address; i < end; i++) {
                            recorder.readFlags[i & 0xffff] = breakFlags;
                        }
                        break;
                    case 3:
                        for (int i = address; i < end; i++) {
                            recorder.writeFlags[i & 0xffff] = breakFlags;
                        }
                        break;
                    case 4:
                        for (int i = address; i < end; i++) {
                            recorder.pcFlags[i & 0xffff] = breakFlags;
                        }
                        break;
                    case 5:
                        recorder.inputFlags = breakFlags;
                        break;
                    case 6:
                        recorder.outputFlags = breakFlags;
                        break;
                }
                break;
            }
        }
    }
    /**
     * Zeroes every break flag that setBreak can set; skip state, hit accumulators and log names
     * are left as they are.
     */
    final void clearBreaks() {
        breakOnInterrupt = false;
        interruptFlags = 0;
        Arrays.fill(recorder.fetchFlags, 0);
        Arrays.fill(recorder.readFlags, 0);
        Arrays.fill(recorder.writeFlags, 0);
        Arrays.fill(recorder.pcFlags, 0);
        recorder.outputFlags = 0;
        recorder.inputFlags = 0;
    }
    /**
     * stepMode -1 resets skipping, skipAddress and state. 0 lists every following step. 1-3 arm
     * branchTargets[stepMode] as the address at which listing resumes. lastAddress becomes -1 in
     * every case.
     */
    final void setSkip(int stepMode) {
        lastAddress = -1;
        if (stepMode == -1) {
            skipping = false;
            skipAddress = -1;
            state = -1;
            return;
        }
        if (stepMode == 0) {
            skipping = true;
            skipAddress = -1;
            return;
        }
        int target = branchTargets[stepMode];
        // Listing continues at once when the previous step was not listed (state -1 or 1) or when
        // the target equals currentAddress. Only a listed previous step with a different target
        // arms skipAddress.
        skipping = (state != 0) || (state == 0 && target == currentAddress);
        skipAddress = skipping ? -1 : target;
    }
    /**
     * Resets state, so the next listed step writes the header line again; remainPending chooses -2
     * rather than -1 for getLastAddress.
     */
    final void setPending(boolean remainPending) {
        lastAddress = remainPending ? -2 : -1;
        state = -1;
    }
    /**
     * Records whether an interrupt is pending and clears both hit accumulators and the recorder
     * cursor, so getBreakHits reports only hits since this call.
     */
    final void startRun(boolean irq) {
        interruptPending = irq;
        interruptTouched = 0;
        recorder.touched = 0;
        recorder.pos = 0;
    }
    /** Lists the instruction at the next address; returns false when it is not listed. */
    final boolean step(boolean redirected) {
        int pc;
        // The PC wraps inside its 4K page: a PC of 0x1FFF gives 0x1000, not 0x2000, while 0x1234
        // gives 0x1235.
        currentAddress = (pc = cpu.getRegisterValue(0)) & 0xf000 | pc + 1 & 0xfff;
        statusRegister = cpu.getRegisterValue(6);

        // The filter applies only when none of these overrides hold: a redirected call, skipping
        // mode, reaching skipAddress, or an interrupt pending with breakOnInterrupt set.
        if ((!redirected) && (!skipping) && (currentAddress != skipAddress)
                && ((!interruptPending) || (!breakOnInterrupt))) {
            // touched keeps ORing across steps until startRun clears it, so once the accumulated
            // value is positive, later steps are listed even at unflagged addresses.
            recorder.touched |= recorder.pcFlags[currentAddress];
            // Zero or negative accumulated flags suppress the step. State 1 makes the next listed
            // step write the skipped marker and repeat the header.
            if (recorder.touched <= 0) {
                state = 1; // state 1 = do not list instruction
                return false;
            }
        }
        // Marks that one or more steps were suppressed before this one.
        if(state==1){
            Log.write(traceLogName, new StringBuffer("*** skipped ***").append(lineSuffix).toString());
        }
        // The header is written when trace is on, or for the first listed step after a reset, a
        // setPending or a suppressed step (state -1 or 1).
        if (trace || (state!=0)) {
            int previousPc = registers[0];
            // Address of the instruction being listed, derived from the before PC with the same
            // 4K-page wrap as currentAddress.
            int lastA = previousPc & 0xf000 | previousPc + 1 & 0xfff;
            lineBuffer.delete(0, lineBuffer.length());
            lineBuffer.append(Log.hex(lastA,2)).append(" - ");
            lineBuffer.append("PC:").append(Log.hex(registers[0],2));
            lineBuffer.append(" - P1:").append(Log.hex(registers[1],2));
            lineBuffer.append(" - P2:").append(Log.hex(registers[2],2));
            lineBuffer.append(" - P3:").append(Log.hex(registers[3],2));
            lineBuffer.append(" - AC:").append(Log.hex(registers[4],1));
            lineBuffer.append(" -  E:").append(Log.hex(registers[5],1));
            lineBuffer.append(" - SR:").append(Log.hex(registers[6],1));
            lineBuffer.append(" -----").append(lineSuffix);
            Log.write(listLogName,lineBuffer.toString());
        }
        // Rewinds the recorder so the nextAddress and nextValue calls below replay this
        // instruction's accesses from the start: the opcode fetch first, then the operand, then
        // any data access. Each case must read them in that order.
        recorder.pos = 0;
        // While an interrupt is pending, interruptTouched takes the interrupt flags on each step;
        // getBreakHits ORs it with recorder.touched.
        if(interruptPending) {
            interruptTouched = interruptFlags;
        }
        // Address of the first recorded access, the opcode fetch, which starts the trace line.
        int previous = recorder.nextAddress();
        StringBuffer buf = new StringBuffer();
        StringBuffer prefix = new StringBuffer().append(Log.hex(previous,2)).append(" ");
        // Resets all branch targets to currentAddress; the DLY case and the conditional jumps
        // below then advance some of them.
        fillBranchTargets(0, currentAddress);
        String comment;
        // An interrupt entry shows the before values of PC and P3, and no opcode is read from the
        // recorder.
        if(interruptPending){
            comment = formatComment(combineMnemonic(" ==== Interrupt ===",null, null)
                , formatOperand(0) + " <-> " + formatOperand(3));
        } else {
            int opcode;
            String mn;
            // opcode comes from the recorded fetch. Each case pairs a mnemonic with a note built
            // from before-values (registers) and after-values (cpu).
            switch(opcode = recorder.nextValue()){
                case 0x00:
                    padOperand(opcode); // HALT
                    mn = combineMnemonic(" HALT ",null, null);
                    comment = formatComment(mn, "");
                    break;
                case 0x01:
                    padOperand(opcode); // XAE
                    mn = combineMnemonic(" XAE  ",null, null);
                    comment = formatComment(mn
                        , formatRegister(4, false) + " <-> " + formatRegister(5, false));
                    break;
                case 0x02:
                    padOperand(opcode); // CCL
                    mn = combineMnemonic(" CCL  ",null, null);
                    comment = formatComment(mn, "CY/L <- 0");
                    break;
                case 0x03:
                    padOperand(opcode); // SCL
                    mn = combineMnemonic(" SCL  ",null, null);
                    comment = formatComment(mn, "CY/L <- 1");
                    break;
                case 0x04:
                    padOperand(opcode); // DINT
                    mn = combineMnemonic(" DINT ",null, null);
                    comment = formatComment(mn, "IE <- 0");
                    break;
                case 0x05:
                    padOperand(opcode); // IEN
                    mn = combineMnemonic(" IEN  ",null, null);
                    comment = formatComment(mn, "IE <- 1");
                    break;
                case 0x06:
                    padOperand(opcode); // CSA
                    mn = combineMnemonic(" CSA  ",null, null);
                    comment = formatComment(mn
                        , "AC <- " + formatRegister(6, false));
                    break;
                case 0x07:
                    padOperand(opcode); // CAS
                    mn = combineMnemonic(" CAS  ",null, null);
                    comment = formatComment(mn
                        , "SR <- " + formatRegister(4, false));
                    break;
                case 0x08:
                    padOperand(opcode); // NOP
                    mn = combineMnemonic(" NOP  ",null, null);
                    comment = formatComment(mn, "");
                    break;
                case 0x19: {
                    // v is AC after the instruction, while the suffix shows bit 0 of AC before it.
                    final int v = cpu.getRegisterValue(4);
                    padOperand(opcode); // SIO
                    mn = combineMnemonic(" SIO  ",null, null);
                    // Same layout as the shift cases below, with SIN named in the prefix and the
                    // old bit 0 shown going to SOUT.
                    comment = formatComment(mn
                        , bitsToLabel(v
                            , ioBitLabels, "AC <- SIN:", new StringBuffer(", ")
                                .append(registers[4]&0x01).append(" -> SOUT").toString()));
                    break;
                }
                case 0x1C: {
                    final int v = cpu.getRegisterValue(4);
                    padOperand(opcode); // SR
                    mn = combineMnemonic(" SR   ",null, null);
                    // With AC 0x85 before and 0x42 after, ioBitLabels give 'AC <- 0_AC:100_0010, 1
                    // -> x', setting bit 7 apart from bits 6-0.
                    comment = formatComment(mn
                        , bitsToLabel(v,
                            ioBitLabels, "AC <- ", new StringBuffer(", ")
                                .append(registers[4]&0x01).append(" -> x").toString()));
                    break;
                }
                case 0x1D: {
                    final int v = cpu.getRegisterValue(4);
                    padOperand(opcode); // SRL
                    mn = combineMnemonic(" SRL  ",null, null);
                    comment = formatComment(mn
                        , bitsToLabel(v,
                            ioBitLabels, "AC <- CY/L:", new StringBuffer(", ")
                                .append(registers[4]&0x01).append(" -> x").toString()));
                    break;
                }
                case 0x1E: {
                    final int v = cpu.getRegisterValue(4);
                    padOperand(opcode); // RR
                    mn = combineMnemonic(" RR   ",null, null);
                    // RR passes an empty suffix, so no outgoing bit is shown.
                    comment = formatComment(mn
                        , bitsToLabel(v,
                            ioBitLabels, "AC <- AC[0]:", ""));
                    break;
                }
                case 0x1F: {
                    final int v = cpu.getRegisterValue(4);
                    padOperand(opcode); // RRL
                    mn = combineMnemonic(" RRL  ",null, null);
                    comment = formatComment(mn
                        , bitsToLabel(v,
                            ioBitLabels, "AC <- CY/L:", new StringBuffer(", ")
                                .append(registers[4]&0x01).append(" -> CY/L").toString()));
                    break;
                }
                case 0x30:
                case 0x31:
                case 0x32:
                case 0x33: {
                    padOperand(opcode); // XPAL
                    // The low two opcode bits select PC or P1-P3.
                    int reg = opcode & 0x03;
                    mn = combineMnemonic(" XPAL ", formatOperand(reg), null);
                    // Shows AC before, the pointer's low byte before, and the whole pointer after
                    // the exchange.
                    comment = formatComment(mn
                        , formatRegister(4, false) + " <-> "
                        + registerNames[reg] + "l:" + formatByte(registers[reg] & 0xff)
                        + " => " + registerNames[reg] + ":" + formatWord(cpu.getRegisterValue(reg)));
                    break;
                }
                case 0x34:
                case 0x35:
                case 0x36:
                case 0x37: {
                    padOperand(opcode); // XPAH
                    int reg = opcode & 0x03;
                    mn = combineMnemonic(" XPAH ", formatOperand(reg), null);
                    // Same as XPAL, but with the pointer's high byte before, registers[reg] >>> 8.
                    comment = formatComment(mn
                        , formatRegister(4, false) + " <-> "
                        + registerNames[reg] + "h:" + formatByte(registers[reg] >>> 8)
                        + " => " + registerNames[reg] + ":" + formatWord(cpu.getRegisterValue(reg)));
                    break;
                }
                case 0x3C:
                case 0x3D:
                case 0x3E:
                case 0x3F: {
                    padOperand(opcode); // XPPC
                    int reg = opcode & 0x03;
                    mn = combineMnemonic(" XPPC ", formatOperand(reg), null);
                    // Shows PC and the chosen pointer before the exchange, and PC after it.
                    comment = formatComment(mn
                        , formatOperand(0) + " <-> "
                            + formatOperand(reg) + " => " + registerNames[0] + ":" + formatWord(cpu.getRegisterValue(0)));
                    break;
                }
                case 0x40:
                    padOperand(opcode); // LDE
                    mn = combineMnemonic(" LDE  ",null, null);
                    comment = formatComment(mn
                        , "AC <- E:" + formatByte(registers[5]));
                    break;
                case 0x50:
                    padOperand(opcode); // ANE
                    mn = combineMnemonic(" ANE  ",null, null);
                    // The logical forms with E pass asBits true, so AC and E are shown in binary;
                    // the arithmetic forms below show hex plus the carry-in.
                    comment = formatComment(mn, formatAluPair(" & ", "", true));
                    break;
                case 0x58:
                    padOperand(opcode); // ORE
                    mn = combineMnemonic(" ORE  ",null, null);
                    comment = formatComment(mn, formatAluPair(" | ", "", true));
                    break;
                case 0x60:
                    padOperand(opcode); // XRE
                    mn = combineMnemonic(" XRE  ",null, null);
                    comment = formatComment(mn, formatAluPair(" ^ ", "", true));
                    break;
                case 0x68:
                    padOperand(opcode); // DAE
                    mn = combineMnemonic(" DAE  ",null, null);
                    // The carry-in text comes from bit 7 of SR before the instruction.
                    comment = formatComment(mn, formatAluPair(" + ", formatCarryIn(), false));
                    break;
                case 0x70:
                    padOperand(opcode); // ADE
                    mn = combineMnemonic(" ADE  ",null, null);
                    comment = formatComment(mn, formatAluPair(" + ", formatCarryIn(), false));
                    break;
                case 0x78:
                    padOperand(opcode); // CAE
                    mn = combineMnemonic(" CAE  ",null, null);
                    comment = formatComment(mn, formatAluPair(" + ~", formatCarryIn(), false));
                    break;
                case 0x8F: {
                    // Moves branch targets 1-3 one byte past currentAddress; the conditional jumps
                    // move only target 3.
                    fillNextBranchTargets(1, currentAddress);
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // DLY
                    mn = combineMnemonic(" DLY  ",null, formatByte(operand));
                    // The cycle figure is 13 + 2*AC + 514*operand, using AC before: AC 0x10 and
                    // operand 0x02 give 13 + 32 + 1028 = 1073. The bracketed value is
                    // cpu.pendingCycles shifted right by 8.
                    comment = formatComment(mn
                        , new StringBuffer("AC:").append(formatByte(registers[4])).append(" -> ")
                            .append(13+2*registers[4]+operand*514).append("Mc <").append(cpu.pendingCycles>>>8).append(">").toString());
                    break;
                }
                case 0x90:
                case 0x91:
                case 0x92:
                case 0x93: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // JMP
                    // The note shows the PC after the jump.
                    mn = combineMnemonic(" JMP  ", formatOperand(opcode & 0x03), formatByte(operand));
                    comment = formatComment(mn, new StringBuffer("PC <- ").append(formatWord(cpu.getRegisterValue(0))).toString());
                    break;
                }
                case 0x94:
                case 0x95:
                case 0x96:
                case 0x97: {
                    // Target 3 becomes one byte past currentAddress for each conditional jump,
                    // whether it is taken or not.
                    fillNextBranchTargets(3, currentAddress);
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // JP
                    mn = combineMnemonic(" JP   ", formatOperand(opcode & 0x03), formatByte(operand));
                    // Taken when AC before is below 128, that is with bit 7 clear: AC 0x7F is
                    // taken, 0x80 is not.
                    comment = formatComment(mn, formatBranchCondition(" >= ", registers[4] < 128));
                    break;
                }
                case 0x98:
                case 0x99:
                case 0x9A:
                case 0x9B: {
                    fillNextBranchTargets(3, currentAddress);
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // JZ
                    mn = combineMnemonic(" JZ   ", formatOperand(opcode & 0x03), formatByte(operand));
                    // Taken only when AC before is exactly zero.
                    comment = formatComment(mn, formatBranchCondition(" == ", registers[4] == 0));
                    break;
                }
                case 0x9C:
                case 0x9D:
                case 0x9E:
                case 0x9F: {
                    fillNextBranchTargets(3, currentAddress);
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // JNZ
                    mn = combineMnemonic(" JNZ  ", formatOperand(opcode & 0x03), formatByte(operand));
                    comment = formatComment(mn, formatBranchCondition(" != ", registers[4] != 0));
                    break;
                }
                case 0xA8:
                case 0xA9:
                case 0xAA:
                case 0xAB: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // ILD
                    mn = combineMnemonic(" ILD  ", formatOperand(opcode & 0x03), formatByte(operand));
                    // Shows the data address and the value read there, followed by the increment
                    // text; only one data access is consumed.
                    comment = formatComment(mn, formatIndexedLoad(" + 1"));
                    break;
                }
                case 0xB8:
                case 0xB9:
                case 0xBA:
                case 0xBB: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // DLD
                    mn = combineMnemonic(" DLD  ", formatOperand(opcode & 0x03), formatByte(operand));
                    comment = formatComment(mn, formatIndexedLoad(" - 1"));
                    break;
                }
                case 0xC0:
                case 0xC1:
                case 0xC2:
                case 0xC3:
                case 0xC4:
                case 0xC5:
                case 0xC6:
                case 0xC7: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // LD
                    int ind = opcode & 0x07;
                    // ind picks the table row. For mode 4, formatOperand yields null, so only the
                    // immediate byte follows the mnemonic.
                    mn = combineMnemonic(loadMnemonics[ind], formatOperand(ind), formatByte(operand));
                    String note;
                    // Modes 0-3 show the effective address and the loaded byte; mode 4 shows the
                    // operand itself; modes 5-7 also show the pointer after its update, read from
                    // cpu through ind & 3.
                    switch(ind){
                        case 0x00:
                        case 0x01:
                        case 0x02:
                        case 0x03:
                            note = new StringBuffer("AC <- (").append(formatWord(recorder.nextAddress())).append("):")
                                .append(formatByte(recorder.nextValue())).toString();
                            break;
                        case 0x04:
                            note = new StringBuffer("AC <- ").append(formatByte(operand)).toString();
                            break;
                        default:
                            note = new StringBuffer("AC <- (").append(formatWord(recorder.nextAddress())).append("):")
                                .append(formatByte(recorder.nextValue())).append(", ").append(operandNames[ind]).append("<-")
                                .append(formatWord(cpu.getRegisterValue(ind & 3))).toString();
                            break;
                    }
                    comment = formatComment(mn, note);
                    break;
                }
                // 0xCC is left out because storeMnemonics has no mode-4 entry; that opcode falls
                // to the default case and is listed as a two-byte error.
                case 0xC8:
                case 0xC9:
                case 0xCA:
                case 0xCB:
                case 0xCD:
                case 0xCE:
                case 0xCF: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // ST
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(storeMnemonics[ind], formatOperand(ind), formatByte(operand));
                    switch(ind){
                        case 0x00:
                        case 0x01:
                        case 0x02:
                        case 0x03:
                            comment = formatComment(mn
                                , new StringBuffer("(").append(formatWord(recorder.nextAddress())).append(") <- AC:").append(formatByte(recorder.nextValue())).toString());
                            break;
                        default:
                            comment = formatComment(mn
                                , new StringBuffer("(").append(formatWord(recorder.nextAddress())).append(") <- AC:").append(formatByte(recorder.nextValue()))
                                .append(", ").append(operandNames[ind]).append("<-").append(formatWord(cpu.getRegisterValue(ind & 3))).toString());
                            break;
                    }
                    break;
                }
                case 0xD0:
                case 0xD1:
                case 0xD2:
                case 0xD3:
                case 0xD4:
                case 0xD5:
                case 0xD6:
                case 0xD7: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // AND
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(andMnemonics[ind], formatOperand(ind), formatByte(operand));
                    // asBits is true only for the immediate form, so an AND with a literal shows
                    // both sides in binary, while memory forms show hex.
                    comment = formatComment(mn, formatArithOperand(ind, " & ", operand, "", ind == 4));
                    break;
                }
                case 0xD8:
                case 0xD9:
                case 0xDA:
                case 0xDB:
                case 0xDC:
                case 0xDD:
                case 0xDE:
                case 0xDF: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // OR
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(orMnemonics[ind], formatOperand(ind), formatByte(operand));
                    comment = formatComment(mn, formatArithOperand(ind, " | ", operand, "", ind == 4));
                    break;
                }
                case 0xE0:
                case 0xE1:
                case 0xE2:
                case 0xE3:
                case 0xE4:
                case 0xE5:
                case 0xE6:
                case 0xE7: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // XOR
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(xorMnemonics[ind], formatOperand(ind), formatByte(operand));
                    comment = formatComment(mn, formatArithOperand(ind, " ^ ", operand, "", ind == 4));
                    break;
                }
                case 0xE8:
                case 0xE9:
                case 0xEA:
                case 0xEB:
                case 0xEC:
                case 0xED:
                case 0xEE:
                case 0xEF: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // DAD
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(dadMnemonics[ind], formatOperand(ind), formatByte(operand));
                    // Same note as ADD; only the mnemonic row differs, and the carry-in suffix
                    // reads SR before.
                    comment = formatComment(mn, formatArithOperand(ind, " + ", operand, formatCarryIn(), false));
                    break;
                }
                case 0xF0:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                case 0xF4:
                case 0xF5:
                case 0xF6:
                case 0xF7: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // ADD
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(addMnemonics[ind], formatOperand(ind), formatByte(operand));
                    comment = formatComment(mn, formatArithOperand(ind, " + ", operand, formatCarryIn(), false));
                    break;
                }
                case 0xF8:
                case 0xF9:
                case 0xFA:
                case 0xFB:
                case 0xFC:
                case 0xFD:
                case 0xFE:
                case 0xFF: {
                    int operand;
                    padTwoOperands(opcode, operand = recorder.nextValue()); // CAD
                    int ind = opcode & 0x07;
                    mn = combineMnemonic(cadMnemonics[ind], formatOperand(ind), formatByte(operand));
                    // Only the operator text ' +~' sets this note apart from ADD.
                    comment = formatComment(mn, formatArithOperand(ind, " +~", operand, formatCarryIn(), false));
                    break;
                }
                default: {
                    // Opcodes with bit 7 clear are one byte long and are listed with '-> NOP'.
                    // With bit 7 set, the operand byte is read as well, so the recorder cursor and
                    // the listing stay aligned.
                    if ((opcode & 0x80) == 0) { // unknown single-byte instruction
                        padOperand(opcode);
                        comment = formatComment(combineMnemonic("?____ *** ERROR ***", null, null)
                                , new StringBuffer().append(formatByte(opcode)).append(" -> NOP").toString());
                        break;
                    }
                    int operand = recorder.nextValue();
                    padTwoOperands(opcode, operand);
                    comment = formatComment(combineMnemonic("?____ *** ERROR ***",null, null)
                            , new StringBuffer().append(formatByte(opcode)).append(" ").append(formatByte(operand))
                                .append(" -> NOPx2").toString());
                    break;
                }
            }
        }
        // The instruction line is the opcode address plus the note, padded to 64 via Log.pad,
        // followed by the status bits in brackets and the line suffix.
        Log.write(traceLogName,
            buf.append(Log.pad(prefix.append(comment).toString(), ' ', 64))
                .append(bitsToLabel(statusRegister, bitLabels, "[", "]")).append(lineSuffix).toString());
        // Marks the step as listed: getLastAddress now returns currentAddress, and the next call
        // writes no skipped marker.
        lastAddress = currentAddress;
        state = 0;
        return true;
    }
    /**
     * OR of the interrupt and recorder hit flags accumulated since the last startRun.
     */
    final int getBreakHits() {
        return interruptTouched | recorder.touched;
    }
    final int getLastAddress() {
        return lastAddress;
    }
    /**
     * Same layout as step's header line, but built from the current cpu registers and without the
     * line suffix; it returns the text instead of writing it.
     */
    final String dumpRegisters() {
        int pc;
        // The address shown first is PC plus one, inside its 4K page.
        int lastA = (pc = cpu.getRegisterValue(0)) & 0xf000 | pc + 1 & 0xfff;
        lineBuffer.delete(0, lineBuffer.length());
        lineBuffer.append(Log.hex(lastA,2)).append(" - ");
        lineBuffer.append("PC:").append(Log.hex(
                cpu.getRegisterValue(0),2));
        lineBuffer.append(" - P1:").append(Log.hex(
                cpu.getRegisterValue(1),2));
        lineBuffer.append(" - P2:").append(Log.hex(
                cpu.getRegisterValue(2),2));
        lineBuffer.append(" - P3:").append(Log.hex(
                cpu.getRegisterValue(3),2));
        lineBuffer.append(" - AC:").append(Log.hex(
                cpu.getRegisterValue(4),1));
        lineBuffer.append(" -  E:").append(Log.hex(
                cpu.getRegisterValue(5),1));
        lineBuffer.append(" - SR:").append(Log.hex(
                cpu.getRegisterValue(6),1));
        lineBuffer.append(" -----");
        return lineBuffer.toString();
    }
    private void fillBranchTargets(int startIndex, int addr) {
        for (int i = startIndex; i < branchTargets.length; i++) {
            branchTargets[i] = addr;
        }
    }
    /**
     * Stores the address after addr, wrapped within its 4K page: 0x0FFF gives 0x0000.
     */
    private void fillNextBranchTargets(int startIndex, int addr) {
        fillBranchTargets(startIndex, addr & 0xf000 | addr + 1 & 0xfff);
    }
    /**
     * Formats 'name:value' from the before snapshot. Indexes 4 and up are bytes, in hex or binary.
     * Lower indexes are words, shown in binary as high byte, '_', low byte and 'B', or in hex
     * followed by 'H'.
     */
    private String formatRegister(int index, boolean asBits) {
        if (index >= 4) {
            return new StringBuffer().append(registerNames[index]).append(":").append(formatByteOrBits(registers[index], asBits)).toString();
        }
        StringBuffer buf;
        (buf = new StringBuffer()).append(registerNames[index]).append(":");
        int val = registers[index];
        return buf.append(
            asBits ? (new StringBuffer()).append(
                bitsToLabel(val>>>8, byteBitLabels, null, null)).append(
                    bitsToLabel(val&0xff, byteBitLabels, "_","B")).toString()
            : new StringBuffer().append(Log.hex(val,2)).append("H").toString()).toString();
    }
    /**
     * Returns null for mode 4, so combineMnemonic omits the pointer. Otherwise it names the
     * pointer with its before value, mapping modes 5-7 to P1-P3 through opBits & 3.
     */
    private String formatOperand(int opBits) {
        if(operandNames[opBits] == null) {
            return null;
        }
        StringBuffer buf;
        (buf = new StringBuffer()).append(operandNames[opBits]).append(":");
        return buf.append(new StringBuffer().append(formatWord(registers[opBits & 3]))).toString();
    }
    /**
     * The binary form uses byteBitLabels: 0xA5 gives '1010_0101B'. The hex form appends 'H'.
     */
    private static String formatByteOrBits(int value, boolean asBits) {
        if (asBits) {
            return bitsToLabel(value, byteBitLabels, null, "B");
        }
        return new StringBuffer().append(Log.hex(value,1)).append("H").toString();
    }
    private static String formatByte(int value) {
        return formatByteOrBits(value, false);
    }
    private static String formatWord(int value) {
        return new StringBuffer().append(Log.hex(value,2)).append("H").toString();
    }
    /**
     * The cpu PC after the instruction is shown as the new PC when taken and as 'EAddr' otherwise.
     * The AC shown is the after value, while taken was decided by the caller from the before
     * value.
     */
    private String formatBranchCondition(String cmp, boolean taken) {
        if (taken) {
            return new StringBuffer().append("PC <- ").append(formatWord(cpu.getRegisterValue(0))).append(" <AC:").append(formatByte(cpu.getRegisterValue(4))).append(cmp)
                .append("0 : True>").toString();
        }
        return new StringBuffer().append("EAddr:").append(formatWord(cpu.getRegisterValue(0))).append(" <AC:").append(formatByte(cpu.getRegisterValue(4))).append(cmp)
                .append("0 : False>").toString();
    }
    /**
     * Consumes one data access; the address text is formatted once and used on both sides of the
     * arrow.
     */
    private String formatIndexedLoad(String suffix) {
        String address;
        return new StringBuffer().append("AC,(").append(address = formatWord(recorder.nextAddress())).append(") <- (").append(address)
                .append("):").append(formatByte(recorder.nextValue())).append(suffix).toString();
    }
    /**
     * Modes 0-3 consume one data access and show AC, the operator, the address and its value. Mode
     * 4 uses the immediate byte instead. Modes 5-7 consume the access and append the pointer after
     * its update, read from cpu. Call it once per instruction, since each memory mode advances the
     * recorder.
     */
    private String formatArithOperand (int type, String opName, int immediateOperand, String suffix, boolean asBits) {
        switch(type) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            return new StringBuffer().append("AC <- ").append(formatRegister(4, asBits)).append(opName).append("(").append(formatWord(recorder.nextAddress())).append("):")
                .append(formatByteOrBits( recorder.nextValue() , asBits)).append(suffix).toString();
            case 0x04:
            return new StringBuffer().append("AC <- ").append(formatRegister(4, asBits)).append(opName).append(formatByteOrBits( immediateOperand, asBits)).append(suffix).toString();
            default: {
                return new StringBuffer().append(formatRegister(4, asBits)).append(opName)
                .append("(").append(formatWord(recorder.nextAddress())).append("):").append(formatByteOrBits(recorder.nextValue(), asBits))
                .append(suffix).append(", ").append(operandNames[type]).append("<-")
                .append(formatWord(cpu.getRegisterValue(type & 0x03))).toString();
            }
        }
    }
    /**
     * AC and E, both from the before snapshot, joined by the operator, plus an optional suffix
     * such as the carry-in.
     */
    private String formatAluPair(String operation, String suffix, boolean asBits) {
        return new StringBuffer().append("AC <- ").append(formatRegister(4, asBits)).append(operation).append(formatRegister(5, asBits)).append(suffix).toString();
    }
    /**
     * Reads bit 7 of SR before the instruction: 0x80 gives ' + C:1', 0x7F gives ' + C:0'.
     */
    private String formatCarryIn() {
        return new StringBuffer(" + C:").append((registers[6]&0x80) == 0 ? "0" : "1").toString();
    }
    /**
     * Returns the new setting so callers can use it inline.
     */
    final boolean setTrace(boolean v) {
        trace = v;
        return v;
    }

    /**
     * The hex form puts a '0' before the digits and 'H' after them; the binary form matches
     * formatByteOrBits.
     */
    private static String formatDataByte(int[] buf, int pos, boolean asBits) {
        if (asBits) {
            return bitsToLabel(buf[pos], byteBitLabels, null,"B");
        }
        return new StringBuffer("0").append(Log.hex(buf[pos],1)).append("H").toString();
    }

    /**
     * Appends the mnemonic, then either the pointer alone or the operand with the pointer in
     * parentheses. It pads with spaces to 20 columns counted from the mnemonic start and ends with
     * ';'. Longer text is not cut; the ';' simply follows it.
     */
    private static void appendInstruction(StringBuffer sb, String mn, String pointer, String operand) {
        int start = sb.length();
        sb.append(mn);
        if (operand == null) {
            if (pointer != null)
                sb.append(pointer);
        } else {
            sb.append(operand);
            if (pointer != null)
                sb.append("(").append(pointer).append(")");
        }
        int target = start + 20;
        for (int i = sb.length(); i < target; i++) {
            sb.append(" ");
        }
        sb.append(";");
    }

    /**
     * Disassembles one instruction into a StringBuffer.
     *
     * @param sb target buffer for disassembly output
     * @param buf memory buffer containing instructions
     * @param pos start position within buf
     * @param base address of buf[0] for display
     * @param markEnd whether an instruction ending at the end of buf returns the end instead of its own start
     * @return position of the next instruction
     */
    public static int disassemble(StringBuffer sb, int[] buf, int pos, int base, boolean markEnd) {
        // Length of sb before this call's output; the byte column is located from it, so text
        // already in sb is kept.
        int baseLength = sb.length();
        int i = pos;
        // Writes the instruction address and an empty byte column; the byte values are filled in
        // at the end, once the instruction length is known.
        sb.append(Log.hex(base + i,2)).append(" :             :");
        // disassemble instruction
        int opcode = buf[i];
        int start = i;
        // Bit 7 clear means a one-byte instruction; bit 7 set means a two-byte one, with the
        // displacement or immediate in the second byte.
        if ((opcode & 0x80) == 0) {
        switch(opcode) {
            case 0x00: appendInstruction(sb, " HALT ", null, null); break;
            case 0x08: appendInstruction(sb, " NOP  ", null, null); break;
            case 0x01: appendInstruction(sb, " XAE  ", null, null); break;
            case 0x40: appendInstruction(sb, " LDE  ", null, null); break;
            case 0x02: appendInstruction(sb, " CCL  ", null, null); break;
            case 0x03: appendInstruction(sb, " SCL  ", null, null); break;
            case 0x04: appendInstruction(sb, " DINT ", null, null); break;
            case 0x05: appendInstruction(sb, " IEN  ", null, null); break;
            case 0x06: appendInstruction(sb, " CSA  ", null, null); break;
            case 0x07: appendInstruction(sb, " CAS  ", null, null); break;
            case 0x1C: appendInstruction(sb, " SR   ", null, null); break;
            case 0x1D: appendInstruction(sb, " SRL  ", null, null); break;
            case 0x1E: appendInstruction(sb, " RR   ", null, null); break;
            case 0x1F: appendInstruction(sb, " RRL  ", null, null); break;
            case 0x19: appendInstruction(sb, " SIO  ", null, null); break;
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
                // pointerSuffixes index 0 is null, so an exchange with the PC is shown as the bare
                // mnemonic.
                appendInstruction(sb, " XPAL ", pointerSuffixes[opcode & 0x03], null); break;
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
                appendInstruction(sb, " XPAH ", pointerSuffixes[opcode & 0x03], null); break;
            case 0x58: appendInstruction(sb, " ORE  ", null, null); break;
            case 0x50: appendInstruction(sb, " ANE  ", null, null); break;
            case 0x60: appendInstruction(sb, " XRE  ", null, null); break;
            case 0x68: appendInstruction(sb, " DAE  ", null, null); break;
            case 0x70: appendInstruction(sb, " ADE  ", null, null); break;
            case 0x78: appendInstruction(sb, " CAE  ", null, null); break;
            case 0x3C:
            case 0x3D:
            case 0x3E:
            case 0x3F: appendInstruction(sb, " XPPC ", pointerSuffixes[opcode & 0x03], null); break;
            default:
                // An unknown one-byte opcode is shown as placeholders and still consumes one byte.
                appendInstruction(sb, "?____ ___________", null, null);
                break;
        }
        i++;
        } else {
            // position of the operand byte, wrapping within the 4K page
            int operandPos = (((start + base) & 0xf000) | ((start + 1 + base) & 0xfff)) - base;
            // An operand beyond buf, or one that wrapped to before pos, cannot be shown, so the
            // opcode is listed as unknown and only one byte is consumed. Any wrap lands below pos,
            // so a valid operand is always at start + 1.
            if (operandPos >= buf.length || operandPos < pos) {
                appendInstruction(sb, "?____ ___________", null, null);
                i++;
            } else {
                switch(opcode) {
                    case 0x90:
                    case 0x91:
                    case 0x92:
                    case 0x93:
                        appendInstruction(sb, " JMP  ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0x94:
                    case 0x95:
                    case 0x96:
                    case 0x97:
                        appendInstruction(sb, " JP   ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0x98:
                    case 0x99:
                    case 0x9A:
                    case 0x9B:
                        appendInstruction(sb, " JZ   ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0x9C:
                    case 0x9D:
                    case 0x9E:
                    case 0x9F:
                        appendInstruction(sb, " JNZ  ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0xC8:
                    case 0xC9:
                    case 0xCA:
                    case 0xCB:
                    case 0xCD:
                    case 0xCE:
                    case 0xCF:
                        // 0xCC is not among these cases, so the null mode-4 entry of
                        // storeMnemonics is never passed here; that opcode reaches the default
                        // case.
                        appendInstruction(sb, storeMnemonics[opcode & 0x07], pointerSuffixes[opcode & 0x07], formatDataByte(buf, operandPos, false));
                        break;
                    case 0xD0:
                    case 0xD1:
                    case 0xD2:
                    case 0xD3:
                    case 0xD4:
                    case 0xD5:
                    case 0xD6:
                    case 0xD7:
                        // Only the immediate form 0xD4 shows its literal in binary, as the trace
                        // listing does.
                        appendInstruction(sb, andMnemonics[opcode & 0x07], pointerSuffixes[opcode & 0x07], formatDataByte(buf, operandPos, opcode == 0xd4));
                        break;
                    case 0xC0:
                    case 0xC1:
                    case 0xC2:
                    case 0xC3:
                    case 0xC4:
                    case 0xC5:
                    case 0xC6:
                    case 0xC7:
                        appendInstruction(sb, loadMnemonics[opcode & 0x07], pointerSuffixes[opcode & 0x07], formatDataByte(buf, operandPos, false));
                        break;
                    case 0xF0:
                    case 0xF1:
                    case 0xF2:
                    case 0xF3:
                    case 0xF4:
                    case 0xF5:
                    case 0xF6:
                    case 0xF7: {
                            int v = opcode & 0x07;
                            appendInstruction(sb, addMnemonics[v], pointerSuffixes[v], formatDataByte(buf, operandPos, false));
                        }
                        break;
                    case 0xF8:
                    case 0xF9:
                    case 0xFA:
                    case 0xFB:
                    case 0xFC:
                    case 0xFD:
                    case 0xFE:
                    case 0xFF: {
                            int v = opcode & 0x07;
                            appendInstruction(sb, cadMnemonics[v], pointerSuffixes[v], formatDataByte(buf, operandPos, false));
                        }
                        break;
                    case 0xE8:
                    case 0xE9:
                    case 0xEA:
                    case 0xEB:
                    case 0xEC:
                    case 0xED:
                    case 0xEE:
                    case 0xEF: {
                            int v = opcode & 0x07;
                            appendInstruction(sb, dadMnemonics[v], pointerSuffixes[v], formatDataByte(buf, operandPos, false));
                        }
                        break;
                    // DLY has no pointer, only its byte operand.
                    case 0x8F:
                        appendInstruction(sb, " DLY  ", null, formatDataByte(buf, operandPos, false));
                        break;
                    case 0xb8:
                    case 0xb9:
                    case 0xba:
                    case 0xbb:
                        appendInstruction(sb, " DLD  ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0xa8:
                    case 0xa9:
                    case 0xaa:
                    case 0xab:
                        appendInstruction(sb, " ILD  ", pointerSuffixes[opcode & 0x03], formatDataByte(buf, operandPos, false));
                        break;
                    case 0xd8:
                    case 0xd9:
                    case 0xda:
                    case 0xdb:
                    case 0xdc:
                    case 0xdd:
                    case 0xde:
                    case 0xdf: {
                            int v = opcode & 0x07;
                            appendInstruction(sb, orMnemonics[v], pointerSuffixes[v], formatDataByte(buf, operandPos, opcode == 0xdc));
                        }
                        break;
                    case 0xe0:
                    case 0xe1:
                    case 0xe2:
                    case 0xe3:
                    case 0xe4:
                    case 0xe5:
                    case 0xe6:
                    case 0xe7: {
                            int v = opcode & 0x07;
                            appendInstruction(sb, xorMnemonics[v], pointerSuffixes[v], formatDataByte(buf, operandPos, opcode == 0xe4));
                        }
                        break;
                    // An unknown two-byte opcode still advances two bytes, since its operand lies
                    // within buf.
                    default:
                        appendInstruction(sb, "?____ ___________", null, null);
                        break;
                    }
                i += 2;
            }
        }

        // When the instruction ends exactly at the end of buf, markEnd chooses between the end and
        // the instruction's own start. With 10 entries and a two-byte instruction at 8, the result
        // is 10 with markEnd and 8 without it.
        if (i == buf.length) {
            pos = markEnd ? i : start;
        } else {
            pos = i;
        }

        // overwrite the hex byte column with the instruction bytes
        int hexPos = baseLength + 7;
        for (int n = start; n < i; n++) {
            sb.replace(hexPos, hexPos + 2, Log.hex(buf[n],1));
            hexPos += 3;
        }
        return pos;
    }
}
