/*
 * Paces emulation against the host's sound output and wall clock, and owns the pluggable device
 * slots. advance adds executed cycles to a running count and hands them to the SoundSystem in
 * chunk-sized writes. It also banks the same cycles as sleep credit, which throttle spends as
 * Thread.sleep(silentMs) calls, retuning the credit per sleep every 30 calls. start must run
 * first: with noWait it resets the sound path, otherwise it measures real sleep length and seeds
 * the timing state. Slots 1–3 hold devices built by setChannel, while slot 0 maps to the
 * SoundSystem itself.
 */
package hal8999.emu;

import hal8999.util.ChoiceList;
import hal8999.util.Log;
import hal8999.c80.ins8060.KeyInputState;
import t88.OptBoard;
import t88.PrinterBoard;
import t88.T88Reader;

public abstract class SoundInterface {
	/**
	 * Entries run from five bars down to none; createOptions wraps them as the list for option id
	 * 0.
	 */
	private static final String[] levelBars = {
		"5 : #####",
		"4 : ####",
		"3 : ###",
		"2 : ##",
		"1 : #",
		"0 :"
	};
	/**
	 * Id 0 gives the bar list and id 1 the none-to-Level 5 list with initial index 0; any other id
	 * returns null, so callers must check.
	 */
	public static final ChoiceList createOptions(int id) {
		ChoiceList list;
		switch (id) {
			case 0:
				list = new ChoiceList(levelBars);
				break;

			case 1:
				list = new ChoiceList(new String[] {
					"none",
					"Level 1",
					"Level 2",
					"Level 3",
					"Level 4",
					"Level 5"
				}, 0);
				break;

			default:
				list = null;
		}
		return list;
	}

	protected final int rate;

	protected int chunk;

	/**
	 * Ten chunk sizes whose fractional remainders are spread out, so their sum equals ten exact
	 * steps truncated once.
	 */
	protected int[] chunkTable;

	/**
	 * Starts at 1 because chunk already holds entry 0; wraps modulo the table length.
	 */
	protected int chunkIndex;

	protected final int smoothMs;

	private final int silentMs;

	/**
	 * Cycles added by advance that have not yet filled the current chunk.
	 */
	protected int state;

	protected boolean enabled;

	protected SoundSystem system;

	protected EmulatorCallbacks channel1, channel2, channel3;

	/**
	 * sleepCredit counts cycles advanced but not yet paid off by a sleep in throttle.
	 */
	private int unit, unitDouble, sleepCredit;

	/**
	 * probe is the measured sleep length; stamps is a five-slot ring of times taken every 30
	 * throttle calls, offsets holds amounts subtracted from each slot's elapsed time, and index is
	 * the slot written next, which holds the oldest stamp.
	 */
	private int probe, probeScale, interval, counter, index;
	private long[] stamps = new long[5];
	private int[] offsets = new int[5];

	private long lastTime;

	// Returns the average real duration of Thread.sleep(ms), at least 1
	private static final int measureSleep(int ms) {
		// Stays 0 if a sleep is interrupted, so the floor below returns 1.
		float result = 0.0f;

		try {
			long startTime;
			long endTime;
			float scale = 10.0f;

			startTime = System.currentTimeMillis();
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);
			Thread.sleep(ms);

			endTime = System.currentTimeMillis();
			// When ten sleeps took under 100 ms the sample is retaken over fifty sleeps, e.g. 160
			// ms for fifty gives 3.2, truncated to 3.
			if (endTime - startTime < 100) {
				scale = 50.0f;

				startTime = System.currentTimeMillis();
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				Thread.sleep(ms);
				endTime = System.currentTimeMillis();
			}
			result = (endTime - startTime) / scale;
		}
		catch (InterruptedException e) {
			Log.error("SoundIF", e);
		}
		if (result < 1.0f) result = 1.0f;
		return (int)result;
	}
	public SoundInterface(EmulatorConfig settings, SoundSystem system) {
		super();
		int baseClock = settings.baseClock;
		this.rate = settings.soundSettings[1];
		this.smoothMs = settings.smoothMode;
		Log.info("SoundIF", "SMOOTH = " + smoothMs + "msec");
		this.silentMs = settings.silentMode;
		Log.info("SoundIF", "SILENT = " + silentMs + "msec");

		this.system = system;

		chunkTable = new int[10];
		chunkIndex = 1;
		// Each entry is the step between truncated running totals: with 2.5 per step the totals
		// 2.5, 5.0, 7.5 yield entries 2, 3, 2, 3 and so on, 25 over ten.
		float exactPos = (baseClock << 6) / (float)rate;
		float exactEnd = 0;
		int intPos = 0;
		for (int i = 0; i < chunkTable.length; i++) {
			exactEnd += exactPos;
			chunkTable[i] = (int)(exactEnd - intPos);
			intPos = (int)exactEnd;
		}
		chunk = chunkTable[0];
		// For a 4,000,000 clock this is 200,000 shifted left by 6, i.e. 12,800,000.
		intPos = (baseClock * 30 / 600) << 6;
		this.unit = intPos;
		this.unitDouble = intPos << 1;
	}
	/**
	 * Empties the SoundSystem before the subclass resets its own state.
	 */
	public final void flush() {
		system.flush();
		reset();
	}
	protected abstract void reset();

	public abstract void exit();

	public abstract void awaitIdle();

	public abstract boolean isActive();

	public abstract int play(int cycles);

	public abstract void writeSamples() throws InterruptedException ;

	/**
	 * Without noWait this blocks the caller for ten to sixty sleeps while probe is measured.
	 */
	public final void start(boolean noWait) {
		if (noWait) {
			reset();
			state = 0;
		}
		else {
			probe = measureSleep(silentMs);
			probeScale = probe * unit;
			interval = unitDouble;
			lastTime = System.currentTimeMillis();
			stamps[4] = lastTime;
			// Back-fills the ring at 50 ms spacing ending at now: now-200, now-150, now-100,
			// now-50, now.
			for (int i = 4; i > 0; i--) stamps[i - 1] = stamps[i] - 50L;
			sleepCredit = 0;
			counter = index = 0;
		}
	}

	public final int advance(int cycles) {
		state += cycles;
		// With chunks alternating 2 and 3, state 1 plus 4 cycles gives 5; writing 2 leaves 3,
		// writing 3 leaves 0, and chunk is back to 2.
		while (state >= chunk) {
			system.write(chunk);
			state -= chunk;
			chunk = chunkTable[chunkIndex];
			chunkIndex = (chunkIndex + 1) % chunkTable.length;
		}
		sleepCredit += cycles;
		return cycles;
	}

	public final void throttle(boolean noWait) throws InterruptedException {
		if (noWait) return;
		// Each silentMs sleep pays off interval cycles of credit; any remainder below interval
		// carries to the next call.
		while (sleepCredit >= interval) {
			Thread.sleep(silentMs);
			sleepCredit -= interval;
		}
		if (++counter == 30) {
			lastTime = System.currentTimeMillis();
			// Elapsed time since the stamp five windows back, less its offset, divided by 5 and
			// subtracted from 50: 150 ms with no offset gives 20.
			int fps = 50 - (int)(lastTime - stamps[index] - offsets[index]) / 5;
			stamps[index] = lastTime;
			offsets[index] = 0;
			index = (index + 1) % 5;
			// probe is at least 1 once start(false) has run, so this division never hits zero;
			// interval shrinks as the value grows (probeScale 2U over 10 gives U/5), making sleeps
			// more frequent, and the value is added to every slot's offset.
			if (fps >= probe) {
				interval = probeScale / fps;
				for (int i = 0; i < 5; i++) offsets[i] += fps;
			}
			else {
				interval = unitDouble;
			}
			counter = 0;
		}
	}
	public final boolean isEnabled() {
		return enabled;
	}

	public abstract void setVolume(int level);

	/**
	 * Only slot 0 forwards to the SoundSystem; slots 1–3 and unknown ids are ignored.
	 */
	public final void setChannelValue(int channelId, int index, int value) {
		switch (channelId) {
			case 0:
				system.setValue(index, value);
				break;

			case 1:
				break;

			case 2:
				break;

			case 3:
				break;
		}
	}

	/**
	 * Only slot 0 yields text; every other id returns null.
	 */
	public final String getChannelText(int channelId, int index) {
		String value;
		switch (channelId) {
			case 0:
				value = system.getName(index);
				break;

			case 1:
				value = null;
				break;

			case 2:
				value = null;
				break;

			case 3:
				value = null;
				break;

			default:
				value = null;
		}
		return value;
	}

	/**
	 * Slots 1–3 read from devices installed by setChannel, so that slot must have been filled
	 * first; other ids give null.
	 */
	public final String getChannelName(int channelId) {
		String name;
		switch (channelId) {
			case 0:
				name = system.getBoardName();
				break;

			case 1:
				name = channel1.getBoardName();
				break;

			case 2:
				name = channel2.getBoardName();
				break;

			case 3:
				name = channel3.getBoardName();
				break;

			default:
				name = null;
		}
		return name;
	}

	/**
	 * Builds a fresh device each call, replacing any earlier one; any id other than 1 or 2 builds
	 * a printer board and attaches it to the port, but only id 3 also stores it.
	 */
	public final void setChannel(int channelId, int modelId, int[] values) {
		EmulatorCallbacks channel;
		// The device type depends on the channel slot; the third one is attached to the printer port
		if (channelId == 1) {
			channel = new T88Reader((byte) 0);
		}
		else if (channelId == 2) {
			channel = new OptBoard((byte) 0);
		}
		else {
			KeyInputState port = system.printerPort;
			PrinterBoard board = new PrinterBoard((byte) 0);
			port.printerBoard = board;
			port.counter = 0;
			channel = board;
		}
		switch (channelId) {
			case 1:
				channel1 = channel;
				break;

			case 2:
				channel2 = channel;
				break;

			case 3:
				channel3 = channel;
				break;
		}
	}
}
