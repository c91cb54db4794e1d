/*
 * Placeholder board: the marker-byte constructor logs a null-board notice, and the board reports a
 * fixed name.
 */
package t88;

import hal8999.emu.EmulatorCallbacks;
import hal8999.util.Log;

public final class OptBoard implements EmulatorCallbacks {
    OptBoard() {
    }

    public OptBoard(byte marker) {
        super();
        Log.info("OPT", "== Null Board ==");
    }

    public final String getBoardName() {
        return "OPT : == NC ==";
    }
}
