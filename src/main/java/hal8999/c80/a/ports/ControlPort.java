package hal8999.c80.a.ports;

import hal8999.emu.cpu.Ports;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.c80.ins8060.KeyInputState;
import t88.ScanBoard;

public final class ControlPort extends Ports
{
  private KeyInputState printerPort;
  private ScanBoard scanBoard;
  private Ins8060Machine machine;

  public ControlPort (Ins8060Machine machine, ScanBoard scanBoard, KeyInputState printerPort)
  {
    /* Sense B control */
    this.machine = machine;

    /* Keyboard status */
    this.scanBoard = scanBoard;

    /* Latch signal */
    this.printerPort = printerPort;

    /* Done */
    return;
  }

  /**
   * Status is the constant 0x20.
   */
  protected final int readStatus ()
  {
    return 0x20;
  }

  /**
   * Only bit 5 of flags passes through.
   */
  protected final int read (int flags)
  {
    /* Bit 5 of the bus value, merged with the scan status */
    return (flags & 0x20) | scanBoard.flag;
  }

  protected final void write (int data)
  {
    /* Bit 2 strobes the latch; pull sense B low when the strobe fires */
    if (printerPort.onStrobe ((data & 0x04) == 0x04))
    {
      // Sense B goes low only when the latch reports a strobe, and nothing here releases it.
      machine.setSenseBLow (true);
    }
    return;
  }
}
