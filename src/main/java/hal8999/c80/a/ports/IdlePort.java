package hal8999.c80.a.ports;

import hal8999.emu.cpu.Ports;

public final class IdlePort extends Ports
{
  protected final int readStatus ()
  {
    return 0x00;
  }

  protected final int read (int status)
  {
    return status;
  }

  protected final void write (int data)
  {
    /* NOP */
    return;
  }
}
