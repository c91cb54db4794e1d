/*
 * Uses the 32KB map but passes 0xE800 as the wall limit, so only $8000-$E7FF is filled with 0xFF
 * and the top 6KB keeps the base fill. Writes from $E800 up are stored. The top 6KB is exposed as
 * three 2KB banks at $E800, $F000 and $F800, and other banks go to the parent.
 */
package hal8999.c80.a.memory;

import app.c80.BoardConfig;

public final class Comkit8061ExtMap extends Comkit8061Map
{
  /**
   * 0xE800 reaches the package-private constructor as the exclusive end of the 0xFF fill.
   */
  public Comkit8061ExtMap (BoardConfig config, int[] image)
  {
    /* Memory map */
    super (config, image, 0xE800);

    /* Done */
    return;
  }

      /**
       * Example: 0x0FFF and 0x9000 are dropped, while 0x2000 and 0xE900 are stored. No mask is
       * applied, so the address is used directly as the array index.
       */
      protected final void writeByte (int addr, int data)
      {
        /* $0000-$0FFF : ROM */
        if (addr < 0x1000) return;

        /* RAM below $8000 and from $E800 */
        if ((addr < 0x8000) || (addr >= 0xE800)) cells[addr] = data;
      }

    /**
     * Bank 16 with count 8 matches the parent's eight pages, 16 to 23, which cover $0000-$7FFF.
     * Rows 10 to 12 are the top 2KB blocks.
     */
    public final int[][] getBankTable ()
    {
      /* SSSS-SSSS AllBanks */
      int[][] table = { { 0,      0x8000, 1 },                                                                                   /* $0000-$7FFF                   */
                        { 2,      0x1000, 1 },                                                                                   /* ROM                           */
                        { 16,     0x1000, 8 },                                                                                   /* 4KB pages                     */

                        { 10,     0x0800, 1 },                                                                                   /* $E800                         */
                        { 11,     0x0800, 1 },                                                                                   /* $F000                         */
                        { 12,     0x0800, 1 }                                                                                    /* $F800                         */
                      };

      /* Done */
      return table;
    }

    public final String[] getBankNames ()
    {
      /* Snapshot banks */
      String[] banks    = { "COMKIT8061 : Current Map",
                            "COMKIT8061 : ROM  (0x0000-0x0FFF)",
                            "COMKIT8061 : PAGE",
                            "TVD-04 : #1 0xE800-0xEEBF(0xEFFF)",
                            "TVD-04 : #2 0xF000-0xF6BF(0xF7FF)",
                            "TVD-04 : #3 0xF800-0xFEBF(0xFFFF)"
                          };

      /* Done */
      return banks;
    }

    /**
     * As in the parent, the caller's array length sets how much is copied. Bank 5 is handled like
     * bank 10 and returns 0xE800.
     */
    public final int readBank (int[] shadow, int bank)
    {
      /* Storage bank */
      switch (bank)
      {
        case 5  :
        case 10 : System.arraycopy (cells, 0xE800, shadow, 0, shadow.length);
                  return 0xE800;

        case 11 : System.arraycopy (cells, 0xF000, shadow, 0, shadow.length);
                  return 0xF000;

        case 12 : System.arraycopy (cells, 0xF800, shadow, 0, shadow.length);
                  return 0xF800;

        default : return super.readBank (shadow, bank);
      }
    }

    /**
     * Example: bank 12 with addr 0x100 and size 0x40 fills $F900-$F93F from the caller's
     * cells[0x100..0x13F]. All three cases return false.
     */
    public final boolean writeBank (int bank, int[] cells, int addr, int size)
    {
      /* Storage bank */
      switch (bank)
      {
        case 10 : System.arraycopy (cells, addr, this.cells, addr + 0xE800, size);
                  return false;

        case 11 : System.arraycopy (cells, addr, this.cells, addr + 0xF000, size);
                  return false;

        case 12 : System.arraycopy (cells, addr, this.cells, addr + 0xF800, size);
                  return false;

        default : return super.writeBank (bank, cells, addr, size);
      }
    }
}
