/*
 * Static helpers shared across the emulator: hex and padding formatting, option-token parsing, and
 * conversion between characters and 8-bit machine codes through the charMap table built at class
 * load. They also cover path resolution with an optional AWT file dialog, text-encoding detection,
 * and console output, with info going to System.out and warnings and errors to System.err. A
 * directory returned from the file choosers means nothing was chosen, and failed produces one on
 * purpose. write keeps one shared trace file open and switches it when the log name changes.
 * status fills ten text slots that getStatus joins, and closeSession packs a stored range as start
 * | length << 16.
 */
package hal8999.util;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * コンソールへのログ出力と、各所で共用する文字列・ファイルのユーティリティ
 * 情報は System.out、警告とエラーは System.err に出力する。
 */
public final class Log {

	/**
	 * No instances; every member is static.
	 */
	private Log() {
	}

	/** 機械語コード → Unicode の変換表(未定義のコードは U+FFFD) */
	public static final String charMap;
	/** charMap と同じ表の配列形式 */
	public static final char[] codeChars = new char[256];
	/** キーボード用の変換表 */
	public static final String keyboardMap;

	private static final char UNMAPPED = '\uFFFD';

	static {
		// Codes not set below stay U+FFFD.
		Arrays.fill(codeChars, UNMAPPED);
		// Codes 0x00-0x7F map to the same code point.
		for (int i = 0; i < 0x80; i++)
			codeChars[i] = (char) i;
		// Codes 0xA1-0xDF map to half-width katakana from U+FF61 upward: 0xA1 gives U+FF61 and
		// 0xDF gives U+FF9F.
		for (int i = 0xA1; i <= 0xDF; i++)
			codeChars[i] = (char) (0xFF61 - 0xA1 + i);
		charMap = new String(codeChars);
		// The keyboard table is the same string.
		keyboardMap = charMap;
	}

	// ---- 16進・パディング ----

	/** 値の下位 n バイトを 2n 桁の大文字16進で返す */
	public static String hex(int v, int n) {
		// Each byte is two digits: hex(0x1A3, 1) is "A3" and hex(0x1A3, 2) is "01A3".
		return toHexDigits(v, n << 1);
	}

	public static String toHex(int v, int n) {
		return hex(v, n);
	}

	public static String formatHex(int v, int n) {
		return hex(v, n);
	}

	public static String toHexString(int v, int n) {
		return hex(v, n);
	}

	public static String formatNumber(int v, int n) {
		return hex(v, n);
	}

	/** 値の下位 digits 桁を大文字16進で返す */
	public static String toHexDigits(int v, int digits) {
		char[] c = new char[digits];
		// Digits fill from the right and >>> shifts in zeros, so higher digits are dropped and
		// negative values work: toHexDigits(-1, 4) is "FFFF".
		for (int i = digits - 1; i >= 0; i--, v >>>= 4)
			c[i] = Character.toUpperCase(Character.forDigit(v & 15, 16));
		return new String(c);
	}

	/** 値を1バイトの16進で空白区切りに並べる */
	public static String formatBytes(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "" : " ").append(hex(values[i], 1));
		return sb.toString();
	}

	/** 10進の値を fill で右寄せする */
	public static String pad(char fill, int v, int width) {
		// A width below the number's length adds nothing: pad('0', 7, 3) is "007" and pad('0',
		// 1234, 3) is "1234".
		return repeat(fill, width - Integer.toString(v).length()) + v;
	}

	public static String padLeft(char fill, int v, int width) {
		return pad(fill, v, width);
	}

	public static String padNumber(char fill, int v, int width) {
		return pad(fill, v, width);
	}

	/** 文字列の後ろを fill で width まで埋める */
	public static String pad(String s, char fill, int width) {
		return s + repeat(fill, width - s.length());
	}

	public static String padRight(String s, char fill, int width) {
		return pad(s, fill, width);
	}

	public static String repeat(char c, int n) {
		// Zero or negative n gives an empty string, which lets the pad methods pass negative
		// counts.
		return n <= 0 ? "" : String.valueOf(c).repeat(n);
	}

	/** 各行の先頭に prefix を付ける(末尾の改行なし) */
	public static String prefixLines(String text, String prefix) {
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps a trailing empty line, so "a\n" with prefix "> " becomes "> a\n> ";
		// both \r\n and \n split.
		for (String line : text.split("\r?\n", -1))
			sb.append(sb.length() == 0 ? "" : "\n").append(prefix).append(line);
		return sb.toString();
	}

	// ---- 配列 ----

	public static int[] growIntArray(int[] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	public static String[] growStringArray(String[] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	public static int[][] growIntTable(int[][] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	// ---- トークンの解析 ----

	/** "-name=値" または "-name値" の値の部分 */
	private static String valueOf(String token) {
		// Takes what follows '=' if present; otherwise it skips the leading run of '-' and
		// letters, so "-typer=500" and "-typer500" both give "500", and "-boot=0x41" gives "0x41".
		int i = token.indexOf('=') + 1;
		if (i == 0)
			while (i < token.length() && (token.charAt(i) == '-' || Character.isLetter(token.charAt(i))))
				i++;
		return token.substring(i).trim();
	}

	/** オプションの値(10進または 0x..) */
	public static int getInt(String token) {
		// Integer.decode also accepts # and a leading 0 as octal, and throws NumberFormatException
		// on text it cannot read.
		return Integer.decode(valueOf(token));
	}

	/** 最後の ':' の後ろの番号、無効なら -1 */
	public static int parseIndex(String key) {
		try {
			// "INIT:3" gives 3; without a colon the whole key is parsed, so "INIT" gives -1.
			return Integer.parseInt(key.substring(key.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** カンマ区切りの数値を dest に読む(値のない要素は元のまま) */
	public static void parseValues(String s, int[] dest) {
		// Empty items leave dest unchanged: "-boot=0x41,,3" read into three cells sets the first
		// and third, and items past dest's length are ignored.
		String[] items = valueOf(s).split(",", -1);
		for (int i = 0; i < dest.length && i < items.length; i++)
			if (items[i].trim().length() > 0)
				dest[i] = Integer.decode(items[i].trim());
	}

	public static int[] parseValues(String s, int n, int fill) {
		int[] dest = new int[n];
		// Cells with no item keep fill.
		Arrays.fill(dest, fill);
		parseValues(s, dest);
		return dest;
	}

	// ---- 文字コード ----

	/** 文字の機械語コード、無ければ 0x100 以上(下位16ビットは文字) */
	public static int charCode(String map, char ch) {
		// U+FFFD is never looked up, since it fills every undefined code; a character not found
		// gets bit 16 set, for example U+20AC becomes 0x120AC, which callers test with >= 0x100.
		int code = ch == UNMAPPED ? -1 : map.indexOf(ch);
		return (code >= 0 && code < 0x100) ? code : ch | 0x10000;
	}

	public static int lookupChar(String map, char ch) {
		return charCode(map, ch);
	}

	public static int convertChar(String map, char ch) {
		return charCode(map, ch);
	}

	public static boolean isPrintable(String map, int code) {
		if (code < 0 || code >= 0x100)
			return false;
		char c = map.charAt(code);
		// Control codes, DEL and undefined codes are not printable; codes outside 0..0xFF are
		// rejected before charAt.
		return c >= 0x20 && c != 0x7F && c != UNMAPPED;
	}

	/** 文字列を n 個のコードにする(残りは fill) */
	public static int[] toCodes(String s, int n, int fill) {
		int[] codes = new int[n];
		Arrays.fill(codes, fill);
		// Only the first n characters are converted; a shorter string leaves fill in the rest.
		for (int i = 0; i < n && i < s.length(); i++) {
			int c = charCode(charMap, s.charAt(i));
			// Any character without a code aborts the whole conversion.
			if (c >= 0x100)
				throw new NumberFormatException("Unknown CHR : " + s.charAt(i));
			codes[i] = c;
		}
		return codes;
	}

	/** コード列を最初の 0 の手前まで文字列にする */
	public static String fromCodes(int[] codes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < codes.length && codes[i] != 0; i++)
			sb.append(codeChars[codes[i] & 0xFF]);
		return sb.toString();
	}

	/** 全角英数・全角カナを、変換表にある形にする */
	public static String normalize(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Full-width U+FF01..U+FF5E shift down by 0xFEE0 to ASCII 0x21..0x7E, so U+FF21
			// becomes 'A'; the ideographic space becomes a plain space.
			if (c >= '\uFF01' && c <= '\uFF5E')
				c = (char) (c - 0xFEE0);
			else if (c == '\u3000')
				c = ' ';
			sb.append(c);
		}
		return toHalfWidthKana(sb.toString());
	}

	private static final String FULL_KANA =
			"。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";
	private static final String VOICED = "ガギグゲゴザジズゼゾダヂヅデドバビブベボ";
	private static final String SEMI_VOICED = "パピプペポ";
	private static final String VOICED_BASE = "カキクケコサシスセソタチツテトハヒフヘホ";

	private static String toHalfWidthKana(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k;
			// A kana at position k in FULL_KANA becomes U+FF61 + k, the same order as codes 0xA1
			// upward. A voiced kana becomes its base from VOICED_BASE at the same index followed
			// by U+FF9E, so ガ at index 0 becomes U+FF76 then U+FF9E. Semi-voiced kana use
			// VOICED_BASE from index 15, where the ハ row starts, followed by U+FF9F.
			if ((k = FULL_KANA.indexOf(c)) >= 0)
				sb.append((char) (0xFF61 + k));
			else if ((k = VOICED.indexOf(c)) >= 0)
				sb.append((char) (0xFF61 + FULL_KANA.indexOf(VOICED_BASE.charAt(k)))).append('\uFF9E');
			else if ((k = SEMI_VOICED.indexOf(c)) >= 0)
				sb.append((char) (0xFF61 + FULL_KANA.indexOf(VOICED_BASE.charAt(15 + k)))).append('\uFF9F');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	// ---- パスとファイル選択 ----

	/** 相対パスを dir からのパスにする */
	public static String resolvePath(String dir, String name) {
		// Absolute names are returned unchanged; relative ones are joined to dir.
		return new File(name).isAbsolute() ? name : new File(dir, name).getPath();
	}

	public static String toPath(String dir, String name) {
		return resolvePath(dir, name);
	}

	public static File resolveFile(String dir, String name) {
		return new File(resolvePath(dir, name));
	}

	public static File toFile(String dir, String name) {
		return resolveFile(dir, name);
	}

	/**
	 * 装置 title で読むファイルを決める。ディレクトリを返したときは何も選ばれていない。
	 * ディレクトリが渡され、ウィンドウがあればファイルダイアログを開く。
	 */
	public static File resolveFile(String title, File f) {
		return choose(title, f, FileDialog.LOAD);
	}

	public static File selectLoadFile(String title, File f) {
		return choose(title, f, FileDialog.LOAD);
	}

	public static File selectSaveFile(String title, File f) {
		return choose(title, f, FileDialog.SAVE);
	}

	public static File resolveOutputFile(String title, File f) {
		return choose(title, f, FileDialog.SAVE);
	}

	private static File choose(String title, File f, int mode) {
		// null stands for the current working directory.
		f = (f == null) ? new File("").getAbsoluteFile() : f.getAbsoluteFile();
		// Any path that is not a directory, whether or not it exists, is returned without a
		// dialog.
		if (!f.isDirectory())
			return f;
		Frame owner = null;
		// The last showing frame found owns the dialog; with no visible window the directory
		// itself is returned, meaning nothing was chosen.
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing())
				owner = frame;
		if (owner == null)
			return f;
		FileDialog dialog = new FileDialog(owner, title, mode);
		dialog.setDirectory(f.getPath());
		dialog.setVisible(true);
		// Cancelling leaves getFile null, and the directory is returned.
		File chosen = dialog.getFile() == null ? f : new File(dialog.getDirectory(), dialog.getFile());
		dialog.dispose();
		return chosen;
	}

	/** 読み込みに失敗したファイルの代わり(= 何も読まれていない) */
	public static File failed(File f) {
		// Returns the parent directory, or the file itself when it has none, so callers that test
		// isDirectory see that nothing was loaded.
		File parent = f.getAbsoluteFile().getParentFile();
		return parent != null ? parent : f.getAbsoluteFile();
	}

	public static File fallbackFile(File f) {
		return failed(f);
	}

	// ---- 読み込み ----

	public static BufferedReader openReader(File f) throws IOException {
		// Uses the platform's default charset.
		return new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	}

	public static BufferedReader openReader(File f, String charset) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(f), charset));
	}

	/** BOM の文字コード、無ければ null */
	public static String detectBom(File f) throws IOException {
		byte[] b = new byte[3];
		int n;
		try (FileInputStream in = new FileInputStream(f)) {
			n = in.read(b);
		}
		// Checks byte-order marks in the order UTF-8, UTF-16BE, UTF-16LE; a file shorter than a
		// mark cannot match it.
		if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		return null;
	}

	/** そのままのバイトで打てるなら null、そうでなければ読むための文字コード */
	public static String detectEncoding(File f) throws IOException {
		// Reads the whole file into memory.
		byte[] b = Files.readAllBytes(f.toPath());
		boolean high = false;
		for (byte x : b)
			high |= x < 0;
		// A file with no byte of 0x80 or above needs no conversion.
		if (!high)
			return null;
		try {
			// newDecoder reports malformed input as an exception, so reaching the return means the
			// bytes are valid UTF-8.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			// UTF-8 ではない
		}
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			// Any byte in 0x81-0x9F or 0xE0-0xFC, the Shift_JIS lead-byte ranges, selects
			// Windows-31J; a file whose high bytes all fall outside those ranges gives null.
			if ((c >= 0x81 && c <= 0x9F) || (c >= 0xE0 && c <= 0xFC))
				return "Windows-31J";
		}
		return null;
	}

	public static String encodingName(String charset) {
		return charset;
	}

	public static BufferedReader openTextReader(File f, String bom, String charset) throws IOException {
		// A BOM's charset wins over the one passed in.
		return openReader(f, bom != null ? bom : charset);
	}

	/** 先頭の U+FEFF を読み飛ばす */
	public static void prepareReader(BufferedReader r, String charset) throws IOException {
		// mark(1) lets the first character be pushed back when it is not a BOM.
		r.mark(1);
		if (r.read() != '\uFEFF')
			r.reset();
	}

	// ---- コンソール出力 ----

	private static String line(String tag, String text) {
		// A null tag prints the text alone; otherwise tag and text are joined by a tab.
		return tag == null ? text : tag + "\t" + text;
	}

	public static void info(String tag, String text) {
		System.out.println(line(tag, text));
	}

	public static void print(String tag, String text) {
		info(tag, text);
	}

	public static void logLine(String tag, String text) {
		info(tag, text);
	}

	public static void message(String tag, String text) {
		info(tag, text);
	}

	public static void logMessage(String tag, String text) {
		info(tag, text);
	}

	public static void printMessage(String tag, String text) {
		info(tag, text);
	}

	public static void showMessage(String tag, String text) {
		info(tag, text);
	}

	public static void debug(String tag, String text) {
		info(tag, text);
	}

	public static void clearMessage(String tag) {
		info(tag, "-");
	}

	public static void logFile(String tag, File f) {
		info(tag, f.getPath());
	}

	public static void logLoad(String tag, File f) {
		logFile(tag, f);
	}

	public static void logInput(String tag, File f) {
		logFile(tag, f);
	}

	public static void logFlag(String tag, boolean on) {
		info(tag, on ? "ON" : "OFF");
	}

	public static void print(String text) {
		System.out.print(text);
	}

	public static void println(String text) {
		System.out.println(text);
	}

	private static String logFileName;
	private static java.io.PrintWriter logFile;

	/** CPU のトレースログ logName (ファイル名、空ならコンソール) に1行書く */
	public static synchronized void write(String logName, String line) {
		// Null or empty names go to the console.
		if (logName == null || logName.isEmpty()) {
			System.out.println(line);
			return;
		}
		// A new name closes the previous file and opens the new one in append mode with
		// auto-flush; the method is synchronized because the writer and its name are shared
		// statics.
		if (!logName.equals(logFileName)) {
			if (logFile != null)
				logFile.close();
			logFileName = logName;
			try {
				logFile = new java.io.PrintWriter(new java.io.FileWriter(logName, true), true);
			} catch (IOException e) {
				// On failure the writer stays null while the name is kept, so lines for this name
				// are not written until another name is given.
				error(logName, e);
				logFile = null;
			}
		}
		if (logFile != null)
			logFile.println(line);
	}

	public static void warn(String tag, String text) {
		System.err.println(line(tag, text));
	}

	public static void warn(String tag, Throwable e) {
		warn(tag, e.toString());
	}

	public static void warnLine(String tag, String text, String where) {
		warn(tag, text);
		System.err.println(where);
	}

	public static void error(String tag, Throwable e) {
		// A CmuException shows its full text; other throwables use toString.
		System.err.println(line(tag, e instanceof CmuException ? ((CmuException) e).getFullText() : e.toString()));
	}

	public static void logError(String tag, IOException e) {
		error(tag, e);
	}

	public static void logCloseError(String tag, IOException e) {
		error(tag, e);
	}

	public static void ioError(String tag, IOException e) {
		error(tag, e);
	}

	public static void reportException(String tag, CmuException e) {
		error(tag, e);
	}

	public static void fileError(IOException e, File f) {
		error(f.getPath(), e);
	}

	public static void errorAt(String tag, Throwable e, String where) {
		error(tag, e);
		System.err.println(where);
	}

	public static void reportError(String tag, String text) {
		System.err.println(line(tag, text));
	}

	// ---- 状態表示 ----

	private static final String[] statusSlots = new String[10];

	/** 状態欄 slot の表示(コンソールでは log が true のときだけ出力する) */
	public static void status(int slot, String text, boolean log) {
		// slot must be 0..9; the stored text is trimmed and its tabs become spaces, while the
		// logged line keeps the text as given.
		statusSlots[slot] = text.trim().replace('\t', ' ');
		if (log)
			info(null, text);
	}

	/** 状態欄: 空でない欄を並べた1行 */
	public static String getStatus() {
		StringBuilder sb = new StringBuilder();
		// Non-empty slots are joined in slot order with two spaces.
		for (String s : statusSlots)
			if (s != null && !s.isEmpty())
				sb.append(sb.length() > 0 ? "  " : "").append(s);
		return sb.toString();
	}

	public static void status(int slot, String title, String text, boolean log) {
		// Title and text are joined by a tab first, which status then turns into a space in the
		// slot.
		status(slot, line(title, text), log);
	}

	public static void showStatus(int slot, String title, String text, boolean log) {
		status(slot, title, text, log);
	}

	/** 装置 title に付いたファイル名を記録する(null は無し) */
	public static void showFileName(String title, String name) {
		info(title, name == null ? "-" : name);
	}

	public static void storeFileName(String title, String name) {
		showFileName(title, name);
	}

	// ---- アセンブル結果の報告 ----

	public static void openSession(String tag, File source) {
		info(tag, source.getPath());
	}

	/** 範囲を報告し、「開いた範囲なし」(-1) を返す */
	public static int reportRange(String tag, int openRange, int end) {
		// A non-negative openRange is an open start and is marked "(not stored)"; a negative one
		// encodes a start as -2 - start, so -0x102 means 0x100. end is exclusive: start 0x100 with
		// end 0x110 prints 0100-010F.
		int start = openRange >= 0 ? openRange : -2 - openRange;
		info(tag, hex(start, 2) + "-" + hex(end - 1, 2) + (openRange >= 0 ? " (not stored)" : ""));
		return -1;
	}

	/** 格納範囲 start | length << 16 を返す */
	public static int closeSession(String tag, int lo, int hi) {
		// lo > hi means nothing was stored and yields 0; lo 0x100 and hi 0x102 give 3 << 16 |
		// 0x100 = 0x30100.
		if (lo > hi)
			return 0;
		return ((hi - lo + 1) << 16) | lo;
	}
}
