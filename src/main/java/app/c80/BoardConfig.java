package app.c80;

import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.c80.ins8060.KeyboardEmulator;
import crt.CrtRenderer;
import crt.Tvd04Screen;
import hal8999.util.ChoiceList;
import hal8999.util.CmuException;
import hal8999.util.Log;
import hal8999.emu.config.MachineConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class BoardConfig extends MachineConfig
{
  private int vramSize = -1;

  // Device properties
  public ChoiceList board;
  public int speed;
  public String[] initFiles;
  public long[] initValues;
  public boolean isRomBoard;
  public boolean isAltBoard;

  public BoardConfig( final File cmd )
  {
    super( cmd, "c80cfg", "./c80.cmd" );

    imageNames = new String[] { "COMKIT8060.rom", null, "c80.jar", "MCM6573A.fon", null, null };
    doublerSetting = Ins8060Machine.createLabelConfig( 8 );
    speedSetting = Ins8060Machine.createLabelConfig( 9 );
    this.traceSetting = Ins8060Machine.createLabelConfig( 10 );

    // Defaults
    cpuChoices = new ChoiceList( new String[]{ "== Null Board ==" }, 0 );
    ppuChoices = new ChoiceList( new String[]{ "== Null Board ==" }, 0 );
    apuChoices = new ChoiceList( new String[]{ "Printer" }, 0 );
    indexedTables = new int[][][]{ new int[1][4], new int[cpuChoices.names.length][4], new int[ppuChoices.names.length][4], new int[apuChoices.names.length][4] };
    displayFiles[1] = new File( appDir, "./display/default.rgb" );

    typerScaler = KeyboardEmulator.createPreset( 0 );
    slotNames = new String[3];
    slotIndices = new int[3];
    Arrays.fill( slotIndices, -1 );

    loadScript( cmd, "BUS", "OPT", "PRN" );
    applySettings();

    if( this.imageNames[5] != null ) {
      // ORANGE
      this.colorOffset = 0;
      this.screenHeight = this.setBoardType( 2, "ORANGE" );

      // Disable choice 3 and move the selection off it
      ChoiceList choices = this.traceSetting;
      if( 3 < choices.names.length && 3 != choices.defaultIndex ) {
        if( choices.enabled[3] ) {
          choices.enabled[3] = false;
          choices.length--;
        }
        if( !choices.allowsDisabled && 3 == choices.selectedIndex ) {
          choices.selectedIndex = choices.defaultIndex;
          choices.selectedValue = choices.value[choices.selectedIndex];
        }
      }

      this.inputScaler = KeyboardEmulator.createPreset( 3 );
      this.modScaler = KeyboardEmulator.createPreset( 4 );
      this.displayWidth = 256;
      this.displayHeight = 216;
      this.displayFiles[1] = null;
    } else if( this.imageNames[4] != null ) {
      // COMKIT8061
      if( colorOffset == 2 ) {
        this.screenHeight = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 2 );
        this.speed = 300;
        this.displayWidth = 256;
        this.displayHeight = 216;
        this.board = Tvd04Screen.videoMemoryChoices( 2, vramSize );
      } else if( colorOffset == 1 ) {
        this.screenHeight = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 2 );
        this.speed = 300;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.board = CrtRenderer.videoMemoryChoices( vramSize );
      } else {
        this.colorOffset = 0;
        this.screenHeight = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 2 );
        this.speed = 300;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.displayFiles[1] = null;
      }
    } else {
      // COMKIT8060
      if( colorOffset == 2 ) {
        this.screenHeight = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 1 );
        this.speed = 110;
        this.displayWidth = 256;
        this.displayHeight = 216;
        this.board = Tvd04Screen.videoMemoryChoices( 1, vramSize );
      } else if( colorOffset == 1 ) {
        this.screenHeight = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 1 );
        this.speed = 110;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.board = CrtRenderer.videoMemoryChoices( vramSize );
      } else {
        this.colorOffset = 0;
        this.screenHeight = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.inputScaler = KeyboardEmulator.createPreset( 1 );
        this.speed = 110;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.displayFiles[1] = null;
      }
    }
    this.screenWidth = Ins8060Machine.getBaseClock( this.screenHeight );
    this.modeChoices = Ins8060Machine.createRegisterConfig( this.screenHeight, colorMask );
    this.colorMask = this.modeChoices.selectedValue;
  }

  private int setBoardType( final int type, final String name )
  {
    this.isRomBoard = type == 0;
    this.isAltBoard = type == 1;
    Log.info( "c80cfg", name );
    return type;
  }

  public final int indexOfImage( final String type )
  {
    if( type.equals( "R_80" ) ) {
      return 0;
    }
    if( type.equals( "USR0" ) ) {
      return 1;
    }
    if( type.equals( "FONT" ) ) {
      return 3;
    }
    if( type.equals( "R_81" ) ) {
      return 4;
    }
    if( type.equals( "R_82" ) ) {
      return 5;
    }
    return super.indexOfImage( type );
  }

  protected final boolean handleCommand(
    final String  line,
          StringTokenizer   tokenizer ) throws CmuException, IOException
  {
    if( line.equals( "MODE" ) ) {
      final String str;
      if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
        colorMask = Integer.decode( str ).intValue() & 0x000FFFFF;
      } else {
        colorMask = 0x000FFFFF;
      }
      return true;
    }
    if( line.equals( "ENHANCE" ) ) {
      final String str;
      if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
        this.colorOffset = Integer.decode( str );
      } else {
        this.colorOffset = 0;
      }
      return true;
    }
    if( line.startsWith( "INIT:" ) ) {
      int addr;
      if( ( addr = Log.parseIndex( line ) ) >= 0 && addr < 64 ) {
        String str;
        if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
          if( this.initFiles == null ) {
            this.initFiles = new String[64];
            this.initValues = new long[64];
          }
          this.initFiles[addr] = Log.resolvePath( appDir, str );
          if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
            this.initValues[addr] = Long.decode( str ).longValue();
          } else {
            this.initValues[addr] = 0;
          }
        } else if( this.initFiles != null ) {
          this.initFiles[addr] = null;
          this.initValues[addr] = 0;
        }
      }
      return true;
    }
    return super.handleCommand( line, tokenizer );
  }

  protected final void applyOption( final String line )
  {
    if( line.startsWith( "-vram" ) ) {
      vramSize = Log.getInt( line );
    } else if( line.startsWith( "-bus" ) ) {
      cpuChoices.select( Log.getInt( line ) );
    } else if( line.startsWith( "-opt" ) ) {
      ppuChoices.select( Log.getInt( line ) );
    } else if( line.startsWith( "-prn" ) ) {
      apuChoices.select( Log.getInt( line ) );
    } else {
      super.applyOption( line );
    }
  }
}
