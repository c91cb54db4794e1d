/*
 * Sends key codes to the CPU's sense B input as a bit-serial stream and, separately, turns a byte
 * range of a file into CMU tape blocks. setKeyCode frames a byte into pendingBits. scan, called
 * with the CPU cycles just run, passes bit 0 of the CPU flags to the terminal. It then shifts one
 * bit onto sense B whenever bitTimer runs out, or copies the tape bit instead while tapeInput is
 * set. writeCmuFile resolves offsets, name and header comment, then writeCmuData streams a name
 * block and data records of at most 255 bytes.
 */
package hal8999.c80.ins8060;

import app.c80.BoardConfig;
import crt.DisplayModeB;
import hal8999.cassette.CmuWriter;
import hal8999.emu.cpu.Cpu;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class KeyController {
	Cpu cpu;
	int baudRate, 
		bitTimer, 
		bitInterval, 
		pendingBits;

	private DisplayModeB terminal;
	boolean tapeInput;
	
	public KeyController(final BoardConfig settings, final Cpu cpu, final DisplayModeB terminal) {
		this.baudRate = settings.baudRate;
		this.cpu = cpu;
		this.cpu.setSenseB(true);
		this.terminal = terminal;
	}

	public final void setKeyCode(final int code) {
		if (this.tapeInput) return;

		if (this.pendingBits > 0) {
			Log.debug("KB-02S", "BUSY (code=0x" + Log.hex(code, 1) + ")");
		}
		else {
			this.bitTimer = 0;
			// Example: code 0x41 gives 0x141 << 1 = 0x282, sent as a 0 start bit, data bits
			// 1,0,0,0,0,0,1,0, then a 1 stop bit, after which pendingBits is zero; the zeroed
			// timer lets the next scan send the start bit.
			this.pendingBits = (0x100 | code) << 1;			
		}
	}

	public final int scan(final int cycles, final int tapeBit) {
		final int sod = this.cpu.flags & 0x01;

		this.terminal.update(cycles, sod);

		if (this.tapeInput) {
			this.cpu.setSenseB(tapeBit == 1);
		}
		else
		if (this.pendingBits != 0 && (this.bitTimer -= cycles) <= 0) {
			this.cpu.setSenseB((this.pendingBits & 0x01) == 1);
			this.pendingBits >>>= 1;
			this.bitTimer += this.bitInterval;
		}
		return sod;
	}

	private static void fail(final String message) throws CmuException {
		throw new CmuException("CmuUtil", message);
     }

	public static String writeCmuFile(
			final CmuWriter cmuWriter, 
			final File inputFile, 
			final long startOffset, 
			final long endOffset, 
			final String title) throws CmuException {
		long length;
      // File.length() also returns 0 for a missing file, so absent and empty inputs both end here.
      if ((length = inputFile.length()) == 0L) {
			throw new CmuException("CmuUtil", "No Data / File Not Found", inputFile);
      }

      final boolean defaultTitle = (title == null || title.equals("")) ? true : false;
      final String name = (defaultTitle == true) ? "j80" : title;
		final String label;
		final int[] nameCodes;
		try {
			label = ((name.length() >= 16) ? name.substring(0, 15) : name).toUpperCase();
			nameCodes = Log.toCodes(label + '\r', 16, 0);
		}
		catch(final NumberFormatException x) { throw new CmuException("CmuUtil", x); }
	      final long begin = (startOffset == -1L) ? 0L : startOffset;
	      // -1 means the file's start or end; the end is exclusive and clamped to the length, so
	      // 0x100 and -1 on a 0x400-byte file cover 0x100 to 0x3FF.
	      final long finish = (endOffset == -1L) ? length : ((endOffset > length) ? length : endOffset);
		final String parent = inputFile.getParent();
		final String comment = "*CMU\t"
			+ inputFile.getName()
			+ ((begin == 0L && finish == length) ? "" : "\t0x" + Long.toHexString(begin).toUpperCase())
			+ ((finish == length) ? "" : "\t0x" + Long.toHexString(finish - 1L).toUpperCase())
			+ ((defaultTitle) ? "" : "\t" + "name=" + label);

		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(inputFile));
			return writeCmuData(cmuWriter, inputStream, begin, finish, nameCodes, comment, parent);
		}
		catch(final IOException x) { throw new CmuException("CmuUtil", x, inputFile); }
		catch(final CmuException x) { throw new CmuException(x, inputFile); }
		finally {
			cmuWriter.close();
			if (inputStream != null) try { inputStream.close(); } catch(final IOException x) { Log.error("CmuUtil", x); }
		}
	}

	private static String writeCmuData(
			final CmuWriter cmuWriter, 
			final BufferedInputStream cmuInputStream, 
			final long start, 
			final long end, 
			final int[] nameCodes, 
			final String comment, 
			final String dirPath) throws CmuException, IOException {
		for (long i = 0L; i < start; i += 1L) {
			cmuInputStream.read();
		}

		cmuWriter.setPreamble(-1);
		cmuWriter.setLead(-1);
		cmuWriter.setFormat(5);
		cmuWriter.startBlock(comment, dirPath, -1L);

		final String nameLine = Log.fromCodes(nameCodes);
		final String name = nameLine.substring(0, nameLine.length() - 1);
		int checksum;
		// checksum doubles as the counter for the ten 0xAA bytes and is zeroed before the data.
		for (checksum = 0; checksum < 10; checksum += 1) {
			cmuWriter.write(0xAA);
		}
		for (int i = 0; i < 16; i += 1) {
			cmuWriter.write(nameCodes[i]);
		}
		cmuWriter.writeTag(CmuWriter.makeTag("AMDEK:COMPU-MUSIC", 5, CmuWriter.encodeName(name)));

		cmuWriter.setLead(1928);
		cmuWriter.startBlock("//\t" + comment, dirPath, -1L);

		final int size = (int) (end - start);
		final int[] blockData = new int[255];
		final int[] event = new int[3];

		int chunkLen;
		checksum = 0;
		chunkLen = (size > 255) ? 255 : size;
		int remaining = size;
		int pos = 0;
		int eofCount = 0;
		int byteCount = 3;
		// read three-byte events until the tenth one starting with 0xFE
		for (;;) {
			for (int j = 0; j < 3; j += 1) {
				final int value;
				// pos can only fail to be below chunkLen when chunkLen is zero, meaning the range
				// is used up; that, or end of file, before the tenth 0xFE event is an error.
				if (pos < chunkLen && (value = cmuInputStream.read()) != -1) {
					blockData[pos++] = value;
               event[j] = value;
					checksum -= value;
					if (pos == chunkLen) {
						byteCount += writeBlock(cmuWriter, blockData, chunkLen, checksum);
						remaining -= chunkLen;
						chunkLen = ((remaining > 255) ? 255 : remaining);
						checksum = 0;
						pos = 0;
					}
				}
				else {
					fail("Bad CMU File");
				}
			}
         if ((event[0]) == 0xFE) {
				if (++eofCount == 10) break;
			}
		}
      int lastByte;
		// One byte after the tenth 0xFE event is read without a range check; it closes the last
		// record and, not yet in checksum, is subtracted below.
		if ((lastByte = cmuInputStream.read()) != -1) {
			blockData[pos++] = lastByte;
		}
		else{
			fail("Bad CMU File");
		}

		byteCount += writeBlock(cmuWriter, blockData, pos, checksum - lastByte);
		cmuWriter.write(0x3A);
		cmuWriter.write(0x00);
		cmuWriter.write(0x00);
		byteCount += 3;
		cmuWriter.writeTag(CmuWriter.makeTag("COMPU-MUSIC", 5, CmuWriter.encodeCount(byteCount)));

		cmuWriter.setLead(-1);
		cmuWriter.setPreamble(-1);
		cmuWriter.setTrailer(-1);
		return "[" + name + "]";
	}

	private static int writeBlock(
			final CmuWriter cmuOutputStream, 
			final int[] blockData, 
			final int length, 
			final int checksum) {
		cmuOutputStream.write(0x3A);
		cmuOutputStream.write(length);
		// checksum arrives as minus the data sum, so the last byte makes length, data and checksum
		// total 0 mod 256: length 2 with 0x10, 0x20 gives -0x32, written 0xCE, and 2 + 0x30 + 0xCE
		// = 0x100.
		int sum = checksum - length;
		for (int i = 0; i < length; i += 1) {
			cmuOutputStream.write(blockData[i]);
		}
		cmuOutputStream.write(sum & 0xFF);

		return length + 3;
	}
}
