/*
 * Placeholder printer board: the marker-byte constructor logs a printer notice, and the board
 * reports a fixed name.
 */
package t88;

import hal8999.emu.EmulatorCallbacks;
import hal8999.util.Log;

public final class PrinterBoard implements EmulatorCallbacks {
    PrinterBoard() {
    }

    public PrinterBoard(byte marker) {
        super();
        Log.info("PRN", "== PRINTER ==");
    }

    public final String getBoardName() {
        return "PRN : == NC ==";
    }
}
