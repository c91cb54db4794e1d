package hal8999.emu;

import hal8999.util.event.EmulatorListener;

import java.io.File;

public interface EmulatorCallbacks {
    void setPixels(int[] dst, int sample);
    void drawPixels(int[] dst, int offsetX, boolean fullSync);

    void exit();
    void setKeyState(int value);
    void setCursor(int value, int y);
    void setOffset(int address, int data);
    void setMode(int value);
    void setLayer(int value);
    void setBank(int value);
    void setRegister(int value, int n);

    void loadFile(final File target);
    void saveDump(final File target, int pc, int pc2);
    void attachHost(EmulatorCallbacks emulator);
    String getVersion();

    boolean isPressed(int n);
    boolean isHeld(int keyCode);

    void setTimestamp(long microTime);
    void setDeadline(long microTime);
    void pause();
    boolean isEnabled(int n);
    boolean isRunning();
    public String getStatus();

    void setPort(int ppu1, int ppu2);
    String readPort(int pc, int pc2);
    int getId();

    void setArgs(String[] args);
    void setActive(boolean doMap);
    String getLabel();
    void setVisible(boolean settingEnabled);
    boolean isReady();
    int findOffset(String input, int position);

    void fillRect(int data, int q, int data2, int data3);
    void reset();

    void setVolume(int volume);
    int getVolume();
    boolean setMuted(boolean value);

    int getCommand();
    int getPosition();

    int setSpeedLevel(int speedLevel);

    int scanRange(int flags, int scanDepth);

    int formatState(StringBuffer comment, int[] states, int q, int maxValue);
    int lookupCode(String z);

    int readByte(int address);
    int readWord(int position);
    int[] mapAddress(int lastMatch, int i, int j);

    int[][] getTable();
    String[] getNames();
    int findIndex(int[] cmds, int address);
    boolean matchPattern(int address, int[] cmds, int size, int length);

    int exportData(String title, int[] m, int size, File targetPath, int type);
    String encodeData(int[] map, int position, int dataLength, int mode, int flags);
    int decodeData(int[] cmds, String z, int pattern);
    
    int getCycles();

    void tick();

    void setListener(EmulatorListener listener);

    void writeRegister(int i, int j);
    void setAttribute(int size, Object output);

    void clearBuffer();
    void setFlags(int i);

    void toggle();
    void step();
    void refresh();

    void shutdown();

    void setLevel(int n);
}
