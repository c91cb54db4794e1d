/*
 * Builds and runs an emulated INS8060 board. The constructor picks the memory map, CPU port,
 * display, keyboard, sound system and cassette channel from the board type and enhancement level.
 * It then binds the channels to the configured tape file slots. onLoop is the run loop: it
 * executes instructions, passes each cycle count through the display and sound stages, and writes
 * or throttles audio and ticks the keypad once per frame of cycles. Leftover cycles carry over to
 * the next call through cycleRemainder.
 */
package hal8999.c80.ins8060;

import app.c80.BoardConfig;
import t88.CodeBoard;
import t88.ScanBoard;
import crt.CrtBase;
import crt.CrtRenderer;
import crt.DisplayModeB;
import crt.ScreenRenderer;
import crt.Tvd04Screen;
import hal8999.c80.a.memory.Comkit8060ExtMap;
import hal8999.c80.a.memory.Comkit8060Map;
import hal8999.c80.a.memory.Comkit8061ExtMap;
import hal8999.c80.a.memory.Comkit8061Map;
import hal8999.c80.a.memory.Comkit8062Map;
import hal8999.c80.a.memory.MemoryMap;
import hal8999.c80.a.ports.ControlPort;
import hal8999.c80.a.ports.FloatingPort;
import hal8999.c80.a.ports.IdlePort;
import hal8999.emu.CassetteChannel;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.EmulatorConfig;
import hal8999.emu.SoundInterface;
import hal8999.emu.SoundSystem;
import hal8999.emu.VirtualMachine;
import hal8999.cassette.CmuWriter;
import hal8999.emu.cpu.Cpu;
import hal8999.emu.cpu.Messages;
import hal8999.util.ChoiceList;
import hal8999.util.Log;

import java.io.File;

public final class Ins8060Machine extends VirtualMachine {
	
	private final int cyclesPerFrame; // 1フレームあたりのCPUサイクル数
	private MemoryMap memory;
	private Cpu cpu;
	
	private CrtBase crt;
	
	private KeyInputState printerPort;
	private KeyController teletype;
	private KeyboardEmulator keypad;
	private TapeFileExporter exporter;
	
	private boolean soundActive;
	private int     cycleRemainder; // 前回のステップから持ち越したCPUサイクル数
	private int     modeBits;
	private SoundSystem soundSystem;
	
	// INS8060 固有のプロパティ初期値を作成
	public static final ChoiceList createLabelConfig(int prop) {
		// Property 8 lists eight clock multipliers with index 0 as the default. Properties 9 and
		// 10 are debug and trace lists containing null entries, 11 is an empty list, and any other
		// number yields null.
		switch(prop) {
		case 8: // clock
			return new ChoiceList(new String[]{"x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64"}, (byte) 0);
		case 9:
			return new ChoiceList(new String[]{"Debug : Main CPU [#1]", null}, null, 255);
		case 10:
			return new ChoiceList(new String[]{
				"Trace : GUI Thread - Keycode",
				"Trace : DEBUGGER - Register",
				null,
				"Trace : INT-03",
				null,
				null
			}, null, 255);
		case 11:
			return new ChoiceList();
		default: // 無効なパラメータ
			return null;
		}
	}
	public static final ChoiceList createRegisterConfig(int prop, int modeBits) {
		switch(prop) {
		// Properties 0 to 2 share one seven-entry list whose default is modeBits with bits 1 to 15
		// forced on; every other property gives null.
		case 0: case 1: case 2: {
			ChoiceList choices = new ChoiceList(new String[]{null, null, null, null, null, null, null}, null, 1048575);
			choices.setDefaultValue(modeBits | 0xfffe);
			return choices;
		}default:
			return null;
		}
	}
	
	public static final int getBaseClock(int model) {
		int clock = 4000000;
		switch(model) {
		case 1: break;
		// Only model 2 changes the clock; model 1 and every other value keep 4,000,000 Hz.
		case 2: clock = 3579333; break;
		}
		Log.logLine("BASE CLOCK", clock+"Hz");
		return clock;
	}
	
	public Ins8060Machine(BoardConfig config) {
		super(config);
		modeBits = config.modeBits;
		
		// メモリ領域の作成
		int[]   screenMemory = new int[65536];
		CassetteChannel[] channels;
		
		CassetteTapeReader tapeReader;
		CassetteInput cassetteInput;
		IdlePort idlePort;
		FloatingPort floatingPort;
		ControlPort controlPort;
		
		exporter = new TapeFileExporter();
		
		printerPort = new KeyInputState();
		
		// ユニットの作成

		switch((config.boardType << 2) | config.enhanceLevel) {
		
		default:
			
		case 0:
			
			// Cases 0 to 6 differ only in memory map, CPU port and display. 0 to 2 use an IdlePort
			// and 4 to 6 a FloatingPort. Enhancement levels 0, 1 and 2 select DisplayModeB,
			// CrtRenderer or Tvd04Screen, with the Ext map at level 2.
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			
			memory = new Comkit8060Map(config, screenMemory);
			idlePort = new IdlePort();
			cpu = new Cpu(memory, idlePort);
			crt = new DisplayModeB(config);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			break;
			
		case 1:
			
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			
			memory = new Comkit8060Map(config, screenMemory);
			idlePort = new IdlePort();
			cpu = new Cpu(memory, idlePort);
			crt = new CrtRenderer(config, screenMemory);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			break;
			
		case 2:
			
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			
			memory = new Comkit8060ExtMap(config, screenMemory);
			idlePort = new IdlePort();
			cpu = new Cpu(memory, idlePort);
			crt = new Tvd04Screen(config, screenMemory);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			
			break;

		case 4:
			
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			
			memory = new Comkit8061Map(config, screenMemory);
			floatingPort = new FloatingPort();
			cpu = new Cpu(memory, floatingPort);
			crt = new DisplayModeB(config);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			break;
			
		case 5:
			
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			memory = new Comkit8061Map(config, screenMemory);
			floatingPort = new FloatingPort();
			cpu = new Cpu(memory, floatingPort);
			crt = new CrtRenderer(config, screenMemory);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			break;
			
		case 6:
			
			tapeReader = new CassetteTapeReader(config, CmuWriter.speedMode(config.baudRate));
			
			memory = new Comkit8061ExtMap(config, screenMemory);
			floatingPort = new FloatingPort();
			cpu = new Cpu(memory, floatingPort);
			crt = new Tvd04Screen(config, screenMemory);
			teletype = new KeyController(config, cpu, (DisplayModeB)crt);
			keypad = new KeyboardEmulator(config, teletype);
			soundSystem = new CodeBoard(config, exporter, printerPort, tapeReader, teletype);
			channels = new CassetteChannel[]{tapeReader};
			break;
			
		case 8:
			
			// Case 8 builds no teletype, so teletype stays null and later methods check for that.
			// The keypad reports to this machine, and the ScanBoard serves as both CPU callback
			// objects.
			cassetteInput = new CassetteInput(config);
			
			keypad = new KeyboardEmulator(config, this);
			memory = new Comkit8062Map(config, screenMemory, keypad, printerPort);
			soundSystem = new ScanBoard(config, exporter, printerPort, cassetteInput);
			controlPort = new ControlPort(this, (ScanBoard)soundSystem, printerPort);
			cpu = new Cpu(memory, controlPort, (EmulatorCallbacks)soundSystem, (EmulatorCallbacks)soundSystem);
			crt = new ScreenRenderer(config, screenMemory, cpu);
			channels = new CassetteChannel[]{cassetteInput};
			
			break;
			
		}
		// Example: a 4,000,000 Hz clock gives (4,000,000 << 6) / 600 = 426,666 after integer
		// division. The shift stays within int range only for clocks up to 33,554,431 Hz.
		cyclesPerFrame = (config.baseClock << 6) / 600;
		
		// Messagesアクセスを作成
		machine = new Messages(cpu, memory, "c80", "INS8060 ");
		
		// 有効なカセットチャネルをスロットに接続し、空きスロットは解除
		int active = channels.length;
		for(int i = 0; i < channels.length; i++) {
			if(channels[i] == null) active--;
		}
		// With no channel the tape file list is dropped. Otherwise config.tapeFiles must be
		// non-null and holds two entries per slot: slot i / 2 is configured when a channel exists,
		// and both of its entries are nulled when none does.
		if(active == 0) {
			config.tapeFiles = null;
		} else {
			int index = 0;
			for(int i = 0; i < config.tapeFiles.length; i += 2) {
				if(index < channels.length && channels[index] != null) {
					channels[index].configure(config, index);
				} else {
					config.tapeFiles[i] = null;
					config.tapeFiles[i + 1] = null;
				}
				index++;
			}
		}
		this.keyboard = keypad;
		this.display = crt;
		this.tapes = channels;
		this.printer = printerPort;
	}
	
	@Override
	public final SoundSystem getSoundSystem() { return soundSystem; }

	@Override
	public final void configure(EmulatorConfig config, SoundInterface sound) {
		// The enabled state is captured before the base configure runs; onLoop later overwrites it
		// with sound.isActive().
		this.soundActive = sound.isEnabled();
		super.configure(config, sound);
	}

	@Override
	protected final void onReset(boolean full) {
		Log.println(full ? "RESET.clear" : "RESET");
		this.keypad.clearBuffer(false);
		// tapes may hold null entries and teletype is null on board type 2, so both are guarded.
		// Sense B is raised on reset, as setTapeInput also does.
		if(this.tapes != null) {
			for(int i = 0; i < this.tapes.length; i++) {
				CassetteChannel tape = this.tapes[i];
				if(tape != null) tape.reset();
			}
		}
		if(teletype != null)
			teletype.cpu.setSenseB(true);
		crt.refresh(full);
		cpu.reset();
		printerPort.reset();
		sound.flush();
		memory.restore(full);
	}

	@Override
	protected final void onExit() {
		this.crt.exit();
		this.keypad.exit();
	}

	@Override
	protected final void onInit() {
		this.keypad.setListener(panelTarget);
	}

	@Override
	protected final void onLoop() throws InterruptedException {
		boolean noWait = this.noWait;
		int level = this.level;
		this.crt.setClockLevel(level);
		if(this.teletype != null) {
			KeyController tty = this.teletype;
			// The teletype bit time scales with the clock level. At 110 baud and level 0 it is
			// (4,000,000 / 110) << 6 = 36,363 << 6 = 2,327,232. Each step up in level halves it,
			// and a negative level enlarges it.
			tty.bitInterval = (4000000 / tty.baudRate) << (6 - level) ;
		}
		boolean timed = this.machine.isTimed();
		this.crt.attach(this.screenTarget);
		this.soundActive = this.sound.isActive();
		int next, used, cycles;
		// Timed mode checks halt and the run request after every instruction through
		// machine.execute. It then clears runRequested, so a halt also ends the current request.
		if(timed) {
			// 1命令ごとに停止条件を確認する
			if((this.soundActive) && (!noWait)) {
				cycles = cycleRemainder ;
				// A full frame carried from the previous call is settled first, because the timed
				// loop can break after passing a frame boundary without closing that frame.
				if(cycles >= cyclesPerFrame) {
					cycles -= cyclesPerFrame;
					sound.writeSamples();
					keypad.tickFrame();
				}
				// The level scales each instruction's cycle count: 0 leaves it, a negative level
				// shifts it left by -level, and a positive one shifts it right. For example, 12
				// cycles become 24 at level -1 and 3 at level 2. The three loops are otherwise
				// identical.
				if(level == 0) {
					do {
						next = machine.execute();
						used = sound.play(crt.step(next));
						cycles += used;
						// used - next, the difference between what the display and sound stages
						// return and the scaled count they were given, is passed to the CPU's
						// consumeCycles.
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.writeSamples();
							keypad.tickFrame();
						}
					}while(true);
				}else if(level < 0){
					int shift = -level;
					do {
						next = machine.execute() << shift;
						used = sound.play(crt.step(next));
						cycles += used;
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.writeSamples();
							keypad.tickFrame();
						}
					}while(true);
				}else {
					do {
						next = machine.execute() >>> level;
						used = sound.play(crt.step(next));
						cycles += used;
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.writeSamples();
							keypad.tickFrame();
						}
					}while(true);
				}
				cycleRemainder = cycles;
			} else {
				sound.start(noWait);
				cycles = cycleRemainder ;
				if(cycles >= cyclesPerFrame) {
					cycles -= cyclesPerFrame;
					sound.throttle(noWait);
					keypad.tickFrame();
				}
				if(level == 0) {
					do {
						next = machine.execute();
						cycles += (used = sound.advance(crt.step(next))) ;
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.throttle(noWait);
							keypad.tickFrame();
						}
					}while(true);
				}else if(level < 0){
					int shift = -level;
					do {
						next = machine.execute() << shift;
						cycles += (used = sound.advance(crt.step(next))) ;
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.throttle(noWait);
							keypad.tickFrame();
						}
					}while(true);
				}else {
					do {
						next = machine.execute() >>> level;
						cycles += (used = sound.advance(crt.step(next))) ;
						cpu.consumeCycles(used - next);
						if(machine.isHalted() || !runRequested) break;
						if(cycles >= cyclesPerFrame) {
							cycles -= cyclesPerFrame;
							sound.throttle(noWait);
							keypad.tickFrame();
						}
					}while(true);
				}
				cycleRemainder = cycles;
			}
			this.runRequested = false;
			return;
		}
		// 停止条件はフレーム境界ごとに確認する
		if((this.soundActive) && (!noWait)) {
			cycles = cycleRemainder ;
			if(cycles >= cyclesPerFrame) {
				cycles -= cyclesPerFrame;
				sound.writeSamples();
				keypad.tickFrame();
			}
			if(level == 0) {
				while(this.runRequested) {
					// cycles grows in the loop condition, so the frame closes right after the
					// instruction that reaches cyclesPerFrame, and the excess carries into the
					// next frame.
					do {
						next = cpu.execute();
						used = sound.play(crt.step(next));
						cpu.consumeCycles(used - next);
					}while((cycles += used) < cyclesPerFrame);
					cycles -= cyclesPerFrame;
					sound.writeSamples();
					keypad.tickFrame();
				}
			}else if(level < 0){
				int shift = -level;
				while(this.runRequested) {
					do {
						next = cpu.execute() << shift;
						used = sound.play(crt.step(next));
						cpu.consumeCycles(used - next);
					}while((cycles += used) < cyclesPerFrame);
					cycles -= cyclesPerFrame;
					sound.writeSamples();
					keypad.tickFrame();
				}
			}else {
				while(this.runRequested) {
					do {
						next = cpu.execute() >>> level;
						used = sound.play(crt.step(next));
						cpu.consumeCycles(used - next);
					}while((cycles += used) < cyclesPerFrame);
					cycles -= cyclesPerFrame;
					sound.writeSamples();
					keypad.tickFrame();
				}
			}
			this.cycleRemainder = cycles;
			return;
		}
		// Same frame loop, paced by sound.advance and throttle instead of written samples.
		sound.start(noWait);
		cycles = cycleRemainder ;
		if(cycles >= cyclesPerFrame) {
			cycles -= cyclesPerFrame;
			sound.throttle(noWait);
			keypad.tickFrame();
		}
		if(level == 0) {
			while(this.runRequested) {
				do {
					next = cpu.execute();
					used = sound.advance(crt.step(next));
					cpu.consumeCycles(used - next);
				}while((cycles += used) < cyclesPerFrame);
				cycles -= cyclesPerFrame;
				sound.throttle(noWait);
				keypad.tickFrame();
			}
		}else if(level < 0){
			int shift = -level;
			while(this.runRequested) {
				do {
					next = cpu.execute() << shift;
					used = sound.advance(crt.step(next));
					cpu.consumeCycles(used - next);
				}while((cycles += used) < cyclesPerFrame);
				cycles -= cyclesPerFrame;
				sound.throttle(noWait);
				keypad.tickFrame();
			}
		}else {
			while(this.runRequested) {
				do {
					next = cpu.execute() >>> level;
					used = sound.advance(crt.step(next));
					cpu.consumeCycles(used - next);
				}while((cycles += used) < cyclesPerFrame);
				cycles -= cyclesPerFrame;
				sound.throttle(noWait);
				keypad.tickFrame();
			}
		}
		this.cycleRemainder = cycles;
	}
	
	public final boolean isSoundActive() {
		return soundActive;
	}

	@Override
	public final boolean handleControlKey(int repeat, boolean poll) {
		// While stopped, every call counts as handled. repeat -2 clears the screen on the polling
		// call, any other polling call waits for idle, and a non-polling call does a soft reset
		// and returns false.
		if(!this.running) return true;
		if(repeat == -2) {
			if(poll) this.crt.clearScreen();
			return true;
		}
		if(poll) {
			waitIdle();
			return true;
		}
		resetWith(false);
		return false;
	}
	
	/**
	 * virtual cpu の sense B を切り替えます。
	 */
	public final void setSenseBLow(boolean low) {
		if(!this.running) return;
		// The flag is inverted: low = true drives sense B false. Calls are ignored while the
		// machine is not running.
		cpu.setSenseB(!low);
	}
	
	public final boolean toggleFlag(int id) {
		// Returns true when the bit is now clear: modeBits 0b0100 with id 2 becomes 0 and returns
		// true. Java masks the shift count, so id 32 flips bit 0.
		int mask = 1 << id;
		modeBits ^= mask;
		if((modeBits & mask) == 0) return true;
		return false;
	}

	@Override
	public final int selectVideoMemory(int bank) {
		return this.crt.selectVideoMemory(bank);
	}

	@Override
	public final void clearScreen() {
		crt.clearScreen();
	}

	@Override
	public final void setTapeInput(boolean activate) {
		KeyController tty = this.teletype;
		if(tty == null) return; // 8062 にはテレタイプがない
		Log.logLine("TTY", activate ? "TAPE IN" : "KEYBOARD");
		tty.tapeInput = activate;
		// On each switch of source, the bit timer and pending bits restart from zero and sense B
		// is raised.
		tty.bitTimer = 0;
		tty.pendingBits = 0;
		tty.cpu.setSenseB(true);
	}

	@Override
	public final boolean applyTrace(int id, boolean active) {
		switch(id) {
		// Trace 3 goes to the display; other ids go to the base class, whose result is returned.
		case 3:
			this.crt.setTrace(active);
			break;
		default:
			active = super.applyTrace(id, active);
		}
		return active;
	}
	
	@Override
	public final void onStart() {
		waitIdle();
		Log.logMessage("Util:1", "デバッガ(メモリエディタ)をご利用ください");
	}

	@Override
	public final void onStop() {
		waitIdle();
		Log.logMessage("MemoryMap", "未実装");
	}

	// メモリ全体を取り出し、ファイルから読んだ範囲を書き戻す
	@Override
	public final File loadSourceOrDump(File file) {
		waitIdle();
		MemoryMap map = this.memory;
		// The whole of bank 0 is copied first, so bytes the file does not cover are written back
		// with their current values.
		int[] mem = new int[65536];
		map.readBank(mem, 0);
		// span packs the loaded range: the low 16 bits hold the start address and the upper bits
		// the length. For example, 0x01000200 writes 0x100 bytes from 0x0200.
		int span = Messages.loadRange(null, mem, 0, file);
		// 長さ 0x10000 (64 KB 全体) は span で 0 になる: 0 なら写しをまるごと書き戻す(読めなかったときは元のまま)
		map.writeBank(0, mem, span & 0xffff, span == 0 ? mem.length : span >>> 16);
		this.machine.reloadBank();
		return file;
	}

	public final File loadMemoryImage(File file) {
		waitIdle();
		MemoryMap map = this.memory;
		int[] mem = new int[65536];
		map.readBank(mem, 0);
		// loadImage returns its range in the same packed form as loadRange.
		int span = Messages.loadImage(null, mem, 0, file);
		// 64 KB 全体: loadSourceOrDump と同じ
		map.writeBank(0, mem, span & 0xffff, span == 0 ? mem.length : span >>> 16);
		this.machine.reloadBank();
		return file;
	}
}
