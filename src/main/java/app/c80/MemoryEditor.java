/*
 * An AWT window that shows one memory bank of the machine through Disassembly.format and edits it
 * by assembling one statement at a time or a whole source file. It also sets and clears
 * breakpoints, changes a register, and steps or runs the CPU. Each action works on
 * machine.disassembly and ends in refresh, which reloads the bank and redraws both the text and
 * the register line. Changes that reach the running CPU, such as register writes and step modes,
 * sit between vm.waitIdle and vm.resume. The machine's stop listener queues refresh on the event
 * thread, and closing the window removes that listener before disposing.
 */
package app.c80;

import hal8999.c80.ins8060.Ins8060Machine;
import hal8999.emu.cpu.Disassembly;
import hal8999.emu.cpu.Messages;
import hal8999.util.Log;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * デバッガ(メモリエディタ): バンクの内容を表示し、1行アセンブルで書き込む。
 * デバッガが有効なら 1命令ステップ、ステップオーバー、ブレークポイントまで実行。
 * バンクの最後は CPU から見た実行時のマップ。
 */
final class MemoryEditor extends Frame
{
  private static final long serialVersionUID = 1L;

  /** 表示の種類: Disassembly.format のレベル 1..7 */
  private static final String[] VIEWS = { "bytes", "pairs", "nibbles", "grouped", "words", "long words", "disassembly" };

  private final Ins8060Machine vm;
  private final Messages machine;
  private final Choice bank = new Choice();
  private final Choice view = new Choice();
  private final TextArea text = new TextArea( 30, 84 );
  /**
   * Holds a hex address: write parses it and then moves it past each statement it writes.
   */
  private final TextField address = new TextField( "1000", 6 );
  private final TextField statement = new TextField( 24 );
  /**
   * Both this field and register take a name followed by a hex value, split on whitespace.
   */
  private final TextField breakpoint = new TextField( "PC 0000", 10 );
  private final TextField register = new TextField( "PC 0000", 10 );
  private final Label registers = new Label();

  MemoryEditor( Ins8060Machine vm )
  {
    super( "Memory editor" );
    this.vm = vm;
    this.machine = vm.getMachine();
    Disassembly d = machine.disassembly;

    // バンク: グループの名前、項目が複数あれば番号を付ける(通し番号は setSlot の番号)
    for( int g = 0; g < d.groupIndices.length; g++ ) {
      // A group with several entries adds "label 0", "label 1" and so on, while a single-entry
      // group adds only its label, so the list index stays aligned with the slot numbers.
      for( int i = 0; i < d.groupSize( g ); i++ ) {
        bank.add( d.labels[d.groupIndices[g]] + ( d.groupSize( g ) > 1 ? " " + i : "" ) );
      }
    }
    bank.add( "MAIN= : runtime map (CPU)" );
    // The slot is selected only after the list is filled, because Choice.select rejects an index
    // that is out of range.
    bank.select( d.slot );
    // The machine's slot is changed first, so the refresh that follows reloads and shows the newly
    // chosen bank.
    bank.addItemListener( e -> { vm.setSlot( bank.getSelectedIndex() ); refresh(); } );
    for( String v : VIEWS ) view.add( v );
    view.addItemListener( e -> refresh() );
    Panel top = new Panel( new FlowLayout( FlowLayout.LEFT ) );
    top.add( bank );
    top.add( view );
    top.add( button( "Assemble a file...", this::assemble ) );

    text.setEditable( false );
    text.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );

    Panel write = new Panel( new FlowLayout( FlowLayout.LEFT ) );
    write.add( new Label( "Address" ) );
    write.add( address );
    write.add( statement );
    write.add( button( "Write", this::write ) );
    statement.addActionListener( e -> write() );
    Panel debug = new Panel( new FlowLayout( FlowLayout.LEFT ) );
    debug.add( new Label( "Break" ) );
    debug.add( breakpoint );
    debug.add( button( "Set", () -> setBreak( true ) ) );
    debug.add( button( "Clear", () -> setBreak( false ) ) );
    debug.add( button( "Clear all", machine::clearBreaks ) );
    debug.add( button( "Step", () -> go( 0 ) ) );
    for( int k = 1; k <= 3; k++ ) {
      // A copy of the loop variable is needed because the lambda can only capture an effectively
      // final local; the buttons pass modes 1, 2 and 3 to go.
      int kind = k;
      debug.add( button( "Over " + k, () -> go( kind ) ) );
    }
    debug.add( button( "Run", () -> go( -1 ) ) );
    Panel set = new Panel( new FlowLayout( FlowLayout.LEFT ) );
    set.add( new Label( "Register" ) );
    set.add( register );
    set.add( button( "Set", this::setRegister ) );
    register.addActionListener( e -> setRegister() );
    Panel bottom = new Panel( new GridLayout( 4, 1 ) );
    bottom.add( write );
    bottom.add( debug );
    bottom.add( set );
    bottom.add( registers );

    add( top, BorderLayout.NORTH );
    add( text, BorderLayout.CENTER );
    add( bottom, BorderLayout.SOUTH );
    pack();

    // マシンが止まるたびに表示し直す
    machine.setListener( () -> EventQueue.invokeLater( this::refresh ) );
    addWindowListener( new WindowAdapter() {
      // Clearing the listener stops later machine stops from refreshing a disposed window.
      public void windowClosing( WindowEvent e ) { machine.setListener( null ); dispose(); }
    } );
    refresh();
  }

  private static Button button( String label, Runnable action )
  {
    Button b = new Button( label );
    b.addActionListener( e -> action.run() );
    return b;
  }

  /** バンクを読み直して選んだ形で表示する */
  private void refresh()
  {
    machine.reloadBank();
    Disassembly d = machine.disassembly;
    // The caret is saved and then clamped to the new text length, so a redraw keeps the scroll
    // position. For example, a caret at 500 in a 300-character result moves to 300.
    int caret = text.getCaretPosition();
    // View indices 0..6 become format levels 1..7, applied to the whole bank from offset 0.
    String s = d.format( 0, d.data.length, view.getSelectedIndex() + 1 );
    text.setText( s );
    text.setCaretPosition( Math.min( caret, s.length() ) );
    registers.setText( machine.dumpRegisters() + ( machine.isHalted() ? "  stop: " + machine.getReason() : "" ) );
  }

  /** 番地と1行の文をアセンブルしてバンクに書く */
  private void write()
  {
    Disassembly d = machine.disassembly;
    int[] code = new int[256];
    int addr, length;
    try {
      // The address is parsed as hex, so "1000" is 4096; bad text logs an error and writes
      // nothing.
      addr = Integer.parseInt( address.getText().trim(), 16 );
    } catch( NumberFormatException e ) {
      Log.reportError( "MemoryEditor", "Address? " + address.getText() );
      return;
    }
    // The statement is assembled at level 7 into a 256-entry scratch buffer; the return value is
    // the number of bytes produced.
    length = d.assembleLine( code, statement.getText(), 7 );
    int offset = addr - d.baseAddr;
    // Rejects a failed or empty assembly, an overlong result, or any byte falling outside the
    // bank. For example, with baseAddr 1000 an address of 0FFF gives offset -1 and is refused.
    if( length <= 0 || length > code.length || offset < 0 || offset + length > d.data.length ) {
      Log.reportError( "MemoryEditor", Log.hex( addr, 2 ) + " : " + statement.getText() );
      return;
    }
    System.arraycopy( code, 0, d.data, offset, length );
    // commit receives exactly the range that was just copied into data.
    d.commit( offset, length );
    Log.info( "MemoryEditor", Log.hex( addr, 2 ) + " : " + statement.getText() );
    // Moving the address past the written bytes lets repeated Writes fill memory in order; for
    // example, 1000 plus a 2-byte statement becomes 1002.
    address.setText( Log.hex( addr + length, 2 ) );
    statement.setText( "" );
    refresh();
  }

  /** ソースファイルをアセンブルしてバンクに置く */
  private void assemble()
  {
    File file = Log.resolveFile( "Source", new File( "" ).getAbsoluteFile() );
    // When a directory comes back, nothing is assembled.
    if( file.isDirectory() ) return;
    // The bank is reloaded first, so the assembled bytes land over its current contents.
    machine.reloadBank();
    Disassembly d = machine.disassembly;
    int span = d.bus.assembleFile( "ASM", d.data, d.baseAddr, file, 7 );
    // span packs the start offset into its low 16 bits and the length into its high 16 bits; for
    // example, 0x00200010 means offset 0x10 and 32 bytes.
    d.commit( span & 0xffff, span >>> 16 );
    refresh();
  }

  /** 「PC 0012」の形でブレークポイントを置く/外す */
  private void setBreak( boolean on )
  {
    String[] s = breakpoint.getText().trim().split( "\\s+" );
    try {
      // A single word sets address 0. A bad hex value falls through to the same error as a
      // rejected breakpoint.
      if( machine.setBreak( s[0], s.length > 1 ? Integer.parseInt( s[1], 16 ) : 0, on ) ) return;
    } catch( NumberFormatException e ) {
    }
    Log.reportError( "MemoryEditor", "Break? " + breakpoint.getText() );
  }

  /** 「AC 5A」の形でレジスタ (PC, P1, P2, P3, AC, E, SR) を書き換えて表示し直す */
  private void setRegister()
  {
    String[] s = register.getText().trim().split( "\\s+" );
    boolean known = false;
    // The CPU must be idle while a register changes; resume runs even on bad input because the
    // parse error is caught.
    vm.waitIdle();
    try {
      // Exactly two words are required, the register name and a hex value.
      known = s.length == 2 && machine.setRegister( s[0], Integer.parseInt( s[1], 16 ) );
    } catch( NumberFormatException e ) {
    }
    vm.resume();
    if( !known ) Log.reportError( "MemoryEditor", "Register? " + register.getText() );
    refresh();
  }

  /** デバッガが有効なら 1命令 (0)、ステップオーバー (1..3: ScmpCpu.setSkip の種類) またはブレークポイントまで (-1) 動かす */
  private void go( int mode )
  {
    // When flag 0 is clear, nothing runs and an error is reported.
    if( !vm.checkFlag( 0 ) ) {
      Log.reportError( "MemoryEditor", "Debugger is off (Debug > Debugger)" );
      return;
    }
    vm.waitIdle();
    // The step mode is set while the CPU is held idle, so it takes effect on resume.
    machine.setStepMode( mode );
    vm.resume();
  }
}
