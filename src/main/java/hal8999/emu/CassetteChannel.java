/*
 * Drives one cassette deck for both playback and recording. A tape track is opened through
 * TapeOpener, and each byte passes through read, which redraws a spinner and logs file and block
 * changes from the track's status bits. Recording appends bytes to the file chosen by openRecord,
 * which is opened on the first write. Playback and recording share counter and frameIx, so the
 * spinner rate depends on which mask last advanced the counter. configure must run before loading
 * or logging, because it builds every title and prefix.
 */
package hal8999.emu;

import hal8999.cassette.CmuWriter;
import hal8999.cassette.TapeOpener;
import hal8999.cassette.ToneTiming;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class CassetteChannel {

	private final int COUNTER_MASK;
	private final int REC_COUNT_MASK;

	private final int WRITE_MASK;

	private static String[] SPINNER = {
			"[*___*] ",
			"[* __*] ",
			"[*_ _*] ",
			"[*__ *] "};
	private static String[] WRITE_SPINNER = {
			"[*___*] *REC",
			"[* __*] *REC",
			"[*_ _*] *REC",
			"[*__ *] *REC"};


// 再生・記録 再生・記録 再生・記録 再生・記録 再生・記録 再生・記録 再生・記録 再生・記録

	private final String label;
	protected CmuWriter track;
	protected String recordPath;

	private String tag, shortTag;
	private String monitorTitle;
	private String fileName;

	private String playerTitle, recorderTitle,
		playPrefix, stopPrefix, recordPrefix;

	protected ToneTiming format;
	private int formatCode;

	private boolean running;
	public boolean paused;
	private boolean pauseAtEachFile;


// 再生

	// コンストラクタ
	public CassetteChannel (EmulatorConfig config, int type) {
		// Supplies default masks, and type becomes the format code that is passed to TapeOpener
		// when a format is set.
		this(config,
				12,
				0x3fff,
				0x000f,
				-1);
	}
	// countMask と recMask は使われず、既定のマスクが常に設定される
	public CassetteChannel (EmulatorConfig config,
				int type, int countMask, int recMask, int writeMask) {
		this.label = config.configName;
		formatCode = type;
		COUNTER_MASK = 0x3fff;
		REC_COUNT_MASK = 0x000f;
		// A write mask of -1 keeps every bit of the content, so RandomAccessFile.write stores its
		// low eight bits.
		WRITE_MASK = writeMask;
	}
	public final void configure (EmulatorConfig config, int cmtId) {
		pauseAtEachFile = config.tapePauses[cmtId];
		// The pause setting is read with the zero-based index, and the labels then use it
		// one-based, so index 0 yields "CMT #1 [PLAYER]".
		cmtId++;
		playerTitle = new StringBuffer("CMT #").append(cmtId).append(" [PLAYER]").toString();
		recorderTitle = new StringBuffer("CMT #").append(cmtId).append(" [RECORDER]").toString();
		playPrefix = new StringBuffer("CMT[").append(cmtId).append("] [> ").toString();
		stopPrefix = new StringBuffer("CMT[").append(cmtId).append("] [] ").toString();
		recordPrefix = new StringBuffer("CMT[").append(cmtId).append("] *REC").toString();
		shortTag = new StringBuffer("#").append(cmtId).toString();
		tag = shortTag;
		monitorTitle = new StringBuffer("CMT").append(tag).append(" Monitor").toString();
	}

	// リセット
	public void reset () {
		if(running && track != null) {refreshProgress();}
	}

	// 起動・打切
	public final void setRunning (boolean on) {
		// Repeated calls with the same state do nothing, so stop handling and closing happen once
		// per transition.
		if(on == running) {return;}

		running = on;
		if(on) {
			logStart();
			counter = frameIx = 0;
			return;
		}
		Log.status(0, "            ", false);
		if(track != null) {
			// The result of stopPlayback picks the log line: a positive value counts skipped
			// bytes, zero only refreshes the status, and a negative value is a progress
			// percentage.
			int rest = track.stopPlayback();
			if(rest > 0) {
				logLine(lastTagName, "<skip:" + rest + "byte>");
				refreshStatus();} else
			if(rest == 0) {
				refreshStatus();} else
			if(rest < 0) {
				logProgress(-rest);
			}
		}
		// Closes only the record file, and the play track stays loaded.
		close();
	}
	public void logStart () {
		Log.status(0, "[*___*]     ", false);
	}

	// ファイル開閉
	public File load (File file, int count) {
		return loadTrack(file, count);
	}
	protected final File loadTrack (File file, int count) {
		// Remembered so that a cleared name is shown only when a file was loaded before.
		boolean hadFile = fileName != null;
		close();
		track = null; fileName = null;

		if(file == null) {
			if(hadFile) {Log.showFileName(playerTitle, null);}
			return null;
		}

		File openFile = Log.selectLoadFile(playerTitle, file);
		if(openFile.isDirectory()) {return openFile;}

		try {
			if(format == null) {
				track = TapeOpener.open(openFile, count, label);
			} else {
				track = TapeOpener.openFormatted(openFile, count, label, format, formatCode);
			}
		} catch (CmuException e) {
		    track = null;
			Log.error(playerTitle, e);
			// On a format error the track stays null, and Log.fallbackFile decides what is
			// returned.
			return Log.fallbackFile(openFile);
		}

		fileName = openFile.getName();
		Log.showFileName(playerTitle, fileName);
		// A pause already in effect is kept, and otherwise the pause follows the per-file pause
		// flag.
		setPaused(pauseAtEachFile || paused);
		Log.print(Log.prefixLines(track.getDescription(), ": "));
		Log.print("\n");
		refreshStatus();

		return openFile;
	}

	// ファイルズレ
	public final void shiftFile (int diff) {
	    if(track == null) {return;}

	    // A negative diff goes back a file, zero restarts the current one, and a positive diff
	    // skips forward.
	    if(diff < 0) {
	        track.previousFile();} else
	    if(diff == 0) {
	    	track.restartFile();} else {
	    	track.skipFiles(diff);
	    }
	    refreshStatus();
	}

	// ステータス
	public final void togglePause () {
		if(track == null) {return;}

		setPaused(!paused);
		refreshProgress();
	}
	private void setPaused (boolean on) {
		paused = on;
	}
	private void refreshStatus () {
		int status = track.getStatus();
		// Status bit 0x20 starts a new file header, any bit of 0xbc (which includes 0x20)
		// reapplies the pause rule, and bit 1 logs the block number with the current tag.
		if(status == 0) {return;}

		if((status & 0x20) > 0) {
			setPaused(pauseAtEachFile || paused);
			Log.println("------------------------------------------------");

			logLine("#" +  Log.pad(' ', track.getFileNumber(), 3), track.getFileTitle());
			String key = track.getKeymapName();
			if(key != null) {Log.message(": *KEY", key);}
			String panel = track.getPanelName();
			if(panel != null) {Log.message(": *PNL", panel);}
			String comment = track.getComment();
			if(comment != null) {
				Log.println(Log.prefixLines(comment, ": "));
			}
		}
		if((status & 0xbc) > 0) {
			setPaused(pauseAtEachFile || paused);
		}
		if((status & 1) > 0) {
			logLine(Log.pad('0', track.getBlockNumber(), 4), track.getCurrentTag());
		}
		// Zeroing the counter makes the next read redraw the spinner at once.
		counter = 0;
	}

// ログ
	private void logLine (String tagName, String line) {
		// Kept so that refreshProgress can repeat the last line when no progress is known.
		lastTagName = tagName;
		lastTagLine = line;
		if(paused) {
			Log.message(stopPrefix + tagName, line);} else {
			Log.message(playPrefix + tagName, line);
		}
	}
	private void logProgress (int percent) {
		logLine(formatPercent(percent), track.getCurrentTag());
	}
	private void refreshProgress () {
		int progress = track.getProgress();
		// A progress of zero or less repeats the last logged line instead.
		if(progress > 0) {
			logProgress(progress);} else {
			logLine(lastTagName, lastTagLine);
		}
	}
	private static String formatPercent (int percent) {
		// 999 marks an unknown percentage, and other values go through Log.pad with width 3 and
		// get a '%' suffix.
		if(percent == 999) {
			return "---%";}

		return Log.pad(' ', percent, 3) + '%';
	}

// 履歴表示
	private int frameIx;
	private String lastTagName, lastTagLine;
	private int counter;

	public final String[] getNames () {
		if(track == null) {return null;}
		return track.getFileNames();
	}
	protected final int read (int content) {
		// The spinner advances only when counter wraps to 0, which is once every 16384 reads with
		// the 0x3fff mask, and frameIx cycles from 0 to 3.
		if(counter == 0) {
			Log.status(
				0,
				SPINNER[frameIx] + formatPercent(track.getProgress()),
				false);
			frameIx = (frameIx + 1) & 3;
		}
		counter = (counter + 1) & COUNTER_MASK;
		// Status is checked on every byte so that file and block changes are logged as the track
		// reaches them.
		refreshStatus();
		return content;
	}


// 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音 録音

	// ファイル開閉
	public final File openRecord (File file) {
		boolean hadFile = recordPath != null;
		close();
		recordPath = null;

		if(file == null) {
			if(hadFile) {Log.showFileName(recorderTitle, null);}
			return null;
		}

		File openFile = Log.selectSaveFile(recorderTitle, file);
		if(openFile.isDirectory()) {return openFile;}

		recordPath = openFile.getPath();
		Log.showFileName(recorderTitle, recordPath);
		return openFile;
	}

	// 書き込み
	private RandomAccessFile recordFile;
	public final void write (int content) {
		if(recordPath == null) {return;}
		try {
			// The file is opened on the first byte and positioned at its end, so recording appends
			// to any existing content.
			if(recordFile == null) {
				recordFile = new RandomAccessFile(recordPath, "rw");
				recordFile.seek(recordFile.length());
				Log.message(recordPrefix, recordPath);
			}
			recordFile.write(content & WRITE_MASK);
			if(counter == 0) {
				Log.status(0, WRITE_SPINNER[frameIx], false);
				frameIx = (frameIx + 1) & 3;
			}
			// With the 0x000f mask the record spinner advances every 16 bytes.
			counter = (counter + 1) & REC_COUNT_MASK;
		} catch (IOException e) {
			Log.ioError(recorderTitle, e);
		}
	}

	// ファイル閉鎖
	public final void close () {
		if(recordFile == null) {return;}
		try {
			recordFile.close();
			recordFile = null;
			Log.clearMessage(recordPrefix);
		} catch (IOException e) {
			Log.ioError(recorderTitle, e);
		}
	}


// ファイル名 タグ

	// ファイル名
	public final String getFileName (boolean recorder) {
		if(recorder) {
			if(recordPath == null) {return null;}
			return new File(recordPath).getName();
		}
		if(track == null) {return null;}
		return new File(fileName).getName();
	}

	// 情報取得
	public final String getKeymapName () {
	    if(track == null) {return null;}
	    return track.getKeymapName();
	}
	public final String getPanelName () {
	    if(track == null) {return null;}
	    return track.getPanelName();
	}

	// モニタ時のCassette Messageの既定動作フラグ
	public final boolean togglePauseAtEachFile () {
		pauseAtEachFile = !pauseAtEachFile;
		// Resetting counter makes the next read redraw the spinner.
		counter = 0;
		return pauseAtEachFile;
	}
	// ログ用タグ
	public final String getTag (boolean fullForm) {
		return fullForm? tag : shortTag;
	}
	// モニター窓 タイトル
	public final String getMonitorTitle () {
		return monitorTitle;
	}

}
