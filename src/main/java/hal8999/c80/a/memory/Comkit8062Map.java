/*
 * 64KB map with a 6KB BIOS at $0000-$17FF and user ROM at $1800. An I/O window sits at
 * $1C00-$1FFF, a 0xFF-filled area at $2000-$3FFF, and RAM from $4000. Reads of $1C00 call the
 * keyboard scan, passing the last byte the CPU wrote there. Writes into the I/O window go to a
 * separate shadow array, and a write to $1C00 is also passed to printerPort.data. The bank methods
 * show the I/O window either as read (cells) or as written (shadow), and bank writes skip the I/O
 * and fill area.
 */
package hal8999.c80.a.memory;

import hal8999.emu.cpu.Messages;
import hal8999.c80.ins8060.KeyboardEmulator;
import hal8999.c80.ins8060.KeyInputState;
import app.c80.BoardConfig;

import java.util.Arrays;

public final class Comkit8062Map extends MemoryMap
{
  /**
   * Gives the byte returned for reads of $1C00.
   */
  private KeyboardEmulator keyboard;
  /**
   * Receives each byte written to $1C00.
   */
  private KeyInputState printerPort;
  /**
   * Sized for 64KB, but only $1C00-$1FFF is ever written by writeByte, so that is the only part
   * that holds data.
   */
  private int[] shadow;

  /**
   * shadow must exist before restore(true) runs, because the overriding restore clears part of it.
   * keyboard and printerPort are only used by later CPU accesses.
   */
  public Comkit8062Map (BoardConfig config, int[] image, KeyboardEmulator keyboard, KeyInputState printerPort)
  {
    /* Memory map */
    super (config, image);

    /* ROM0 */
    Messages.loadImage ("BIOS[R_82]", cells, 0, 0x1800, config.imageNames[5], config.imageOffsets[5]);

    /* USER */
    Messages.loadImage ("BIOS[USR0]", cells, 0x1800, 0x800, config.imageNames[1], config.imageOffsets[1]);

    /* Wall */
    for (int i = 0x2000; i < 0x4000; i++)
    {
      // $2000-$3FFF reads as 0xFF, and writeByte never changes it.
      cells[i] = 0xFF;
    }

    /* Write-side copy of the I/O area */
    this.shadow = new int[0x10000];

    /* Wall */
    for (int i = 0x1C00; i < 0x2000; i++)
    {
      // This fill follows the 2KB user ROM load, so $1C00-$1FFF ends up as 0xFF and only
      // $1800-$1BFF keeps user code. The snapshot taken next records the result.
      cells[i] = 0xFF;
    }

    /* State */
    saveSnapshot ();

    /* Keyboard */
    this.keyboard = keyboard;

    /* Latch */
    this.printerPort = printerPort;

    /* Restore */
    restore (true);

    /* Done */
    return;
  }

    /**
     * With reload false, memory stays as it is, but $1C00 is still set back to 0xFF. With reload
     * true, the snapshot is copied back and the written I/O bytes are zeroed.
     */
    public final void restore (boolean reload)
    {
      /* Memory blocks */
      super.restore (reload);

      /* Clear write side of I/O */
      if (reload == true)
      {
        for (int i = 0x1C00; i < 0x2000; i++)
        {
          /* Power-on state */
          shadow[i] = 0;
        }
      }

      /* Keyboard port */
      cells[0x1C00] = 0xFF;

      /* Done */
      return;
    }

    /**
     * Only exactly $1C00 is live; other I/O addresses return their stored cells. The scan result
     * is written back into cells so that bank dumps show the last value read.
     */
    protected final int fetchOpcode (int address)
    {
      /* Opcode fetch */
      if (address != 0x1C00)
      {
        /* Instruction */
        return cells[address];
      }

      /* Keyboard input */
      return cells[address] = keyboard.scanColumns (shadow[address]);
    }

    /**
     * Same rule as fetchOpcode, so data reads and opcode fetches at $1C00 both call the keyboard
     * scan.
     */
    protected final int read (int address)
    {
      if (address != 0x1C00)
      {
        return cells[address];
      }

      /* Keyboard input */
      return cells[address] = keyboard.scanColumns (shadow[address]);
    }

    protected final void writeByte (int address, int data)
    {
      // address >>> 10 gives a 1KB block number: 0x1C00 gives 7, 0x2000 gives 8, and 0x4000 gives
      // 16. Blocks 0 to 6 cover $0000-$1BFF.
      switch (address >>> 10)
      {
        /* READ-ONLY */
        case 0  :
        case 1  :
        case 2  :
        case 3  :
        case 4  :
        case 5  :
        case 6  : return;

        /* I/O - $1C00-$1FFF */
        case 7  : /* Shadow store */
                  // Every write in $1C00-$1FFF lands in shadow, not cells, so a later CPU read of
                  // these addresses still sees the read side.
                  shadow[address] = data;

                  if (address != 0x1C00)
                  {
                    return;
                  }

                  // Only $1C00 passes the byte on to printerPort.
                  printerPort.data = data;
                  return;

        /* READ-ONLY */
        case 8  :
        case 9  :
        case 10 :
        case 11 :
        case 12 :
        case 13 :
        case 14 :
        // Blocks 8 to 15 are $2000-$3FFF, the 0xFF area, so writes there are dropped.
        case 15 : return;

        /* VRAM */
        case 16 :
        // Blocks 16 and 17 are $4000-$47FF, which the bank table labels as video RAM. Stores there
        // work like any other RAM store.
        case 17 : /* RAM - WRITE */
                  cells[address] = data;
                  return;

        /* RAM - WRITE */
        case 18 :
        case 19 : cells[address] = data;
                  return;

        /* RAM - WRITE */
        default : cells[address] = data;
      }

      /* Done */
      return;
    }

    /**
     * Bank 32 covers all 64KB, and it reads cells, so I/O addresses show their read values rather
     * than what was written.
     */
    public final int[] readBlock (int bank, int address, int limit)
    {
      /* Runtime map */
      switch (bank)
      {
        case 32 :
        {
          int[] block = Messages.rangeBuffer (0, 0xFFFF, address, limit);
          if (block == null) return null;
          System.arraycopy (cells, address, block, 0, limit);
          return block;
        }

        default :
        {
          /* 4KB page */
          int start = (bank - 16) << 12;

          /* Block request */
          int[] block = Messages.rangeBuffer (start, start + 0xFFF, address, limit);
          if (block == null) return null;
          // end is one past the last address to copy, with block.length set by rangeBuffer.
          int end     = address + block.length;

          /* Copy */
          for (start = 0; address < end; address++)
          {
            /* Copy */
            block[start++] = cells[address];
          }

          /* Done */
          return block;
        }
      }
    }

    /**
     * Rows are not in bank-number order. Bank 1 is the full map as written, and the 16 pages, 16
     * to 31, cover 64KB.
     */
    public final int[][] getBankTable ()
    {
      /* SSSS-SSSS AllBanks */
      int[][] table = { { 0,      0x10000, 1 },                                                                                  /* $0000-$FFFF  Read             */
                        { 1,      0x10000, 1 },                                                                                  /* $0000-$FFFF  Write            */
                        { 2,      0x1000, 1 },                                                                                   /* ROM $0000                     */
                        { 3,      0x0800, 1 },                                                                                   /* ROM $1000                     */
                        { 4,      0x0400, 1 },                                                                                   /* $1800 USER ROM                */
                        { 6,      0x0400, 1 },                                                                                   /* $1C00 I/O Read                */
                        { 7,      0x0400, 1 },                                                                                   /* $1C00 I/O Write               */
                        { 5,      0x0800, 1 },                                                                                   /* $4000 Video RAM               */
                        { 16,     0x1000, 16 }                                                                                   /* 4KB pages                     */
                      };

      /* Done */
      return table;
    }

    /**
     * Names follow the row order of getBankTable, so bank 5 (VRAM) comes after the two I/O banks.
     */
    public final String[] getBankNames ()
    {
      /* Snapshot banks */
      String[] banks    = { "COMKIT8062 : Current Map (Read)",
                            "COMKIT8062 : Current Map (Write)",
                            "COMKIT8062 : ROM         (0x0000-0x0FFF)",
                            "COMKIT8062 : ROM         (0x1000-0x17FF)",
                            "USER       : ROM         (0x1800-0x1BFF)",
                            "COMKIT8062 : I/O (Read)  (0x1C00-0x1FFF)",
                            "COMKIT8062 : I/O (Write) (0x1C00-0x1FFF)",
                            "COMKIT8062 : VRAM        (0x4000-0x47FF)",
                            "COMKIT8062 : PAGE"
                          };

      /* Done */
      return banks;
    }

    /**
     * Bank 1 copies cells, then lays shadow $1C00-$1FFF over that copy, so the dump shows what the
     * CPU wrote to I/O. That step needs a caller array of at least 0x2000. Bank 7 gives the shadow
     * window alone.
     */
    public final int readBank (int cells[], int bank)
    {
      /* Storage bank */
      switch (bank)
      {
        case 0 :
        case 1 :
        {
          /* Write target */
          boolean writeMap = (bank == 1);

          /* Ranges */
          System.arraycopy (this.cells, 0, cells, 0, cells.length);
          if (writeMap == true)
          {
            // This overlay is the only difference between banks 0 and 1.
            System.arraycopy (this.shadow, 0x1C00, cells, 0x1C00, 0x400);
          }
        } return 0;

        case 2 : System.arraycopy (this.cells, 0, cells, 0, cells.length);
                 return 0;

        case 3 : System.arraycopy (this.cells, 0x1000, cells, 0, cells.length);
                 return 0x1000;

        case 4 : System.arraycopy (this.cells, 0x1800, cells, 0, cells.length);
                 return 0x1800;

        case 5 : System.arraycopy (this.cells, 0x4000, cells, 0, cells.length);
                 return 0x4000;

        case 6 : System.arraycopy (this.cells, 0x1C00, cells, 0, cells.length);
                 return 0x1C00;

        case 7 : System.arraycopy (this.shadow, 0x1C00, cells, 0, cells.length);
                 return 0x1C00;

        default :
                 /* 4KB pages */
                 if ((bank >= 16) && (bank < 32))
                 {
                   int addr = (bank - 16) << 12;
                   System.arraycopy (this.cells, addr, cells, 0, cells.length);
                   return addr;
                 }

                 // Unknown banks get a 0xA5 fill and report base 0.
                 Arrays.fill (cells, 0xA5);
                 return 0;
      }
    }

    /**
     * Banks 0 and 1 copy past the I/O and 0xFF area. Example: addr 0x1B00 with size 0x3000 copies
     * $1B00-$1BFF, skips $1C00-$3FFF (0x2400 words), then copies the remaining 0xB00 words to
     * $4000-$4AFF. The BIOS below $1C00 is written too. Banks 6 and 7 are ignored, and every path
     * returns false.
     */
    public final boolean writeBank (int bank, int cells[], int addr, int size)
    {
      /* Storage bank */
      switch (bank)
      {
        case 0 :
        case 1 :
        {
          /* Below I/O */
          if (addr < 0x1C00)
          {
            // Returns how many words fit below $1C00; if that covers all of size, the whole
            // request was ROM or RAM below the I/O window.
            int limit = copyRange (cells, addr, 0x1C00, this.cells, addr, size);
            if ((size -= limit) != 0)
            {
              /* Copy-in */
              addr  = addr + limit;
            }
            else
            {
              /* Segment complete */
              return false;
            }
          }

          /* Skip I/O and wall */
          if (addr < 0x4000)
          {
            // With null arrays, copyRange only measures the part below $4000, which is then
            // skipped.
            int limit = copyRange (null, addr, 0x4000, null, addr, size);
            if ((size -= limit) != 0)
            {
              /* Skip */
              addr  = addr + limit;
            }
            else
            {
              /* Segment complete */
              return false;
            }
          }

          /* COPY-IN */
          System.arraycopy (cells, addr, this.cells, addr, size);
          return false;
        }

        case 2 : System.arraycopy (cells, addr, this.cells, addr, size);
                 return false;

        case 3 : System.arraycopy (cells, addr, this.cells, addr + 0x1000, size);
                 return false;

        case 4 : System.arraycopy (cells, addr, this.cells, addr + 0x1800, size);
                 return false;

        case 5 : System.arraycopy (cells, addr, this.cells, addr + 0x4000, size);
                 return false;

        case 6 :
        case 7 : return false;

        default :
                 /* 4KB pages */
                 if ((bank >= 16) && (bank < 32))
                 {
                   // Page 1 ($1000-$1FFF) accepts only its first 3072 bytes, which leaves the I/O
                   // window untouched. Pages 2 and 3 ($2000-$3FFF) ignore writes, and page 0 (ROM)
                   // is written as given.
                   switch (bank - 16)
                   {
                     case 1 :
                     {
                       /* Page 1: only $1000-$1BFF */
                       if (addr < 3072)
                       {
                         // Example: addr 0xB00 with size 0x200 ends at 0xD00, past 0xC00, so limit
                         // is 0x100 and only $1B00-$1BFF is written. When the request ends at or
                         // before 0xC00, limit is 0 and the full size is copied.
                         int limit = ((addr + size) > 3072) ? (3072 - addr) : 0;
                         System.arraycopy (cells, addr, this.cells, addr + 0x1000, (limit == 0) ? size : limit);
                       }
                     } break;

                     case 2 :
                     case 3 : /* Read-only */
                              break;

                     default : System.arraycopy (cells, addr, this.cells, ((bank - 16) << 12) + addr, size);
                               break;
                   }
                   return false;
                 }

                 return false;
      }
    }
}
