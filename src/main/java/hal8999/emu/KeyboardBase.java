/*
 * Turns emulator scan codes into character codes through a small state machine and queues them in
 * a KeyBuffer; it also loads keymap and touch-panel files and feeds files or strings in as typed
 * input. A direct key is emitted at once, while other keys wait for a second key, whose
 * keyCodeTable entry either completes at once or waits for a third, modifier key. The fields
 * state, row and combinedCode carry a sequence between calls, and clearBuffer resets them.
 * Subclasses supply the machine-specific mapping through mapChar, mapCode, onKey and the keymap
 * hooks.
 */
package hal8999.emu;

import hal8999.util.Log;
import hal8999.util.TouchPanel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class KeyboardBase implements EmulatorCallbacks {

	// per scan row: bits 0-3 column index, bits 4-11 table row or direct code, bits 12-15 set for a direct code
	private static final int scanTable[] = {64272, 15, 31, 47, 64323, 63, 79, 86, 64289, 111, 127, 143, 159, 175, 64340, 191,
			207, 223, 232, 249, 64306, 271, 279, 303, 309, 335, 64031, 64047, 64063, 64079, 64095, 64271};

	// two-key combinations: up to three output bytes, top byte selects the modifier row (0xff = complete)
	private static final int keyCodeTable[] = {-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1, -1,
			-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1, -1, -16720192, -16720191,
			-16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1, -1, -16734260, -16734004, -16777012,
			-16733492, -16733236, 33554636, -1, -1, -1, -1, -16720202, -16720201, -16720200, -16720199, -16720198,
			33611447, -1, -1, -1, -1, -16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1, -1,
			-5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1, -1, -16777034, -16777033,
			-16777032, -16777031, -16777030, 33554615, -1, -1, -1, -1, -16777049, -16777048, -16777047, -16777046,
			-16777045, 67108864, -1, -1, -1, 83886080, -16777009, -16777008, -16777007, -16777006, -16777005, 33554640,
			-1, -1, -1, -1, -16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1, -1, -16719926,
			-16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1, -1, -16734280, -16734024, -16777032,
			-16733512, -16733256, 33554616, -1, 184, -1, -1, -16777001, -16777000, -16776999, -16776998, -16776997,
			33554648, -1, -1, -1, -1, -16777029, -16777028, -16777027, -16777026, -16777025, 33554620, 50331836, -1, -1,
			-1, -16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196, 16777410, -1, -5775693,
			-5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1, -1, -16776996, -16734029, -16777037,
			-16733517, -16777050, 16777395, -1, -1, -1, -1, -16777049, -16777048, -16777047, -16777046, -16777045,
			67108864, -1, -1, -1, 83886080, -16777004, -16777038, -16777003, -16733518, -16777002, -1, -1, -1, -1, -1,
			-16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1, -1, -1};

	// third-key modifiers, five per modifier row
	private static final int modifierTable[] = {10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120,
			11206656, 11272192, 11010048, 11337728, 11141120, 11403264, 11272192, 0, 11337728, 11141120, 11403264,
			11272192, 0, 11337728, 0, 11403264, 0, 0, 11468800, 0, 0};

	protected int[] keyMap = new int[1024];
	/**
	 * Sequence state: 0 awaits a first key, 1 holds the first key's row, 2 holds a pending
	 * combination awaiting a modifier.
	 */
	protected int state;
	private int combinedCode;
	private int row;
	private EmulatorCallbacks listener;
	private String panelFileName;
	private TouchPanel touchPanel;
	private int newlineCode;
	protected KeyBuffer buffer;
	private String charMap;
	protected boolean autoBlasterOn;
	protected int blasterInterval;
	private boolean trace;

	/**
	 * The private constructor runs first, so charMap and the blaster rate are set in all cases;
	 * without a lock setting this returns early, leaving buffer and touchPanel null, which
	 * clearBuffer checks for.
	 */
	public KeyboardBase(EmulatorConfig config,String charMap) {this(config,charMap,(byte)0);
		if (config.lockSetting==null) return;
		buffer=new KeyBuffer();
		newlineCode=13;
		touchPanel=new TouchPanel(256,256);
		setTypingSpeed(config.typingSpeedSetting.selectedValue);
	}
	private KeyboardBase(EmulatorConfig config,String charMap,byte unused) {
		// A positive rate sets the interval and turns the blaster on; a negative one uses its
		// magnitude and leaves the flag off, e.g. -10 gives interval 30, off.
		if (config.autoBlasterSetting!=null) {
			int rate=config.autoBlasterSetting.selectedValue;
			setBlasterInterval(Math.abs(rate),rate>0);
		}
		this.charMap=charMap;
	}
	public void clearBuffer(boolean releaseKeys) {
		if (buffer==null) return;
		state=0x00;
		buffer.clear();
	}
	public final void exit() {
		listener=null;
	}
	public final void setListener(EmulatorCallbacks l) {
		if (l==null)return;
		listener=l;
		l.setTouchPanel(panelFileName==null ? null : this);
	}
	protected abstract void onKey(int scanCode);
	/**
	 * Same state machine as processKey, except that a key not used in a sequence is queued as the
	 * given output code instead of going to onKey.
	 */
	protected void processKeyPair(int scanCode,int output){
		switch (state) {
		case 0x00: {
			// The row is the high 16 bits of the scan code; rows above 31 lie outside scanTable
			// and are passed straight through.
			row=scanCode >>>16;
			if (row>31) {
				enqueue(output);
				return;
			}
			int table;
			// Bits 12-15 set mark a direct key: an entry 0xF3A2 queues (0xF3A2>>>4)&0xff = 0x3A
			// and the state stays 0.
			if (((table=scanTable[row]) &0xf000)!=0) {
				enqueue(table >>>4 &0xff);
				return;
			}
			state=0x01;
			return;
		}
		case 0x01: {
			int col=scanCode >>>16;
			// The same key twice: row 13 emits 0xdd and ends the sequence, any other row emits
			// 0xaf and keeps waiting in state 1.
			if (row==col){
				if (col==13) {
					enqueue(0xdd);
					state=0x00;
					return;
				}
				enqueue(0xaf);
				return;
			}
			int table=scanTable[row] >>>4 &0xff;
			int val;
			// The first key's table row picks a block of ten entries and the second key's column
			// index (0-9) picks one, e.g. table row 3 and column 4 read entry 34. A top byte of
			// 0xff means complete, sent now; otherwise the top byte names the modifier row used in
			// state 2.
			if (col<=31 &&(val=scanTable[col] &0x0f)<=0x09 &&(combinedCode=keyCodeTable[table*10+val])!=-1) {
				if ((combinedCode &0xff000000)==0xff000000) {
					flushBytes();
					return;
				}
				state=0x02;
				return;
			}
			// No combination: the first key yields nothing and only this key's output is queued.
			enqueue(output);
			state=0x00;
			return;
		}
		case 0x02: {
			int col,val;
			// A third key with column index 0-4 ORs modifierTable[modRow*5+col] into the pending
			// code, e.g. top byte 2 and column 1 read entry 11; any other key discards the pending
			// combination and is handled alone.
			if ((col=scanCode >>>16)<=31 &&(val=scanTable[col] &0x0f)<=0x04) {
				combinedCode|=modifierTable[(combinedCode >>>24)*5+val];
				flushBytes();
				return;
			}
			enqueue(output);
			state=0x00;
			return;
		}
		default:
			return;
		}
	}
	protected void processKey(int scanCode) {
		switch (state) {
		case 0x00: {
			row=scanCode >>>16;
			if (row>31) {
				onKey(scanCode);
				return;
			}
			int table;
			if (((table=scanTable[row]) &0xf000)!=0) {
				enqueue(table >>>4 &0xff);
				return;
			}
			state=0x01;
			return;
		}
		case 0x01: {
			int col=scanCode >>>16;
			if (row==col){
				if (col==13) {
					enqueue(0xdd);
					state=0x00;return;
				}
				enqueue(0xaf);
				return;
			}
			int table=scanTable[row] >>>4 &0xff;
			int val;
			if (col<=31 &&(val=scanTable[col] &0x0f)<=0x09 &&(combinedCode=keyCodeTable[table*10+val])!=-1) {
				if ((combinedCode &0xff000000)==0xff000000) {
					flushBytes();
					return;
				}
				state=0x02;
				return;
			}
			onKey(scanCode);
			state=0x00;
			return;
		}
		case 0x02: {
			int col,val;
			if ((col=scanCode >>>16)<=31 &&(val=scanTable[col] &0x0f)<=0x04) {
				combinedCode|=modifierTable[(combinedCode >>>24)*5+val];
				flushBytes();
				return;
			}
			onKey(scanCode);
			state=0x00;
			return;
		}
		default:
			return;
		}
	}
	/**
	 * Maps the code through mapChar before queuing; on a full ring the code is lost with a
	 * warning.
	 */
	protected final void enqueue(int charCode){
		if (buffer.offer(mapChar(charCode))) Log.warn("Keyboard[Util]","InternalBuffer FULL");
	}
	// emits the non-zero low bytes of the combined key code
	private void flushBytes(){
		// Sends bytes low first, skipping zeros: 0x02004100 with modifier 0x00430000 ORed in is
		// 0x02434100, which queues 0x41 then 0x43; the selector byte is never sent.
		for (int counter=0;counter<3;counter++){
			int c;
			if ((c=combinedCode &0xff)!=0x00) enqueue(c);
			combinedCode>>>=8;
		}
		state=0x00;
	}
	protected abstract int mapChar(int charCode);
	protected abstract int mapCode(int keyCode);

	/**
	 * Reads a tab-separated file: kind 0 rebuilds the keymap, any other kind the touch panel,
	 * where a null file unloads it. Lines starting // are skipped and ## lines echo their second
	 * token. A parse error stops reading, yet the file is still returned and a panel still
	 * registered.
	 */
	final public File loadKeymap(int kind,File file) {
		clearBuffer(true);
		String title;
		if (kind==0) {
			title="Keymap";
			resetKeymap();
			Arrays.fill(keyMap,-1);
		} else {
			title="TouchPanel";
			touchPanel.clear();
			if (file==null) {
				if (panelFileName!=null) {
					Log.storeFileName(title,null);
					panelFileName=null;
				}
				if (listener!=null) listener.setTouchPanel(null);
				return null;
			}
		}
		// A directory is returned unread, leaving the keymap or panel cleared.
		if ((file=Log.resolveFile(title,file)).isDirectory()) return file;
		Log.logLoad(title,file);
		String line="";
		int lineNum=0;
		BufferedReader reader=null;
		try {
			reader=Log.openReader(file);
			while ((line=reader.readLine())!=null) {
				lineNum++;
				StringTokenizer tokens;
				if (line.length()==0 || !(tokens=new StringTokenizer(line, "\t")).hasMoreTokens()) continue;
				String firstToken=tokens.nextToken();
				if (firstToken.startsWith("//")) continue;
				else if(firstToken.startsWith("##")) {
					if (tokens.hasMoreTokens())  {
						Log.print(": ");
						Log.print(tokens.nextToken());
					}
					Log.print("\n");
					continue;
				}
				if(kind == 0) {
					int scanCode =Integer.parseInt(firstToken);
					// A scan code of -1 marks an auto-blaster line whose next two tokens go to
					// defineAutoBlasterKey.
					if (scanCode==-1){
						scanCode=Integer.parseInt(tokens.nextToken());
						defineAutoBlasterKey(scanCode,Integer.parseInt(tokens.nextToken()));
						continue;
					}
					if (scanCode>=keyMap.length) {
						Log.warnLine(title, new StringBuffer().append("Unknown Key = ").append(scanCode).toString(), new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
						continue;
					}
					int matrixRow=Integer.parseInt(tokens.nextToken());
					int value=(int)Long.decode(tokens.nextToken()).longValue();
					int scan;
					if ((scan=Integer.parseInt(tokens.nextToken()))<0 || scan>=scanTable.length) scan=255;
					defineMapping(scanCode,matrixRow,value,scan);
				} else {
					// Panel line: x1, y1, x2, y2, key text, then an optional label that defaults
					// to the key text.
					int x1=Integer.parseInt(firstToken);
					int y1=Integer.parseInt(tokens.nextToken());
					int x2=Integer.parseInt(tokens.nextToken());
					int y2=Integer.parseInt(tokens.nextToken());
					String keyText=tokens.nextToken();
					int idx=0;
					int shift=0;
					long codes=0L;
					// up to four 16-bit key codes packed into one long
					while (idx<keyText.length()) {
						char c;
						long code;
						// Escapes: X and x take two hex digits through mapChar, p takes three
						// through mapCode, any other escaped character is mapped as itself.
						if ((c=keyText.charAt(idx++))=='\\') {
							char escape;
							switch (escape=keyText.charAt(idx++)) {
							case 'X':
								code=mapChar(Integer.parseInt(keyText.substring(idx,idx+2),16));
								idx+=2;
								break;
							case 'p':
								code=mapCode(Integer.parseInt(keyText.substring(idx,idx+3),16));
								idx+=3;
								break;
							case 'x':
								code=mapChar(Integer.parseInt(keyText.substring(idx,idx+2),16));
								idx+=2;
								break;
							default:
								code=mapChar(escape);
								break;
							}
						} else {
							int chr;
							// A character the charMap lookup puts above 255 is warned about and
							// ends the key text, keeping codes already packed.
							if ((chr=Log.lookupChar(charMap,c))>255) {
								Log.warnLine(title,new StringBuffer().append("Unknown CHR <U+").append(Log.toHexString(chr,2)).append(">").toString(), new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
								break;
							}
							code=mapChar(chr);
						}
						// Each code fills the next 16 bits, first code lowest; after four codes
						// shift reaches 64 and the rest of the text is ignored.
						codes|=code<<shift;
						shift+=16;
						if (shift==64) break;
					}
					if (tokens.hasMoreTokens()) keyText=tokens.nextToken();
					touchPanel.addArea(x1,y1,x2,y2,codes,keyText);
				}
			}
		} catch (IOException e) {
			Log.errorAt(title,e,new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
		} catch (NoSuchElementException e) {
			Log.errorAt(title,e,new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
		} catch (IndexOutOfBoundsException e) {
			Log.errorAt(title,e,new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
		} catch (NumberFormatException e) {
			Log.errorAt(title,e,new StringBuffer().append("Line(").append(lineNum).append(") : ").append(line).toString());
		} finally {
			if(reader!=null) try {	reader.close();
			} catch (IOException e) {Log.logCloseError(title,e);}
		}
		if (kind==1) {
			panelFileName=file.getName();
			if (kind==1 && listener!=null) listener.setTouchPanel(this);
		}
		return file;
	}
	protected abstract void resetKeymap();
	protected abstract void defineAutoBlasterKey(int row,int bit );
	protected abstract void defineMapping(int keyCode,int row,int value,int scan );
	final public String getPanelFileName() {
		return panelFileName;
	}
	public final File loadInputFile(File file) {
		clearBuffer(true);
		if (file==null) return null;
		file=Log.resolveFile("Keyboard",file);
		if (file.isDirectory()) return file;
		Log.logInput("Keyboard",file);
		// An empty file loads nothing; without a BOM or detected encoding the file is read as raw
		// bytes, otherwise decoded as text.
		if(file.length()==0) return file;
		String bom=null;
		String charset=null;
		try {
			bom=Log.detectBom(file);
			charset=Log.detectEncoding(file);
		} catch(IOException e) {
			Log.fileError(e,file);
			return Log.failed(file);
		}
		if (bom==null && charset==null) return loadRaw(file);
		return loadText(file,bom,charset);
	}
	private final File loadRaw(File file){
		Log.info("Keyboard","RAW mode");
		BufferedInputStream reader=null;
		try{
			reader=new BufferedInputStream(new FileInputStream(file));
			// One slot per byte, so the array has room for every code read.
			int codes[]=new int[(int)file.length()];
			int i=0;
			boolean cr=false;
			for(int c;(c=reader.read())!=-1;) {
				if (c ==0x0a) {
					// LF right after CR yields 0, a lone LF a newline
					if (cr) c=0x00;
					else c=newlineCode;
					cr=false;
				} else if (c==0x0d) {
					c=newlineCode;
					cr=true;
				}
				else cr=false;
				codes[i++]=mapChar(c);
			}
			buffer.setSource(codes);
		}catch(IOException e){
			Log.error(null,e);
			return Log.failed(file);
		}finally{
			if(reader!=null) try{reader.close();}catch(IOException e){Log.logCloseError("Keyboard[Util]",e);}
		}
		return file;
	}
	private final File loadText(File file,String bom,String charset){
		String charsetName=Log.encodingName(charset);
		Log.info("Keyboard",new StringBuffer().append("TXT mode (").append((bom!=null)?new StringBuffer().append(bom).append("[BOM]").toString():charsetName).append(")").toString());
		BufferedReader reader=null;
		try{
			StringBuffer out=new StringBuffer();
			int c;
			Log.prepareReader(reader=Log.openTextReader(file,bom,charset),charset);
			while ((c=reader.read())!=-1) out.append((char)c);
			parseText(out.toString());
		}catch(IOException e){
			Log.error(null,e);
			return Log.failed(file);
		}finally{
			if(reader!=null)try{reader.close();}catch(IOException e){Log.logCloseError("Keyboard[Util]",e);}
		}
		return file;
	}
	private final void parseText(String input){
		if (input==null || input.length()==0) return;
		// After normalizing, each character goes through the charMap conversion; CR and LF are
		// handled as in raw mode, and results of 0x100 or more are skipped with a warning.
		input=Log.normalize(input);
		boolean cr=false;
		int[] codes=new int[input.length()];
		for (int n=0,c;n<codes.length;n++) {
			if ((c=Log.convertChar(charMap,input.charAt(n))) ==0x0a) {
				if (cr==true) c=0x00;
				else c=newlineCode;
				cr=false;
			}
			else if (c ==0x0d) {
				c=newlineCode;
				cr=true;
			} else if (c>=0x100) {
				Log.warn("Keyboard[Util]",new StringBuffer().append("SKIP  <U+").append(Log.toHexString(c,2)).append(">  : ").append((char)c).toString());
				continue;
			} else cr=false;
			codes[n]=mapChar(c);
		}
		buffer.setSource(codes);
	}
	public final void inputString(String input) {
		clearBuffer(true);
		parseText(input);
	}

	public abstract void setTypingSpeed(int cpm);

	public final boolean toggleAutoBlaster() {
		return setAutoBlaster(!(autoBlasterOn));
	}
	private final boolean setAutoBlaster(boolean on) {
		Log.logFlag("AutoBlaster",on);
		this.autoBlasterOn=on;
		return this.autoBlasterOn;
	}
	public final boolean enableAutoBlaster(int rate){
		return setBlasterInterval(rate,true);
	}
	private final boolean setBlasterInterval(int rate,boolean enable){
		// Integer division, so rate must be non-zero: 10 gives 30, anything above 300 gives 0, and
		// 0 throws ArithmeticException.
		blasterInterval=300/rate;
		if (enable) return setAutoBlaster(true);
		return autoBlasterOn;
	}

	public final void setTrace(boolean trace){
		Log.logFlag("Keyboard[TRACE]",trace);
		this.trace=trace;
	}
	public final String getCharMap(){
		return charMap;
	}
	public final void touchAt(int x,int y){
		// A touch is ignored while earlier keys are queued or pending; otherwise the area's four
		// 16-bit codes are offered, low field first.
		if (!buffer.isEmpty()) return;
		int area;
		if ((area=touchPanel.findArea(x, y))==-1) return;
		long data=touchPanel.getKeyCodes(area);
		for (int i=0;i<4;i++) {
			buffer.offer((int)(0x000ffff & data));
			data>>>=16;
		}
	}
	public final String getPanelLabel(final int x,final int y){
		if (trace) Log.showStatus(1,"TouchPanel",new StringBuffer().append("X=").append(x).append(" Y=").append(y).append("    ").toString(),false);
		return touchPanel.getLabel(x,y);
	}

}
