/*
 * Passes the input file to TapeFileExporter.exportBin with 0x8000 and the remaining arguments at
 * -1 and null, and returns the exporter's string unchanged.
 */
package hal8999.cassette;

import hal8999.c80.ins8060.TapeFileExporter;
import hal8999.util.CmuException;

import java.io.File;

/*******************************************************************************

				N80 Writer (*N80, .n80)

		8000h からのメモリイメージを BIN と同じ ':' レコードのブロックにする

*******************************************************************************/

final class N80Writer {

	private N80Writer() {
	}

	static String write(CmuWriter out, File in) throws CmuException {
		return TapeFileExporter.exportBin(out, in, -1, -1, 0x8000, null);
	}
}
