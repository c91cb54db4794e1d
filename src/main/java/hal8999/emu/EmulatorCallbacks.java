/*
 * Declares the callback set through which parts of the emulator talk to one another: screen
 * output, key and touch input, debugger control, memory banks, assembly and serial input. Every
 * method has a default body that does nothing or returns null, 0 or false. An implementation
 * overrides only the calls it supports. A caller therefore gets those neutral values from any
 * method an implementation leaves alone, and must handle them.
 */
package hal8999.emu;

import java.io.File;

public interface EmulatorCallbacks {
    default void setPixels(int[] pixels, int background) { }
    default void showPixels(int[] pixels, int background, boolean fullSync) { }

    default void exit() { }
    default void clearScreen(int background) { }
    default void setCellSize(int width, int height) { }
    default void markCell(int x, int y) { }
    default void flushCells(int background) { }
    default void setBorderColor(int color) { }
    default void setBackgroundColor(int color) { }
    default void redrawScreen(int value, int n) { }

    default void saveScreen(final File target) { }
    default void saveMemoryImage(final File target, int start, int end) { }
    /**
     * Takes another EmulatorCallbacks, so one implementation can be wired to a second one that
     * receives its touch-panel calls.
     */
    default void setTouchPanel(EmulatorCallbacks panel) { }
    default String getBoardName() { return null; }

    /**
     * The default reports false for every key code. A caller cannot tell "key not handled" apart
     * from an implementation that does not override this method.
     */
    default boolean pressKey(int keyCode) { return false; }
    default boolean releaseKey(int keyCode) { return false; }

    default void pressMapping(long mapping) { }
    default void releaseMapping(long mapping) { }
    default void pressShift() { }
    default boolean toggleLock(int lock) { return false; }
    default boolean toggleRomaji() { return false; }
    public default String getCharMap() { return null; }

    default void touchAt(int x, int y) { }
    default String getPanelLabel(int x, int y) { return null; }
    default int getId() { return 0; }

    default void setLogNames(String[] names) { }
    default void setTrace(boolean trace) { }
    default String dumpRegisters() { return null; }
    default void setDebuggerEnabled(boolean enabled) { }
    default boolean isDebuggerEnabled() { return false; }
    default int findBreakKind(String label, int position) { return 0; }

    default void setBreakpoint(int kind, int address, int count, int flags) { }
    default void reset() { }

    default void prepareRun(int stepMode) { }
    default int executeWithDebugger() { return 0; }
    default boolean stepDebugger(boolean redirected) { return false; }

    default int getBreakHits() { return 0; }
    default int getLastAddress() { return 0; }

    default int getRegisterValue(int index) { return 0; }

    default int setRegisterValue(int index, int value) { return 0; }

    default int disassembleInstruction(StringBuffer buffer, int[] code, int position, int base) { return 0; }
    default int findBank(String name) { return 0; }

    default int readByte(int address) { return 0; }
    default int getPageBank(int address) { return 0; }
    /**
     * The default returns null rather than an empty array, so callers must check for null before
     * reading a block.
     */
    default int[] readBlock(int bank, int address, int limit) { return null; }

    default int[][] getBankTable() { return null; }
    default String[] getBankNames() { return null; }
    default int readBank(int[] cells, int bank) { return 0; }
    default boolean writeBank(int bank, int[] cells, int address, int size) { return false; }

    default int assembleFile(String title, int[] cells, int base, File file, int type) { return 0; }
    default String disassemble(int[] cells, int position, int base, int size, int type) { return null; }
    default int assembleLine(int[] cells, String source, int type) { return 0; }
    
    default int readSerialInput() { return 0; }

    default void signalHalt() { }

    /**
     * Like setTouchPanel, this links one EmulatorCallbacks to another. The default ignores the
     * argument, so nothing is kept unless an implementation stores it.
     */
    default void setListener(EmulatorCallbacks listener) { }

    default void writeRegister(int i, int j) { }
    default void setAttribute(int size, Object output) { }

    default void clearBuffer() { }
    default void setFlags(int i) { }

    default void toggle() { }
    default void step() { }
    default void refresh() { }

    default void shutdown() { }

    default void setLevel(int n) { }
}
