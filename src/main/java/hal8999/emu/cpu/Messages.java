/*
 * Connects a debugger window to one CPU behind EmulatorCallbacks, and also holds static loaders
 * that fill int arrays from files. Instance methods keep three flags. stepMode is passed to
 * prepareRun on construction, reset, restart and each isTimed call. halted is set by execute when
 * stepDebugger reports a stop, and is cleared by reset, restart and setStepMode. restartNeeded is
 * set by setSwitch when the debugger switch changes, and is cleared by restart. The Disassembly
 * view shows the memory item chosen by setSlot, or the CPU's runtime map, which reloadBank copies
 * in after each refresh. The loaders report what they stored as start | length << 16 through
 * Log.closeSession, and 0 when nothing was stored.
 */
package hal8999.emu.cpu;

import hal8999.assembler.Dmp2Obj;
import hal8999.assembler.IspAssembler;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.VirtualMachine;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * デバッガ(メモリエディタ)の窓口: CPU のデバッガポートとメモリのバンク、
 * およびメモリイメージの読み込み
 */
public final class Messages {

    /** デバッグチャネルの名前(EmulatorCallbacks.getId() で引く) */
    public static final String[] channelNames = { "Main CPU [#1]" };
    /** [0] = 既定のトレースログ名(空 = コンソール)、ログ名の接尾辞 */
    public static final String[] defaultLabels = { "" };
    /** ブレークポイントの種類の名前(findBreakKind の番号順 = getBreakHits のビット) */
    private static final String[] breakNames = { "IM:0", "M1", "MR", "MW", "PC", "IN", "OT" };

    /**
     * clearBreaks casts this to Cpu, so it must be that type whenever clearBreaks is used.
     */
    private final EmulatorCallbacks cpu;
    public final Disassembly disassembly;
    /** -1 = ブレークポイントまで実行, 0 = 1命令ごとに停止, 1..3 = ステップオーバー */
    private int stepMode = -1;
    private boolean halted;
    private boolean restartNeeded;
    private String logPath;
    /** 実行時のマップ (MAIN=) を表示しているか */
    private boolean runtime;
    /** 停止を知らせる先(メモリエディタ) */
    private Runnable listener;

    public Messages(EmulatorCallbacks cpu, EmulatorCallbacks memory, String appTag, String cpuLabel) {
        this.cpu = cpu;
        this.disassembly = new Disassembly(memory);
        // Arms the CPU to run to the next breakpoint, matching the initial stepMode of -1.
        cpu.prepareRun(-1);
    }

    /** ROM などのイメージ: path を offset から読み、cells[base .. base+length) に置く(ファイルの後ろは 0xFF) */
    public static void loadImage(String name, int[] cells, int base, int length, String path, long offset) {
        // A null path leaves cells as they are and logs nothing.
        if (path == null) return;
        if (name != null) Log.info(name, path);
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            // If the file is shorter than offset, skipNBytes throws EOFException, which is an
            // IOException, so nothing is stored and the error is logged under name.
            in.skipNBytes(offset);
            for (int i = 0; i < length; i++) {
                // At end of file read returns -1, and -1 & 0xFF is 0xFF, which is how cells past
                // the file's end become 0xFF; base + length must not exceed cells.length.
                cells[base + i] = in.read() & 0xFF;
            }
        } catch (IOException e) {
            if (name != null) Log.error(name, e);
        }
    }

    /** メモリイメージのファイルを base から置き、範囲 start | length << 16 を返す */
    public static int loadImage(String name, int[] mem, int base, File file) {
        Log.openSession(name, file);
        // lo starts above any 16-bit index and hi at 0, so an empty file leaves lo > hi, which
        // closeSession turns into 0.
        int lo = 0xffff, hi = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Bytes go from mem[base] upward and stop at the end of mem or of the file, so extra
            // bytes are dropped; for example, base 0x100 and a 3-byte file give lo 0x100, hi 0x102
            // and a result of 0x30100.
            for (int i = base, b; i < mem.length && (b = in.read()) != -1; i++) {
                mem[i] = b;
                if (lo > i) lo = i;
                hi = i;
            }
        } catch (IOException e) {
            Log.error(name, e);
        }
        return Log.closeSession(name, lo, hi);
    }

    /** アドレスを持つテキスト(ダンプ .dmp またはソース)を読み、書かれたバイトだけを置いて範囲を返す */
    public static int loadRange(String name, int[] mem, int base, File file) {
        // Any name not ending in .dmp, in any letter case, is treated as source and assembled
        // straight into mem.
        if (!file.getName().toLowerCase().endsWith(".dmp")) {
            return new IspAssembler().assembleToArray(name, mem, base, file);
        }
        Log.openSession(name, file);
        // Scratch image of the full 64K address space; the dump is converted into it before
        // anything is copied.
        int[] storage = new int[0x10000];
        int lo = 0xffff, hi = 0;
        try (BufferedReader br = Log.openReader(file)) {
            Dmp2Obj.convert(storage, br, 0);
            for (int a = 0; a < storage.length; a++) {
                // Dump addresses are absolute and mem starts at base: with base 0x8000, address
                // 0x8010 lands in mem[0x10]. Addresses below base or past mem's end are skipped,
                // along with negative entries.
                int i = a - base;
                if (storage[a] < 0 || i < 0 || i >= mem.length) continue;
                mem[i] = storage[a];
                if (lo > i) lo = i;
                hi = i;
            }
        } catch (IOException e) {
            Log.error(name, e);
        } catch (CmuException e) {
            // If the conversion throws, the copy loop never runs, so the result is 0.
            Log.reportException(name, e);
        }
        return Log.closeSession(name, lo, hi);
    }

    /** 窓 [start, end] の address から limit 個の値を受け取る配列、窓の外なら null */
    public static int[] rangeBuffer(int start, int end, int address, int limit) {
        if (address < start || address > end) return null;
        // Clips the request to the window: start 0x100, end 0x1FF, address 0x1F0 and limit 32 give
        // min(32, 0x10) = 16 cells.
        return new int[Math.min(limit, end + 1 - address)];
    }

    /** INIT:n の行: ファイルを 1KB ブロック n (n << 10) から置く(値はファイル内のオフセット) */
    public static void applyInit(String tag, int[] cells, String[] files, long[] values) {
        // files and values are parallel arrays indexed by block number n; null entries are
        // skipped.
        if (files == null) return;
        for (int n = 0; n < files.length; n++) {
            if (files[n] == null) continue;
            // Bytes left after the offset; a missing file has length 0, so size goes negative and
            // the count below clamps to 0.
            long size = new File(files[n]).length() - values[n];
            // The count is clamped to between 0 and the room left in cells after n << 10: a
            // 3000-byte file at offset 0x20 for n = 3 in 4096 cells gives min(2968, 1024) = 1024.
            loadImage(tag + ":" + n, cells, n << 10, (int) Math.max(0, Math.min(size, cells.length - (n << 10))), files[n], values[n]);
        }
    }

    /** デバッガが有効なら 1命令ごとに停止条件を調べる */
    public boolean isTimed() {
        // The current stepMode is handed to the CPU on every call, so a change made by setStepMode
        // takes effect at the next check.
        cpu.prepareRun(stepMode);
        return cpu.isDebuggerEnabled();
    }

    /** 1命令を実行し、停止点ならば停止状態にする */
    public int execute() {
        int cycles = cpu.executeWithDebugger();
        // halted stays true until reset, restart or setStepMode clears it.
        if (cpu.stepDebugger(false)) halted = true;
        return cycles;
    }

    public boolean isHalted() {
        return halted;
    }

    public boolean shouldStop() {
        return halted;
    }

    public boolean isDebuggerEnabled() {
        return cpu.isDebuggerEnabled();
    }

    public boolean reset() {
        halted = false;
        stepMode = -1;
        cpu.prepareRun(-1);
        return true;
    }

    public boolean checkFlag(int id) {
        // Only flag 0, the debugger switch, is known; other ids read as false.
        return id == 0 && cpu.isDebuggerEnabled();
    }

    public boolean setSwitch(int id, boolean on) {
        if (id != 0) return false;
        // A restart is requested only when the switch actually changes; ids other than 0 change
        // nothing and return false.
        restartNeeded = cpu.isDebuggerEnabled() != on;
        cpu.setDebuggerEnabled(on);
        return on;
    }

    public boolean needsRestart() {
        return restartNeeded;
    }

    public void restart() {
        // Clears the pending restart and the halt, then rearms the CPU with the current stepMode
        // rather than the -1 that reset uses.
        restartNeeded = false;
        halted = false;
        cpu.prepareRun(stepMode);
    }

    public void setTrace(boolean on) {
        cpu.setTrace(on);
    }

    public void setNames(int id, String[] names) {
        if (id == 0) cpu.setLogNames(names);
    }

    /** デバッガのログファイルを選ぶ(null で閉じてコンソールへ、ディレクトリはそのまま返す) */
    public File resolveFile(File f) {
        // When the resolved file is a directory, nothing was chosen, and the previous log settings
        // are kept.
        if (f != null && (f = Log.resolveOutputFile("DEBUG[LogFile]", f)).isDirectory()) return f;
        // null sends the log back to the console: logPath becomes null, the CPU's names are
        // cleared and storeFileName prints -.
        logPath = (f == null) ? null : f.getPath();
        cpu.setLogNames(f == null ? null : new String[] { "", logPath, null });
        Log.storeFileName("DEBUG[LogFile]", logPath);
        return f;
    }

    public String getPath() {
        return logPath;
    }

    /** メモリエディタの項目を通し番号で選ぶ(どの項目より後ろの番号は実行時のマップ) */
    public void setSlot(int index) {
        runtime = false;
        // Items are numbered across groups in order: with group sizes 3 and 2, index 4 becomes
        // item 1 of group 1, and index 5 falls past every group.
        for (int g = 0; g < disassembly.groupIndices.length; g++) {
            if (index < disassembly.groupSize(g)) {
                disassembly.select(g, index);
                return;
            }
            index -= disassembly.groupSize(g);
        }
        // CPU から見たマップを現在のマップ(グループ 0)の場所に読む。書き込みは現在のマップへ
        disassembly.select(0, 0);
        // runtime must be set before reloadBank, which overlays the live map only when it is true.
        runtime = true;
        reloadBank();
    }

    /** 表示中のバンクを読み直す(実行時のマップは findBank("MAIN=") のバンクを readBlock で) */
    public void reloadBank() {
        disassembly.refresh();
        if (!runtime) return;
        EmulatorCallbacks bus = disassembly.bus;
        // Overlays the refreshed data with the live MAIN= bank, read from baseAddr for data.length
        // cells; only block.length cells are copied.
        int[] block = bus.readBlock(bus.findBank("MAIN="), disassembly.baseAddr, disassembly.data.length);
        System.arraycopy(block, 0, disassembly.data, 0, block.length);
    }

    public void notifyStopped() {
        disassembly.refresh();
        // The channel is logged only while the debugger is enabled, and before the listener runs.
        if (cpu.isDebuggerEnabled()) VirtualMachine.logChannel(cpu);
        if (listener != null) listener.run();
    }

    /** 停止したときに呼ぶ処理を置く(null で外す) */
    public void setListener(Runnable r) {
        listener = r;
    }

    /** 実行の方式を選び、停止状態を解く(続く resume で動き出す) */
    public void setStepMode(int mode) {
        stepMode = mode;
        halted = false;
    }

    /** ブレークポイントを置く/外す: label は IM:0, M1, MR, MW, PC, IN, OT(知らない名前なら false)。値は種類のビット */
    public boolean setBreak(String label, int address, boolean on) {
        int kind = cpu.findBreakKind(label, 0);
        if (kind < 0) return false;
        // Length 1 covers the single address; the value is this kind's bit when setting, for
        // example 1 << 3 = 8 for kind 3, and 0 when clearing.
        cpu.setBreakpoint(kind, address, 1, on ? 1 << kind : 0);
        return true;
    }

    /** ブレークポイントをすべて外す(Cpu.clearBreaks は EmulatorCallbacks にない) */
    public void clearBreaks() {
        ((Cpu) cpu).clearBreaks();
    }

    /** 止まった理由: 当たったブレークポイントの種類 (getBreakHits) と最後に表示した番地 (getLastAddress) */
    public String getReason() {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < breakNames.length; k++) {
            // Each set bit k of getBreakHits adds breakNames[k]: bits 1 and 4 give "M1 PC at "
            // followed by the address as four hex digits.
            if ((cpu.getBreakHits() >> k & 1) != 0) s.append(breakNames[k]).append(' ');
        }
        return s.append("at ").append(Log.hex(cpu.getLastAddress(), 2)).toString();
    }

    /** レジスタを名前 (PC, P1, P2, P3, AC, E, SR) で書き換える(知らない名前なら false) */
    public boolean setRegister(String name, int value) {
        // The register number is the name's position in ScmpCpu.registerNames, found by exact,
        // case-sensitive match.
        int r = Arrays.asList(ScmpCpu.registerNames).indexOf(name);
        if (r < 0) return false;
        cpu.setRegisterValue(r, value);
        return true;
    }

    /** レジスタの内容 */
    public String dumpRegisters() {
        return cpu.dumpRegisters();
    }
}
