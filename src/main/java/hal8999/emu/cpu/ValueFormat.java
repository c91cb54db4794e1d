/*
 * Builds the memory editor's text dumps. formatBytes, formatPairs, formatGrouped, formatWords and
 * formatLongWords only fix a layout and call the shared format loop, while formatNibbles has its
 * own loop. Each row starts with baseAddr plus the row's offset into data. Output stops at pos
 * plus count or at the end of data, whichever is first, so a start at or past that end gives an
 * empty string.
 */
package hal8999.emu.cpu;

import hal8999.util.Log;

// Text views of memory values for the memory editor: one line per row, the address of
// its first value (baseAddr + position) in front.
final class ValueFormat {
    /** 0 = hex only, 1 = hex and characters */
    static int defaultMode = 1;

    private ValueFormat() { }

    // Formats count values from pos, perRow values per line, each as `size` bytes (big-endian).
    private static String format(int[] data, int pos, int baseAddr, int count, int perRow, int size, int group, boolean chars) {
        StringBuffer sb = new StringBuffer();
        int end = Math.min(data.length, pos + count);
        // A row covers perRow*size bytes: formatWords with width 16 shows 8 words, which is 16
        // bytes per row.
        for (int row = pos; row < end; row += perRow * size) {
            sb.append(Log.hex(baseAddr + row, 2)).append(" :");
            for (int i = 0; i < perRow; i++) {
                int p = row + i * size;
                // An extra blank goes before every group-th value: group 4 spaces before values 4,
                // 8 and 12.
                if (group > 0 && i > 0 && i % group == 0) sb.append(' ');
                // A value that would run past the end becomes size*2+1 blanks, the width of the
                // blank and digits, so the columns stay aligned.
                if (p + size > end) { sb.append(Log.repeat(' ', size * 2 + 1)); continue; }
                int v = 0;
                // Big-endian: bytes 0x12 then 0x34 give 0x1234; & 0xFF keeps only the low byte of
                // each int.
                for (int k = 0; k < size; k++) v = v << 8 | data[p + k] & 0xFF;
                sb.append(' ').append(Log.toHexDigits(v, size * 2));
            }
            if (chars) {
                sb.append(" : ");
                for (int p = row; p < row + perRow && p < end; p++) {
                    // Characters that Log.isPrintable rejects under Log.charMap show as '.'.
                    sb.append(Log.isPrintable(Log.charMap, data[p] & 0xFF) ? Log.codeChars[data[p] & 0xFF] : '.');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static String formatBytes(int[] data, int pos, int baseAddr, int count, int mode) {
        // Only mode 1 adds the character column; every other mode is hex only.
        return format(data, pos, baseAddr, count, 16, 1, 0, mode == 1);
    }

    static String formatPairs(int[] data, int pos, int baseAddr, int count) {
        return format(data, pos, baseAddr, count, 16, 1, 2, false);
    }

    // Each byte as its two hex digits apart.
    static String formatNibbles(int[] data, int pos, int baseAddr, int count) {
        StringBuffer sb = new StringBuffer();
        int end = Math.min(data.length, pos + count);
        // Eight bytes per row, and the last row is not padded.
        for (int row = pos; row < end; row += 8) {
            sb.append(Log.hex(baseAddr + row, 2)).append(" :");
            for (int p = row; p < row + 8 && p < end; p++) {
                sb.append(' ').append(Log.toHexDigits(data[p] >> 4, 1)).append(' ').append(Log.toHexDigits(data[p], 1));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static String formatGrouped(int[] data, int pos, int baseAddr, int count, int group) {
        // A group of zero or less falls back to 4.
        return format(data, pos, baseAddr, count, 16, 1, group > 0 ? group : 4, false);
    }

    static String formatWords(int[] data, int pos, int baseAddr, int count, int width) {
        // Math.max keeps at least one value per row when width is below 2; formatLongWords does
        // the same below 4.
        return format(data, pos, baseAddr, count, Math.max(1, width / 2), 2, 0, false);
    }

    static String formatLongWords(int[] data, int pos, int baseAddr, int count, int width) {
        return format(data, pos, baseAddr, count, Math.max(1, width / 4), 4, 0, false);
    }
}
