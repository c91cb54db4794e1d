/*
 * Turns a file into a filled CmuWriter, choosing the converter by the lowercase extension. A .cas
 * script goes straight to CasScriptConverter; every other type first gets a title entry equal to
 * the file name, and an unrecognised extension goes to exportDat. There are also helpers for
 * building block tags from the first bytes of a block.
 */
package hal8999.cassette;

import hal8999.c80.ins8060.KeyController;
import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.util.CmuException;
import hal8999.util.Log;
import t88.T88Reader;

import java.io.File;

/*******************************************************************************

				Tape Opener

		ファイルを拡張子で変換してテープ (CmuWriter) を作る
		.cas はテープスクリプト、それ以外はスクリプトのファイル名行と同じ扱い

*******************************************************************************/

public final class TapeOpener {

	private TapeOpener() {
	}



	public static CmuWriter open(File file, int count, String key) throws CmuException {
		// Passes no tone table and a default mode word of -1.
		return openFormatted(file, count, key, null, -1);
	}

	/*-------------------------------------------------------*/
	/**
	*	@param	file		テープファイル
	*	@param	count		再生回数
	*	@param	key			CONFIG 名 (*KEY の選択)
	*	@param	format		デッキのトーン表
	*	@param	formatCode	既定のモード語
	*/
	/*-------------------------------------------------------*/
	public static CmuWriter openFormatted(File file, int count, String key,
			ToneTiming format, int formatCode) throws CmuException {
		CmuWriter track = new CmuWriter(format, formatCode, count);
		// Lowercasing lets ".BAS" and ".bas" match alike.
		String name = file.getName().toLowerCase();

		if (name.endsWith(".cas")) {
			CasScriptConverter.convert(track, file, key);
			return track;
		}
		track.writeTitle(file.getName());
		if (name.endsWith(".bin")) {
			TapeFileExporter.exportBin(track, file, -1, -1, -1, null);
		} else if (name.endsWith(".bas")) {
			// Starts at the beginning, with no name and no REM line, and converts line endings.
			BasicWriter.write(track, file, -1, null, -1, false);
		} else if (name.endsWith(".cmu")) {
			KeyController.writeCmuFile(track, file, -1, -1, null);
		} else if (name.endsWith(".n80")) {
			N80Writer.write(track, file);
		} else if (name.endsWith(".tk8")) {
			TapeFileExporter.exportTk8(track, file);
		} else if (name.endsWith(".t88")) {
			T88Reader.readFile(track, file, -1, -1);
		} else {
			TapeFileExporter.exportDat(track, file, -1, -1);
		}
		return track;
	}

	// 作業バッファ : [0] はブロック先頭のバイト
	public static int[][] createBuffers() {
		// One row of 16 entries.
		return new int[1][16];
	}

	// ブロックのタグ : [name] 長さ : 先頭バイト
	public static String makeBlockTag(int[][] buffers, int headLength, int length, int mode, String name) {
		StringBuffer sb = new StringBuffer(CmuWriter.encodeCount(length));
		// At most 8 head bytes are shown, and never more than headLength; for example, "256 bytes
		// : 3E 00" goes inside the name tag.
		for (int i = 0; i < headLength && i < 8; i++) {
			sb.append((i == 0) ? " : " : " ").append(Log.hex(buffers[0][i], 1));
		}
		return CmuWriter.makeTag(name, mode, sb.toString());
	}
}
