package hal8999.c80.a.ports;

import hal8999.emu.cpu.Ports;
import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.c80.ins8060.KeyInputState;
import t88.ScanBoard;

public final class ControlPort extends Ports
{
  private KeyInputState gate;
  private ScanBoard status;
  private Ins8060Machine cpu;

  public ControlPort (Ins8060Machine cpu, ScanBoard status, KeyInputState gate)
  {
    /* Clock control */
    this.cpu = cpu;

    /* Keyboard status */
    this.status = status;

    /* Latch signal */
    this.gate = gate;

    /* Done */
    return;
  }

  protected final int readStatus ()
  {
    return 0x20;
  }

  protected final int read (int pc)
  {
    /* Bit 5 of the bus value, merged with the scan status */
    return (pc & 0x20) | status.flag;
  }

  protected final void write (int data)
  {
    /* Bit 2 strobes the latch; pull the half flag low when the strobe fires */
    if (gate.onStrobe ((data & 0x04) == 0x04))
    {
      cpu.setHalfFlagLow (true);
    }
    return;
  }
}
