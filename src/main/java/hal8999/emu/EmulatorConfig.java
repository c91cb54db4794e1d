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
    public ChoiceList mainScaler = SoundInterface.createOptions(0);
        public int baseClock;
        public int boardType;
        private File workDir;

        protected final String logTag;
                        protected final String appDir;

                        public File dumpDir;
                        public int[][][] indexedTables;
                        public int bankCount;
                        public int stateVersion;

    public long[] imageOffsets;

    public String[] imageNames;
    private String[] imageFlags;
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
    public int smoothMode = 2;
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
                        public ChoiceList autoFireSetting;
    /**
     * コメントファイルパス
     */
                        public File[] tapeFiles;
    /**
     * -CMT:1/-CMT:3 の回数指定
     */        
    public int[] tapePlayCounts = { 1, 1 };

    public boolean[] tapePauses = { false, false };
                        public File printerFile;
    public File debugFile;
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
                        appDir = System.getProperty("user.dir");
                        workDir = new File(appDir);
        Log.info(logTag, "appPath = " + appDir);
        Log.info(logTag, configPath.getPath());

    // Capture, Currently is assumed as a directory only.
        pngDir = new File(appDir, "./_png");
        if (pngDir.isFile()) {
            pngDir = pngDir.getParentFile();
        }

    // Color File Path
                        displayFiles = new File[] { new File(appDir, "./display/default.rgb"), null, };
                        keyboardFiles = new File[] { new File(appDir, "./keyboard/default.key"), workDir, workDir, null, null, workDir, };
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
        optTagPrefix = optTag + ":";
        prnTagPrefix = prnTag + ":";

        imageOffsets = new long[imageNames.length];
        imageFlags = new String[imageNames.length];

                            File tempPath;

                            int lineNo = 0;
                            BufferedReader in = null;
                            String comment = null;

        try {
            displayFiles[0] = displayFiles[0].getCanonicalFile();
            if (displayFiles[1] != null) {
                displayFiles[1] = displayFiles[1].getCanonicalFile();
            }

            // Table Default
                int defaultColor = mainScaler.defaultValue;
            for (int i = 0; i < indexedTables.length; i++) {
                for (int j = 0; j < indexedTables[i].length; j++) {
                    for (int k = 0; k < indexedTables[i][j].length; k++) {
                        indexedTables[i][j][k] = defaultColor;
                    }
                }
            }

            // Defaults
            final String[] defaultNames = new String[imageNames.length];
            for (int i = 0; i < imageNames.length; i++) {
                defaultNames[i] = imageNames[i];
            }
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
            final String[] defaultNames2 = new String[] { configName, systemName };
            final int[]    defaultNumbers = new int[] { soundSettings[0], soundSettings[1], soundSettings[2] };

            // Read Setting
            for (in = Log.openReader(configLocation); (comment = in.readLine()) != null; ) {
                lineNo++;
                if (comment.length() == 0) {
                    continue;
                }
            // Init TAG
                final StringTokenizer st = new StringTokenizer(comment, "\t");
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
                    String v = null;
                    tempPath = null;
                    int count = 1;

                    if (st.hasMoreTokens()) {
                        String arg = st.nextToken();
                        if (!arg.startsWith("//")) {
                        if (arg.startsWith("*")) {
                            v = arg;
                            if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                                tempPath = Log.toFile(appDir, arg);
                                if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                                    count = Integer.parseInt(arg);
                                }
                            }
                        } else {
                            tempPath = Log.toFile(appDir, arg);
                            if (st.hasMoreTokens() && !(arg = st.nextToken()).startsWith("//")) {
                            if (arg.startsWith("*")) v = arg;
                            else {
                                count = Integer.parseInt(arg);
                                if (st.hasMoreTokens()) {
                                    if (!(arg = st.nextToken()).startsWith("//")) {
                                        if (arg.startsWith("*")) v = arg;
                                    }
                                }
                            }
                            }
                        }
                        }
                    }

                    if (!handleOption(command, v, tempPath)) {

                        if (command.equals("-KEY")) {
                            keyboardFiles[0] = (tempPath == null) ? defaultFiles[0] : tempPath;
                        } else
                        if (command.equals("-PNL")) {
                            keyboardFiles[1] = (tempPath == null) ? defaultFiles[1] : tempPath;
                        } else
                        if (command.equals("-INP")) {
                            keyboardFiles[2] = (tempPath == null) ? defaultFiles[2] : tempPath;
                        } else
                        if (command.equals("-MOD")) {
                            keyboardFiles[5] = (tempPath == null) ? defaultFiles[13] : tempPath;
                        } else

                        if (command.equals("-CMT:2")) {
                            tapeFiles[1] = (tempPath == null) ? defaultFiles[4] : tempPath;
                        } else
                        if (command.equals("-CMT:4")) {
                            tapeFiles[3] = (tempPath == null) ? defaultFiles[6] : tempPath;
                        } else
                        if (command.equals("-CRT:1")) {
                            displayFiles[0] = (tempPath == null) ? defaultFiles[7] : tempPath;
                        } else
                        if (command.equals("-CRT:2")) {
                            displayFiles[1] = (tempPath == null) ? defaultFiles[8] : tempPath;
                        } else

                        if (command.equals("-PRN")) {
                            printerFile = (tempPath == null) ? defaultFiles[9] : tempPath;
                        } else
                        if (command.equals("-DBG")) {
                            debugFile = (tempPath == null) ? defaultFiles[12] : tempPath;
                        } else

                        if (command.equals("-CMT:1")) {
                            tapeFiles[0] = (tempPath == null) ? defaultFiles[3] : tempPath;
                            tapePlayCounts[0] = (count <= 0) ? 1 : count;
                            if (v != null) {
                                if (v.indexOf("pause") != -1) {
                                    tapePauses[0] = true;
                                }
                            }
                        } else
                        if (command.equals("-CMT:3")) {
                            tapeFiles[2] = (tempPath == null) ? defaultFiles[5] : tempPath;
                            tapePlayCounts[1] = (count <= 0) ? 1 : count;
                            if (v != null) {
                                if (v.indexOf("pause") != -1) {
                                    tapePauses[1] = true;
                                }
                            }
                        } else
                        if (command.equals("-PNG")) {
                            if (tempPath == null) {
                                pngDir = defaultFiles[10];
                            } else
                            if (tempPath.isFile()) {
                                pngDir = tempPath.getParentFile();
                            } else {
                                pngDir = tempPath;
                            }
                        } else
                        if (command.equals("-DMP")) {
                            if (tempPath == null) {
                                dumpDir = defaultFiles[11];
                            } else
                            if (tempPath.isFile()) {
                                dumpDir = tempPath.getParentFile();
                            } else {
                                dumpDir = tempPath;
                            }
                        }
                    }
                } else
                if (token.equals("OPTION")) {
                    parseOption(st);
                } else
                if (token.equals("CONFIG")) {
                    if (st.hasMoreTokens()) {
                        if (!(value = st.nextToken()).startsWith("//")) {
                            configName = value;
                        } else {
                            configName = defaultNames2[0];
                        }
                    } else {
                        configName = defaultNames2[0];
                    }
                } else
                if (token.equals("SYSTEM")) {
                    if (st.hasMoreTokens()) {
                        if (!(value = st.nextToken()).startsWith("//")) {
                            systemName = value;
                        } else {
                            systemName = defaultNames2[1];
                        }
                    } else {
                        systemName = defaultNames2[1];
                    }
                } else
                if (token.equals("SOUND")) {
                    for (int i = 0; i < soundSettings.length; i++) {
                        if (st.hasMoreTokens()) {
                            if (!(value = st.nextToken()).startsWith("//")) {
                                soundSettings[i] = Integer.parseInt(value);
                            } else {
                                soundSettings[i] = defaultNumbers[i];
                            }
                        } else {
                            soundSettings[i] = defaultNumbers[i];
                        }
                    }
                } else
                if (token.equals("Patch")) {
                    loadPatchFile(st, 0);
                } else
                if (token.startsWith("Patch.")) {
                    parseSmoothSilent(token, st, 6);
                } else
                if (token.equals("SYS")) {
                    if (st.hasMoreTokens()) {
                        if (!(value = st.nextToken()).startsWith("//"));
                        else value = "-1";
                    } else {
                        value = "-1";
                    }
                    parseColorList(indexedTables[0][0], value);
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
                        imageNames[index] = defaultNames[index];
                        imageOffsets[index] = 0;
                        imageFlags[index] = null;
                    }
                    }
                }
            }

        } catch (IOException e) {
            Log.errorAt(null, e, "Line(" + lineNo + ") : " + (comment == null ? "" : comment.trim()));
        } catch (NumberFormatException e) {
            Log.errorAt(null, e, "Line(" + lineNo + ") : " + (comment == null ? "" : comment.trim()));
        } catch (CmuException e) {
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
        close();
    }

    protected final String readToken(final StringTokenizer st) throws IOException {
                        if (st.hasMoreTokens()) {
                            final String s = st.nextToken();
                            if (!s.startsWith("//")) {
                                return Log.toPath(appDir, s);
            }
        }
        return null;
    }
                    private void loadPatchFile(final StringTokenizer st, final int level) throws CmuException, IOException {
        final String name = readToken(st);
        if (name == null) return;
        final File tempPath = new File(name);

        int lineNo = 0;
        BufferedReader in = null;
        String comment = null;

        try {
            for (in = Log.openReader(tempPath); (comment = in.readLine()) != null; ) {
                lineNo++;
                if (comment.length() == 0) {
                    continue;
                }

            // Init TAG
                final StringTokenizer st2 = new StringTokenizer(comment, "\t");
                if (!st2.hasMoreTokens()) {
                    continue;
                }
                final String token = st2.nextToken();
                if (token.startsWith("//")) {
                        continue;
                    }

                switch (level) {
                case 0:         {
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
            throw new CmuException(e, "Line(" + lineNo + ") : " + comment.trim(), tempPath);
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

    private void parseSmoothSilent(final String token, final StringTokenizer st2, final int index) {
        final int tLen = token.length();
        int nn;
        //SMOOTH
        if ((nn = token.indexOf("SMOOTH", index)) == index &&
                        (tLen - nn) == 6) {
            if (st2.hasMoreTokens()) {
                String t = st2.nextToken();
                if (!t.startsWith("//")) {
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
        if ((nn = token.indexOf("SILENT", index)) == index &&
                (tLen - nn) == 6) {
            if (st2.hasMoreTokens()) {
                String t = st2.nextToken();
                if (!t.startsWith("//")) {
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
    protected boolean handleOption(final String token, final String token2, final File v) {
        return false;
    }

    /**
     * @param st OPTION 行の残りのトークン
     */
    private void parseOption(final StringTokenizer st) {
        String comment = null;

    // Init
        powerOn = false;
                        clearOnBoot = false;
                        noiseEnabled = false;
                        Arrays.fill(bootValues, 0);
                        Arrays.fill(testValues, -1);
        resetOptions();

    // Init Settings
        for (; st.hasMoreTokens() && !(comment = st.nextToken()).startsWith("//"); ) {

            if (comment.equals("-power")) {
                powerOn = true;
            } else
            if (comment.equals("-clear")) {
                clearOnBoot = true;
            } else
            if (comment.equals("-debug")) {
                // 受け付けるが何もしない
            } else

            if (comment.startsWith("-smooth")) {
                smoothScaler.select(Log.getInt(comment));
            } else
            if (comment.startsWith("-boot")) {
                Log.parseValues(comment, bootValues);
            } else
            if (comment.startsWith("-test")) {

                Log.parseValues(comment, testValues);
            } else

            if (comment.startsWith("-doubler")) {
                doublerSetting.select(Log.getInt(comment));
            } else
            if (comment.equals("-noise")) {
                noiseEnabled = true;
            } else

            if (comment.startsWith("-typer")) {
                typingSpeedSetting.select(Log.getInt(comment));
            } else
            if (comment.startsWith("-trace")) {
                traceSetting.select(Log.getInt(comment));
            } else {
                applyOption(comment);
                }
            }
        }
    protected abstract void resetOptions();
    protected abstract void applyOption(final String token);

    protected abstract boolean handleCommand(final String token, final StringTokenizer st) throws CmuException, IOException;
                    public int indexOfImage(final String token) {
        return -1;
    }

    protected abstract void close();

    /**
     * 数値リストを読み込み、添字で選んだテーブルにセットする。
     * @param key Commandタグ
     * @param st Values
     * @param colorTable Tables
     */
    private void parseIndexedTable(final String key, final StringTokenizer st, final int[][] colorTable) {
        final int n = Log.parseIndex(key);
        if ((n < 0) || (n >= colorTable.length)) {
            return;
                    }
        String comment;
        if (st.hasMoreTokens()) {
            if (!(comment = st.nextToken()).startsWith("//"));
            else comment = "-1";
        } else {
            comment = "-1";
        }
        parseColorList(colorTable[n], comment);
    }

    /**
     * カンマ区切りの数値リストを読み込み、配列に格納する。１個目で全体を埋めてから、続く値を先頭から格納する。
     * @param dest コピー先
     * @param comment カンマ区切りの数値リスト
     */
    private void parseColorList(final int[] dest, final String comment) {
        StringTokenizer st2 = new StringTokenizer(comment, ",", true);
        String v;
        if (st2.hasMoreTokens()) {
            if (!(v = st2.nextToken()).startsWith("//"));
            else v = "-1";
        } else {
            v = "-1";
        }
        if (v.equals(",")) { v = "-1"; }// Commaだけの空項目
        else {
            if ((v = v.trim()).equals("")) { v = "-1"; }
            if (st2.hasMoreTokens()) st2.nextToken();// 区切りのカンマを読み飛ばす
                        }

        final int value = mainScaler.select(Integer.parseInt(v));
        for (int i = 0; i < dest.length; i++) {
            dest[i] = value;
                    }
        int q = 0;
        while (st2.hasMoreTokens()) {
            if (!(v = st2.nextToken()).startsWith("//")) {
                if (!v.equals(",")) {
                    if ((v = v.trim()).equals("")) { v = "-1"; }
                    dest[q] = mainScaler.select(Integer.parseInt(v));
                    if (st2.hasMoreTokens()) st2.nextToken();// 区切りのカンマを読み飛ばす
                }
                q++;
                if (q == dest.length) { break; }
            } else {
                break;
            }
        }
    }
}
