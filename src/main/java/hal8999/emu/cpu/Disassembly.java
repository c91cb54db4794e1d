package hal8999.emu.cpu;

import hal8999.emu.EmulatorCallbacks;

// Selects entries of the callbacks' table and keeps a working copy and a first-seen
// snapshot of each entry's values.
public final class Disassembly {
    public int group;     // selected group index
    public int item;      // selected item within the group
    public int slot;      // flat cache index for the selected entry
    public int bank;      // first table value of the group plus the item
    public int extra;     // fourth table value of the group, or 0 when absent
    public boolean pending = true;
    public int[][] cache;   // working copy of each entry's values
    public int[] data;      // cache[slot]
    public int baseAddr;    // result of bus.readBank for the selected entry
    private int[][] original; // copy of each entry taken when it is first selected
    public int[] originalData; // original[slot]
    public int[] groupIndices;   // table index of each group
    private int[] groupStarts;   // flat index of each group's first entry
    public EmulatorCallbacks bus; // supplies the table, names and value encoders
    public String[] labels;   // names from the callbacks
    private int[][] table;          // per group: {base, length, count} with an optional fourth value

    Disassembly(EmulatorCallbacks b) {
        bus = b;
        table = bus.getBankTable();
        labels = bus.getBankNames();
        int totalItems = 0, ngroups = 0;
        // Only entries with a positive count form groups, and their slots are laid out one after
        // another: counts {2,0,3} give groups {0,2}, starts {0,2} and 5 slots.
        for (int i = 0; i < table.length; ++i) {
            if (table[i][2] > 0) { ++ngroups; totalItems += table[i][2]; }
        }
        cache = new int[totalItems][];
        original = new int[totalItems][];
        groupIndices = new int[ngroups];
        groupStarts = new int[ngroups];
        int g = 0, acc = 0;
        for (int i = 0; i < table.length; ++i) {
            if (table[i][2] != 0) {
                groupIndices[g] = i;
                groupStarts[g] = acc;
                acc += table[i][2];
                ++g;
            }
        }
        // At least one group must exist for this first selection.
        select(0, 0);
    }

    /**
     * Neither the group nor the item is range-checked.
     */
    public final int toSlot(int grp, int item) { return groupStarts[grp] + item; }
    public final int groupSize(int grp) { return table[groupIndices[grp]][2]; }

    public final void select(int grp, int item) {
        int[] e = table[groupIndices[grp]];
        int s = groupStarts[grp] + item;
        group = grp; this.item = item; slot = s;
        bank = e[0] + item;
        // The buffer length is the table's second value, and the buffer is kept across selections
        // so edits survive reselecting.
        if (cache[s] == null) cache[s] = new int[e[1]];
        data = cache[s];
        // Refreshing before the snapshot makes original hold the values as first read from the
        // bus.
        refresh();
        pending = false;
        extra = e.length > 3 ? e[3] : 0;
        // The snapshot is taken only on the first selection of a slot.
        if (original[s] == null) {
            original[s] = new int[data.length];
            System.arraycopy(data, 0, original[s], 0, data.length);
        }
        originalData = original[s];
    }

    public final void refresh() {
        baseAddr = bus.readBank(data, bank);
    }

    public final boolean commit(int addr, int size) {
        // pending is cleared only when the bus accepts the write.
        if (bus.writeBank(bank, data, addr, size)) {
            pending = false;
            return true;
        }
        return false;
    }

    /**
     * Levels 0-6 use built-in formats, with group size 0 or width 16 for levels 4-6; higher levels
     * go to the bus disassembler.
     */
    public final String format(int pos, int count, int level) {
        switch (level) {
            case 0:
            case 1:
                return ValueFormat.formatBytes(data, pos, baseAddr, count, ValueFormat.defaultMode);
            case 2:
                return ValueFormat.formatPairs(data, pos, baseAddr, count);
            case 3:
                return ValueFormat.formatNibbles(data, pos, baseAddr, count);
            case 4:
                return ValueFormat.formatGrouped(data, pos, baseAddr, count, 0);
            case 5:
                return ValueFormat.formatWords(data, pos, baseAddr, count, 16);
            case 6:
                return ValueFormat.formatLongWords(data, pos, baseAddr, count, 16);
            default:
                return bus.disassemble(data, pos, baseAddr, count, level);
        }
    }

    /**
     * extra replaces the fixed argument only for levels 4-6.
     */
    public final String formatExtra(int pos, int count, int level, int extra) {
        switch (level) {
            case 4: return ValueFormat.formatGrouped(data, pos, baseAddr, count, extra);
            case 5: return ValueFormat.formatWords(data, pos, baseAddr, count, extra);
            case 6: return ValueFormat.formatLongWords(data, pos, baseAddr, count, extra);
            default: return format(pos, count, level);
        }
    }

    public final int assembleLine(int[] code, String source, int type) {
        return bus.assembleLine(code, source, type);
    }
}
