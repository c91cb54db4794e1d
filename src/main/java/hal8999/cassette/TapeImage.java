/*
 * Loads a whole file into memory as one int per byte and offers cursor-based reads over it for
 * tape-format parsers. Every reading method goes through read(), which advances the shared
 * position pos and returns -1 once it reaches length, so the short reads, checksum helpers and
 * pattern search all see EOF the same way. seek and skip move the cursor directly, and
 * searchPattern repositions it as it scans. The checksum helpers read a count of bytes and then
 * either return the total or compare it with the byte that follows.
 */
package hal8999.cassette;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*******************************************************************************

				File Data Class

		全バイトを int データに変換して保持
		データ参照は内部 array 経由

*******************************************************************************/

final class TapeImage {

	/**
	 * Byte count taken from File.length when the image was built; reads stop at this bound.
	 */
	final long				length;			// File Length
	final int[]				data;
	/**
	 * Index of the next byte to read. seek, skip and searchPattern may move it anywhere, and reads
	 * at or past length return -1 without failing.
	 */
	int						pos;







	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////

	TapeImage(File file) {
		super();
		try {
			this.length = file.length();
			BufferedInputStream		bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				// The array is sized from the file length before reading, and each element holds
				// the value returned by the stream's read for that byte.
				data = new int[(int)length];
				for (int i = 0; i < data.length; i++) {
					data[i] = bis.read();
				}
			} catch (IOException e) {
				throw e;
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						throw e;
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including a checked IOException, is rethrown unwrapped through
			// sneakyThrow, so callers see the original exception even though the constructor
			// declares no throws clause.
			throw sneakyThrow(e);
		}
	}





	//////////////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	ファイルポインター設定
	*
	*	@param	offset	data
	*/
	/*-------------------------------------------------------*/
	final void seek(long offset) {
		pos = (int)offset;
	}



	/*-------------------------------------------------------*/
	/**
	*	ファイルポインター取得
	*
	*	@return				ファイルポインター
	*/
	/*-------------------------------------------------------*/
	final long getFilePointer() {
		return pos;
	}



	/*-------------------------------------------------------*/
	/**
	*	data read
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int read() {
		if (pos < length) {
			return data[pos++];
		}
		return -1;
	}



	/*-------------------------------------------------------*/
	/**
	*	data read short LE
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int readShortLE() {
		int		lo, hi;
		if ((lo = read()) == -1) {
			return  -1;
		}
		if ((hi = read()) == -1) {
			return  -1;
		}
		// Low byte first: bytes 0x34 then 0x12 give 0x1234. If either byte is missing, the result
		// is -1 and the cursor has still advanced past what was read.
		return (hi << 8) | lo;
	}



	/*-------------------------------------------------------*/
	/**
	*	data read short BE
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int readShortBE() {
		int		lo, hi;
		if ((hi = read()) == -1) {
			return  -1;
		}
		if ((lo = read()) == -1) {
			return  -1;
		}
		// High byte first: bytes 0x12 then 0x34 give 0x1234.
		return (hi << 8) | lo;
	}



	/*-------------------------------------------------------*/
	/**
	*	先頭に存在する data == 00 の個数を数える
	*
	*	@return				個数
	*/
	/*-------------------------------------------------------*/
	final int countLeadingZeros() {
		int		cnt = 0;
		// The loop also consumes the first non-zero byte, so the cursor ends one past it: 00 00 41
		// returns 2 with the cursor after 41.
		while (read() == 0) {
			cnt++;
		}
		return cnt;
	}



	/*-------------------------------------------------------*/
	/**
	*	バイト値合算
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int sumBytes(int cnt, int sum, int bit) {
		int data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return -1;
			}
			sum += data;
			cnt--;
		}
		// bit is an AND mask on the running total; 0xFF keeps the low byte, so 0xF0 plus 0x20
		// gives 0x110, returned as 0x10.
		return sum & bit;
	}



	/*-------------------------------------------------------*/
	/**
	*	バイト値差分
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int subtractBytes(int cnt, int sum) {
		int data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return -1;
			}
			sum -= data;
			cnt--;
		}
		// A start of 0 and bytes 1 and 2 give -3, which is masked to 0xFD.
		return sum & 0xFF;
	}



	/*-------------------------------------------------------*/
	/**
	*	バイト値XOR
	*
	*	@return				data / -1 : EOF
	*/
	/*-------------------------------------------------------*/
	final int xorBytes(int cnt, int sum) {
		int data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return -1;
			}
			sum ^= data;
			cnt--;
		}
		// Unlike the sum and difference helpers, this result is not masked.
		return sum;
	}



	/*-------------------------------------------------------*/
	/**
	*	チェック
	*
	*	@return				true : 不一致
	*/
	/*-------------------------------------------------------*/
	final boolean test(int key) {
		// EOF also counts as a mismatch unless key is -1.
		if (read() != key) {
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	チェック
	*
	*	@return				true : 不一致
	*/
	/*-------------------------------------------------------*/
	final boolean checkRepeated(int key, int cnt) {
		// Stops at the first mismatch, leaving the cursor just past it.
		while (cnt > 0) {
			if (read() != key) {
				return true;
			}
			cnt--;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	一連のデータ内容を照合
	*
	*	@return				true : 不一致
	*/
	/*-------------------------------------------------------*/
	final boolean mismatchSequence(int[] data) {
		for (int i = 0; i < data.length; i++) {
			if (read() != data[i]) {
				return true;
			}
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	フィルポインタ移動
	*
	*	@return				true : EOF
	*/
	/*-------------------------------------------------------*/
	final boolean skip(int cnt) {
		// The cursor moves even when it passes the end, and later reads then return -1.
		if ((pos += cnt) > length) {
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	key が count 個連続する位置まで読み進める
	*
	*	@return				true : EOF
	*/
	/*-------------------------------------------------------*/
	final boolean skipToRun(int key, int  count) {
		int		data;
		int		cnt = 0;
		// The do-while reads at least one byte even when count is 0 or less. On success the cursor
		// sits just after the last byte of the run: key 0 and count 3 over 05 00 00 05 00 00 00
		// stops after the seventh byte.
		do {
			if ((data = read()) == key) {
				cnt++;
			} else if (data == -1) {
				return true;
			} else {
				cnt = 0;
			}
		} while (cnt < count);
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	256 バイトの合算値をチェック (引数は未使用)
	*
	*	@return				true : 不一致 / EOF
	*/
	/*-------------------------------------------------------*/
	final boolean verifySum256(int cnt) {
		// Sums 256 bytes starting from 0, then checks the byte that follows them.
		return verifySum(256, 0);
	}



	/*-------------------------------------------------------*/
	/**
	*	合算値をチェック
	*
	*	@return				true : 不一致 / EOF
	*/
	/*-------------------------------------------------------*/
	final boolean verifySum(int cnt, int sum) {
		int		data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return true;
			}
			sum += data;
			cnt--;
		}
		// The check byte follows the counted data and is compared with the low eight bits of the
		// total, so bytes 0x80 and 0x90 followed by 0x10 match.
		if (read() != (sum & 0xFF)) {
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	差分値をチェック
	*
	*	@return				true : 不一致 / EOF
	*/
	/*-------------------------------------------------------*/
	final boolean verifyDifference256(int cnt) {
		// Starts the difference at 0 and uses cnt as given.
		return verifyDifference(cnt, 0);
	}



	/*-------------------------------------------------------*/
	/**
	*	差分値をチェック
	*
	*	@return				true : 不一致 / EOF
	*/
	/*-------------------------------------------------------*/
	final boolean verifyDifference(int cnt, int sum) {
		int		data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return true;
			}
			sum -= data;
			cnt--;
		}
		// 0 minus bytes 1 and 2 is -3, so a following 0xFD matches.
		if (read() != (sum & 0xFF)) {
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	XOR 値をチェック
	*
	*	@return				true : 不一致 / EOF
	*/
	/*-------------------------------------------------------*/
	final boolean verifyXor(int cnt, int sum) {
		int		data;
		while (cnt > 0) {
			if ((data = read()) == -1) {
				return true;
			}
			sum ^= data;
			cnt--;
		}
		// The XOR is compared unmasked; with bytes from 0 to 255 and a starting value below 256,
		// it stays within one byte.
		if (read() != sum) {
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	Search Integer List
	*
	*	@param	ipos			開始位置
	*	@param	epos			完了位置
	*	@param	matchTargets	検索対象リスト(負の値は任意値／読み込み値を scratch に格納)
	*	@param	scratch			Save Buffer
	*	@return					TRUE : Found
	*/
	/*-------------------------------------------------------*/
	final boolean searchPattern(long ipos, long epos, int[] matchTargets, int[] scratch) {
		// epos is exclusive, and shrinking it by the pattern length minus one keeps every attempt
		// inside the range; a 3-entry pattern over 0 to 10 tries starts 0 to 7.
		epos = epos - matchTargets.length + 1L;
		macth:
		while (ipos < epos) {
			// Each attempt restarts the cursor at the next start, and on success the cursor is
			// left just past the match.
			pos = (int)ipos++;
			for (int i = 0; i < matchTargets.length; i++) {
				int		data;
				if ( (data = read()) != matchTargets[i]) {
					if (!(matchTargets[i] < 0)) {
						continue macth;
					} else {
						// A negative target matches any byte and stores it at scratch[-1 -
						// target], so -1 fills scratch[0] and -2 fills scratch[1]; entries written
						// during a failed attempt are not cleared.
						scratch[-1 - matchTargets[i]] = data;
					}
				}
			}
			return true;
		}
		return false;
	}



	/*-------------------------------------------------------*/
	/**
	*	read byte from HEX Value
	*
	*	@return				data -1: ERROR
	*/
	/*-------------------------------------------------------*/
	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Reads two ASCII characters as one hex byte, accepting only 0 to 9 and uppercase A to F: '1'
	 * then 'F' gives 0x1F, while a lowercase digit or EOF gives -1.
	 */
	final int readHexByte() {
		int		hi;
		int		lo;
		if ((hi = read()) == -1) {
			return -1;
		} else if ((hi = HEX.indexOf(hi)) == -1) {
			return -1;
		}
		if ((lo = read()) == -1) {
			return -1;
		} else if ((lo = HEX.indexOf(lo)) == -1) {
			return -1;
		}
		return (hi << 4) | lo;
	}



	// 検査例外を宣言せずにそのまま送出する
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Java erases T, so the cast is unchecked and the original exception is thrown as it is;
		// the RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
