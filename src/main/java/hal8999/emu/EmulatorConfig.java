/*
 * Holds emulator settings and fills them from a tab-separated text script. The constructor sets
 * default file and directory paths under the working directory. A subclass must then assign
 * imageNames, indexedTables and the ChoiceList fields that OPTION handling uses, and call
 * loadScript. loadScript reads the script line by line and picks a handler from the first token:
 * dash file options, OPTION, CONFIG, SYSTEM, SOUND, Patch lines, or lines starting with the bus,
 * option or printer tags. A later line for the same key overwrites an earlier one. Tokens it does
 * not know go to the subclass hooks handleOption, handleCommand, applyOption and indexOfImage.
 * Every table value passes through mainScaler.select before it is stored.
 */
package hal8999.emu;

import hal8999.util.ChoiceList;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class EmulatorConfig
{
    /**
     * Null until a CONFIG line sets it. A CONFIG line with no usable value restores whatever this
     * held when loadScript started.
     */
    public String configName = null;
    public String systemName;
    public String busTag;
    public String optTag;
    public String prnTag;
    public ChoiceList busChoices;
    public ChoiceList optChoices;
    public ChoiceList prnChoices;
    /**
     * タグ名に ":" を付けた接頭辞
     */
    private String busTagPrefix;
    private String optTagPrefix;
    private String prnTagPrefix;

                        public ChoiceList debugSetting;
    /**
     * Its defaultValue fills every cell of indexedTables before the script is read. Each number
     * parsed by parseValueList is then stored as the result of mainScaler.select.
     */
    public ChoiceList mainScaler = SoundInterface.createOptions(0);
        public int baseClock;
        public int boardType;
        private File workDir;

        protected final String logTag;
                        protected final String appDir;

                        public File dumpDir;
                        /**
                         * Index 0 holds the SYS row at [0][0]. Indexes 1, 2 and 3 hold the rows
                         * for busTag, optTag and prnTag lines. A subclass must allocate all three
                         * levels before loadScript, which writes into every cell.
                         */
                        public int[][][] indexedTables;
                        public int bankCount;
                        public int stateVersion;

    /**
     * Allocated by loadScript with one entry per image name. Values are decoded with Long.decode,
     * so hex like "0x2000" reads as 8192.
     */
    public long[] imageOffsets;

    /**
     * Must be non-null before loadScript, which sizes imageOffsets and imageFlags from it. Image
     * lines replace entries with paths resolved against appDir.
     */
    public String[] imageNames;
    private String[] imageFlags;
    /**
     * Reset to zeros at the start of every OPTION line, before any -boot option on that line fills
     * it.
     */
    public int[] bootValues = new int[2];

                        public ChoiceList displaySetting;
                        public ChoiceList traceSetting;
                        public ChoiceList doublerSetting;

    /**
     * -power オプション
     */        
    public boolean powerOn = false;

                        public boolean clearOnBoot = false;

    public ChoiceList smoothScaler = SoundInterface.createOptions(1);
    /**
     * SOUND 行の値
     */        
    public int[] soundSettings = new int[]{100, 48000, 1};
    /**
     * Kept at 2 or more: a SMOOTH line with a lower value, a missing value or a "//" value stores
     * 2.
     */
    public int smoothMode = 2;
                        /**
                         * Kept at 1 or more in the same way by SILENT lines.
                         */
                        public int silentMode = 1;

    protected long frameCounter;
        public int frameRate = 100;
                        public File[] displayFiles;
    public File pngDir;
                        public ChoiceList keyScaler;
                        public ChoiceList panelScaler;
    /**
     * -noise オプション
     */        
                        public boolean noiseEnabled = false;
    /**
     * -KEY/-PNL/-INP/-MOD で指定されるファイル
     */        
                        public File[] keyboardFiles;
                        public ChoiceList lockSetting;
                        public ChoiceList typingSpeedSetting;
                        public ChoiceList autoBlasterSetting;
    /**
     * -CMT:1..4 で指定されるテープのファイル
     */
                        public File[] tapeFiles;
    /**
     * -CMT:1/-CMT:3 の回数指定
     */        
    public int[] tapePlayCounts = { 1, 1 };

    /**
     * Index 0 belongs to -CMT:1 and index 1 to -CMT:3. Nothing in this class sets an entry back to
     * false once a "pause" modifier has set it.
     */
    public boolean[] tapePauses = { false, false };
                        public File printerFile;
    public File debugFile;
                        /**
                         * Reset to -1 at the start of every OPTION line, before any -test option
                         * on that line fills it.
                         */
                        public int[] testValues    = new int[]{ -1, -1 };
                        public int modeBits = 0x000FFFFF;
                        public int enhanceLevel = 0;

    /**
     * コンストラクタ：必要どおりに機能別ファイルパスを設定する。
     * @param configPath 設定ファイルのパス（ログ出力のみ）
     * @param tag ログ用タグ文字列
     */
    public EmulatorConfig(final File configPath, final String tag) {

    // Init
        logTag = tag;
                        // Every relative path in the script is resolved against this directory,
                        // through Log.toFile or Log.toPath.
                        appDir = System.getProperty("user.dir");
                        workDir = new File(appDir);
        Log.info(logTag, "appPath = " + appDir);
        Log.info(logTag, configPath.getPath());

    // Capture, Currently is assumed as a directory only.
        pngDir = new File(appDir, "./_png");
        // If "_png" exists as a regular file, its parent, the application directory, is used
        // instead. -PNG and -DMP treat existing files the same way.
        if (pngDir.isFile()) {
            pngDir = pngDir.getParentFile();
        }

    // Color File Path
                        displayFiles = new File[] { new File(appDir, "./display/default.rgb"), null, };
                        // Slot 0 is set by -KEY, slot 1 by -PNL, slot 2 by -INP and slot 5 by
                        // -MOD. Slots 3 and 4 stay null here.
                        keyboardFiles = new File[] { new File(appDir, "./keyboard/default.key"), workDir, workDir, null, null, workDir, };
                        // Slots 0 to 3 are replaced by -CMT:1 to -CMT:4 lines.
                        tapeFiles = new File[] { workDir, workDir, workDir, workDir, };

        printerFile = workDir;

    // Dump Directory
                        dumpDir = new File(appDir, "./_dmp");
                        if (dumpDir.isFile()) {
            dumpDir = dumpDir.getParentFile();
        }

    // Debug Text File
        debugFile = workDir;
    }
 
    /**
     * 設定ファイルを読み込む。
     */
    protected final void loadScript(final File configLocation, final String busTag, final String optTag, final String prnTag) {
    // Init
        this.busTag = busTag;
        this.optTag = optTag;
        this.prnTag = prnTag;

    // Init
        busTagPrefix = busTag + ":";
        // With a tag "T", a line whose first token is exactly "T" loads a patch file, while a
        // token like "T:3" sets row 3 of that tag's table.
        optTagPrefix = optTag + ":";
        prnTagPrefix = prnTag + ":";

        // Calling loadScript again discards all offsets and flags read before.
        imageOffsets = new long[imageNames.length];
        imageFlags = new String[imageNames.length];

                            File file;

                            int lineNo = 0;
                            BufferedReader in = null;
                            String line = null;

        try {
            // getCanonicalFile may throw IOException. That jumps straight to the IOException
            // handler, so no script line is read at all.
            displayFiles[0] = displayFiles[0].getCanonicalFile();
            if (displayFiles[1] != null) {
                displayFiles[1] = displayFiles[1].getCanonicalFile();
            }

            // Table Default
                int defaultValue = mainScaler.defaultValue;
            // Rows the script never names keep this value. It is stored as is, not passed through
            // mainScaler.select.
            for (int i = 0; i < indexedTables.length; i++) {
                for (int j = 0; j < indexedTables[i].length; j++) {
                    for (int k = 0; k < indexedTables[i][j].length; k++) {
                        indexedTables[i][j][k] = defaultValue;
                    }
                }
            }

            // Defaults
            final String[] defaultNames = new String[imageNames.length];
            for (int i = 0; i < imageNames.length; i++) {
                defaultNames[i] = imageNames[i];
            }
            // Positions: 0 to 2 are the keyboard files, 3 to 6 the tapes, 7 and 8 the canonical
            // display files, 9 the printer, 10 the PNG directory, 11 the dump directory, 12 the
            // debug file and 13 keyboardFiles[5]. A dash option given with no file restores the
            // matching entry.
            final File[] defaultFiles = new File[] {
                keyboardFiles[0],
                keyboardFiles[1],
                keyboardFiles[2],

                tapeFiles[0],
                tapeFiles[1],
                tapeFiles[2],
                tapeFiles[3],

                displayFiles[0],
                displayFiles[1],
                printerFile,
                pngDir,
                dumpDir,
                debugFile,
                keyboardFiles[5],
            };
            final String[] defaultConfigNames = new String[] { configName, systemName };
            // A copy, so a SOUND line with missing fields restores the values held before this
            // script, not ones set by an earlier SOUND line.
            final int[]    defaultSoundSettings = new int[] { soundSettings[0], soundSettings[1], soundSettings[2] };

            // Read Setting
            for (in = Log.openReader(configLocation); (line = in.readLine()) != null; ) {
                lineNo++;
                if (line.length() == 0) {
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
                String value;

            // ファイル指定 (-XXX)
                if (token.startsWith("-")) {
                    String command = token;
                    String modifier = null;
                    file = null;
                    int count = 1;

                    // Accepted layouts after the command are "*mod [file [count]]", "file [count
                    // [*mod]]" and "file *mod". For example "-CMT:1\t*pause\ttape\t2" gives
                    // modifier "*pause", file tape and count 2. A count that is not an integer
                    // throws NumberFormatException, which ends reading of the whole script.
                    if (st.hasMoreTokens()) {
                        String arg = st.nextToken();
                        if (!arg.startsWith("//")) {
                        if (arg.startsWith("*")) {
                            modifier = arg;
                            if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                                file = Log.toFile(appDir, arg);
                                if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                                    count = Integer.parseInt(arg);
                                }
                            }
                        } else {
                            file = Log.toFile(appDir, arg);
                            if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                            if (arg.startsWith("*")) modifier = arg;
                            else {
                                count = Integer.parseInt(arg);
                                if (st.hasMoreTokens()) {
                                    if (!(arg = st.nextToken()).startsWith("//")) {
                                        if (arg.startsWith("*")) modifier = arg;
                                    }
                                }
                            }
                            }
                        }
                        }
                    }

                    // The subclass gets each dash command first. Returning true skips all built-in
                    // handling, and a command no branch matches is ignored.
                    if (!handleOption(command, modifier, file)) {

                        if (command.equals("-KEY")) {
                            keyboardFiles[0] = (file == null) ? defaultFiles[0] : file;
                        } else
                        if (command.equals("-PNL")) {
                            keyboardFiles[1] = (file == null) ? defaultFiles[1] : file;
                        } else
                        if (command.equals("-INP")) {
                            keyboardFiles[2] = (file == null) ? defaultFiles[2] : file;
                        } else
                        if (command.equals("-MOD")) {
                            keyboardFiles[5] = (file == null) ? defaultFiles[13] : file;
                        } else

                        if (command.equals("-CMT:2")) {
                            tapeFiles[1] = (file == null) ? defaultFiles[4] : file;
                        } else
                        if (command.equals("-CMT:4")) {
                            tapeFiles[3] = (file == null) ? defaultFiles[6] : file;
                        } else
                        if (command.equals("-CRT:1")) {
                            displayFiles[0] = (file == null) ? defaultFiles[7] : file;
                        } else
                        if (command.equals("-CRT:2")) {
                            displayFiles[1] = (file == null) ? defaultFiles[8] : file;
                        } else

                        if (command.equals("-PRN")) {
                            printerFile = (file == null) ? defaultFiles[9] : file;
                        } else
                        if (command.equals("-DBG")) {
                            debugFile = (file == null) ? defaultFiles[12] : file;
                        } else

                        if (command.equals("-CMT:1")) {
                            tapeFiles[0] = (file == null) ? defaultFiles[3] : file;
                            // A count of zero or below is stored as 1. For example "-CMT:1\tf\t0"
                            // plays once.
                            tapePlayCounts[0] = (count <= 0) ? 1 : count;
                            if (modifier != null) {
                                // Matched by substring, so any modifier that contains "pause"
                                // turns pausing on.
                                if (modifier.indexOf("pause") != -1) {
                                    tapePauses[0] = true;
                                }
                            }
                        } else
                        if (command.equals("-CMT:3")) {
                            tapeFiles[2] = (file == null) ? defaultFiles[5] : file;
                            tapePlayCounts[1] = (count <= 0) ? 1 : count;
                            if (modifier != null) {
                                if (modifier.indexOf("pause") != -1) {
                                    tapePauses[1] = true;
                                }
                            }
                        } else
                        if (command.equals("-PNG")) {
                            if (file == null) {
                                pngDir = defaultFiles[10];
                            } else
                            if (file.isFile()) {
                                pngDir = file.getParentFile();
                            } else {
                                pngDir = file;
                            }
                        } else
                        if (command.equals("-DMP")) {
                            if (file == null) {
                                dumpDir = defaultFiles[11];
                            } else
                            if (file.isFile()) {
                                dumpDir = file.getParentFile();
                            } else {
                                dumpDir = file;
                            }
                        }
                    }
                } else
                if (token.equals("OPTION")) {
                    parseOption(st);
                } else
                if (token.equals("CONFIG")) {
                    if (st.hasMoreTokens()) {
                        // A value starting with "//" counts as missing and restores the name held
                        // at the start of loadScript.
                        if (!(value = st.nextToken()).startsWith("//")) {
                            configName = value;
                        } else {
                            configName = defaultConfigNames[0];
                        }
                    } else {
                        configName = defaultConfigNames[0];
                    }
                } else
                if (token.equals("SYSTEM")) {
                    if (st.hasMoreTokens()) {
                        if (!(value = st.nextToken()).startsWith("//")) {
                            systemName = value;
                        } else {
                            systemName = defaultConfigNames[1];
                        }
                    } else {
                        systemName = defaultConfigNames[1];
                    }
                } else
                if (token.equals("SOUND")) {
                    // Reads up to three fields in order. For example "SOUND\t80" sets
                    // soundSettings[0] to 80 and restores entries 1 and 2 from the snapshot.
                    for (int i = 0; i < soundSettings.length; i++) {
                        if (st.hasMoreTokens()) {
                            if (!(value = st.nextToken()).startsWith("//")) {
                                soundSettings[i] = Integer.parseInt(value);
                            } else {
                                soundSettings[i] = defaultSoundSettings[i];
                            }
                        } else {
                            soundSettings[i] = defaultSoundSettings[i];
                        }
                    }
                } else
                if (token.equals("Patch")) {
                    // The patch file named here is searched only for SMOOTH and SILENT lines, with
                    // or without a "Patch." prefix.
                    loadPatchFile(st, 0);
                } else
                if (token.startsWith("Patch.")) {
                    // Index 6 is the length of "Patch.", so for example "Patch.SMOOTH" is checked
                    // as "SMOOTH".
                    parseSmoothSilent(token, st, 6);
                } else
                if (token.equals("SYS")) {
                    if (st.hasMoreTokens()) {
                        // The empty statement keeps the read value. A missing value or a "//"
                        // value becomes "-1".
                        if (!(value = st.nextToken()).startsWith("//"));
                        else value = "-1";
                    } else {
                        value = "-1";
                    }
                    parseValueList(indexedTables[0][0], value);
                } else
                if (token.equals(busTag)) {
                    loadPatchFile(st, 1);
                } else
                if (token.startsWith(busTagPrefix)) {
                    parseIndexedTable(token, st, indexedTables[1]);
                } else
                if (token.equals(optTag)) {
                    loadPatchFile(st, 2);
                } else
                if (token.startsWith(optTagPrefix)) {
                    parseIndexedTable(token, st, indexedTables[2]);
                } else

                if (token.equals(prnTag)) {
                    loadPatchFile(st, 3);
                } else
                if (token.startsWith(prnTagPrefix)) {
                    parseIndexedTable(token, st, indexedTables[3]);
                } else

                if (!handleCommand(token, st)) {
                    final int index = indexOfImage(token);
                    if (index != -1) {
                    // After the path, any further field starting with "-" becomes the flag (the
                    // last one wins). Every other field is decoded as the start offset.
                    if (st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//")) {
                        imageNames[index] = Log.toPath(appDir, value);
                        imageOffsets[index] = 0;
                        imageFlags[index] = null;
                        for (;st.hasMoreTokens() && !(value = st.nextToken()).startsWith("//"); ) {
                            if (value.startsWith("-")) {
                                imageFlags[index] = value;
                            } else {
                                imageOffsets[index] = Long.decode(value).longValue();
                            }
                        }
                    } else {
                        // A missing path restores the starting name and clears that image's offset
                        // and flag.
                        imageNames[index] = defaultNames[index];
                        imageOffsets[index] = 0;
                        imageFlags[index] = null;
                    }
                    }
                }
            }

        } catch (IOException e) {
            // A bad number or an I/O error stops reading. Settings from earlier lines stay
            // applied, and the log shows the line number and the trimmed line.
            Log.errorAt(null, e, "Line(" + lineNo + ") : " + (line == null ? "" : line.trim()));
        } catch (NumberFormatException e) {
            Log.errorAt(null, e, "Line(" + lineNo + ") : " + (line == null ? "" : line.trim()));
        } catch (CmuException e) {
            // A CmuException from a patch file or from handleCommand carries its own context, so
            // only its message is logged.
            Log.info(null, e.getMessage());
        } finally {
                        if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn(null, e);
                }
            }
        }
        // Runs after reading ends, whether it finished or stopped on one of the caught exceptions.
        close();
    }

    /**
     * Consumes the next field when there is one. Returns its resolved path, or null if the field
     * is missing or starts with "//".
     */
    protected final String readPath(final StringTokenizer st) throws IOException {
                        if (st.hasMoreTokens()) {
                            final String s = st.nextToken();
                            if (!s.startsWith("//")) {
                                return Log.toPath(appDir, s);
            }
        }
        return null;
    }
                    /**
                     * channel picks which lines count: 0 means SMOOTH/SILENT lines, 1 to 3 mean
                     * tag-prefixed rows written into indexedTables[channel]. Other lines are
                     * skipped. A bad number is rethrown as CmuException with this file's line
                     * number, and I/O errors propagate to loadScript.
                     */
                    private void loadPatchFile(final StringTokenizer st, final int channel) throws CmuException, IOException {
        final String name = readPath(st);
        if (name == null) return;
        final File file = new File(name);

        int lineNo = 0;
        BufferedReader in = null;
        String line = null;

        try {
            for (in = Log.openReader(file); (line = in.readLine()) != null; ) {
                lineNo++;
                if (line.length() == 0) {
                    continue;
                }

            // Init TAG
                final StringTokenizer st2 = new StringTokenizer(line, "\t");
                if (!st2.hasMoreTokens()) {
                    continue;
                }
                final String token = st2.nextToken();
                if (token.startsWith("//")) {
                        continue;
                    }

                switch (channel) {
                case 0:         {
                    // A "Patch." prefix is optional inside a patch file. The check starts at index
                    // 6 only when the prefix is present.
                    parseSmoothSilent(token, st2, token.startsWith("Patch.") ? 6 : 0);
                } break;
                case 1:         {
                    if (token.startsWith(busTagPrefix)) {
                        parseIndexedTable(token, st2, indexedTables[1]);
                    }
                } break;
                case 2:         {
                    if (token.startsWith(optTagPrefix)) {
                        parseIndexedTable(token, st2, indexedTables[2]);
                    }
                } break;
                case 3:         {
                    if (token.startsWith(prnTagPrefix)) {
                        parseIndexedTable(token, st2, indexedTables[3]);
                    }
                } break;
                }
            }
        } catch (NumberFormatException e) {
            throw new CmuException(e, "Line(" + lineNo + ") : " + line.trim(), file);
        } finally {
                        if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn(null, e);
                }
            }
        }
    }

    /**
     * Matches only when the token from index onward is exactly "SMOOTH" or "SILENT". For example
     * "Patch.SMOOTH" with index 6 gives pos 6 and 12 - 6 = 6, a match, while "Patch.SMOOTH2" fails
     * the length test and is ignored.
     */
    private void parseSmoothSilent(final String token, final StringTokenizer st2, final int index) {
        final int tLen = token.length();
        int pos;
        //SMOOTH
        if ((pos = token.indexOf("SMOOTH", index)) == index &&
                        (tLen - pos) == 6) {
            if (st2.hasMoreTokens()) {
                String t = st2.nextToken();
                if (!t.startsWith("//")) {
                    // The empty statement keeps values of 2 or more. For example 5 stays 5 and 0
                    // becomes 2. Text that is not a number throws NumberFormatException to the
                    // caller.
                    if ((smoothMode = Integer.parseInt(t)) >= 2) ;
                    else smoothMode = 2;
                    } else {
                smoothMode = 2;
                }
            } else {
                smoothMode = 2;
            }
            return;
        }
        //SILENT
        if ((pos = token.indexOf("SILENT", index)) == index &&
                (tLen - pos) == 6) {
            if (st2.hasMoreTokens()) {
                String t = st2.nextToken();
                if (!t.startsWith("//")) {
                    // Only positive values are kept. Zero or a negative value becomes 1.
                    if ((silentMode = Integer.parseInt(t)) > 0) ;
                    else silentMode = 1;
                } else {
                    silentMode = 1;
                }
            } else {
                silentMode = 1;
            }
            return;
        }
    }

    /**
     * 「-」で始まる行を派生クラスで処理した場合は true を返す。
     */
    protected boolean handleOption(final String token, final String modifier, final File file) {
        // Claims nothing by default, so the built-in dash commands in loadScript handle every
        // command.
        return false;
    }

    /**
     * @param st OPTION 行の残りのトークン
     */
    private void parseOption(final StringTokenizer st) {
        String option = null;

    // Init
        powerOn = false;
                        clearOnBoot = false;
                        noiseEnabled = false;
                        Arrays.fill(bootValues, 0);
                        Arrays.fill(testValues, -1);
        resetOptions();

    // Init Settings
        for (; st.hasMoreTokens() && !(option = st.nextToken()).startsWith("//"); ) {

            if (option.equals("-power")) {
                powerOn = true;
            } else
            if (option.equals("-clear")) {
                clearOnBoot = true;
            } else
            if (option.equals("-debug")) {
                // 受け付けるが何もしない
            } else

            if (option.startsWith("-smooth")) {
                // Matched by prefix, so the whole option text, suffix included, goes to
                // Log.getInt.
                smoothScaler.select(Log.getInt(option));
            } else
            if (option.startsWith("-boot")) {
                Log.parseValues(option, bootValues);
            } else
            if (option.startsWith("-test")) {

                Log.parseValues(option, testValues);
            } else

            if (option.startsWith("-doubler")) {
                doublerSetting.select(Log.getInt(option));
            } else
            if (option.equals("-noise")) {
                noiseEnabled = true;
            } else

            if (option.startsWith("-typer")) {
                typingSpeedSetting.select(Log.getInt(option));
            } else
            if (option.startsWith("-trace")) {
                traceSetting.select(Log.getInt(option));
            } else {
                // Every option not matched above, including text this class does not know, goes to
                // the subclass.
                applyOption(option);
                }
            }
        }
    /**
     * Called at the start of every OPTION line, before any of its options are applied.
     */
    protected abstract void resetOptions();
    /**
     * Receives each OPTION field that parseOption itself does not recognise.
     */
    protected abstract void applyOption(final String token);

    /**
     * Receives non-dash lines that no built-in tag matched. Returning false passes the token on to
     * the image lookup, and a thrown CmuException ends reading of the script.
     */
    protected abstract boolean handleCommand(final String token, final StringTokenizer st) throws CmuException, IOException;
                    /**
                     * Returning -1 means the token names no image, and the line is ignored.
                     */
                    public int indexOfImage(final String token) {
        return -1;
    }

    /**
     * Called by loadScript once reading has ended.
     */
    protected abstract void close();

    /**
     * 数値リストを読み込み、添字で選んだテーブルにセットする。
     * @param key Commandタグ
     * @param st Values
     * @param tables Tables
     */
    private void parseIndexedTable(final String key, final StringTokenizer st, final int[][] tables) {
        // Rows outside 0 to tables.length - 1 are skipped without error. Only the first field
        // after the key is used as the list.
        final int n = Log.parseIndex(key);
        if ((n < 0) || (n >= tables.length)) {
            return;
                    }
        String list;
        if (st.hasMoreTokens()) {
            if (!(list = st.nextToken()).startsWith("//"));
            else list = "-1";
        } else {
            list = "-1";
        }
        parseValueList(tables[n], list);
    }

    /**
     * カンマ区切りの数値リストを読み込み、配列に格納する。１個目で全体を埋めてから、続く値を先頭から格納する。
     * @param dest コピー先
     * @param list カンマ区切りの数値リスト
     */
    private void parseValueList(final int[] dest, final String list) {
        // The true flag makes the commas come back as tokens, so an empty field can be told apart
        // from a missing one.
        StringTokenizer st2 = new StringTokenizer(list, ",", true);
        String v;
        if (st2.hasMoreTokens()) {
            if (!(v = st2.nextToken()).startsWith("//"));
            else v = "-1";
        } else {
            v = "-1";
        }
        // A list starting with a comma has an empty first item. That comma is not skipped again,
        // so the loop below sees the next item directly.
        if (v.equals(",")) { v = "-1"; }// Commaだけの空項目
        else {
            // A blank or spaces-only first item counts as -1. The comma after it is consumed so
            // the loop starts at the next value.
            if ((v = v.trim()).equals("")) { v = "-1"; }
            if (st2.hasMoreTokens()) st2.nextToken();// 区切りのカンマを読み飛ばす
                        }

        // The first value fills the whole row. Later values overwrite from index 0 onward. For
        // example "5,7,8" into four cells gives select(7), select(8), select(5), select(5), and in
        // "5,,7" the empty field keeps cell 0 at select(5).
        final int value = mainScaler.select(Integer.parseInt(v));
        for (int i = 0; i < dest.length; i++) {
            dest[i] = value;
                    }
        int index = 0;
        while (st2.hasMoreTokens()) {
            if (!(v = st2.nextToken()).startsWith("//")) {
                if (!v.equals(",")) {
                    if ((v = v.trim()).equals("")) { v = "-1"; }
                    dest[index] = mainScaler.select(Integer.parseInt(v));
                    if (st2.hasMoreTokens()) st2.nextToken();// 区切りのカンマを読み飛ばす
                }
                index++;
                // Values beyond dest.length are ignored.
                if (index == dest.length) { break; }
            } else {
                break;
            }
        }
    }
}
