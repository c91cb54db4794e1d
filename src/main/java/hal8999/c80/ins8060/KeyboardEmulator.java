/*
 * Emulates a keyboard in one of two modes set by the constructor. With a KeyController, presses
 * become characters sent as serial codes. With an Ins8060Machine host, they clear active-low bits
 * in a row matrix read through scanColumns, while row 8 drives the host's sense B line instead.
 * keyChars is non-null only in controller mode, and most methods branch on it. Queued text is
 * typed through timed phases that tickFrame counts down in typingDelay steps, while held or locked
 * SHIFT and CTRL pick which of a key's three characters is used.
 */
package hal8999.c80.ins8060;

import app.c80.BoardConfig;
import hal8999.emu.KeyboardBase;
import hal8999.util.ChoiceList;
import hal8999.util.Log;

import java.util.Arrays;

public final class KeyboardEmulator extends KeyboardBase {
	private static final String MAP = Log.keyboardMap;
	
	// indexed by character code: modifier bits (15-12), row (11-8), column mask (7-0)
	private static final int matrixCodeTable[] = {
		0, 0, 0, 0x2408, 0, 0, 0, 0,
		0x2501, 0, 0, 0, 0, 0x10, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0x2620, 0, 0, 0, 0, 0, 0, 0,
		0x01, 0x8202, 0x8204, 0x8208, 0x8210, 0x8220, 0x8240, 0x8280,
		0x8301, 0x8302, 0x8304, 0x8308, 0x110, 0x120, 0x140, 0x180,
		0x201, 0x202, 0x204, 0x208, 0x210, 0x220, 0x240, 0x280,
		0x301, 0x302, 0x304, 0x308, 0x8110, 0x8120, 0x8140, 0x8180,
		0x8601, 0x402, 0x404, 0x408, 0x410, 0x420, 0x440, 0x480,
		0x501, 0x502, 0x504, 0x508, 0x510, 0x520, 0x540, 0x580,
		0x601, 0x602, 0x604, 0x608, 0x610, 0x620, 0x640, 0x680,
		0x701, 0x702, 0x704, 0x8508, 0x4201, 0x8520, 0x8540, 0x8580,
		0, 0x402, 0x404, 0x408, 0x410, 0x420, 0x440, 0x480,
		0x501, 0x502, 0x504, 0x508, 0x510, 0x520, 0x540, 0x580,
		0x601, 0x602, 0x604, 0x608, 0x610, 0x620, 0x640, 0x680,
		0x701, 0x702, 0x704, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0xC202, 0xC204, 0xC208, 0xC210, 0xC220, 0xC240, 0xC280,
		0xC301, 0xC302, 0xC304, 0xC308, 0x4110, 0x4120, 0x4140, 0x4180,
		0x4201, 0x4202, 0x4204, 0x4208, 0x4210, 0x4220, 0x4240, 0x4280,
		0x4301, 0x4302, 0x4304, 0x4308, 0xC110, 0xC120, 0xC140, 0xC180,
		0xC601, 0x4402, 0x4404, 0x4408, 0x4410, 0x4420, 0x4440, 0x4480,
		0x4501, 0x4502, 0x4504, 0x4508, 0x4510, 0x4520, 0x4540, 0x4580,
		0x4601, 0x4602, 0x4604, 0x4608, 0x4610, 0x4620, 0x4640, 0x4680,
		0x4701, 0x4702, 0x4704, 0xC508, 0xC510, 0xC520, 0xC540, 0xC580,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
	};
	
	/**
	 * Indexed by character >>> 5, giving each 32-code group a base that the low five bits are ORed
	 * onto; 0x60-0x7F folds onto 0x40.
	 */
	private static final int rowOffsets[] = {
		0x00,
		0x20,
		0x40,
		0x40,
		0x00,
		0x20,
		0x40,
		0x60,
	};
	
	private KeyController controller;
	private boolean extended;
	/**
	 * Per-key character triplets: bits 7-0 plain, 15-8 with SHIFT, 23-16 with CTRL.
	 */
	private int keyChars[];
	/**
	 * One byte per row, a cleared bit being a held key; one row in controller mode, nine in host
	 * mode.
	 */
	private int keyMatrix[];
	private Ins8060Machine host;
	/**
	 * Indices 0, 1 and 2 act as SHIFT, CTRL and KANA locks in the code below.
	 */
	private boolean locks[];
	
	private boolean modifierKeys[];
	/**
	 * Last character sent; codes reach the controller only when this changes, so it is reset to 0
	 * to let the same character go again.
	 */
	private int currentKey;
	
	private boolean kanaActive;
	private boolean romajiInput;
	private int typingDelay;
	private int modifierRow;	
	private int rowBuffer[];
	private int typingPhase, 
				typingCounter, 
				autoRepeatCounter,
				autoRepeatRow, 
				autoRepeatMask;

	 
	public static final ChoiceList createPreset(final int id) {
		ChoiceList result = null;
		switch (id) {
		case 0: result = new ChoiceList(
				new int[] { 100, 125, 250, 300, 375, 500, 750, 1500, 3000, 6000 }, "", " cpm", 375);
			break;
		case 1: result = new ChoiceList(
				new String[] { "SHIFT Lock", "CTRL Lock", null, "TAPE IN" },
				new int [] { 0, 1, -1, 0x03, },
				0xFF);
			break;
		case 2: result = new ChoiceList(
				new String[] { "SHIFT Lock", "CTRL Lock", "KANA Lock", "TAPE IN" },
				null, 0xFF);
			break;
		case 3: result = new ChoiceList(
				new String[] { "SHIFT Lock", "CTRL Lock", "KANA Lock", null },
				new int [] { 0, 1, 2, -1, },
				0xFF);
			break;
		case 4:
			result = new ChoiceList(
					new int[] { 5, 10, 20 }, "", " shots/sec", -10);
			break;
		}
		return result;
	}

	public KeyboardEmulator(final BoardConfig settings, final KeyController controller) {
		super(settings, MAP);
		this.extended = settings.isComkit8061;
		this.modifierKeys = new boolean[3];
		this.keyMatrix = new int[1];
		this.keyChars = new int[1024];
		this.currentKey = 0;
		
		this.controller = controller;
		setTypingSpeed(settings.typingSpeedSetting.selectedValue);
		this.locks = new boolean[4];
		// locks is allocated first because pressMapped reads it; with no modifier set, the boot
		// value's low byte becomes the first character.
		pressMapped(0, settings.bootValues[0]);
	}
	
	public KeyboardEmulator(final BoardConfig settings, final Ins8060Machine host) {
		super(settings, MAP);
		this.host = host;
		this.modifierKeys = new boolean[3];
		this.keyMatrix = new int[9];
		this.rowBuffer = new int[8];
		this.locks = new boolean[4];
		pressMapped(0, settings.bootValues[0]);
	}

	public final void clearBuffer(final boolean releaseKeys) {
		super.clearBuffer(releaseKeys);
		this.typingCounter = 0;
		this.typingPhase = 0;
		this.kanaActive = false;

		if (releaseKeys) { 
			Arrays.fill(this.keyMatrix, 0xFF); 
			Arrays.fill(this.modifierKeys, false); 
			Log.info("Keyboard", "CLEAR"); 
		}
		
		this.currentKey = 0;
	}

	public final int scanColumns(final int rowSelect) {
		int port = 0, col = 0, rows = rowSelect;
		if (this.buffer.isEmpty()) {
			port = keyMatrix[0];
			// Locked SHIFT, KANA and CTRL hold row 0 bits 7, 6 and 5 down for this scan only; the
			// bits they cleared are ORed back afterwards.
			keyMatrix[0] = port
				& (locks[0] ? 0x7F : 0xFF)
				& (locks[2] ? 0xBF : 0xFF)
				& (locks[1] ? 0xDF : 0xFF);
			final int locked = port ^ keyMatrix[0];	// the window's thread may press or release keys meanwhile

			do {
				col = 0xFF;
				for (int i = 0; i < 8; i++) {
					if ((rows & 1) == 0) {
						col &= keyMatrix[i];
						loop:
							do {
								final int last = col;
								if ((col | keyMatrix[0] | 0xC0) != 0xFF) col &= keyMatrix[0];
								if ((col | keyMatrix[1]) != 0xFF) col &= keyMatrix[1];
								if ((col | keyMatrix[2]) != 0xFF) col &= keyMatrix[2];
								if ((col | keyMatrix[3]) != 0xFF) col &= keyMatrix[3];
								if ((col | keyMatrix[4]) != 0xFF) col &= keyMatrix[4];
								if ((col | keyMatrix[5]) != 0xFF) col &= keyMatrix[5];
								if ((col | keyMatrix[6]) != 0xFF) col &= keyMatrix[6];
								if ((col | keyMatrix[7]) != 0xFF) col &= keyMatrix[7];
								if (col == last) break loop;
							} while (true);
					}
					rows >>>= 1;
				}
			} while(false);

			keyMatrix[0] |= locked;
			return col;
		}
		else {
			col = -1;
			for (int i = 0; i < 8; i++) {
				if ((rows & 1) == 0) { col = i; }
				rows >>>= 1;
			}

			if (col == -1) return 0xFF;
			else {
				if (this.typingCounter <= 0) {
					this.typingPhase = 0;
					this.typingCounter = this.typingDelay;
					Arrays.fill(this.rowBuffer, 0xFF);
					final int code = this.buffer.peek();

					// Bits 15-12 become inverted bits 7-4 of row 0 and the column bit is cleared
					// in its row: '!' 0x8202 gives row 0 = 0x7F and row 2 = 0xFD.
					this.rowBuffer[0] = (this.modifierRow = (code & 0xF000) >>> 8 ^ 0xFF);
					this.rowBuffer[(code & 0x0F00) >>> 8] ^= code & 0xFF;
				}

				// Phase 0 shows only the modifiers, phases 1 and 2 add the key, and later phases
				// read as released.
				switch (typingPhase) {
				case 0: return (col == 0) ? modifierRow : 0xFF;
				case 1: case 2: return rowBuffer[col];
				default: return 0xFF;
				}
			}
		}
	}

	protected final void onKey(final int code) {
		// Masking drops the scan byte that processKey passes along: 0x1C0208 gives row 2, column
		// 0x08.
		final int row = (code & 0xFFFF) >>> 8;
		final int column = code & 0xFF;

		if (row == 8) { this.host.setSenseBLow(true); }
		else if (this.autoBlasterOn && row == this.autoRepeatRow && column == this.autoRepeatMask) {
			// A held auto-repeat key is pressed only when no repeat is running; tickFrame then
			// toggles it every blasterInterval ticks.
			if (this.autoRepeatCounter == 0) {
				this.keyMatrix[row] &= ~column;
				this.autoRepeatCounter = this.blasterInterval;
			}
		}
		else { this.keyMatrix[row] &= ~column; }
	}

	private void setCurrentKey(final int code) {
		final int prev = this.currentKey;
			this.currentKey = code;
		if (prev != code && this.controller != null) {
			// Example: 'a' 0x61 sends 0x40 | 0x01 = 0x41; 0xC1 with kana active sends 0x40 | 0x01
			// | 0x80 = 0xC1.
			this.controller.setKeyCode(rowOffsets[code >>> 5] | (code & 0x1F) | (this.kanaActive ? 0x80 : 0));
		}
	}
	
	private void sendKeyCode(final int code) {
		final int prev = this.currentKey;
			this.currentKey = code;
		if (prev != code) {
			this.controller.setKeyCode(rowOffsets[code >>> 5] | (code & 0x1F));
		}
	}

	private void release(final int code) {
		final int row = code >>> 8;
		final int column = code & 0xFF;

		if (row == 8) { this.host.setSenseBLow(false); return; }
		if (this.autoBlasterOn && row == this.autoRepeatRow && column == this.autoRepeatMask) {
			this.autoRepeatCounter = 0;
		}
		this.keyMatrix[row] |= column;
	}
	
	private void pressMapped(final int code, final int chars) {
		int key = 0;

		// CTRL, held or locked, takes priority over SHIFT in choosing the character byte.
		if (this.modifierKeys[1] || this.locks[1]) {
			key = (chars >>> 16) & 0xFF;
		}
		else
		if (this.modifierKeys[0] || this.locks[0]) {
			key = (chars >>> 8) & 0xFF;
		}
		else {
			key = chars & 0xFF;
		}

		if (this.romajiInput) {
			processKeyPair(code, key);
		}
		else {
			this.kanaActive = this.modifierKeys[2] || this.locks[2];	
			setCurrentKey(key);

		}
	}
	
	private void pressCode(final int code, final int chars) {
		int key = 0;
		if (this.modifierKeys[1] || this.locks[1]) key = (chars >>> 16) & 0xFF;
		else 
		if (this.modifierKeys[0] || this.locks[0]) key = (chars >>> 8) & 0xFF;
		else key = chars & 0xFF;

		// 0x0E and 0x0F set and clear the held KANA state and are sent as they are.
		if (key == 0x0E) {
			this.modifierKeys[2] = true;
			sendKeyCode(key);
		}
		else if (key == 0x0F) {
			this.modifierKeys[2] = false;
			sendKeyCode(key);
		}
		else {
			if (this.romajiInput) {
				processKeyPair(code, key);
			}
			else {
				// With kana active but not held, the 7-bit character is queued so tickFrame can
				// send 0x0F ahead of it.
				if (this.kanaActive && !this.modifierKeys[2]) {
					enqueue(key & 0x7F);
				}
				else {
					sendKeyCode(key);
				}
			}
		}
	}
	
	protected final void processKeyPair(final int scanCode, final int output) {
		// Keys whose scan byte is 0xFF, or any press with SHIFT or CTRL held or locked, skip the
		// inherited pairing and queue the 7-bit character directly.
		if (
				(scanCode & 0x00FF0000) != 0x00FF0000 && 
				this.modifierKeys[0] == false && this.locks[0] == false && 
				this.modifierKeys[1] == false && this.locks[1] == false) {
			super.processKeyPair(scanCode, output);
		}
		else {
			enqueue(output & 0x7F);
			this.state = 0;
		}
	}
	
	protected final void processKey(final int code) {
		// Any of row 0 bits 7-5 held bypasses romaji handling and presses the matrix key directly.
		if ((this.keyMatrix[0] & 0xE0) != 0xE0) {
			onKey(code);
			this.state = 0;
		}
		else {
			super.processKey(code);
		}
	}

	protected final int mapChar(final int chr) {
		if (this.keyChars != null) return chr;
		final int result = matrixCodeTable[chr];
		if (chr != 0x00 && result == 0x00) {
			Log.debug("Keyboard[Util]", "SKIP chr$(&h" + Log.hex(chr, 1) + ")     ");
		}
		return result;
	}
	
	protected final int mapCode(final int keyCode) {
		if (this.keyChars != null) return 0;
		// keyCode bits 11-4 give the row and bits 2-0 the column bit: 0x23 becomes 0x200 | 0x08 =
		// 0x208.
		return ((keyCode & 0x0FF0) << 4) | (1 << (keyCode & 0x07));
	}
	
	public final void tickFrame() {
		if (this.keyChars != null) {
			if (this.typingPhase == 0 && !this.buffer.isEmpty()) {
				int chr = this.buffer.peek();
				if (this.extended) {
					this.typingCounter = this.typingDelay;
					this.typingPhase = 1;
					
					// A 0 character only starts the phase timer; no code is sent.
					if (chr == 0) return;
					
					this.kanaActive = (chr >= 0xA0 && chr < 0xE0);
					// Kana 0xA0-0xBF move up by 0x40, so 0xB1 is sent as 0x60 | 0x11 | 0x80 =
					// 0xF1.
					if (this.kanaActive && chr < 0xC0) chr |= 0x40;
					setCurrentKey(chr);				
				}
				else {
					final boolean isKana = (chr > 0xA0 && chr < 0xE0);
					// switch kana mode first when the character needs the other mode
					if ((this.kanaActive ^ isKana) && (isKana || chr != 0x20)) {
						chr = isKana ? 0x0E : 0x0F;
						this.kanaActive = isKana;					
					}

					this.typingCounter = this.typingDelay;
					this.typingPhase = 1;
				
					if (chr != 0) sendKeyCode(chr);
				}
			}
			else {
				if (this.typingCounter > 0 && --this.typingCounter <= 0) {
					switch(this.typingPhase) {
					case 1:
						// When currentKey is 0, as after a release, the entry is consumed with a
						// three-delay pause; otherwise the pause is one delay.
						if (this.currentKey == 0) {
							this.buffer.consume();
							this.typingCounter = this.typingDelay * 3;
						}
						else {
  							if (this.extended) {
								this.buffer.consume();
							}
							else if (this.currentKey != 0x0E && this.currentKey != 0x0F) {
								this.buffer.consume();
							}
							this.currentKey = 0;
							this.typingCounter = this.typingDelay;
						}
						this.typingPhase = 2;
						break;

					case 2: this.typingPhase = 0; break;
					}
				}					
			}
		}
		else {
			if (this.typingCounter > 0 && --this.typingCounter <= 0) {
				// Phases 0 to 3 each last one typingDelay; after phase 3 the character is consumed
				// and the next scanColumns starts another.
				if (this.typingPhase == 3) { this.buffer.consume(); }
				else { this.typingPhase++; this.typingCounter += this.typingDelay; }
			}
			if (this.autoRepeatCounter > 0 && --this.autoRepeatCounter <= 0) {
				this.keyMatrix[this.autoRepeatRow] ^= this.autoRepeatMask;
				this.autoRepeatCounter += this.blasterInterval;
			}
		}
	}

	public final void setTypingSpeed(final int cpm) {
		// Ticks per typing step: 375 cpm gives 48 in controller mode and 24 in host mode; cpm must
		// be non-zero.
		this.typingDelay = (( this.controller != null ) ? 18000 : 9000) / cpm;
	}

	protected final void resetKeymap() { defineAutoBlasterKey(0, 0); }
	
	protected final void defineAutoBlasterKey(final int row, final int bit) {
		this.autoRepeatRow = row;
		// Bits 8 to 31 give a zero mask.
		this.autoRepeatMask = (1 << bit) & 0xFF;
	}

	protected final void defineMapping(final int index, final int row, final int value, final int scan) {
		final int code = scan << 16;
		// Rows -1 and -2 mark character and modifier keys, taken only in controller mode; matrix
		// rows must fit keyMatrix and columns 0-7, so row 2, value 3, scan 0x1C maps to 0x1C0208.
		if (row < -2 || row >= this.keyMatrix.length) return;
		else if ((row & 0xFF) == 0xFF) {
			if (this.keyChars == null) return;
			this.keyMap[index] = code | 0xFF00;
			this.keyChars[index] = value;
		}
		else if ((row & 0xFF) == 0xFE) {
			if (this.keyChars == null) return;
			// Values 0, 1 and 2 become 0xFF01-0xFF03, read as SHIFT, CTRL and KANA by pressKey.
			this.keyMap[index] = (code | 0xFF00) | (value + 1);
		}
		else if (value < 0 || value > 7) return;
		else { this.keyMap[index] = code | (row << 8) | (1 << value); }
	}

	public final boolean pressKey(final int keyCode) {
		final int code = this.keyMap[keyCode];
		if (code == -1) return false;
		final int b = code & 0xFFFF;
		if (b < 0xFF00) {
			if (this.romajiInput) {
				processKey(this.keyMap[keyCode]);
				return true;
			}
			onKey(b);
			return true;
		}
		else {
			switch(b) {
				case 0xFF00:
					if (this.extended) { pressMapped(code, this.keyChars[keyCode]); }
					else { pressCode(code, this.keyChars[keyCode]); }
					return true;
				case 0xFF01: case 0xFF02: this.modifierKeys[(b & 0x07) - 1] = true; return true;
				case 0xFF03: if (this.extended) { this.modifierKeys[2] = true; } return true;
			}
		}
		return false;
	}
	
	public final boolean releaseKey(final int keyCode) {
		final int code = this.keyMap[keyCode];
		if (code == -1) return false;
		final int b = code & 0xFFFF;
		if (b < 0xFF00) { release(b); return true; }
		else {
			switch(b) {
				case (0xFF00):
					if (this.romajiInput) { return true; } 
					this.currentKey = 0;
					return true;
				case 0xFF01: case 0xFF02: this.modifierKeys[(b & 0x07) - 1] = false; return true;
				case 0xFF03: if (this.extended) { this.modifierKeys[2] = false; } return true;
			}
		}
		return false;
	}

	public final void pressMapping(final long mapping) {
		// The low 24 bits hold the key code with its scan byte; the character triplet sits from
		// bit 24 up.
		final int code = (int) (mapping & 0x00FFFFFF);
		final int b = code & 0xFFFF;		
		if (b < 0xFF00) {
			if (this.romajiInput) { processKey(code); }
			else { onKey(b); }			
		}
		else {
			switch(b) {
				case (0xFF00):
					if (this.extended) { pressMapped(code, (int)(mapping >>> 24)); }					
					else { pressCode(code, (int)(mapping >>> 24)); }
					break;
				// Unlike pressKey, 0xFF03 sets the KANA state in both modes.
				case 0xFF01: case 0xFF02: case 0xFF03: this.modifierKeys[(b & 0x07) - 1] = true; break;
			}
		}
	}
	
	public final void releaseMapping(final long mapping) {
		final int code = (int) (mapping & 0x00FFFFFF);
		final int b = code & 0xFFFF;		
		if (b < 0xFF00) { release(b); }
		else {
			switch(b) {
				case (0xFF00): 
					if (this.romajiInput) { break; };
					this.currentKey = 0; 
					break;
				case 0xFF01: case 0xFF02: case 0xFF03: this.modifierKeys[(b & 0x07) - 1] = false; break;
			}
		}	
	}

	public final void pressShift() { pressMapping(0xFFFF01L); }
	
	public final boolean toggleLock(final int lock) {
		if (lock >= 0 && lock < 4) {
			// Returns the new state; an index outside 0-3 returns false and changes nothing.
			return (this.locks[lock] = ! this.locks[lock]);
		}
		return false;
	}

	public final boolean toggleRomaji() {
		return this.romajiInput = ! this.romajiInput;
	}
}
