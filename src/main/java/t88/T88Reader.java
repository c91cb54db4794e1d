/*
 * Reads a T88 tape image and replays its tags into a CmuWriter. Blank and tone tags become timed
 * output, and runs of consecutive data tags are copied byte by byte and written out as one named
 * block. readFile checks the byte range, opens the file and closes both the writer and the stream
 * on every path. readRecords walks the tags in order and tracks the file offset itself. The class
 * also acts as a placeholder bus board that only logs and reports a fixed name.
 */
package t88;

import hal8999.emu.EmulatorCallbacks;
import hal8999.cassette.CmuWriter;
import hal8999.cassette.TapeOpener;
import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class T88Reader implements EmulatorCallbacks {
    T88Reader() {
    }

    public T88Reader(byte marker) {
        Log.info("BUS", "== Null Board ==");
    }

    public final String getBoardName() {
        return "BUS : == NC ==";
    }

    /**
     * Always throws, so code after each call runs only when the check passed.
     */
    private static void fail(final String message) throws CmuException {
        throw new CmuException("T88Util", message);
    }

    /**
     * start is raised to at least 24, and an end of -1 means the whole file. For example, a
     * 1000-byte file with start 0 and end -1 reads offsets 24 to 999. The error for an empty range
     * reports end minus one, the last byte that would have been read.
     */
    public static String readFile(final CmuWriter writer, final File file, long start, long end) throws CmuException {
        final long length = file.length();
        if(length < 24L) {
            throw new CmuException("T88Util", "No Data / File Not Found", file);
        }

        if(start < 24L) {
            start = 24L;
        }

        if(end == -1L) {
            end = length;
        }

        if(end > length) {
            end = length;
        }

        if(end <= start) {
            throw new CmuException("T88Util", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end - 1L), file);
        }

        String parent = file.getParent();
        String name = file.getName();
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            return T88Reader.readRecords(writer, stream, start, end, name, parent);
        }
        catch(IOException e) {
            throw new CmuException("T88Util", e, file);
        }
        catch(CmuException e) {
            throw new CmuException(e, file);
        }
        finally {
            // The writer is closed even when parsing fails, and a failure to close the stream is
            // only logged.
            writer.close();
            if(stream != null) {
                try {
                    stream.close();
                }
                catch(IOException e) {
                    Log.error("T88Util", e);
                }
            }
        }
    }

    private static String readRecords(final CmuWriter writer, final BufferedInputStream stream, long offset, final long end, final String name, final String directory) throws CmuException, IOException {
        String result = "";
        long dataBytes = 0L;
        int[][] buffers = TapeOpener.createBuffers();
        int[] head = buffers[0];
        int headLength = 0;
        // File signature, then skip to the first tag
        if(T88Reader.readLittleEndian(stream, 4) != 942490448 || !T88Reader.skipBytes(stream, offset - 4L)) {
            T88Reader.fail("Bad T88 File");
        }

        int format = 0;
        int tagCount = 0;
        int mergedTags = 0;
        int blockLength = 0;
        while(true) {
            // A tag from the end offset on reads as the end tag
            int tag = (offset < end) ? T88Reader.readLittleEndian(stream, 2) : 0;
            if(tag == -1) {
                T88Reader.fail("Bad T88 File");
            }

            // A run of consecutive data tags ends here and becomes one entry
            if(tag != 257 && headLength > 0) {
                if(mergedTags == 0) {
                    writer.writeTag(TapeOpener.makeBlockTag(buffers, headLength, blockLength, format, "DataTag#" + Log.padLeft('0', tagCount, 3)));
                }
                else {
                    writer.writeTag(TapeOpener.makeBlockTag(buffers, headLength, blockLength, format,
                            "DataTag#" + Log.padLeft('0', tagCount - mergedTags, 3) + "-" + Log.padLeft('0', tagCount, 3)));
                }

                headLength = 0;
            }

            int length = T88Reader.readLittleEndian(stream, 2);
            if(length == -1) {
                T88Reader.fail("Bad T88 File");
            }

            // Every tag starts with a 2-byte id and a 2-byte length, so its body begins 4 bytes
            // after the tag.
            long bodyOffset = offset + 4L;
            switch(tag) {
                case 0: {
                    // The end tag is accepted only after at least one data byte has been written.
                    if(dataBytes == 0L) {
                        T88Reader.fail("No CMT Data");
                    }

                    return result;
                }
                case 256:
                case 258:
                case 259: {
                    if(!T88Reader.skipBytes(stream, 4L)) {
                        T88Reader.fail("Bad T88 File");
                    }

                    // The first 4 body bytes are skipped and the next 4 give a duration. Durations
                    // of 47 or less produce no output.
                    int duration = T88Reader.readLittleEndian(stream, 4);
                    if(duration == -1) {
                        T88Reader.fail("Bad T88 File");
                    }

                    if(duration > 47) {
                        switch(tag) {
                            case 258: {
                                writer.writeSpaceTone(duration);
                                break;
                            }
                            case 259: {
                                writer.writeMarkTone(duration);
                                break;
                            }
                            default: {
                                writer.writeBlank(duration);
                                break;
                            }
                        }
                    }

                    offset = bodyOffset + length;
                    continue;
                }
                case 257: {
                    if(!T88Reader.skipBytes(stream, 4L)) {
                        T88Reader.fail("Bad T88 File");
                    }

                    if(!T88Reader.skipBytes(stream, 4L)) {
                        T88Reader.fail("Bad T88 File");
                    }

                    int dataLength = T88Reader.readLittleEndian(stream, 2);
                    if(dataLength == -1) {
                        T88Reader.fail("Bad T88 File");
                    }

                    int mode = stream.read();
                    if(mode == -1) {
                        T88Reader.fail("Bad T88 File");
                    }

                    int flags;
                    // Mode bits 4 and 5 both set give 256, or 512 if bit 6 is also set. Bits 2 and
                    // 3 then add 96, 64, 32 or nothing. For example, mode 112 gives 512 | 96 =
                    // 608, and with options bit 0 set this yields format 614.
                    if((mode & 48) == 48) {
                        if((mode & 64) == 64) {
                            flags = 512;
                        }
                        else {
                            flags = 256;
                        }
                    }
                    else {
                        flags = 0;
                    }

                    switch(mode & 12) {
                        case 0: {
                            flags |= 96;
                            break;
                        }
                        case 4: {
                            flags |= 64;
                            break;
                        }
                        case 8: {
                            flags |= 32;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    int options = stream.read();
                    if(options == -1) {
                        T88Reader.fail("Bad T88 File");
                    }

                    if((options & 1) == 1) {
                        format = flags | 6;
                    }
                    else {
                        format = flags | 5;
                    }

                    // Eight skipped bytes, the 2-byte length, and the mode and options bytes make
                    // 12 header bytes before the data.
                    long dataOffset = bodyOffset + 12L;
                    // A tag that opens a run sets the format and starts the block at its data
                    // offset. Only its bytes, up to the head buffer's size, are kept for the block
                    // tag. A zero-length tag leaves headLength at 0, so the next data tag opens a
                    // new run.
                    if(headLength == 0) {
                        writer.setFormat(format);
                        writer.startBlock(name, directory, dataOffset);
                        for(int index = 0; index < dataLength; index++) {
                            int value = stream.read();
                            if(value == -1) {
                                T88Reader.fail("Bad T88 File");
                            }

                            writer.write(value);
                            if(headLength < head.length) {
                                head[headLength++] = value;
                            }

                            dataBytes += 1L;
                        }

                        blockLength = dataLength;
                        mergedTags = 0;
                    }
                    else {
                        // Later tags in the run append to the same block. The format written out
                        // with the run is the one from its last tag.
                        for(int index = 0; index < dataLength; index++) {
                            int value = stream.read();
                            if(value == -1) {
                                T88Reader.fail("Bad T88 File");
                            }

                            writer.write(value);
                            dataBytes += 1L;
                        }

                        blockLength += dataLength;
                        mergedTags++;
                    }

                    tagCount++;
                    offset = dataOffset + dataLength;
                    continue;
                }
                default: {
                    // Unknown tags are skipped whole, using their declared length.
                    if(!T88Reader.skipBytes(stream, length)) {
                        T88Reader.fail("Bad T88 File");
                    }

                    offset = bodyOffset + length;
                    continue;
                }
            }
        }
    }

    /**
     * Reads byte by byte so the end of the file is found exactly. false means the stream ended
     * early.
     */
    private static boolean skipBytes(final BufferedInputStream stream, final long count) throws IOException {
        for(long index = 0L; index < count; index += 1L) {
            if(stream.read() == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bytes are combined lowest first, so 01 01 gives 257. End of file yields -1, which callers
     * treat as a truncated file.
     */
    private static int readLittleEndian(final BufferedInputStream stream, final int size) throws IOException {
        int value = 0;
        for(int index = 0; index < size; index++) {
            int read = stream.read();
            if(read == -1) {
                value = -1;
                break;
            }

            value |= read << (index << 3);
        }

        return value;
    }
}
