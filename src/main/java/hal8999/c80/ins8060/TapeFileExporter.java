/*
 * Converts raw files into tape blocks through a CmuWriter. Each export method checks the file,
 * opens a buffered stream and hands it to its private writer, then closes the writer and the
 * stream in a finally block, so both are closed even when writing fails. The BIN path writes
 * colon-prefixed records with an address header and per-record checksums. DAT copies a byte range
 * unchanged. TK8 needs exactly 1024 bytes, which it writes as one checksummed block with fixed
 * addresses. The BIN and TK8 paths return a bracketed address range, and DAT returns an empty
 * string.
 */
package hal8999.c80.ins8060;

import hal8999.util.CmuException;
import hal8999.util.Log;
import hal8999.cassette.CmuWriter;
import hal8999.cassette.TapeOpener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class TapeFileExporter
{
	protected TapeFileExporter()
	{
	}

	private static void fail(final String message) throws CmuException
	{
		throw new CmuException("BinUtil", message);
	}

	/**
	 * A start or end of -1 means the file's first byte or its length, and an end past the file is
	 * clipped. A non-empty name is parsed into register values, and a number error is wrapped in
	 * CmuException.
	 */
	public static String exportBin(final CmuWriter writer, final File inputFile, long start, long end, int address,
			final String name) throws CmuException
	{
		final long length;
		final long begin;
		final long finish;
		final String path;
		int[] regs;
		final String header;
		BufferedInputStream input;

		if((length = inputFile.length()) == 0L)
			throw new CmuException("BinUtil", "No Data / File Not Found", inputFile);

		final boolean noName = ((name == null) || name.equals(""));

		regs = null;

		if(!noName)
		{
			try
			{
				regs = Log.parseValues(name, 6, 0x20);
			}
			catch(NumberFormatException e)
			{
				throw new CmuException("BinUtil", e);
			}
		}

		begin = (start == -1L) ? 0L : start;
		finish = (end == -1L) ? length : (((end > length) ? length : end));

		path = inputFile.getParent();

		// Offsets appear only when the range is not the whole file, and the end is shown
		// inclusive: begin 0x10 and finish 0x110 give "\t0x10\t0x10F".
		header = new StringBuffer("*BIN\t") // 
				.append(inputFile.getName()) // 
				.append(((((begin == 0L) && (finish == length))) ? "" : ("\t0x" + Long //
						.toHexString(begin).toUpperCase()))) // 
				.append(((finish == length) ? "" : ("\t0x" + Long.toHexString(finish - 1)//
						.toUpperCase()))) // 
				.append(((address == -1) ? "" : ("\taddress=0x" + Log.formatHex(address, 2)))) //
				.append(noName ? "" : ("\tname=" + name)).toString(); //

		input = null;

		try
		{
			input = new BufferedInputStream(new FileInputStream(inputFile));

			return writeBin(writer, input, begin, finish, address, regs, header, path);
		}
		catch(IOException e)
		{
			throw new CmuException("BinUtil", e, inputFile);
		}
		catch(CmuException e)
		{
			throw new CmuException(e, inputFile);
		}
		finally
		{
			// Runs on success and on every error, so the caller gets a closed writer either way;
			// an input close failure is only logged.
			writer.close();

			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException e)
				{
					Log.error("BinUtil", e);
				}
			}
		}
	}

	private static String writeBin(final CmuWriter writer, final BufferedInputStream input, final long begin,
			final long finish, final int address, final int[] regs, final String header, final String path)
			throws CmuException, IOException
	{
		int b;
		int baseAddress;
		int endAddress;
		long i;

		// EnsureOffset
		for(i = 0 ; i < begin ; i++)
			input.read();

		// With no address given, the selected bytes start with two little-endian words: a base
		// address and an exclusive end address.
		if(address == -1)
		{
			int addlow;
			int addhigh;

			// The data starts with two little-endian addresses
			if((addlow = input.read()) == -1)
				fail("Bad BIN File");

			if((addhigh = input.read()) == -1)
				fail("Bad BIN File");

			baseAddress = addlow | (addhigh << 8);

			if((addlow = input.read()) == -1)
				fail("Bad BIN File");

			if((addhigh = input.read()) == -1)
				fail("Bad BIN File");

			final int dataLength = (int)(finish - begin - 4L);
			// Data past the end address is dropped. With base 0x1000, end 0x1100 and 0x11C data
			// bytes, the span is 0x100, the excess is 0x1C and endAddress is 0x1100. An end equal
			// to the base gives a span of 0x10000.
			final int excess = Math.max(dataLength - ((((addlow | (addhigh << 8)) - 1 - baseAddress) & 0xffff) + 1),
					0);

			endAddress = baseAddress + dataLength - excess;
		}
		else
		{
			baseAddress = address;

			endAddress = baseAddress + (int)(finish - begin);
		}

		writer.setPreamble(-1);
		writer.setLead(-1);
		writer.setFormat(-1);

		writer.startBlock(header, path, -1L);

		// Register values go before the data as three 0x24 bytes, six register bytes and a tag,
		// followed by a second block for the data.
		if(regs != null)
		{
			for(i = 0 ; i < 3 ; i++)
				writer.write(0x24);

			// Registers
			for(i = 0 ; i < 6 ; i++)
				writer.write(regs[(int)i]);

			// Registers(Description)
			writer.writeTag(CmuWriter.makeTag("MONITOR", -1, CmuWriter //
					.encodeText(Log.formatBytes(regs))));

			writer.setLead(480);

			// HeaderComment
			writer.startBlock("//" + "\t" + header, path, -1L);
		}

		// Start address record: high byte, low byte and checksum
		writer.write(':');
		// The checksum makes the three bytes sum to zero mod 256: base 0x1234 writes 0x12, 0x34,
		// 0xBA.
		b = -(baseAddress >>> 8);
		writer.write((baseAddress >>> 8));
		b = b - (((baseAddress) & 0xFF));
		writer.write((baseAddress) & 0xFF);
		writer.write(b & 0xFF);

		int recordSize;
		int checksum;

		for(int position = baseAddress ; position < endAddress ; position += recordSize)
		{
			// Records hold at most 255 bytes, so 0x300 bytes become records of 255, 255, 255 and
			// 3.
			if((endAddress - position) > 0xff)
				recordSize = 0xff;
			else
				recordSize = (endAddress - position);

			writer.write(':');
			writer.write(recordSize);

			checksum = 0;

			for(int j = 0 ; j < recordSize ; j++)
			{
				if((b = input.read()) == -1)
					fail("Bad BIN File");

				// Each record's checksum is the low byte of the sum of its complemented data
				// bytes; the length byte is not included.
				checksum += (b ^ 0xFF);

				writer.write(b);
			}
			writer.write(checksum & 0xff);
		}
		// A record with zero length and a zero checksum ends the data.
		writer.write(':');
		writer.write(0);
		writer.write(0);

		String range = (Log.formatHex(baseAddress, 2)) + "-"
				+ (Log.formatHex(endAddress - 1, 2));

		// When the data runs past 0xFFFF, the last address is added again in the wider format.
		if(endAddress > 65535)
			range = range + "(" + Log.formatHex(endAddress - 1, 3) + ")";

		writer.writeTag(CmuWriter.makeTag("MONITOR", -1, CmuWriter //
				.encodeText(range)));

		writer.setLead(-1);
		writer.setPreamble(-1);
		writer.setTrailer(-1);

		return ("[" + range + "]");
	}

	public static String exportDat(final CmuWriter writer, final File inputFile, long start, long end) throws CmuException
	{
		final long length;
		final String path;
		BufferedInputStream input;
		final String name;
		final long begin;
		final long finish;

		if((length = inputFile.length()) == 0)
			throw new CmuException("DatUtil", "No Data / File Not Found", inputFile);


		begin = ((start == -1) ? 0 : start);

		finish = ((end == -1) ? length : ((end > length) ? length
				: end));

		// An empty or reversed range is rejected, and the message reports the end inclusively.
		if(finish <= begin)
			throw new CmuException("DatUtil", "Illegal Parameter",
					"Start : " + begin + "\nEnd : " + (finish - 1), inputFile);

		path = inputFile.getParent();

		name = inputFile.getName();

		input = null;

		try
		{
			input = new BufferedInputStream(new FileInputStream(inputFile));

			return writeDat(writer, input, begin, finish, name, path);
		}
		catch(IOException e)
		{
			throw new CmuException("DatUtil", e, inputFile);
		}
		finally
		{
			writer.close();

			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException e)
				{
					Log.error("DatUtil", e);
				}
			}
		}
	}

	private static String writeDat(final CmuWriter writer, final BufferedInputStream input, final long begin,
			final long finish, final String name, final String path) throws IOException
	{
		int b;

		long i;

		final int blockMode = writer.getBlockMode();

		// The "*CMT\t" prefix is skipped when the name already ends in .cmt, in any case. The
		// block mode is read before startBlock opens the block.
		writer.startBlock((name.toLowerCase().endsWith(".cmt") ? "" : "*CMT\t") + name, 
			path, begin);

		for(i = 0 ; i < begin ; i++)
			input.read();
		{
			final int[][] buffer;

			int pos;

			pos = 0;
			buffer = TapeOpener.createBuffers();

			for(i = begin ; i < finish ; i++)
			{
				b = input.read();
				writer.write(b);

				// Only the first buffer[0].length bytes are kept for the block tag, but the tag
				// still gets the full length.
				if(pos < buffer[0].length)
					buffer[0][pos++] = b;
			}
			writer.writeTag(TapeOpener.makeBlockTag(buffer, pos,
					(int)(finish - begin), blockMode, name));
		}
		return "";
	}

	public static String exportTk8(final CmuWriter writer, final File inputFile) throws CmuException
	{
		final String path;
		final String desc;
		BufferedInputStream input;

		// A TK8 image must be exactly 0x400 bytes, to fill 0x8000 to 0x83FF.
		if(inputFile.length() != 1024)
			throw new CmuException("Tk8Util", "Bad TK8 File", inputFile);

		path = inputFile.getParent();

		desc = "*TK8\t" + inputFile.getName();

		input = null;

		try
		{
			input = new BufferedInputStream(new FileInputStream(inputFile));

			return writeTk8(writer, input, desc, path);
		}
		catch(IOException e)
		{
			throw new CmuException("Tk8Util", e, inputFile);
		}
		catch(CmuException e)
		{
			throw new CmuException(e, inputFile);
		}
		finally
		{
			writer.close();

			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(IOException e)
				{
					Log.error("Tk8Util", e);
				}
			}
		}
	}

	private static String writeTk8(final CmuWriter writer, final BufferedInputStream input, final String desc,
			final String path) throws CmuException, IOException
	{
		int checksum;
		int b;

		int i;

		writer.setLead(19200); // 4sec
		writer.setFormat(1);

		writer.startBlock(desc, path, -1L);

		// Start and end address
		writer.write(0x80);
		// The header is start 0x8000 and inclusive end 0x83FF, written as 0x80, 0x00, 0x83, 0xFF.
		writer.write(0x8000 & 0xFF);
		writer.write(0x83FF >>> 8);
		writer.write(0x83FF & 0xFF);

		// The checksum starts at -(0x80+0x00+0x83+0xFF) = -0x202, so the header is taken out of
		// the sum; each data byte then adds its complement.
		checksum = -((0x8000 >>> 8) + (0x8000 & 0xFF) + (0x83FF >>> 8)
				+ (0x83FF & 0xFF));

		for(i = 0x8000 ; i < 0x8400 ; i++)
		{
			b = input.read();

			checksum += (b ^ 0xFF);

			writer.write(b);
		}

		// Only the low byte is written: the header bytes and complemented data bytes sum to a
		// value whose low byte is this checksum.
		writer.write(((checksum) & 0xFF));

		writer.writeTag(CmuWriter.makeTag("TK-80:MONITOR", 1, CmuWriter //
				.encodeText("8000-83FF")));

		writer.setLead(-1);

		return "[TK-80:MONITOR]";
	}

}
