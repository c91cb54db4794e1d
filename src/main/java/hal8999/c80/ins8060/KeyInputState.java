/*
 * Prints the data byte through the inherited printByte each time onStrobe is called with a high
 * level and returns its result; a low level prints nothing and returns false.
 */
package hal8999.c80.ins8060;

import t88.PrinterBoard;
import hal8999.emu.PrinterOutput;

public final class KeyInputState extends PrinterOutput {
	public PrinterBoard printerBoard;
	public int counter, data;
	private boolean pending;
	
	public KeyInputState() { super(); this.reset(); }

	public final void reset() {
		super.reset();
		this.pending = false;
	}
	
	public final boolean onStrobe(final boolean level) {
		if (level ^ this.pending) {
			this.pending = level;
		}
		
		if (!level) return false;
		
		this.pending = false; 
		return printByte(this.data);
	}
}
