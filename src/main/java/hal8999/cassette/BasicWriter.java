/*
 * Copies a text BASIC file into a single CmuWriter block. It can skip a leading byte offset, put a
 * REM line carrying the title first, and convert line endings unless raw is set. write checks the
 * file and offset, builds the block header, and ensures the writer is closed and the stream is
 * closed on every path. writeBas copies the bytes and tags the block with the title and byte
 * count.
 */
package hal8999.cassette;

import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*******************************************************************************

				BASIC Writer (*BAS, .bas)

		テキストの BASIC プログラムを 1 ブロックで書く
		ASC 変換 : 改行 (CR/LF/CRLF) を CR に、1Ah で終わり
		-all     : 変換せずにそのまま
		rem=n    : 先頭に行番号 n の REM 行 (名前) を置く

*******************************************************************************/

final class BasicWriter {

	private BasicWriter() {
	}

	private static void fail(String message) throws CmuException {
		throw new CmuException("BasUtil", message);
	}

	static String write(CmuWriter out, File in, long offset, String name, int rem, boolean raw)
			throws CmuException {
		final long length;
		// File.length gives 0 for a missing file, so both a missing and an empty file are refused
		// here.
		if ((length = in.length()) == 0L) {
			throw new CmuException("BasUtil", "No Data / File Not Found", in);
		}
		// An offset of -1 means the start of the file; for example, offset 100 on a 100-byte file
		// is refused.
		final long begin = (offset == -1L) ? 0L : offset;
		if (begin >= length) {
			throw new CmuException("BasUtil", "Illegal Parameter", "Start : " + begin, in);
		}
		final boolean noName = (name == null) || name.equals("");
		final String title = noName ? in.getName() : name;
		// The start offset appears only when nonzero, in uppercase hex such as 0x1F.
		final String header = "*BAS\t" + in.getName()
				+ ((begin == 0L) ? "" : "\t0x" + Long.toHexString(begin).toUpperCase())
				+ (noName ? "" : "\tname=" + name)
				+ ((rem == -1) ? "" : "\trem=" + rem)
				+ (raw ? "\t-all" : "");

		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(in));
			return writeBas(out, input, begin, title, rem, raw, header, in.getParent());
		} catch (IOException e) {
			throw new CmuException("BasUtil", e, in);
		} catch (CmuException e) {
			// The converter error is rethrown with the file attached.
			throw new CmuException(e, in);
		} finally {
			// Closing ends the current block on success and on failure alike.
			out.close();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.error("BasUtil", e);
				}
			}
		}
	}

	private static String writeBas(CmuWriter out, BufferedInputStream input, long begin, String title,
			int rem, boolean raw, String header, String path) throws CmuException, IOException {
		// Leading bytes are skipped by reading and discarding them.
		for (long i = 0; i < begin; i++) {
			input.read();
		}
		out.startBlock(header, path, begin);

		int count = 0;
		if (rem != -1) {
			// For example, rem 10 with title GAME gives "10 REM GAME\r", and these bytes count
			// toward the total.
			final String line = rem + " REM " + title + "\r";
			final int[] codes;
			try {
				codes = Log.toCodes(line, line.length(), 0);
			} catch (NumberFormatException e) {
				throw new CmuException("BasUtil", e);
			}
			for (int c : codes) {
				out.write(c);
			}
			count += codes.length;
		}

		int b;
		int last = -1;
		while ((b = input.read()) != -1) {
			if (!raw) {
				// The first 1Ah ends the text, and nothing after it is written.
				if (b == 0x1a) {				// EOF
					break;
				}
				if (b == 0x0a) {
					// A CR is written as an ordinary byte, so the LF of a CRLF pair is dropped.
					if (last == 0x0d) {
						last = b;
						continue;
					}
					out.write(0x0d);			// LF alone: CR; last stays LF, so LF LF is two lines
					count++;
					last = b;
					continue;
				}
			}
			out.write(b);
			count++;
			last = b;
		}
		// This catches, for example, a file that begins with 1Ah when no REM line was added.
		if (count == 0) {
			fail("Bad BAS File");
		}
		out.writeTag(CmuWriter.makeTag("BASIC", -1,
				CmuWriter.encodeName(title) + " " + CmuWriter.encodeCount(count)));
		return "[" + title + "]";
	}
}
