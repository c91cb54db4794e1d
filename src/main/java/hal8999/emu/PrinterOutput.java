/*
 * Appends printer bytes to a log file, opening it in append mode on a line's first byte and
 * closing it after each CR LF, so every finished line reaches disk; with no file set, bytes are
 * refused and a warning is logged once.
 */
package hal8999.emu;

import hal8999.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PrinterOutput
{
	private int PTR_seq = 0;
	private int PTR_END = 0x0d0a;
	private BufferedOutputStream PTR_stream;
	/**
	 * Counts lines opened since setLogFile for the status display; with no file it only makes the
	 * warning appear once.
	 */
	private int PTR_yetLine = 0;
	String PTR_FILE = null;

	public PrinterOutput()
	{
	}

	public void reset()
	{
		close();
	}

	protected final boolean printByte(int b8)
	{
		if (PTR_FILE==null)
		{
			if (PTR_yetLine==0){
				PTR_yetLine++;
				Log.warn("PRINTER","No Paper");
			}
			return false;
		}
		try {
			if (PTR_stream==null) {
				PTR_stream = new BufferedOutputStream( new FileOutputStream(PTR_FILE, true) );
				Log.showStatus(2, "PRINTER", "Line "+ ++PTR_yetLine,false);
			}
			PTR_stream.write(b8);
			// a CR LF pair ends the line and closes the file
			if ( ((PTR_seq=(PTR_seq<<8|b8))&0xffff) !=PTR_END) return true;
			close();
			return true;

		} catch(IOException e) {
			Log.error("PRINTER", e);
			// On a write error the file is dropped, so later bytes are refused.
			setLogFile(null);
		}
		return false;
	}
	public final File setLogFile(File file)
	{
		close();
		PTR_yetLine = 0;
		if (file!=null) {
			PTR_FILE=null;
			if ((file=Log.resolveOutputFile("PRINTER[LogFile]",file)).isDirectory()) return file;
			PTR_FILE=file.getPath();
			Log.storeFileName("PRINTER[LogFile]",PTR_FILE);
			return file;
		}
		if (PTR_FILE!=null){
			Log.storeFileName("PRINTER[LogFile]",null);
			PTR_FILE=null;
		}
		return null;
	}

	public final void close()
	{
		if (PTR_stream==null) return;
		 try {
			 PTR_stream.flush();
			 PTR_stream.close();
		} catch (IOException e) {
			Log.logCloseError("PRINTER", e);
			// a failed flush skipped close: let the file go all the same
			try { PTR_stream.close(); } catch (IOException x) { }
		}
		PTR_stream=null;
	}

}
