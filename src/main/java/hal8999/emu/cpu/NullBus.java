package hal8999.emu.cpu;

import hal8999.emu.EmulatorCallbacks;

/** Default implementation of {@link EmulatorCallbacks}. */
public final class NullBus implements EmulatorCallbacks { public final void signalHalt() { } }
