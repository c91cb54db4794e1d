package hal8999.emu.config;

import hal8999.emu.EmulatorConfig;
import hal8999.util.ChoiceList;
import hal8999.util.CmuException;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * 機種別の設定の基底クラス: 画面の大きさと拡張スロット(BUS/OPT/PRN)の選択を持つ。
 */
public abstract class MachineConfig extends EmulatorConfig
{
    /** 画面のドット数 */
    public int displayWidth, displayHeight;
    /** BoardConfig が用意するスロット BUS/OPT/PRN の欄(選択は busChoices/optChoices/prnChoices から読まれる) */
    public String[] slotNames;
    public int[] slotIndices;
    /** MODE 行の値 */
    public ChoiceList modeChoices;

    /**
     * @param cmd 設定ファイル
     * @param tag ログ用タグ文字列
     * @param defaultScript 既定の設定ファイル名
     */
    protected MachineConfig(final File cmd, final String tag, final String defaultScript) {
        super(cmd, tag);
    }

    /**
     * 読み込みの後に呼ばれる。スロットの選択は busChoices/optChoices/prnChoices のまま使われ、写すものはない。
     */
    protected void applySettings() {
    }

    /**
     * No command is recognized at this level. Returning false leaves the token unhandled.
     */
    protected boolean handleCommand(final String token, final StringTokenizer st) throws CmuException, IOException {
        return false;
    }

    /**
     * No options to apply or reset and nothing to release here.
     */
    protected void applyOption(final String token) {
    }

    protected void resetOptions() {
    }

    protected void close() {
    }
}
