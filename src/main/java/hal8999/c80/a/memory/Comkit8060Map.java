/*
 * Models a 16KB address space mirrored across 64KB: each CPU address is masked to 14 bits, so
 * $4000 reaches the same cell as $0000. Writes to the first 4KB, which holds the BIOS image, are
 * dropped. The constructor loads the BIOS over the base fill, then takes and restores a snapshot,
 * so a later restore(true) returns to this state. The bank methods copy the whole map, the ROM, or
 * one of four 4KB pages between the cell array and a caller's buffer.
 */
package hal8999.c80.a.memory;

import hal8999.emu.cpu.Messages;
import app.c80.BoardConfig;

import java.util.Arrays;

public class Comkit8060Map extends MemoryMap
{
  /**
   * The BIOS load must follow super, which has already filled every cell, and saveSnapshot must
   * come before restore, which copies that snapshot back.
   */
  public Comkit8060Map (BoardConfig config, int[] image)
  {
    /* Memory map */
    super (config, image);

    /* ROM0 */
    Messages.loadImage ("BIOS[R_80]", cells, 0, 0x1000, config.imageNames[0], config.imageOffsets[0]);

    /* State */
    saveSnapshot ();

    /* Restore */
    restore (true);

    /* Done */
    return;
  }

  /**
   * Example: pc 0x5123 masks to 0x1123, so code runs the same from any 16KB mirror.
   */
  protected final int fetchOpcode (int pc)
  {
    /* Instruction */
    return cells[pc & 0x3FFF];
  }

  protected final int read (int address)
  {
    /* Opcode */
    return cells[address & 0x3FFF];
  }

  /**
   * Example: 0x4800 masks to 0x0800, which is below 0x1000, so the write is dropped; 0x5000 masks
   * to 0x1000 and is stored.
   */
  protected final void writeByte (int address, int data)
  {
    /* 16KB mirror; $0000-$0FFF is ROM */
    if ((address = address & 0x3FFF) < 0x1000)
    {
      /* ROM */
      return;
    }

    /* WRITE */
    cells[address] = data;

    /* Done */
    return;
  }

  /**
   * Bank 32 is the value findBank returns for a "MAIN=" reference. rangeBuffer checks the request
   * against the 16KB window and returns null to reject it.
   */
  public final int[] readBlock (int bank, int address, int limit)
  {
    /* Runtime map */
    switch (bank)
    {
      case 32 :
      {
        int[] block = Messages.rangeBuffer (0, 0x3FFF, address, limit);
        if (block == null) return null;
        System.arraycopy (cells, address, block, 0, limit);
        return block;
      }

      default :
      {
        /* 4KB page */
        int start = (bank - 16) << 12;
        // Example: bank 18 gives start 0x2000 and end 0x2FFF. The copy loop below reuses start as
        // the index into block.
        int end   = start + 0xFFF;

        /* Block request */
        int[] block = Messages.rangeBuffer (start, end, address, limit);
        if (block == null) return null;

        /* Copy */
        int stop = address + block.length;
        for (start = 0; address < stop; address++)
        {
          /* Copy */
          block[start++] = cells[address];
        }

        /* Done */
        return block;
      }
    }
  }

  public int[][] getBankTable ()
  {
    /* SSSS-SSSS AllBanks */
    int[][] table = { { 0,      0x4000, 1 },                                                                                   /* $0000-$3FFF                   */
                      { 2,      0x1000, 1 },                                                                                   /* ROM                           */
                      { 16,     0x1000, 4 }                                                                                    /* 4KB pages                     */
                    };

    /* Done */
    return table;
  }

  public String[] getBankNames ()
  {
    /* Snapshot banks */
    String[] banks    = { "COMKIT8060 : Current Map",
                          "COMKIT8060 : ROM  (0x0000-0x0FFF)",
                          "COMKIT8060 : PAGE"
                        };

    /* Done */
    return banks;
  }

  /**
   * Banks 0 and 2 both copy from address 0, so the size of the caller's array decides whether it
   * gets the whole map or only the ROM. Page banks return their base, for example 17 returns
   * 0x1000.
   */
  public int readBank (int[] cells, int bank)
  {
    /* Storage bank */
    switch (bank)
    {
      case 0  : System.arraycopy (this.cells, 0, cells, 0, cells.length);
                return 0;

      case 2  : System.arraycopy (this.cells, 0, cells, 0, cells.length);
                return 0;

      default :
                /* 4KB pages */
                if ((bank >= 16) && (bank < 20))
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
   * Bank writes go straight into the array and skip writeByte's ROM guard. Page banks outside 16
   * to 19 are ignored, and every path returns false.
   */
  public boolean writeBank (int bank, int[] cells, int addr, int size)
  {
    /* Storage bank */
    switch (bank)
    {
      case 0  :
      case 2  : System.arraycopy (cells, addr, this.cells, addr, size);
                return false;

      default :
                /* 4KB pages */
                if ((bank >= 16) && (bank < 20))
                {
                  System.arraycopy (cells, addr, this.cells, ((bank - 16) << 12) + addr, size);
                }

                return false;
    }
  }
}
