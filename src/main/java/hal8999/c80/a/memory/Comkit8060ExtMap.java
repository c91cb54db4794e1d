/*
 * Adds three 2KB banks at $2800, $3000 and $3800 to the mirrored 16KB map, so snapshot tools can
 * read and write each block on its own. Banks these methods do not handle fall through to the
 * parent map. The table and name arrays list the same six banks in the same order.
 */
package hal8999.c80.a.memory;

import app.c80.BoardConfig;

public final class Comkit8060ExtMap extends Comkit8060Map
{
  public Comkit8060ExtMap (BoardConfig config, int[] image)
  {
    /* Memory map */
    super (config, image);

    /* Done */
    return;
  }

    /**
     * The row for bank 16 with count 4 matches the four 4KB pages, 16 to 19, that the parent's
     * readBank serves; rows 10 to 12 are the 2KB blocks handled below.
     */
    public final int[][] getBankTable ()
    {
      /* SSSS-SSSS AllBanks */
      int[][] table = { { 0,      0x4000, 1 },                                                                                   /* $0000-$3FFF                   */
                        { 2,      0x1000, 1 },                                                                                   /* ROM                           */
                        { 16,     0x1000, 4 },                                                                                   /* 4KB pages                     */

                        { 10,     0x0800, 1 },                                                                                   /* $2800                         */
                        { 11,     0x0800, 1 },                                                                                   /* $3000                         */
                        { 12,     0x0800, 1 }                                                                                    /* $3800                         */
                      };

      /* Done */
      return table;
    }

    public final String[] getBankNames ()
    {
      /* Snapshot banks */
      String[] banks    = { "COMKIT8060 : Current Map",
                            "COMKIT8060 : ROM  (0x0000-0x0FFF)",
                            "COMKIT8060 : PAGE",
                            "TVD-04 : #1 0x2800-0x2EBF(0x2FFF)",
                            "TVD-04 : #2 0x3000-0x36BF(0x37FF)",
                            "TVD-04 : #3 0x3800-0x3EBF(0x3FFF)"
                          };

      /* Done */
      return banks;
    }

    /**
     * Bank 5 shares the $2800 case with bank 10 even though the table has no row for it. Each case
     * copies as many words as the caller's array holds, starting at the bank base, and returns
     * that base address.
     */
    public final int readBank (int[] shadow, int bank)
    {
      /* Storage bank */
      switch (bank)
      {
        case 5  :
        case 10 : System.arraycopy (cells, 0x2800, shadow, 0, shadow.length);
                  return 0x2800;

        case 11 : System.arraycopy (cells, 0x3000, shadow, 0, shadow.length);
                  return 0x3000;

        case 12 : System.arraycopy (cells, 0x3800, shadow, 0, shadow.length);
                  return 0x3800;

        default : return super.readBank (shadow, bank);
      }
    }

    /**
     * addr is both the offset into the caller's array and the offset added to the bank base: bank
     * 11 with addr 0x10 and size 0x20 fills $3010-$302F from cells[0x10..0x2F].
     */
    public final boolean writeBank (int bank, int[] cells, int addr, int size)
    {
      /* Storage bank */
      switch (bank)
      {
        case 10 : System.arraycopy (cells, addr, this.cells, addr + 0x2800, size);
                  return false;

        case 11 : System.arraycopy (cells, addr, this.cells, addr + 0x3000, size);
                  return false;

        case 12 : System.arraycopy (cells, addr, this.cells, addr + 0x3800, size);
                  return false;

        default : return super.writeBank (bank, cells, addr, size);
      }
    }
}
