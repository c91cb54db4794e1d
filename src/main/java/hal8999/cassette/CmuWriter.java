/*
 * Keeps a tape built by converters and plays it back as samples. On the write side, writeTitle
 * opens a TapeFile; startBlock and write fill BLOCK items whose mode, lead and trailer come from
 * the current settings; and the tone and index calls append other items after closing the open
 * block. On the read side, read plays the current wave, and when its count runs out nextSegment
 * moves through the lead tone, one wave per framed bit, and the trailer. nextItem walks items and
 * files and repeats the tape count times, status gathers event bits until getStatus clears them,
 * and moveTo repositions playback at file boundaries.
 */
package hal8999.cassette;

import hal8999.util.Log;

import java.util.ArrayList;

/*******************************************************************************

				Tape Writer / Track

		変換器が書き込んだテープ(ファイル・ブロック・トーン)を保持し、
		デッキへは read() 1 回につき 1 サンプルずつ再生する

		時間の単位 (tick) は 1/4800 秒

*******************************************************************************/

public final class CmuWriter {

	// スピードコード (モード語 Bit 0～4) のボーレート : *USART と同じ並び
	private static final int[]	BAUD	= {0, 110, 220, 150, 300, 600, 1200, 2400,
												450, 900, 1800, 125, 250, 500, 1000};

	private static final int	DEFAULT_LEAD	= 4800;		// ブロック前のマーク (1sec)
	private static final int	DEFAULT_TRAILER	= 480;		// ブロック後のマーク (0.1sec)
	private static final int	DEFAULT_TONE	= 4800;		// *MARK/*SPACE/*BLANK 省略時 (1sec)

	// テープ要素
	private static final int	BLOCK	= 0;
	private static final int	MARK	= 1;
	private static final int	SPACE	= 2;
	private static final int	BLANK	= 3;
	private static final int	INDEX	= 4;

	/**
	 * For tones, ticks is the length; for INDEX it is the index number. data grows as bytes are
	 * written, and size counts the valid bytes.
	 */
	private static final class Item {
		final int		kind;
		final int		ticks;		// トーン長 / インデックス番号
		String			header;
		String			tag;
		int				number;		// ブロック番号
		int				mode;
		int				lead;
		int				trailer;
		int[]			data;
		int				size;

		Item(int kind, int ticks) {
			this.kind = kind;
			this.ticks = ticks;
		}
	}

	private static final class TapeFile {
		String			title;
		String			key;
		String			panel;
		StringBuffer	comment;
		final ArrayList<Item>	items	= new ArrayList<Item>();
	}

	private final ToneTiming	format;
	private final int			formatCode;
	/**
	 * The number of passes playback makes over all the files.
	 */
	private final int			count;

	private final ArrayList<TapeFile>	files	= new ArrayList<TapeFile>();
	private final StringBuffer			leader	= new StringBuffer();



	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	@param	format		デッキのトーン表
	*	@param	formatCode	既定のモード語 (-1 指定時に使う)
	*	@param	count		再生回数
	*/
	/*-------------------------------------------------------*/
	CmuWriter(ToneTiming format, int formatCode, int count) {
		this.format = format;
		this.formatCode = formatCode;
		this.count = count;
	}



	//////////////////////////////////////////////////////////////////////
	// 書き込み (変換器側)
	//////////////////////////////////////////////////////////////////////

	private Item		block;				// 書込中のブロック
	private Item		lastBlock;			// タグの付け先
	private int			blockTotal;
	private int			mode		= -1;
	private int			usartMode	= -1;
	private int			preamble	= -1;
	private int			lead		= -1;
	private int			trailer		= -1;
	private int			indexNumber;

	/**
	 * An untitled file is created on demand, so writes made before any writeTitle still have a
	 * home.
	 */
	private TapeFile current() {
		if (files.isEmpty()) {
			files.add(new TapeFile());
		}
		return files.get(files.size() - 1);
	}

	// 新しいファイル
	public void writeTitle(String title) {
		// The open block is closed first, so later bytes start a fresh block in the new file.
		close();
		TapeFile f = new TapeFile();
		f.title = title;
		files.add(f);
	}
	public void writeComment(String text) {
		TapeFile f = current();
		if (f.comment == null) {
			f.comment = new StringBuffer();
		}
		f.comment.append(text);
	}
	public void writeKey(String path) {
		current().key = path;
	}
	public void writePanel(String path) {
		current().panel = path;
	}
	public void writeLeaderMessage(String text) {
		leader.append(text).append('\n');
	}

	// 以降のブロックの属性 (-1 : 既定値)
	public void setFormat(int mode) {
		this.mode = mode;
	}
	public void setPreamble(int ticks) {
		preamble = ticks;
	}
	public void setLead(int ticks) {
		lead = ticks;
	}
	public void setTrailer(int ticks) {
		trailer = ticks;
	}
	// *USART : 指定された項目だけ置き換える
	public void setUsartMode(int speed, int bits, int parity) {
		// Starts from the previous *USART mode, or else from formatCode masked to the speed (bits
		// 0..4), bits (5..6) and parity (8..9) fields. Values must already be shifted into place;
		// for example, 0x45 with speed 7 becomes 0x47.
		int m = (usartMode != -1) ? usartMode : (formatCode & 0x37f);
		if (speed != -1) {
			m = (m & ~0x1f) | speed;
		}
		if (bits != -1) {
			m = (m & ~0x60) | bits;
		}
		if (parity != -1) {
			m = (m & ~0x300) | parity;
		}
		usartMode = m;
		// Any explicit setFormat mode is cleared, so this *USART mode is the one that applies.
		mode = -1;
	}
	// 次のブロックのモード語
	public int getBlockMode() {
		// -1 when neither is set; playback then falls back to formatCode.
		return (mode != -1) ? mode : usartMode;
	}

	// ブロック開始 (リードは setLead、無ければ setPreamble、無ければ既定)
	public void startBlock(String header, String dir, long offset) {
		close();
		Item b = new Item(BLOCK, 0);
		b.header = header;
		// The tag defaults to the header until writeTag replaces it.
		b.tag = header;
		b.number = ++blockTotal;
		b.mode = getBlockMode();
		b.lead = (lead != -1) ? lead : (preamble != -1) ? preamble : DEFAULT_LEAD;
		b.trailer = (trailer != -1) ? trailer : DEFAULT_TRAILER;
		b.data = new int[256];
		current().items.add(b);
		// lastBlock survives close, so writeTag can still label the block after it ends.
		block = lastBlock = b;
	}
	public void write(int b) {
		if (block == null) {
			// Bytes with no open block start one with no header.
			startBlock(null, null, -1L);
		}
		if (block.size == block.data.length) {
			block.data = Log.growIntArray(block.data, block.data.length);
		}
		// Only the low 8 bits are stored.
		block.data[block.size++] = b & 0xff;
	}
	public void writeTag(String tag) {
		if (lastBlock != null) {
			lastBlock.tag = tag;
		}
	}
	// ブロック終了 (何度呼んでもよい)
	public void close() {
		block = null;
	}

	// トーン
	public void writeMarkTone(int ticks) {
		// -1 means DEFAULT_TONE, which is one second.
		addItem(new Item(MARK, (ticks == -1) ? DEFAULT_TONE : ticks));
	}
	public void writeSpaceTone(int ticks) {
		addItem(new Item(SPACE, (ticks == -1) ? DEFAULT_TONE : ticks));
	}
	public void writeBlank(int ticks) {
		addItem(new Item(BLANK, (ticks == -1) ? DEFAULT_TONE : ticks));
	}
	public void writeIndex(int n) {
		// -1 continues the numbering; for example, after index 5 the next -1 gives 6.
		indexNumber = (n == -1) ? indexNumber + 1 : n;
		addItem(new Item(INDEX, indexNumber));
	}
	private void addItem(Item item) {
		// Closing here means bytes written after a tone start a new block.
		close();
		current().items.add(item);
	}



	//////////////////////////////////////////////////////////////////////
	// static
	//////////////////////////////////////////////////////////////////////

	public static String makeTag(String name, int mode, String text) {
		StringBuffer sb = new StringBuffer("[").append(name).append(']');
		// A rate is shown only for a known nonzero speed code; for example, mode 0x47 gives code 7
		// and " 2400bps".
		if (mode != -1 && (mode & 0x1f) < BAUD.length && BAUD[mode & 0x1f] > 0) {
			sb.append(' ').append(BAUD[mode & 0x1f]).append("bps");
		}
		if (text != null && text.length() > 0) {
			sb.append(' ').append(text);
		}
		return sb.toString();
	}
	// 制御文字は空白に
	public static String encodeText(String text) {
		StringBuffer sb = new StringBuffer(text);
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) < 0x20) {
				sb.setCharAt(i, ' ');
			}
		}
		return sb.toString();
	}
	public static String encodeName(String name) {
		return "\"" + encodeText(name) + "\"";
	}
	public static String encodeCount(int n) {
		return n + " bytes";
	}

	/*-------------------------------------------------------*/
	/**
	*	トーン表 {0 の1周期, 1 の1周期, 0bit 単位, 1bit 単位}
	*	[2] は [0] と、markCycles == 1 なら [3] は [1] と同じ配列
	*/
	/*-------------------------------------------------------*/
	public static int[][] createTable(int spaceLength, int markLength, int markCycles) {
		int[] t0 = new int[spaceLength];
		int[] t1 = new int[markLength];
		return new int[][] {t0, t1, t0, (markCycles == 1) ? t1 : new int[markLength * markCycles]};
	}
	// ボーレート → スピードコード (不明なら -1)
	public static int speedMode(int baud) {
		// Starting at 1 means code 0 is never returned; for example, 1200 returns 6.
		for (int i = 1; i < BAUD.length; i++) {
			if (BAUD[i] == baud) {
				return i;
			}
		}
		return -1;
	}



	//////////////////////////////////////////////////////////////////////
	// 再生 (デッキ側)
	//////////////////////////////////////////////////////////////////////

	private int			fileIndex;
	private int			itemIndex;			// 次の要素
	private int			pass;
	private boolean		ended;
	/**
	 * Starting with 0x20 set makes the first getStatus report the start of a file.
	 */
	private int			status		= 0x20;
	private String		currentTag;
	private int			blockNumber;

	private Item		item;				// 再生中の要素
	private int			stage;				// 0:要素間 1:リード 2:データ 3:終端
	private int[]		wave;				// null : 無音
	private int			wavePos;
	private int			remain;				// 残り周期数 (無音はサンプル数)

	private int			byteIndex;
	/**
	 * The frame buffer holds the start bit, up to 8 data bits, a parity bit, and the stop bits.
	 */
	private final int[]	frame		= new int[16];
	private int			frameLength, framePos;
	private int			speed, dataBits, parity, stopBits;

	public int read() {
		// Zero-length segments are skipped; once the tape is exhausted, every call returns
		// silence.
		while (remain <= 0) {
			if (!nextSegment()) {
				return silent();
			}
		}
		if (wave == null) {
			remain--;
			return silent();
		}
		int v = wave[wavePos];
		// remain counts whole wave periods, so an 8-sample wave with remain 3 yields 24 samples.
		if (++wavePos == wave.length) {
			wavePos = 0;
			remain--;
		}
		return v;
	}
	// 無音 : マーク側の低レベル
	private int silent() {
		return format.markWave[0] & 0xff;
	}
	private void setTone(int[] w, int n) {
		wave = w;
		wavePos = 0;
		remain = n;
	}

	private boolean nextSegment() {
		switch (stage) {
		case 1:						// リード終了
			stage = 2;
			byteIndex = 0;
			frameLength = framePos = 0;
			// fall through
		case 2:
			if (framePos == frameLength) {
				if (byteIndex == item.size) {
					stage = 3;
					setTone(format.markWave, format.getMarkCycles(item.trailer));
					return true;
				}
				makeFrame(item.data[byteIndex++]);
			}
			// Frame entries are 0 or 1 and select the bit's wave, which plays speed times.
			setTone(format.bitStreams[frame[framePos++]], speed);
			return true;
		// Stage 0 (between items) and stage 3 (end of a tone or trailer) both move on to the next
		// item.
		default:
			stage = 0;
			return nextItem();
		}
	}

	private boolean nextItem() {
		for (;;) {
			if (ended) {
				return false;
			}
			if (fileIndex >= files.size()) {
				// Reaching the end starts another pass while fewer than count passes have played;
				// for example, with count 2 every file plays twice.
				if (++pass < count && files.size() > 0) {
					fileIndex = itemIndex = 0;
					status |= 0x20;
					continue;
				}
				// Once ended is set, every later call returns false at once.
				ended = true;
				status |= 0x80;
				return false;
			}
			TapeFile f = files.get(fileIndex);
			if (itemIndex >= f.items.size()) {
				fileIndex++;
				itemIndex = 0;
				if (fileIndex < files.size()) {
					status |= 0x20;
				}
				continue;
			}
			item = f.items.get(itemIndex++);
			switch (item.kind) {
			case MARK:
				stage = 3;
				setTone(format.markWave, format.getMarkCycles(item.ticks));
				return true;
			case SPACE:
				stage = 3;
				setTone(format.spaceWave, format.getSpaceCycles(item.ticks));
				return true;
			case BLANK:
				stage = 3;
				setTone(null, format.scaleSample(item.ticks));
				return true;
			// An index makes no sound; it only updates the tag and status.
			case INDEX:
				currentTag = "*INDEX " + item.ticks;
				status |= 0x04;
				continue;
			default:
				int m = (item.mode != -1) ? item.mode : formatCode;
				speed = format.selectSpeed(m, format.decodeSpeed(formatCode));
				stopBits = format.getStopBits();
				// Bits 5..6 reduce the data width, so field 0 gives 8 bits and field 3 gives 5
				// bits.
				dataBits = 8 - ((m >> 5) & 3);
				parity = (m >> 8) & 3;
				blockNumber = item.number;
				currentTag = item.tag;
				status |= 0x01;
				stage = 1;
				setTone(format.markWave, format.getMarkCycles(item.lead));
				return true;
			}
		}
	}

	// スタート 0, データ LSB から, パリティ (1:奇 2:偶), ストップ 1
	private void makeFrame(int b) {
		// For example, 0x41 with 8 bits and even parity gives start 0, data 1 0 0 0 0 0 1 0,
		// parity 0, then the stop bits.
		int n = 0;
		int ones = 0;
		frame[n++] = 0;
		for (int i = 0; i < dataBits; i++) {
			int d = (b >> i) & 1;
			frame[n++] = d;
			ones += d;
		}
		if (parity == 1) {
			frame[n++] = (ones & 1) ^ 1;
		} else if (parity == 2) {
			frame[n++] = ones & 1;
		}
		for (int i = 0; i < stopBits; i++) {
			frame[n++] = 1;
		}
		frameLength = n;
		framePos = 0;
	}

	// 状態 (読むとクリア) 0x01:ブロック 0x04:インデックス 0x20:ファイル 0x80:テープ終端
	public int getStatus() {
		// Bits set since the last call are returned once and then cleared.
		int s = status;
		status = 0;
		return s;
	}

	// モーター停止 : ブロック途中なら残りを飛ばしてその数を返す
	public int stopPlayback() {
		if (stage == 2) {
			// Bytes not yet framed, plus the one still sounding; for example, size 100 and
			// byteIndex 40 mid-frame gives 61.
			int rest = item.size - byteIndex;
			if (frameLength > 0 && (framePos < frameLength || remain > 0)) {
				rest++;
			}
			stage = 0;
			remain = 0;
			return rest;
		}
		// Outside the data stage, a tone still sounding is reported as negative progress.
		if (stage != 0 && remain > 0) {
			return -getProgress();
		}
		return 0;
	}

	// 進み具合 (データバイト数の %, 999 : 不明)
	public int getProgress() {
		if (ended) {
			return 100;
		}
		long total = 0;
		long done = 0;
		// itemIndex has already moved past the item being played, so cur points back to it.
		int cur = (stage != 0) ? itemIndex - 1 : itemIndex;
		for (int i = 0; i < files.size(); i++) {
			ArrayList<Item> items = files.get(i).items;
			for (int j = 0; j < items.size(); j++) {
				Item it = items.get(j);
				if (it.kind != BLOCK) {
					continue;
				}
				total += it.size;
				if (i < fileIndex || (i == fileIndex && j < cur)) {
					done += it.size;
				} else if (i == fileIndex && j == cur) {
					// In the lead stage, no bytes of the current block count yet; for example, 50
					// bytes done out of 200 gives 25.
					done += (stage == 1) ? 0 : byteIndex;
				}
			}
		}
		if (total == 0) {
			return 999;
		}
		return (int)(done * 100 / total);
	}

	public String getDescription() {
		// The final newline added by writeLeaderMessage is dropped.
		return (leader.length() > 0) ? leader.substring(0, leader.length() - 1) : "";
	}

	// ファイル移動
	public void previousFile() {
		moveTo(fileIndex - 1);
	}
	public void restartFile() {
		moveTo(fileIndex);
	}
	public void skipFiles(int n) {
		moveTo(fileIndex + n);
	}
	private void moveTo(int n) {
		// The index is clamped to 0..files.size(); for example, skipFiles(5) from file 2 of 4
		// lands on 4, the end.
		fileIndex = (n < 0) ? 0 : (n > files.size()) ? files.size() : n;
		itemIndex = 0;
		stage = 0;
		remain = 0;
		// Clearing ended lets previousFile resume after the tape has finished.
		ended = false;
		if (fileIndex < files.size()) {
			status |= 0x20;
		} else {
			// Past the last file, setting pass to count makes nextItem mark the tape ended and set
			// 0x80.
			pass = count;
			nextItem();
		}
	}

	// 現在のファイル
	private TapeFile file() {
		return (fileIndex < files.size()) ? files.get(fileIndex) : null;
	}
	public int getFileNumber() {
		// File numbers start at 1.
		return fileIndex + 1;
	}
	public String getFileTitle() {
		TapeFile f = file();
		return (f == null) ? null : f.title;
	}
	public String getKeymapName() {
		TapeFile f = file();
		return (f == null) ? null : f.key;
	}
	public String getPanelName() {
		TapeFile f = file();
		return (f == null) ? null : f.panel;
	}
	public String getComment() {
		TapeFile f = file();
		if (f == null || f.comment == null) {
			return null;
		}
		String s = f.comment.toString();
		// One trailing newline is removed.
		return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
	}
	public int getBlockNumber() {
		return blockNumber;
	}
	public String getCurrentTag() {
		return currentTag;
	}
	public String[] getFileNames() {
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = files.get(i).title;
		}
		return names;
	}
}
