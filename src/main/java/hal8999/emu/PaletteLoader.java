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
    protected final static int[] defaultPalette;
    protected final static int[] doublerPalette;

    static {
        defaultPalette = new int[] {
            0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
            0xFF404040,
        };
        doublerPalette = new int[] {
            0xFF000000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
            0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF, 0xFFFFFFFF,
            0xFF404040,
        };
        final int[] typerPalette = new int[] {
            0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFFFF00FF,
            0xFF00FF00, 0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF,
            0xFF404040,
        };
    }

    protected final static void readRawBytes(final String name, final int[] dest, final String path, final long offset) {
        boolean abort = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            long m = 0;
            while (m < offset) {
                in.read();
                m++;
            }
            for (int q = 0; q < dest.length; q++) {
                final int b = in.read();
                if (b < 0) throw new EOFException(path);
                dest[q] = b;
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

    public abstract File getColorFile(final int n, final File wantedPath);
    protected final File loadColorFile(final String name, final int n, final File targetLocation, final int[] defaults) {
        Log.logFile(name, targetLocation);
        int q = 0;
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
                int rr = Integer.decode(token).intValue();
                if (rr == -1) {//, -1
                    setColor(n, q, 0xFF404040);
                } else {
                    setColor(n, q,
                        0xFF000000|
                        (rr << 16)|
                        (Integer.decode(st.nextToken()).intValue() << 8)|
                        (Integer.decode(st.nextToken()).intValue())
                        );
                }
                if (++q == maxvalue) {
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
            for (; q < maxvalue; q++) {//, Fill Table by Defaults
                setColor(n, q, defaults[q]);
            }
        }
        return targetLocation;
    }
    protected abstract void setColor(final int n, final int index, final int color);

    public abstract void setSpeed(int value);
    public abstract int getFlag(boolean individual);

    public static boolean isSupported() {
        return false;
    }
    public abstract void saveFile(final File target);
    public abstract void applyFile(final File target, final int n, final int screenMode);
    public String getName() {
        return null;
    }
}
