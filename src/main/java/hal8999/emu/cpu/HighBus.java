package hal8999.emu.cpu;

import hal8999.emu.EmulatorCallbacks;

/** Always reports bit 0x80 as set. */
public final class HighBus implements EmulatorCallbacks { public final int readSerialInput() { return 0x80; } }
