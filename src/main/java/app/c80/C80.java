package app.c80;

import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;
import hal8999.util.ChoiceList;
import hal8999.util.Log;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.Timer;

/**
 * c80 の起動と画面: c80.cmd の機種を動かすウィンドウ。
 * 画面の表示先 (screenTarget) とタッチパネルの受け手 (panelTarget) を兼ねる。
 */
public final class C80 extends Frame implements EmulatorCallbacks
{
  private static final long serialVersionUID = 1L;

  private final BoardConfig config;
  private final Ins8060Machine vm;
  private final String title;
  private int[] pixels;
  private MemoryImageSource source;
  private Image image;
  private int cellWidth, cellHeight;
  private Rectangle damage;
  private Color border = Color.DARK_GRAY;
  private EmulatorCallbacks panel;
  private String label;
  private MemoryEditor editor;
  private final String[] tapeKeys = new String[2];
  private final Rectangle view = new Rectangle();

  public static void main( String[] args )
  {
    // With no argument the configuration is read from ./c80.cmd in the working directory.
    BoardConfig config = new BoardConfig( new File( args.length > 0 ? args[0] : "./c80.cmd" ) );
    Ins8060Machine vm = new Ins8060Machine( config );
    C80 window = new C80( config, vm );
    start( config, vm, window );
    window.setVisible( true );
    window.requestFocus();
  }

  /** 音と表示先をつなぎ、c80.cmd で指定されたファイルを渡してマシンを動かす */
  static void start( BoardConfig config, Ins8060Machine vm, EmulatorCallbacks target )
  {
    vm.configure( config, new SoundDriver( config, vm.getSoundSystem() ) );
    vm.setTargets( target, target );
    // A setting that names a directory means no file, so it is skipped; any other path, even one
    // that does not exist, is handed to the machine.
    if( !config.keyboardFiles[0].isDirectory() ) vm.loadKeymap( 0, config.keyboardFiles[0] );
    if( !config.keyboardFiles[1].isDirectory() ) vm.loadKeymap( 1, config.keyboardFiles[1] );
    if( !config.keyboardFiles[2].isDirectory() ) vm.typeFile( config.keyboardFiles[2] );
    if( !config.tapeFiles[0].isDirectory() ) vm.playTape( 0, config.tapeFiles[0], config.tapePlayCounts[0] );
    if( !config.tapeFiles[1].isDirectory() ) vm.recordTape( 0, config.tapeFiles[1] );
    if( !config.printerFile.isDirectory() ) vm.openPrinterFile( config.printerFile );
    if( !config.debugFile.isDirectory() ) vm.openDebugLog( config.debugFile );
    // Trace flags and start come last, after every file is attached, so the machine runs with them
    // from its first step.
    vm.applyTraceFlags();
    vm.start();
  }

  C80( BoardConfig config, Ins8060Machine vm )
  {
    super( "c80" + ( config.configName == null ? "" : " - " + config.configName ) );
    this.config = config;
    this.vm = vm;
    // The bare title is kept so that showStatus can rebuild the status from it each time instead
    // of appending to the last status.
    this.title = getTitle();
    setBackground( Color.BLACK );
    setMenuBar( createMenus() );
    // Without this, AWT takes Tab and Shift+Tab for focus moves and the key listener never sees
    // them.
    setFocusTraversalKeysEnabled( false );
    // The peer must exist before getInsets returns the real frame borders; the window opens at
    // twice the display size, e.g. 256 x 192 gives a 512 x 384 inner area.
    addNotify();
    Insets in = getInsets();
    setSize( config.displayWidth * 2 + in.left + in.right, config.displayHeight * 2 + in.top + in.bottom );

    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e ) { quit(); }
    } );
    // 大きさが変わったら全体を描き直す (X は広がった所しか描かせない)
    addComponentListener( new ComponentAdapter() {
      public void componentResized( ComponentEvent e ) { repaint(); }
    } );
    addKeyListener( new KeyAdapter() {
      // Only key codes below 1024 are passed to the keyboard; larger codes are dropped on press
      // and release alike.
      public void keyPressed( KeyEvent e ) { if( e.getKeyCode() < 1024 ) C80.this.vm.getKeyboard().pressKey( e.getKeyCode() ); }
      public void keyReleased( KeyEvent e ) { if( e.getKeyCode() < 1024 ) C80.this.vm.getKeyboard().releaseKey( e.getKeyCode() ); }
    } );
    MouseAdapter mouse = new MouseAdapter() {
      public void mouseClicked( MouseEvent e ) { if( panel != null ) panel.touchAt( panelX( e ), panelY( e ) ); }
      public void mouseMoved( MouseEvent e ) {
        if( panel == null ) return;
        label = panel.getPanelLabel( panelX( e ), panelY( e ) );
        showStatus();
      }
    };
    addMouseListener( mouse );
    addMouseMotionListener( mouse );
    // The title is also refreshed every 250 ms, which is how a keymap named by the playing tape
    // gets loaded.
    new Timer( 250, e -> showStatus() ).start();
  }

  // タイトルに状態を出す: パネルのラベル、装置のファイル名、Log.status の欄
  private void showStatus()
  {
    loadTapeKeys( vm, tapeKeys );
    StringBuilder s = new StringBuilder( title );
    if( label != null ) s.append( " [" ).append( label ).append( "]" );
    String[] names = { vm.getScreenName(), vm.getTapeFileName( 0, false ), vm.getTapeFileName( 0, true ), vm.getPrinterFileName(), vm.getPanelFileName(), vm.getDebugLogPath() };
    String[] tags = { "", "Tape ", "Rec ", "Printer ", "Panel ", "Log " };
    for( int i = 0; i < names.length; i++ ) {
      // The screen name is shown whole; every other entry is cut down to its file name.
      if( names[i] != null ) s.append( " | " ).append( tags[i] ).append( i == 0 ? names[i] : new File( names[i] ).getName() );
    }
    String t = ( s + "  " + Log.getStatus() ).trim();
    // setTitle is called only when the text changes.
    if( !t.equals( getTitle() ) ) setTitle( t );
  }

  /** 再生中のテープのファイルが指定するキーマップとタッチパネル (*KEY, *PNL) を読む */
  static void loadTapeKeys( Ins8060Machine vm, String[] loaded )
  {
    for( int i = 0; i < 2; i++ ) {
      String name = vm.getKeymapText( 0, i );
      // A map is loaded only when the name differs from the one last seen, and null is remembered
      // too, so the same name coming back after a gap is loaded again.
      if( name != null && !name.equals( loaded[i] ) ) {
        vm.loadKeymap( i, new File( name ) );
        vm.resume();
      }
      loaded[i] = name;
    }
  }

  // タッチパネルの 256 x 256 の座標
  private int panelX( MouseEvent e ) { return ( e.getX() - view.x ) * 256 / Math.max( 1, view.width ); }
  private int panelY( MouseEvent e ) { return ( e.getY() - view.y ) * 256 / Math.max( 1, view.height ); }

  private void quit()
  {
    vm.exit();
    dispose();
    System.exit( 0 );
  }

  // ---- メニュー ----

  private MenuBar createMenus()
  {
    MenuBar bar = new MenuBar();
    // Board type 2 gets no Tape input item.
    boolean orange = config.boardType == 2;

    Menu tape = new Menu( "Tape" );
    item( tape, "Play...", () -> vm.playTape( 0, startDirectory( config.tapeFiles[0] ), config.tapePlayCounts[0] ) );
    item( tape, "Record...", () -> vm.recordTape( 0, startDirectory( config.tapeFiles[1] ) ) );
    item( tape, "Stop recording", () -> vm.recordTape( 0, null ) );
    item( tape, "Pause / resume", () -> vm.toggleTapePause( 0 ) );
    item( tape, "Previous file", () -> vm.shiftTapeFile( 0, -1 ) );
    item( tape, "Restart file", () -> vm.shiftTapeFile( 0, 0 ) );
    item( tape, "Next file", () -> vm.shiftTapeFile( 0, 1 ) );
    check( tape, "Pause at each file", () -> vm.togglePauseAtEachFile( 0 ) ).setState( config.tapePauses[0] );
    if( !orange ) {
      // A one-element array holds the state the lambda flips; it starts off, and each click
      // returns the new state to the check box.
      boolean[] tapeIn = { false };
      check( tape, "Tape input", () -> { vm.setTapeInput( tapeIn[0] = !tapeIn[0] ); return tapeIn[0]; } );
    }
    bar.add( tape );

    Menu keys = new Menu( "Keyboard" );
    item( keys, "Keymap...", () -> vm.loadKeymap( 0, startDirectory( config.keyboardFiles[0] ) ) );
    item( keys, "Touch panel...", () -> vm.loadKeymap( 1, startDirectory( config.keyboardFiles[1] ) ) );
    item( keys, "Type a text file...", () -> vm.typeFile( startDirectory( config.keyboardFiles[2] ) ) );
    item( keys, "Stop typing", () -> vm.clearKeyBuffer() );
    CheckboxMenuItem fire = check( keys, "Auto-fire", () -> vm.toggleAutoBlaster() );
    // The check box follows whatever enableAutoBlaster returns, not the click.
    if( config.autoBlasterSetting != null ) choices( keys, "Auto-fire rate", config.autoBlasterSetting, ( i, rate ) -> fire.setState( vm.enableAutoBlaster( rate ) ) );
    choices( keys, "Typing speed", config.typingSpeedSetting, ( i, cpm ) -> vm.setTypingSpeed( cpm ) );
    for( int i = 0; config.lockSetting != null && i < config.lockSetting.names.length; i++ ) {
      final int lock = config.lockSetting.value[i];
      // TAPE IN (3) は Tape > Tape input
      if( config.lockSetting.names[i] != null && lock < 3 ) check( keys, config.lockSetting.names[i], () -> vm.getKeyboard().toggleLock( lock ) );
    }
    check( keys, "Romaji input", () -> vm.getKeyboard().toggleRomaji() );
    item( keys, "Paste", this::paste );
    bar.add( keys );

    Menu machine = new Menu( "Machine" );
    item( machine, "Reset", () -> vm.reset() );
    check( machine, "No wait", () -> vm.toggleNoWait() );
    choices( machine, "Speed", config.doublerSetting, ( i, level ) -> vm.setLevel( level ) );
    CheckboxMenuItem clear = check( machine, "Clear memory on reset", () -> vm.toggleClearOnBoot() );
    clear.setState( config.clearOnBoot );
    item( machine, "Load a memory image...", () -> load( false ) );
    item( machine, "Save a memory image", () -> vm.saveMemoryImage( config.dumpDir, 0, 0xffff ) );
    item( machine, "Load a source or dump...", () -> load( true ) );
    item( machine, "Printer file...", () -> vm.openPrinterFile( startDirectory( config.printerFile ) ) );
    ChoiceList volume = new ChoiceList( new String[] { "0", "1", "2", "3", "4", "5" }, 5 );
    choices( machine, "Volume", volume, ( i, level ) -> vm.setVolume( level ) );
    bar.add( machine );

    Menu display = new Menu( "Display" );
    item( display, "Palette 1...", () -> palette( 0 ) );
    if( config.displayFiles[1] != null ) {
      item( display, "Palette 2...", () -> palette( 1 ) );
      item( display, "Text screen", () -> vm.selectScreen( 0 ) );
      item( display, "Graphics", () -> vm.selectScreen( 1 ) );
    }
    if( config.vramChoices != null ) choices( display, "Video memory", config.vramChoices, ( i, value ) -> vm.selectVideoMemory( i ) );
    item( display, "Clear the screen", () -> vm.clearScreen() );
    item( display, "Save the screen", () -> vm.saveScreen( config.pngDir ) );
    bar.add( display );

    Menu debug = new Menu( "Debug" );
    check( debug, "Debugger", () -> vm.toggleDebug( 0 ) );
    // Only traces 0, 1 and 3 get menu items; an item starts checked when its bit in selectedValue
    // is clear.
    for( int i : new int[] { 0, 1, 3 } ) {
      if( i < config.traceSetting.names.length && config.traceSetting.enabled[i] ) {
        check( debug, config.traceSetting.names[i], () -> vm.toggleTrace( i ) ).setState( ( config.traceSetting.selectedValue & 1 << i ) == 0 );
      }
    }
    item( debug, "Memory editor...", () -> {
      // The open editor is reused; once closing has disposed it, a new one is made.
      if( editor == null || !editor.isDisplayable() ) editor = new MemoryEditor( vm );
      editor.setVisible( true );
      editor.toFront();
    } );
    item( debug, "Debug log...", () -> vm.openDebugLog( startDirectory( config.debugFile ) ) );
    bar.add( debug );

    Menu exit = new Menu( "Exit" );
    item( exit, "Exit", this::quit );
    bar.add( exit );
    return bar;
  }

  // 項目を実行し、止めたマシンを再開する
  private void item( Menu menu, String label, Runnable action )
  {
    MenuItem item = new MenuItem( label );
    // Every menu action is followed by resume, so an action that stopped the machine does not
    // leave it stopped.
    item.addActionListener( e -> { action.run(); vm.resume(); } );
    menu.add( item );
  }

  private CheckboxMenuItem check( Menu menu, String label, BooleanSupplier action )
  {
    CheckboxMenuItem item = new CheckboxMenuItem( label );
    // The state shown is the one the action returns, so the check box reflects the machine rather
    // than the click.
    item.addItemListener( e -> { item.setState( action.getAsBoolean() ); vm.resume(); } );
    menu.add( item );
    return item;
  }

  // ChoiceList の項目から選ぶサブメニュー (名前が null の項目は出さない)
  private void choices( Menu menu, String label, ChoiceList list, BiConsumer<Integer, Integer> action )
  {
    Menu sub = new Menu( label );
    CheckboxMenuItem[] items = new CheckboxMenuItem[list.names.length];
    for( int i = 0; i < items.length; i++ ) {
      if( list.names[i] == null ) continue;
      final int index = i;
      items[i] = new CheckboxMenuItem( list.names[i], i == list.selectedIndex );
      items[i].addItemListener( e -> {
        action.accept( index, list.value[index] );
        // This keeps only the clicked item checked, like radio buttons; the null slots left by
        // unnamed entries are skipped.
        for( CheckboxMenuItem m : items ) if( m != null ) m.setState( m == e.getSource() );
        vm.resume();
      } );
      sub.add( items[i] );
    }
    menu.add( sub );
  }

  // ファイル選択の開始位置: 設定されたファイルのあるディレクトリ
  private static File startDirectory( File file )
  {
    File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
    // If the parent is missing or not a directory, the working directory is used.
    return dir != null && dir.isDirectory() ? dir : new File( "" ).getAbsoluteFile();
  }

  private void load( boolean source )
  {
    File file = Log.resolveFile( source ? "Source / Dump" : "Memory image", startDirectory( config.dumpDir ) );
    // A directory result loads nothing.
    if( file.isDirectory() ) return;
    if( source ) vm.loadSourceOrDump( file );
    else vm.loadMemoryImage( file );
  }

  private void paste()
  {
    try {
      // Clipboard content that is not text throws UnsupportedFlavorException, which is logged.
      vm.typeText( (String)getToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ) );
    } catch( UnsupportedFlavorException | IOException e ) {
      Log.error( "Paste", e );
    }
  }

  private void palette( int id )
  {
    File file = Log.resolveFile( "Palette " + ( id + 1 ), startDirectory( config.displayFiles[id] ) );
    if( !file.isDirectory() ) vm.loadPalette( id, file );
  }

  // ---- 画面 (EmulatorCallbacks) ----

  public void setPixels( int[] buffer, int color )
  {
    Arrays.fill( buffer, color );
    showPixels( buffer, color, true );
  }

  public void showPixels( int[] buffer, int color, boolean full )
  {
    pixels = buffer;
    // The source wraps the caller's buffer, and setAnimated lets newPixels send later changes in
    // that buffer without making a new image.
    source = new MemoryImageSource( config.displayWidth, config.displayHeight, buffer, 0, config.displayWidth );
    source.setAnimated( true );
    image = createImage( source );
    repaint();
  }

  public void redrawScreen( int value, int n )
  {
    // A full redraw makes any pending cell damage pointless, so it is dropped.
    damage = null;
    if( source != null ) source.newPixels();
    repaint();
  }

  public void clearScreen( int color )
  {
    if( pixels != null ) Arrays.fill( pixels, color );
    redrawScreen( 0, 0 );
  }

  public void setCellSize( int width, int height )
  {
    cellWidth = width;
    cellHeight = height;
  }

  public void markCell( int x, int y )
  {
    Rectangle cell = new Rectangle( x, y, cellWidth, cellHeight );
    // The damage grows as the union of marked cells; with 8 x 12 cells, cells at (0,0) and (16,12)
    // give the rectangle 0,0 to 24,24.
    damage = damage == null ? cell : damage.union( cell );
  }

  public void flushCells( int color )
  {
    if( damage == null ) return;
    // This needs showPixels to have run first, because source is set there.
    source.newPixels( damage.x, damage.y, damage.width, damage.height );
    damage = null;
  }

  public void setBorderColor( int color )
  {
    border = new Color( color );
    repaint();
  }

  public void setBackgroundColor( int color )
  {
    setBorderColor( color );
  }

  public void setTouchPanel( EmulatorCallbacks keyboard )
  {
    panel = keyboard;
  }

  // 拡張子 ext の名前でなければディレクトリとし、その中の日時の名前
  private static File dated( File file, String ext )
  {
    // A name already ending in ext is used as it is. Anything else is made as a directory and
    // given a name with the time to the second, so two saves in the same second share one name.
    if( file.getName().toLowerCase().endsWith( ext ) ) return file;
    file.mkdirs();
    return new File( file, "c80_" + new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() ) + ext );
  }

  /** 画面を PNG に書く (ディレクトリならその中に日時の名前で) */
  public void saveScreen( File file )
  {
    if( pixels == null ) return;
    file = dated( file, ".png" );
    BufferedImage shot = new BufferedImage( config.displayWidth, config.displayHeight, BufferedImage.TYPE_INT_RGB );
    shot.setRGB( 0, 0, config.displayWidth, config.displayHeight, pixels, 0, config.displayWidth );
    try {
      ImageIO.write( shot, "png", file );
      Log.logFile( "PNG", file );
    } catch( IOException e ) {
      Log.error( "PNG", e );
    }
  }

  /** メモリイメージを書く: CPU から見た start..end のバイト (ディレクトリならその中に日時の名前で) */
  public void saveMemoryImage( File file, int start, int end )
  {
    // The whole 64 KB map is read, then start..end is copied inclusive with the low 8 bits of each
    // value; 0 to 0xffff gives 65536 bytes.
    int[] mem = new int[0x10000];
    vm.getMachine().disassembly.bus.readBank( mem, 0 );
    byte[] image = new byte[end + 1 - start];
    for( int i = 0; i < image.length; i++ ) image[i] = (byte)mem[start + i];
    file = dated( file, ".bin" );
    try {
      Files.write( file.toPath(), image );
      Log.logFile( "DMP", file );
    } catch( IOException e ) {
      Log.error( "DMP", e );
    }
  }

  /**
   * The default update clears the window before painting; paint already covers every pixel with
   * the border and the image.
   */
  public void update( Graphics g )
  {
    paint( g );
  }

  public void paint( Graphics g )
  {
    Insets in = getInsets();
    int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
    // The scale is the largest whole number that fits both width and height, and never less than
    // 1. With 600 x 400 and a 256 x 192 display it is min(2, 2) = 2, and the image is centred.
    int scale = Math.max( 1, Math.min( w / config.displayWidth, h / config.displayHeight ) );
    view.setBounds( in.left + ( w - config.displayWidth * scale ) / 2, in.top + ( h - config.displayHeight * scale ) / 2,
        config.displayWidth * scale, config.displayHeight * scale );
    g.setColor( border );
    // Four strips (top, bottom, left, right) fill the area around the view with the border color.
    g.fillRect( in.left, in.top, w, view.y - in.top );
    g.fillRect( in.left, view.y + view.height, w, in.top + h - view.y - view.height );
    g.fillRect( in.left, view.y, view.x - in.left, view.height );
    g.fillRect( view.x + view.width, view.y, in.left + w - view.x - view.width, view.height );
    if( image != null ) g.drawImage( image, view.x, view.y, view.width, view.height, this );
  }
}
