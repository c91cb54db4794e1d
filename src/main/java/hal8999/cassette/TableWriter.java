/*
 * Turns the given name into a File and passes it to TapeFileExporter.exportDat with both remaining
 * arguments at -1, returning the exporter's string unchanged.
 */
package hal8999.cassette;

import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.util.CmuException;

import java.io.File;

/*******************************************************************************

				IPL Writer (*IPL name)

		IPL (*.IPL) のイメージファイルを、そのまま 1 つのブロックとして書く

*******************************************************************************/

final class TableWriter {

	private TableWriter() {
	}

	static String write(CmuWriter out, String iplName) throws CmuException {
		return TapeFileExporter.exportDat(out, new File(iplName), -1, -1);
	}
}
