/*
 * Base class for the board maps. It stores the caller's array directly as cells rather than
 * copying it, lays a fixed bit pattern over an image load, then applies the init files. A 64KB
 * snapshot backs restore(true), and subclasses call saveSnapshot once their own layout is built.
 * It also maps "MAIN=" references and page numbers to bank numbers, and passes assembly and
 * disassembly requests to the assembler and CPU helpers.
 */
package hal8999.c80.a.memory;

import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.cpu.Memory;
import hal8999.emu.cpu.Messages;
import hal8999.emu.cpu.ScmpCpu;
import hal8999.assembler.Assembler;
import hal8999.assembler.IspAssembler;
import app.c80.BoardConfig;

import java.io.File;

public abstract class MemoryMap extends Memory implements EmulatorCallbacks
{
  /**
   * Created on first use by assembleFile or assembleLine and then kept for later calls.
   */
  private Assembler assembler;
  /**
   * Allocated by the first saveSnapshot call; restore(true) reads from it, so that call has to
   * come first.
   */
  private int[] snapshot;
  /**
   * Package-private so that subclasses read and write memory directly.
   */
  int[] cells;

  /**
   * Returns how many of size words starting at addr fit below limit, and copies them only when
   * both arrays are non-null. Example: addr 0x1B00, limit 0x1C00 and size 0x300 give window 0x100,
   * so 0x100 is returned. If addr is at or past limit, the result is 0.
   */
  static final int copyRange (int[] source, int addr, int limit, int[] target, int base, int size)
  {
    int window = limit - addr;
    if (window <= 0)
    {
      return 0;
    }
    int length = (addr + size > limit) ? window : size;
    if ((source != null) && (target != null))
    {
      System.arraycopy (source, addr, target, base, length);
    }
    return length;
  }

  /**
   * Image slot 2 fills all 64KB first, the pattern is merged over it, and the init files go on
   * last, so they override both.
   */
  MemoryMap (BoardConfig config, int[] image)
  {
    /* Memory image */
    this.cells = image;

    /* Default state */
    Messages.loadImage (null, cells, 0, 0x10000, config.imageNames[2], config.imageOffsets[2]);

    /* Power-on pattern */
    int word0 = 0x69, word1 = 0x96;
    int m0, m1;
    // The four values are chosen by bits 8-9 of the address, so each 256-byte quarter of every 1KB
    // uses its own mask.
    int b0 = 0x55, b1 = 0x5A, b2 = 0xA5, b3 = 0xAA;

    /* Range-fill */
    int base = 0; m0 = 0;
    while (base < 0x1_0000)
    {
      /* Range mask */
      switch (base & 0x300)
      {
        case 0x200 : m0 = b2; break;
        case 0x300 : m0 = b3; break;
        case 0x100 : m0 = b1; break;
        case 0x000 : m0 = b0; break;
      }

      /* Alternate fill over 128 bytes */
      m1 = 0xFF ^ m0;
      // Example: at base 0, m0 is 0x55 and m1 is 0xAA, so cell 0 becomes (0x55 & old) | 0x69. Each
      // pass moves base on by 0x80, and word0 and word1 flip after each pass, so the two halves of
      // a 256-byte quarter get swapped words.
      for (int span = base + 0x80; base < span; base+=2)
      {
        cells[base    ] = (m0 & cells[base    ]) | word0;
        cells[base + 1] = (m1 & cells[base + 1]) | word1;
      }

      /* Repeat until end */
      word0 ^= 0xFF;
      word1 ^= 0xFF;
    }

    /* Initial contents */
    Messages.applyInit ("INIT", cells, config.initFiles, config.initOffsets);

    /* Done */
    return;
  }

  /**
   * The array is allocated only once; later calls overwrite it with the current cells.
   */
  final void saveSnapshot ()
  {
    /* State */
    if (snapshot==null) this.snapshot = new int[0x10000];
    System.arraycopy (cells, 0, snapshot, 0, 0x10000);
    return;
  }

  /**
   * reload false does nothing here. Subclasses override this to reset device state.
   */
  public void restore (boolean reload)
  {
    if (reload)
    {
      /* Reload saved memory */
      System.arraycopy (snapshot, 0, cells, 0, 0x10000);
    }
    return;
  }

      /**
       * 32 is the runtime-map bank that readBlock handles in the subclasses; any other reference
       * gives -1.
       */
      public final int findBank (String reference)
    {
      if (reference.startsWith ("MAIN=") == true) return 32;
      return -1;
    }

    /**
     * Returns the page bank number, not memory contents, using the same formula as getPageBank.
     * Example: 0x4ABC gives 16 + 4 = 20.
     */
    public final int readByte (int address)
    {
      return (16 + (address >>> 12));
    }

    public final int getPageBank (int address)
    {
      /* Page bank: $0000-$FFFF --> $10-$1F */
      return (16 + (address >>> 12));
    }

    /**
     * Only types 7 and 8 are assembled; any other type returns 0 without touching cells.
     */
    public final int assembleFile (String title, int[] cells, int base, File file, int type)
    {
      /* Data blocks */
      switch (type)
      {
        case 7 :
        case 8 : break;
        default : return 0;
      }

      /* Assembler */
      if (assembler == null) assembler = new IspAssembler ();

      /* Done */
      return assembler.assembleToArray (title, cells, base, file);
    }

    /**
     * Each ScmpCpu.disassemble call appends one line and returns the next address, and the loop
     * stops once that reaches addr + size. Types other than 7 give null.
     */
    public final String disassemble (int[] cells, int addr, int base, int size, int type)
    {
      /* Text dump */
      switch (type)
      {
        case 7 :
        {
          int end = addr + size;
          StringBuffer buffer = new StringBuffer ("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
          buffer.append ("\n");
          while (addr < end)
          {
            addr = ScmpCpu.disassemble (buffer, cells, addr, base, true);
            buffer.append ("\n");
          }
          return buffer.toString ();
        }
        default : return null;
      }
    }

    /**
     * Only type 7 is accepted here, unlike assembleFile, which also takes type 8; other types
     * return 0.
     */
    public final int assembleLine (int[] cells, String source, int type)
    {
      /* Assembler */
      switch (type)
      {
        case 7 :
        {
          /* Assembler */
          if (assembler == null) assembler = new IspAssembler ();

          /* Done */
          return assembler.assembleLine (cells, source);
        }
        default :
        {
          return 0;
        }
      }
    }
}
