package hal8999.emu;

import hal8999.emu.cpu.Messages;
import hal8999.util.Log;

import java.io.File;

public abstract class VirtualMachine implements Runnable {
	public static boolean isDebug() {
		return false;
	}
	public static final void logChannel(EmulatorCallbacks channel) {
		Log.status(
			9,
			Messages.channelNames[channel.getId()],
			channel.dumpRegisters(),
			true
		);
	}

	public KeyboardBase keyboard;

	public CassetteChannel[] tapes;
	public PrinterOutput printer;

	public PaletteLoader display;

	protected boolean noWait;
	private boolean clearOnBoot;
	protected int level;

	protected EmulatorCallbacks screenTarget, panelTarget;
	protected SoundInterface sound;

	private int[][][] values;
	private int[] selected = new int[] { 0, -1, -1, -1 };
	private boolean[] ready;
	private int debugFlags, traceFlags;

	protected Messages machine;

	private Thread thread;
	protected volatile boolean running;
	protected volatile boolean runRequested;
	private volatile boolean idle;
	private int waitMs;
	private boolean firstRun = true;

	public VirtualMachine(EmulatorConfig settings) {
		super();

		clearOnBoot = settings.clearOnBoot;
		noWait = false;
		level = settings.doublerSetting.selectedValue;

		values = settings.indexedTables;
		ready = new boolean[] {
			true, true, true, true
		};
		debugFlags = settings.debugSetting.selectedValue;
		traceFlags = settings.traceSetting.selectedValue;

		runRequested = true;
		waitMs = 10; // ms
	}

	public abstract SoundSystem getSoundSystem();
	public void configure(EmulatorConfig settings, SoundInterface sound) {
		this.sound = sound;
		selectChannel(1, settings.busChoices.selectedValue);
		selectChannel(2, settings.optChoices.selectedValue);
		selectChannel(3, settings.prnChoices.selectedValue);
	}
	public final void setTargets(EmulatorCallbacks screen, EmulatorCallbacks panel) {
		if (firstRun) {
			screen.setBorderColor(display.getBorderColor(! firstRun));
		}
		else {
			screen.setBackgroundColor(display.getBorderColor(! firstRun));
		}
		screenTarget = screen;
		panelTarget = panel;
	}
	private void disconnect() {
		screenTarget = null;
		panelTarget = null;
	}
	public final boolean reset() {
		return resetWith(clearOnBoot);
	}
	public final boolean resetWith(boolean clearOnBoot) {
		if (! running) {
			return false;
		}
		waitIdle();
		onReset(clearOnBoot);
		return machine.reset();
	}
	protected abstract void onReset(boolean clearOnBoot);

	public final void exit() {
		waitIdle();
		running = false;
		runRequested = true;
		try {
			while (isRunning()) {
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e) {
			Log.error(null, e);
		}
	}
	protected abstract void onExit();

	public final void waitIdle() {
		if (! running) {
			return;
		}
		runRequested = false;
		try {
			while (! idle) {
				Thread.sleep(10L);
			}
		}
		catch (InterruptedException e) {
			Log.error(null, e);
		}
	}

	public final void resume() {
		setWaitMs(10);
	}
	public final void setWaitMs(int newMs) {
		waitMs = newMs;
		if (running && ! machine.isHalted()) {
			if (! runRequested) {
				runRequested = true;
			}
		}
	}

	public final boolean isReady() {
		if (idle) {
			return machine.isReady();
		}
		if (machine.shouldStop()) {
			waitIdle();
		}
		return true;
	}
	public final boolean checkFlag(int id) {
		return machine.checkFlag(id);
	}

	public final int setLevel(int level) {
		waitIdle();
		this.level = level;
		return level;
	}
	public final boolean toggleNoWait() {
		waitIdle();
		noWait = ! noWait;
		return noWait;
	}
	public final boolean toggleClearOnBoot() {
		clearOnBoot = ! clearOnBoot;
		return clearOnBoot;
	}

	public final File loadPalette(int id, File path) {
		waitIdle();
		File result = display.loadPalette(id, path);
		if (! running && screenTarget != null) {
			screenTarget.setBorderColor(display.getBorderColor(running));
		}
		return result;
	}
	public final int selectScreen(int screen) {
		waitIdle();
		display.selectScreen(screen);
		if (! running && screenTarget != null) {
			screenTarget.setBorderColor(display.getBorderColor(running));
		}
		return screen;
	}

	public final boolean isBusy() {
		return PaletteLoader.isSupported();
	}
	public final void saveScreen(File path) {
		display.saveScreen(path);
	}
	public final void saveMemoryImage(File path, int start, int end) {
		display.saveMemoryImage(path, start, end);
	}
	public final String getScreenName() {
		return display.getName();
	}
	public final EmulatorCallbacks getKeyboard() {
		return keyboard;
	}

	public final void clearKeyBuffer() {
		keyboard.clearBuffer(true);
	}
	public final File loadKeymap(int id, File path) {
		waitIdle();
		return keyboard.loadKeymap(id, path);
	}
	public final String getPanelFileName() {
		return keyboard.getPanelFileName();
	}
	public final File typeFile(File path) {
		waitIdle();
		return keyboard.loadInputFile(path);
	}
	public final void typeText(String text) {
		waitIdle();
		keyboard.inputString(text);
	}
	public final void setTypingSpeed(int cpm) {
		keyboard.setTypingSpeed(cpm);
	}
	public final boolean toggleAutoBlaster() {
		return keyboard.toggleAutoBlaster();
	}
	public final boolean enableAutoBlaster(int rate) {
		return keyboard.enableAutoBlaster(rate);
	}
	public final String getTapeTag(int tapeId, boolean fullForm) {
		return tapes[tapeId].getTag(fullForm);
	}
	public final File playTape(int tapeId, File path, int count) {
		waitIdle();
		return tapes[tapeId].load(path, count);
	}
	public final File recordTape(int tapeId, File path) {
		waitIdle();
		return tapes[tapeId].openRecord(path);
	}
	public final String getTapeFileName(int tapeId, boolean recording) {
		return tapes[tapeId].getFileName(recording);
	}
	public final String[] getTapeFileNames(int tapeId) {
		return tapes[tapeId].getNames();
	}
	public final String getKeymapText(int tapeId, int mode) {
		String text;
		switch (mode) {
			case 0:
				text = tapes[tapeId].getKeymapName();
				break;

			case 1:
				text = tapes[tapeId].getPanelName();
				break;

			default:
				text = null;
		}
		return text;
	}
	public final void shiftTapeFile(int tapeId, int shift) {
		waitIdle();
		tapes[tapeId].shiftFile(shift);
	}
	public final void toggleTapePause(int tapeId) {
		tapes[tapeId].toggleMonitor();
	}
	public final boolean togglePauseAtEachFile(int tapeId) {
		return tapes[tapeId].toggleDefaultMonitor();
	}

	public final File openPrinterFile(File path) {
		waitIdle();
		return printer.setLogFile(path);
	}
	public final String getPrinterFileName() {
		return printer.PTR_FILE == null ? null : new File(printer.PTR_FILE).getName();
	}

	public final boolean selectChannel(int id, int selection) {
		if (selection == -1) {
			return true;
		}
		if (selection == selected[id]) {
			return true;
		}
		waitIdle();
		this.ready[id] = false;
		this.ready[0] = false;
		selected[id] = selection;
		sound.setChannel(id, selection, values[id][selection]);
		this.ready[id] = true;
		this.ready[0] = this.ready[1] && this.ready[2] && this.ready[3];
		return false;
	}
	public final void writeValue(int channelId, int index, int value) {
		values[channelId][selected[channelId]][index] = value;
		sound.setChannelValue(channelId, index, value);
	}
	public final int readValue(int channelId, int index) {
		return values[channelId][selected[channelId]][index];
	}
	public final String getChannelText(int channelId, int index) {
		return sound.getChannelText(channelId, index);
	}
	public final String resolveText(int channelId, String name) {
		return name == null ? sound.getChannelName(channelId) : name;
	}
	public final void setVolume(int level) {
		sound.setVolume(level);
	}

	public final boolean toggleDebug(int id) {
		int v = 1 << id;
		boolean val = ((debugFlags ^ v) & v) == 0;
		switch (id) {
			case 0:
				val = applyDebug(0, val);
				break;

			case 1:
				val = applyDebug(1, val);
				break;

		}
		if (val) {
			debugFlags &= ~v;
		}
		else {
			debugFlags |= v;
		}
		return val;
	}
	public final boolean toggleTrace(int id) {
		int v = 1 << id;
		boolean val = ((traceFlags ^ v) & v) == 0;
		if ((val = applyTrace(id, val))) {
			traceFlags &= ~v;
		}
		else {
			traceFlags |= v;
		}
		return val;
	}
	public boolean applyTrace(int id, boolean val) {
		switch (id) {
			case 0:
				keyboard.setTrace(val);
				break;

			case 1:
				machine.setTrace(val);
				break;

			default:
				val = false;
		}
		return val;
	}

	public final void applyTraceFlags() {
		for (int i = 7, v = 0x80; i >= 0; i--, v >>>= 1) {
			if ((traceFlags & v) == 0) {
				applyTrace(i, true);
			}
		}
	}

	public abstract void onStart();
	public abstract void onStop();
	public abstract File loadSourceOrDump(File name);
	public abstract File loadMemoryImage(File name);
	public abstract boolean handleControlKey(int repeat, boolean poll);
	public abstract int selectVideoMemory(int bank);
	public abstract void clearScreen();
	public abstract void setTapeInput(boolean activate);

	public final File openDebugLog(File path) {
		return machine.resolveFile(path);
	}
	public final String getDebugLogPath() {
		return machine.getPath();
	}
	private boolean applyDebug(int id, boolean val) {
		val = machine.setSwitch(id, val);
		if (machine.needsRestart()) {
			waitIdle();
			machine.restart();
		}
		return val;
	}
	public final void setSlot(int index) {
		machine.setSlot(index);
	}
	public final Messages getMachine() {
		return machine;
	}
	public final void setNames(String[] names1, String[] names2) {
		machine.setNames(0, names1);
		machine.setNames(1, names2);
	}

	private boolean isRunning() {
		return thread != null && thread.isAlive();
	}
	public final void start() {
		if (isRunning()) {
			return;
		}
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		try {
			onInit();
			running = true;
			if (firstRun) Thread.sleep(250L);

			while (running) {
				onLoop();
				firstRun = false;

				sound.awaitIdle();

				if (tapes != null) {
					for (int i = 0; i < tapes.length; i++) {
						if (tapes[i] != null) {
							tapes[i].close();
						}
					}
				}
				if (printer != null) {
					printer.close();
				}
				idle = true;
				machine.notifyStopped();

				// Wait until a resume is requested and all channels are ready
				while (true) {
					if (runRequested && ready[0]) {
						Thread.sleep(waitMs);
						if (runRequested && ready[0]) {
							break;
						}
					}
					Thread.sleep(10);
				}
				idle = false;
			}
		}
		catch (InterruptedException e) {
			Log.error("VM Thread", e);
		}
		finally {
			sound.exit();
			onExit();
			disconnect();
		}
	}

	protected abstract void onInit();
	protected abstract void onLoop() throws InterruptedException;
}
