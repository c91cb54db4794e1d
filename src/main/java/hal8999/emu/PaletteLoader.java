/*
 * Loads colour data for palette subclasses. It offers two built-in nine-entry opaque ARGB tables,
 * a raw byte reader that fills an int array from a file offset, and a parser for tab-separated
 * colour files that passes each parsed colour to the subclass through setColor. Subclasses provide
 * palette loading, colour storage, screen selection, border colour and image saving. Both readers
 * log I/O errors instead of throwing them. loadColorFile also logs parse errors and fills every
 * slot it could not read from the supplied defaults.
 */
package hal8999.emu;

import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class PaletteLoader {
    /**
     * The two tables hold the same colours, with entries 1 and 2 and entries 5 and 6 swapped.
     * Entry 8 is the same grey that loadColorFile writes for a red value of -1.
     */
    protected final static int[] tvd04Palette;
    protected final static int[] tvd02Palette;

    static {
        tvd04Palette = new int[] {
            0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
            0xFF404040,
        };
        tvd02Palette = new int[] {
            0xFF000000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
            0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF, 0xFFFFFFFF,
            0xFF404040,
        };
    }

    /**
     * Skips offset bytes one read at a time. Reads past the end during the skip return -1 without
     * error, so an offset beyond the file shows up as an EOFException in the fill loop. Each
     * stored value is in 0 to 255. After an error dest may be partly filled, and the success line
     * is not logged.
     */
    protected final static void readRawBytes(final String name, final int[] dest, final String path, final long offset) {
        boolean abort = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            long skipped = 0;
            while (skipped < offset) {
                in.read();
                skipped++;
            }
            for (int i = 0; i < dest.length; i++) {
                final int b = in.read();
                if (b < 0) throw new EOFException(path);
                dest[i] = b;
            }
        } catch (IOException e) {
            Log.error("CRTC[" + name + "]", e);
            abort = true;
        } finally {
                        if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn("CRTC[" + name + "]", e);
                }
            }
        }
        if (!abort) Log.info("CRTC[" + name + "]", path);
        }

    public abstract File loadPalette(final int index, final File file);
    protected final File loadColorFile(final String name, final int index, final File targetLocation, final int[] defaults) {
        Log.logFile(name, targetLocation);
        int slot = 0;
        final int maxvalue = defaults.length;

        BufferedReader in = null;
        String line;

        try {
            for (in = Log.openReader(targetLocation); (line = in.readLine()) != null; ) {
                if (line.length() == 0) {//, 空行は飛ばす
                    continue;
                }
            // Init TAG
                final StringTokenizer st = new StringTokenizer(line, "\t");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                final String token = st.nextToken();
                if (token.startsWith("//")) {
                    continue;
                }

            // Color Check
                if (token.startsWith("##")) {//, 続くトークンをコメントとして出力する。
                    if (st.hasMoreTokens()) {
                        Log.print(": ");
                        Log.print(st.nextToken());
                    }
                    Log.print("\n");
                    continue;
                }
                // Integer.decode accepts decimal, "0x" or "#" hex, and a leading 0 for octal. For
                // example "255\t128\t0" gives 0xFFFF8000. A missing green or blue field throws
                // NoSuchElementException, which is logged.
                int red = Integer.decode(token).intValue();
                if (red == -1) {//, -1
                    setColor(index, slot, 0xFF404040);
                } else {
                    setColor(index, slot,
                        0xFF000000|
                        (red << 16)|
                        (Integer.decode(st.nextToken()).intValue() << 8)|
                        (Integer.decode(st.nextToken()).intValue())
                        );
                }
                // Stops once defaults.length slots are set. The fill loop in finally then has
                // nothing left to fill.
                if (++slot == maxvalue) {
                    return targetLocation;
                }
            }
        } catch (IOException e) {
            Log.error(name, e);
        } catch (NoSuchElementException e) {
            Log.error(name, e);
        } catch (NumberFormatException e) {
            Log.error(name, e);
        } finally {
                        if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn(name, e);
                }
            }
            // Also runs after a logged error or a short file. For example three colours and nine
            // defaults leave slots 3 to 8 set from defaults.
            for (; slot < maxvalue; slot++) {//, Fill Table by Defaults
                setColor(index, slot, defaults[slot]);
            }
        }
        return targetLocation;
    }
    protected abstract void setColor(final int index, final int slot, final int color);

    public abstract void selectScreen(int index);
    public abstract int getBorderColor(boolean running);

    public static boolean isSupported() {
        return false;
    }
    public abstract void saveScreen(final File target);
    public abstract void saveMemoryImage(final File target, final int start, final int end);
    public String getName() {
        return null;
    }
}
