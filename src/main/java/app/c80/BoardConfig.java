/*
 * Builds the configuration for an INS8060-based board. It seeds defaults, reads a command script,
 * and then picks a variant from which image slots ended up filled: slot 5 gives ORANGE, slot 4
 * gives COMKIT8061, and otherwise COMKIT8060. Within COMKIT8060 and COMKIT8061, enhanceLevel picks
 * the display height and the video memory choices. handleCommand and applyOption override
 * superclass hooks that set mode bits, enhance level, init files, video memory selection and
 * choice indices. Base clock and register choices are derived last, from the chosen board type.
 */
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
  /**
   * -1 means no -vram option was seen. The value is passed as is to the videoMemoryChoices calls,
   * and only applyOption changes it.
   */
  private int vramSelection = -1;

  // Device properties
  public ChoiceList vramChoices;
  public int baudRate;
  /**
   * initFiles and initOffsets are 64-entry parallel arrays, created on the first INIT command that
   * names a file. They stay null if the script has none.
   */
  public String[] initFiles;
  public long[] initOffsets;
  public boolean isComkit8060;
  public boolean isComkit8061;

  public BoardConfig( final File cmd )
  {
    super( cmd, "c80cfg", "./c80.cmd" );

    // Slot positions match indexOfImage: R_80 to 0, USR0 to 1, FONT to 3, R_81 to 4, R_82 to 5.
    // Slots 4 and 5 start null, so the later variant checks only see them if the script fills
    // them.
    imageNames = new String[] { "COMKIT8060.rom", null, "c80.jar", "MCM6573A.fon", null, null };
    doublerSetting = Ins8060Machine.createLabelConfig( 8 );
    debugSetting = Ins8060Machine.createLabelConfig( 9 );
    this.traceSetting = Ins8060Machine.createLabelConfig( 10 );

    // Defaults
    busChoices = new ChoiceList( new String[]{ "== Null Board ==" }, 0 );
    optChoices = new ChoiceList( new String[]{ "== Null Board ==" }, 0 );
    prnChoices = new ChoiceList( new String[]{ "Printer" }, 0 );
    // Each table gets one row of four ints per entry in its choice list, so these rows must follow
    // the choice lists built just above.
    indexedTables = new int[][][]{ new int[1][4], new int[busChoices.names.length][4], new int[optChoices.names.length][4], new int[prnChoices.names.length][4] };
    displayFiles[1] = new File( appDir, "./display/default.rgb" );

    typingSpeedSetting = KeyboardEmulator.createPreset( 0 );
    slotNames = new String[3];
    slotIndices = new int[3];
    Arrays.fill( slotIndices, -1 );

    // Must run before the variant checks, because the script can fill image slots 4 and 5 and set
    // enhanceLevel.
    loadScript( cmd, "BUS", "OPT", "PRN" );
    applySettings();

    if( this.imageNames[5] != null ) {
      // ORANGE
      this.enhanceLevel = 0;
      this.boardType = this.setBoardType( 2, "ORANGE" );

      // Disable choice 3 and move the selection off it
      ChoiceList choices = this.traceSetting;
      // Skipped when the list has fewer than four choices or when 3 is the default, so the default
      // choice is never disabled. enabledCount drops only if choice 3 was enabled, which keeps the
      // count exact.
      if( 3 < choices.names.length && 3 != choices.defaultIndex ) {
        if( choices.enabled[3] ) {
          choices.enabled[3] = false;
          choices.enabledCount--;
        }
        // The selection is moved back to the default only when the list does not allow a disabled
        // choice to stay selected.
        if( !choices.allowsDisabled && 3 == choices.selectedIndex ) {
          choices.selectedIndex = choices.defaultIndex;
          choices.selectedValue = choices.value[choices.selectedIndex];
        }
      }

      this.lockSetting = KeyboardEmulator.createPreset( 3 );
      this.autoBlasterSetting = KeyboardEmulator.createPreset( 4 );
      this.displayWidth = 256;
      this.displayHeight = 216;
      this.displayFiles[1] = null;
    } else if( this.imageNames[4] != null ) {
      // COMKIT8061
      if( enhanceLevel == 2 ) {
        this.boardType = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 2 );
        this.baudRate = 300;
        this.displayWidth = 256;
        this.displayHeight = 216;
        // Enhance level 2 pairs Tvd04Screen memory choices with 216 lines, while level 1 uses
        // CrtRenderer at 192 lines.
        this.vramChoices = Tvd04Screen.videoMemoryChoices( 2, vramSelection );
      } else if( enhanceLevel == 1 ) {
        this.boardType = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 2 );
        this.baudRate = 300;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.vramChoices = CrtRenderer.videoMemoryChoices( vramSelection );
      } else {
        // Any level other than 1 or 2, for example 5 from a script, lands here and is reset to 0.
        this.enhanceLevel = 0;
        this.boardType = this.setBoardType( 1, "COMKIT8061" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 2 );
        this.baudRate = 300;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.displayFiles[1] = null;
      }
    } else {
      // COMKIT8060
      if( enhanceLevel == 2 ) {
        this.boardType = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 1 );
        // This variant uses 110 baud, where COMKIT8061 uses 300.
        this.baudRate = 110;
        this.displayWidth = 256;
        this.displayHeight = 216;
        this.vramChoices = Tvd04Screen.videoMemoryChoices( 1, vramSelection );
      } else if( enhanceLevel == 1 ) {
        this.boardType = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 1 );
        this.baudRate = 110;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.vramChoices = CrtRenderer.videoMemoryChoices( vramSelection );
      } else {
        this.enhanceLevel = 0;
        this.boardType = this.setBoardType( 0, "COMKIT8060" );
        this.panelScaler = null;
        this.lockSetting = KeyboardEmulator.createPreset( 1 );
        this.baudRate = 110;
        this.displayWidth = 256;
        this.displayHeight = 192;
        this.displayFiles[1] = null;
      }
    }
    // Depends on boardType, so it must follow the variant selection.
    this.baseClock = Ins8060Machine.getBaseClock( this.boardType );
    this.modeChoices = Ins8060Machine.createRegisterConfig( this.boardType, modeBits );
    // modeBits is read back from the built register choices, so the field matches the selected
    // choice.
    this.modeBits = this.modeChoices.selectedValue;
  }

  private int setBoardType( final int type, final String name )
  {
    // For types 0 and 1 exactly one flag is set; type 2 (ORANGE) clears both.
    this.isComkit8060 = type == 0;
    this.isComkit8061 = type == 1;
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
    // Unknown tags fall through to the superclass mapping.
    return super.indexOfImage( type );
  }

  protected final boolean handleCommand(
    final String  token,
          StringTokenizer   tokenizer ) throws CmuException, IOException
  {
    if( token.equals( "MODE" ) ) {
      final String str;
      if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
        // Integer.decode accepts decimal or 0x hex, and the mask keeps the low 20 bits, so
        // 0x12345678 becomes 0x45678. A missing value, or a token starting with "//", sets all 20
        // bits.
        modeBits = Integer.decode( str ).intValue() & 0x000FFFFF;
      } else {
        modeBits = 0x000FFFFF;
      }
      return true;
    }
    if( token.equals( "ENHANCE" ) ) {
      final String str;
      if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
        // Text that is not a number makes Integer.decode throw NumberFormatException.
        this.enhanceLevel = Integer.decode( str );
      } else {
        this.enhanceLevel = 0;
      }
      return true;
    }
    if( token.startsWith( "INIT:" ) ) {
      int block;
      // An index outside 0 to 63 is ignored, yet the command still returns true as handled.
      if( ( block = Log.parseIndex( token ) ) >= 0 && block < 64 ) {
        String str;
        if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
          if( this.initFiles == null ) {
            this.initFiles = new String[64];
            this.initOffsets = new long[64];
          }
          this.initFiles[block] = Log.resolvePath( appDir, str );
          if( tokenizer.hasMoreTokens() && !( str = tokenizer.nextToken() ).startsWith( "//" ) ) {
            // The offset is optional and defaults to 0.
            this.initOffsets[block] = Long.decode( str ).longValue();
          } else {
            this.initOffsets[block] = 0;
          }
        } else if( this.initFiles != null ) {
          // An INIT with no file name clears that block, if the arrays already exist.
          this.initFiles[block] = null;
          this.initOffsets[block] = 0;
        }
      }
      return true;
    }
    return super.handleCommand( token, tokenizer );
  }

  protected final void applyOption( final String token )
  {
    // Prefixes are tested in order, and any token that matches none is passed to the superclass.
    if( token.startsWith( "-vram" ) ) {
      vramSelection = Log.getInt( token );
    } else if( token.startsWith( "-bus" ) ) {
      busChoices.select( Log.getInt( token ) );
    } else if( token.startsWith( "-opt" ) ) {
      optChoices.select( Log.getInt( token ) );
    } else if( token.startsWith( "-prn" ) ) {
      prnChoices.select( Log.getInt( token ) );
    } else {
      super.applyOption( token );
    }
  }
}
