package app.c80;

import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.EmulatorCallbacks;
import hal8999.emu.SoundDriver;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * c80 の起動と画面: c80.cmd の機種を動かすウィンドウ。
 * 画面の表示先 (channelA) とタッチパネルの受け手 (channelB) を兼ねる。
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
  private final Rectangle view = new Rectangle();

  public static void main( String[] args )
  {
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
    vm.configure( config, new SoundDriver( config, vm.createSystem() ) );
    vm.setChannels( target, target );
    if( !config.keyboardFiles[0].isDirectory() ) vm.openFile( 0, config.keyboardFiles[0] );
    if( !config.keyboardFiles[1].isDirectory() ) vm.openFile( 1, config.keyboardFiles[1] );
    if( !config.keyboardFiles[2].isDirectory() ) vm.writeFile( config.keyboardFiles[2] );
    if( !config.commentFiles[0].isDirectory() ) vm.diskSeek( 0, config.commentFiles[0], config.commentDelays[0] );
    if( !config.commentFiles[1].isDirectory() ) vm.diskWrite( 0, config.commentFiles[1] );
    if( !config.printDir.isDirectory() ) vm.readFile( config.printDir );
    if( !config.debugFile.isDirectory() ) vm.getFileHandle( config.debugFile );
    vm.resetFlags();
    vm.start();
  }

  C80( BoardConfig config, Ins8060Machine vm )
  {
    super( "c80" + ( config.configName == null ? "" : " - " + config.configName ) );
    this.config = config;
    this.vm = vm;
    this.title = getTitle();
    setBackground( Color.BLACK );
    setMenuBar( createMenus() );
    setFocusTraversalKeysEnabled( false );
    addNotify();
    Insets in = getInsets();
    setSize( config.displayWidth * 2 + in.left + in.right, config.displayHeight * 2 + in.top + in.bottom );

    addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e ) { quit(); }
    } );
    addKeyListener( new KeyAdapter() {
      public void keyPressed( KeyEvent e ) { if( e.getKeyCode() < 1024 ) C80.this.vm.getDrive().isPressed( e.getKeyCode() ); }
      public void keyReleased( KeyEvent e ) { if( e.getKeyCode() < 1024 ) C80.this.vm.getDrive().isHeld( e.getKeyCode() ); }
    } );
    MouseAdapter mouse = new MouseAdapter() {
      public void mouseClicked( MouseEvent e ) { if( panel != null ) panel.setPort( panelX( e ), panelY( e ) ); }
      public void mouseMoved( MouseEvent e ) {
        if( panel == null ) return;
        String label = panel.readPort( panelX( e ), panelY( e ) );
        setTitle( label == null ? title : title + " [" + label + "]" );
      }
    };
    addMouseListener( mouse );
    addMouseMotionListener( mouse );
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
    boolean orange = config.screenHeight == 2;

    Menu tape = new Menu( "Tape" );
    item( tape, "Play...", () -> vm.diskSeek( 0, start( config.commentFiles[0] ), config.commentDelays[0] ) );
    item( tape, "Record...", () -> vm.diskWrite( 0, start( config.commentFiles[1] ) ) );
    item( tape, "Stop recording", () -> vm.diskWrite( 0, null ) );
    item( tape, "Pause / resume", () -> vm.ejectDisk( 0 ) );
    item( tape, "Previous file", () -> vm.setDiskMode( 0, -1 ) );
    item( tape, "Restart file", () -> vm.setDiskMode( 0, 0 ) );
    item( tape, "Next file", () -> vm.setDiskMode( 0, 1 ) );
    if( !orange ) {
      boolean[] tapeIn = { false };
      check( tape, "Tape input", () -> { vm.setTapeInput( tapeIn[0] = !tapeIn[0] ); return tapeIn[0]; } );
    }
    bar.add( tape );

    Menu keys = new Menu( "Keyboard" );
    item( keys, "Keymap...", () -> vm.openFile( 0, start( config.keyboardFiles[0] ) ) );
    item( keys, "Touch panel...", () -> vm.openFile( 1, start( config.keyboardFiles[1] ) ) );
    item( keys, "Type a text file...", () -> vm.writeFile( start( config.keyboardFiles[2] ) ) );
    item( keys, "Stop typing", () -> vm.clearDriveBuffer() );
    check( keys, "Auto-fire", () -> vm.hasDisk() );
    bar.add( keys );

    Menu machine = new Menu( "Machine" );
    item( machine, "Reset", () -> vm.reset() );
    check( machine, "No wait", () -> vm.togglePaused() );
    Menu speed = new Menu( "Speed" );
    CheckboxMenuItem[] levels = new CheckboxMenuItem[config.doublerSetting.names.length];
    for( int i = 0; i < levels.length; i++ ) {
      final int level = config.doublerSetting.value[i];
      levels[i] = new CheckboxMenuItem( config.doublerSetting.names[i], level == config.doublerSetting.selectedValue );
      levels[i].addItemListener( e -> {
        vm.setLevel( level );
        for( CheckboxMenuItem m : levels ) m.setState( m == e.getSource() );
        vm.resume();
      } );
      speed.add( levels[i] );
    }
    machine.add( speed );
    CheckboxMenuItem clear = check( machine, "Clear memory on reset", () -> vm.toggleClearOnBoot() );
    clear.setState( config.clearOnBoot );
    item( machine, "Load a memory image...", () -> load( false ) );
    item( machine, "Load a source or dump...", () -> load( true ) );
    item( machine, "Printer file...", () -> vm.readFile( start( config.printDir ) ) );
    bar.add( machine );

    Menu display = new Menu( "Display" );
    item( display, "Palette 1...", () -> palette( 0 ) );
    if( config.displayFiles[1] != null ) {
      item( display, "Palette 2...", () -> palette( 1 ) );
      item( display, "Text screen", () -> vm.setDrive( 0 ) );
      item( display, "Graphics", () -> vm.setDrive( 1 ) );
    }
    item( display, "Save the screen", () -> vm.loadFile( config.pngDir ) );
    bar.add( display );

    Menu debug = new Menu( "Debug" );
    check( debug, "Debugger", () -> vm.toggleFlagA( 0 ) );
    for( int i : new int[] { 0, 1, 3 } ) {
      if( i < config.traceSetting.names.length && config.traceSetting.enabled[i] ) {
        check( debug, config.traceSetting.names[i], () -> vm.toggleFlagB( i ) ).setState( ( config.traceSetting.selectedValue & 1 << i ) == 0 );
      }
    }
    item( debug, "Memory editor...", () -> new MemoryEditor( vm ).setVisible( true ) );
    item( debug, "Debug log...", () -> vm.getFileHandle( start( config.debugFile ) ) );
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
    item.addActionListener( e -> { action.run(); vm.resume(); } );
    menu.add( item );
  }

  private CheckboxMenuItem check( Menu menu, String label, BooleanSupplier action )
  {
    CheckboxMenuItem item = new CheckboxMenuItem( label );
    item.addItemListener( e -> { item.setState( action.getAsBoolean() ); vm.resume(); } );
    menu.add( item );
    return item;
  }

  // ファイル選択の開始位置: 設定されたファイルのあるディレクトリ
  private static File start( File f )
  {
    File dir = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
    return dir != null && dir.isDirectory() ? dir : new File( "" ).getAbsoluteFile();
  }

  private void load( boolean source )
  {
    File file = Log.resolveFile( source ? "Source / Dump" : "Memory image", start( config.dumpDir ) );
    if( file.isDirectory() ) return;
    if( source ) vm.resolveInput( file );
    else vm.resolveOutput( file );
  }

  private void palette( int id )
  {
    File file = Log.resolveFile( "Palette " + ( id + 1 ), start( config.displayFiles[id] ) );
    if( !file.isDirectory() ) vm.saveFile( id, file );
  }

  // ---- 画面 (EmulatorCallbacks) ----

  public void setPixels( int[] buffer, int color )
  {
    Arrays.fill( buffer, color );
    drawPixels( buffer, color, true );
  }

  public void drawPixels( int[] buffer, int color, boolean full )
  {
    pixels = buffer;
    source = new MemoryImageSource( config.displayWidth, config.displayHeight, buffer, 0, config.displayWidth );
    source.setAnimated( true );
    image = createImage( source );
    repaint();
  }

  public void setRegister( int value, int n )
  {
    damage = null;
    if( source != null ) source.newPixels();
    repaint();
  }

  public void setKeyState( int color )
  {
    if( pixels != null ) Arrays.fill( pixels, color );
    setRegister( 0, 0 );
  }

  public void setCursor( int width, int height )
  {
    cellWidth = width;
    cellHeight = height;
  }

  public void setOffset( int x, int y )
  {
    Rectangle cell = new Rectangle( x, y, cellWidth, cellHeight );
    damage = damage == null ? cell : damage.union( cell );
  }

  public void setMode( int color )
  {
    if( damage == null ) return;
    source.newPixels( damage.x, damage.y, damage.width, damage.height );
    damage = null;
  }

  public void setLayer( int color )
  {
    border = new Color( color );
    repaint();
  }

  public void setBank( int color )
  {
    setLayer( color );
  }

  public void attachHost( EmulatorCallbacks keyboard )
  {
    panel = keyboard;
  }

  /** 画面を PNG に書く (ディレクトリならその中に日時の名前で) */
  public void loadFile( File file )
  {
    if( pixels == null ) return;
    if( !file.getName().toLowerCase().endsWith( ".png" ) ) {
      file.mkdirs();
      file = new File( file, "c80_" + new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() ) + ".png" );
    }
    BufferedImage shot = new BufferedImage( config.displayWidth, config.displayHeight, BufferedImage.TYPE_INT_RGB );
    shot.setRGB( 0, 0, config.displayWidth, config.displayHeight, pixels, 0, config.displayWidth );
    try {
      ImageIO.write( shot, "png", file );
      Log.logFile( "PNG", file );
    } catch( IOException e ) {
      Log.error( "PNG", e );
    }
  }

  public void update( Graphics g )
  {
    paint( g );
  }

  public void paint( Graphics g )
  {
    Insets in = getInsets();
    int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
    int scale = Math.max( 1, Math.min( w / config.displayWidth, h / config.displayHeight ) );
    view.setBounds( in.left + ( w - config.displayWidth * scale ) / 2, in.top + ( h - config.displayHeight * scale ) / 2,
        config.displayWidth * scale, config.displayHeight * scale );
    g.setColor( border );
    g.fillRect( in.left, in.top, w, h );
    if( image != null ) g.drawImage( image, view.x, view.y, view.width, view.height, this );
  }
}
