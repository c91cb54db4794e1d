/*
 * Assembles source text into a 64K-cell code image in two passes over the same file. processFile
 * reads lines and processLine handles each statement: labels, EQU, conditional assembly, macro
 * definitions and REPT/IRP/IRPC blocks, file inclusion and data directives. Any other mnemonic
 * goes to a subclass through findInstruction and assembleInstruction, and the subclass emits
 * through matchForms or emitBytes. Pass 1 defines symbols, refuses overlapping output and may
 * leave tagged placeholders for unknown values; pass 2 writes final bytes over the same image.
 * assembleToArray copies the image into a caller array, and assembleLine assembles one line at
 * address 0.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/** メモリの取得・開放や各ファイルの読み込みなど、各種アセンブラで共通の処理を提供する。 */
public abstract class Assembler {

    /**
     * Returns the index of the first character from i (before n) that is not in skip, or n when
     * every remaining character is in skip. For example, skipChars("  ab", 0, 4, " ") returns 2.
     * Callers use it to step over blanks and commas before reading the next token.
     */
    static final int skipChars(String s, int i, int n, String skip) {
        for ( ; i < n && skip.indexOf(s.charAt(i)) != -1; i++) ;
        return i;
    }

    /**
     * オペランドの終端を探す。kind は AF' の引用符を文字列の開始と見なさないための状態を表す。
     * */
    static final int findOperandEnd(String s, int i, int n, String separator) {
        // kind follows the operand's leading letters: 0 before any non-blank, 1 after a leading A,
        // 2 once an F follows it, and -1 once the operand starts with anything else. depth counts
        // open parentheses.
        int kind = 0, depth = 0;
        char quote = '\0';
        while (i < n) {
            char ch = s.charAt(i);
            // Inside a quoted string every character, separators included, is consumed until the
            // same quote character appears again.
            if (quote > 0) {
                if (ch == quote) quote = '\0';
                i++;
                continue;
            }
            // Separators count only at parenthesis depth 0, except ';', which ends the operand
            // even inside parentheses when it is a separator. Example: with ",;" the text
            // "(IX+1),A" ends at index 6, the comma after the closing parenthesis.
            if ((depth == 0 || ch == ';') && separator.indexOf(ch) != -1) return i;
            i++;
            switch (ch) {
                case '"':   quote = ch;  break;
                // After a leading AF the apostrophe is part of the register name, so "AF'" ends
                // just after it instead of opening a string that would swallow the rest of the
                // line.
                case '\'':  quote = ch;  if (kind == 2) return i;  break;
                case '(':   depth++;  break;
                // A closing parenthesis with no opening one leaves depth at 0 instead of going
                // negative.
                case ')':   if (depth > 0) depth--;  break;
                default:  if (kind == 0) {
                              switch (ch) {
                                case 'A':  case 'a':  kind = 1;  break;
                                case ' ':  case '\t': break;
                                default:              kind = -1;  break;
                              }
                          } else if (kind == 1) {
                              if (ch == 'F' || ch == 'f') kind = 2;
                          }
                          break;
            }
        }
        // Reaching n without a separator returns n, so the operand runs to the end of the text.
        return i;
    }

    /**
     * Scans for the end of a parenthesised group that is already open at i, because depth starts
     * at 1. It returns the index of the first ';' outside quotes, or the index just after the ')'
     * that brings depth to 0. If the text ends first, it returns the starting index i0. Example:
     * "a,(b))x" from 0 returns 6.
     */
    static final int findStatementEnd(String s, int i, int n) {
        int quote = 0, depth = 1, i0 = i;
        while (i < n) {
            char ch = s.charAt(i);
            if (quote > 0) {
                if (ch == quote) quote = 0;
                i++;
                continue;
            }
            if (ch == ';') return i;
            i++;
            switch (ch) {
                case '(':  depth++;  break;
                case ')':  if (--depth <= 0) return i;  break;
                case '\'': quote = ch;  break;
                case '"':  quote = ch;  break;
            }
        }
        return i0;
    }

    /**
     * Counts comma-separated operands from i up to a ';' or the end of the text. Each round skips
     * blanks and commas, then finds the operand end with ",;". An empty operand, as at a ';',
     * stops the count. Example: "1, 2 ;x" gives 2. collectOperands sizes its array with this
     * count.
     */
    static final int countOperands(String s, int i) {
        int result = 0, n = s.length();
        while (i < n) {
            int i0 = skipChars(s, i, n, " \t,");
            i = findOperandEnd(s, i0, n, ",;");
            if (i == i0) break;
            result++;
        }
        return result;
    }

    /**
     * Returns s from i0 to i with trailing blanks and tabs removed: i moves back from the last
     * included character while it sees a blank. Example: ("ab  ", 0, 4) stops at 'b' and returns
     * "ab". The backward scan stops at index 0, not at i0.
     */
    static final String trimmedSubstring(String s, int i0, int i) {
        while (--i > 0) {
            char ch = s.charAt(i);
            if (ch != ' ' && ch != '\t') break;
        }
        return s.substring(i0, i + 1);
    }

    /**
     * Removes trailing colons but always keeps the first character: "LABEL::" becomes "LABEL", and
     * ":" stays ":".
     */
    static final String stripColons(String s) {
        int i = s.length();
        while (--i > 0) {
            if (s.charAt(i) != ':') break;
        }
        return s.substring(0, i + 1);
    }

    /**
     * 文字列式の形式エラーのチェックを行い、式が引用符でくくられているシングルオペランドの式の
     * 場合に限り、その文字列をシングルオペランドの文字列式であると判定し、その結果を返す。
     * */
    static final boolean checkQuotedString(String s, int i, int n) throws CmuException {
        // The quote kind that appears first from i decides which check runs. A missing quote
        // counts as position n, so the other kind wins.
        int j = s.indexOf('\'', i);
        int dq = s.indexOf('"', i);

        if (j == -1) j = n;
        if (dq == -1) dq = n;
        // A single-quoted string must start exactly at i, and its next single quote must be the
        // last character, n-1. Example: "'AB'" with i=0 and n=4 returns true, while "1+'A'" throws
        // because the quote is not at i.
        if (j < n && j < dq) {
            if (j != i) throw new CmuException("Bad String Format");
            if ((j = s.indexOf('\'', j + 1)) == -1 || j != n - 1)
                throw new CmuException("Bad String Format");
            return true;
        }
        // The same rule applies to a string that opens with a double quote.
        if (dq < n) {
            if (dq != i) throw new CmuException("Bad String Format");
            if ((dq = s.indexOf('"', dq + 1)) == -1 || dq != n - 1)
                throw new CmuException("Bad String Format");
            return true;
        }
        // No quote at all from i means an ordinary expression, so the result is false and no error
        // is raised.
        return false;
    }

    /**
     * Maps the character at i through Log.charCode with the given map. Codes of 0x100 or more are
     * rejected because the result must fit one byte, and the message shows the code in hex.
     */
    static final int charOperandValue(String s, int i, String charMap) throws CmuException {
        char ch = s.charAt(i);
        int j = Log.charCode(charMap, ch);
        if (j >= 0x100) {
            throw new CmuException(new StringBuffer()
                                   .append("Invalid CHR <U+")
                                   .append(Log.toHex(j, 2)).append(">").toString());
        }
        return j;
    }

    /**
     * Wraps ch in single quotes, or in double quotes when ch is itself an apostrophe, so the
     * result stays a one-character string literal: A becomes 'A', and an apostrophe becomes "'".
     */
    static final String quoteChar(char ch) {
        return (ch != '\'') ? new StringBuffer().append('\'').append(ch).append('\'').toString()
                            : new StringBuffer().append('"').append(ch).append('"').toString();
    }

    /**
     * Listing banners. Index 0 is the separator that writeBanner puts before and after the chosen
     * banner. assemblePasses picks 1 after a first run with errors, 2 before a normal second pass,
     * 3 before the symbol table and 4 when the run is aborted.
     */
    private static final String[] banners = {
        "------------------------\n",
        "####     PASS:1     ####\n",
        "####     PASS:2     ####\n",
        "####  SYMBOL TABLE  ####\n",
        "####     ABEND!     ####\n"
    };

    /**
     * プロセッサに対応するアセンブラを構築する。
     * */
    public Assembler() {
        // Delegates to the private constructor, which builds the condition stack, macro processor
        // and symbol table used by every run.
        this((byte) 0);
    }

    private Assembler(byte unused) {
        // The macro processor and the symbol table take the same character map from Log, so
        // character and string operands convert the same way in both. The symbol table also
        // receives the macro processor.
        String charMap = Log.charMap;
        char[] codeChars = Log.codeChars;
        conditionals = new ConditionStack();
        macros = new MacroProcessor(charMap, codeChars);
        symbols = new Symbols(macros, 5000, charMap);
    }

    /**
     * Prepares a run. The 64K-cell code image is allocated once and reused, and every cell is set
     * to -1, which all other methods treat as an empty address. The listing is dropped, the
     * listing prefix reset and any END error cleared. Macros and symbols survive unless
     * clearDefinitions is set.
     */
    private void reset(BufferedWriter l, boolean clearDefinitions) {
        if (code == null) code = new int[64 * 1024];
        Arrays.fill(code, -1);
        listing = null;
        linePrefix = "\t";
        userError = null;

        // Conditional nesting is always cleared, so an IF left open by an earlier run does not
        // carry over.
        conditionals.clear();
        if (clearDefinitions) {
            macros.clear();
            symbols.clear();
        }
    }

    /**
     * アセンブラのバージョン情報を取得する。
     * @return バージョン情報は文字列配列の形で返される
     * */
    public String[] getVersionInfo() {
        // Each array element is one line. assemblePasses writes the lines between rulers at the
        // head of a listing.
        return new String[] {"Asm2Obj : Version 1.3.3"};
    }

    /**
     * These four helpers fix the byte order of 16-bit values. firstByte is emitted first and is
     * the low byte, so 0x1234 goes out as 0x34 then 0x12. The mark methods give the two-character
     * listing entry printed for a placeholder byte, and dataListing selects the variant listBytes
     * uses. Subclasses may override them together.
     */
    protected String firstByteMark(boolean dataListing) {
        return dataListing ? " l" : " m";
    }

    protected int firstByte(int operand) {
        return operand & 0xff;
    }

    protected String secondByteMark(boolean dataListing) {
        return dataListing ? " h" : " l";
    }

    protected int secondByte(int operand) {
        return (operand >>> 8) & 0xff;
    }

    /**
     * 一行分のテキストを各アセンブラのステートメントとしてアセンブルする。
     * @param result 機械語を格納する配列を指定する。
     * @param line アセンブルの対象となるステートメントのテキストを指定する。
     * @return アセンブルされた結果の機械語のバイト数を返す。resultの配列長に収まらない場合は配列長+1を返し、結果は格納されない。
     * */
    public final int assembleLine(int[] result, String line) {
        // reset is told to keep definitions, so symbols and macros from earlier runs stay usable.
        // The code image is wiped, so only this line's bytes are present.
        reset(null, false);

        // Running as pass 2 gives every expression its final value and lets emitByte write without
        // the overlap check.
        inPass1 = false;
        try {
            // Assembling at address 0 means the location counter afterwards equals the number of
            // bytes emitted.
            setLocation(0);
            if (beginLine(line)) {
                // The first token must be the directive or mnemonic. Unlike processLine, no label
                // is accepted here.
                String directive = requireOperand(" \t,;");
                String uppercase = null;

                // DEFS here fills with 0 by default, while processLine passes -2 and leaves the
                // area empty.
                if (("DEFS".equals(uppercase = directive.toUpperCase()))
                    || "DS".equals(uppercase) || "RMB".equals(uppercase)) {
                    handleDefineStorage(0);
                } else
                if (("DEFB".equals(uppercase) || "DB".equals(uppercase) || "FCB".equals(uppercase))
                    || ("DEFM".equals(uppercase) || "DM".equals(uppercase) || "FCC".equals(uppercase))) {
                    handleDefineByte();
                } else
                if ("DEFW".equals(uppercase) || "DW".equals(uppercase) || "FDB".equals(uppercase)) {
                    handleDefineWord();
                } else
                if (handleOpcode(uppercase) == false) {
                    Log.reportError(null, "Syntax Error");
                }
            }
        } catch (IOException ie) {
            // Errors are reported through Log instead of being thrown. Bytes emitted before the
            // failure are still returned.
            Log.reportError(null, ie.getMessage());
        } catch (CmuException ce) {
            Log.reportError(null, ce.getMessage());
        }

        // Example: with a 4-element result and 5 bytes emitted, the method returns 5 and leaves
        // result untouched, which tells the caller the array was too small.
        int length = symbols.getLocationCounter();
        if (length > result.length) {
            length = result.length + 1;
        } else {
            System.arraycopy(code, 0, result, 0, length);
        }
        return length;
    }

    /**
     * ステートメントファイルをアセンブルし、生成された機械語を配列に格納する。
     * @param title エラーメッセージの出力に利用される文字列を指定する。
     * @param result アセンブルされた結果の機械語を格納する配列を指定する。配列に収まらない番地のデータは格納されない。
     * @param addr 配列の先頭要素に対応する番地を指定する。
     * @param sourceFile アセンブルの対象となるステートメントファイルを指定する。
     * @return 格納された機械語の範囲を表す値を返す。
     * */
    public final int assembleToArray(String title, int[] result, int addr, File sourceFile) {
        // Opens a Log session under title. closeSession at the end receives the lowest and highest
        // result index written, and its value is returned.
        Log.openSession(title, sourceFile);

        // lo starts above any index and hi at 0, so if nothing is copied lo stays greater than hi.
        int lo = 0xffff, hi = 0;
        try {
            // j: -1 = no open range, >= 0 = start of a range outside result, < -1 = encoded start of a range inside result
            int j = -1;
            // When assemblePasses reports failure by returning null, the image is wiped, so the
            // loop below copies nothing.
            if (assemblePasses(sourceFile) == null) Arrays.fill(code, -1);

            int i = 0;
            // index is the result slot for address i. It starts at -addr, so address addr lands in
            // slot 0. Example: with addr 0x8000 and a result of length 0x100, addresses 0x8000 to
            // 0x80ff are copied and other filled addresses are only reported.
            int index = -addr;
            for ( ; i < code.length; i++, index++) {
                int opcode = code[i];
                // An empty cell ends whatever run is open. The marker is replaced by the value
                // Log.reportRange returns, and a new run starts later only if that value is -1.
                if (opcode < 0) {
                    if (j != -1) {
                        j = Log.reportRange(title, j, i);
                    }
                } else
                if (index >= 0 && index < result.length) {
                    // A copied address that follows an uncopied run first reports that run. If no
                    // run is then open, an in-range run starts, encoded as -2 - i so that even
                    // address 0 gives -2, below -1.
                    if (j >= 0) {
                        j = Log.reportRange(title, j, i);
                    }
                    if (j == -1) j = -2 - i;
                    result[index] = opcode;
                    if (lo > index) lo = index;
                    if (hi < index) hi = index;
                } else {
                    // This is the mirror case: an address outside result closes an open in-range
                    // run and then starts an out-of-range run, stored as its plain address.
                    if (j < -1) {
                        j = Log.reportRange(title, j, i);
                    }
                    if (j == -1) j = i;
                }
            }

            // A run still open at the end of the image is reported up to code.length.
            if (j != -1) {
                Log.reportRange(title, j, i);
            }

        } catch (CmuException ce) {
            // On failure the range collapses to 0..0 before the session is closed.
            Log.reportException(title, ce);
            lo = hi = 0;
        }
        return Log.closeSession(title, lo, hi);
    }

    /**
     * Runs the source twice over one shared code image and returns "" on success or null when
     * errors or an END error remain. Pass 1 defines symbols and refuses overlapping output. Pass
     * 2, with inPass1 off, writes every statement again with final values. The pass-1 bytes stay
     * in the image, so checks in matchForms and handleDefineByte can see the placeholders pass 1
     * left. IOException is wrapped in a CmuException.
     */
    private String assemblePasses(File sourceFile) throws CmuException {
        reset(null, true);

        try {
            // debug selects the per-line recovery in processFile. When it is set, a failing line
            // is listed and assembly goes on; otherwise the first error stops the run.
            debug = (listing != null);
            errorFlag = false;
            fatalFlag = false;

            if (listing != null) {
                String[] message = getVersionInfo();
                listing.write("------------------------------------------------\n");
                for (int i = 0; i < message.length; i++) {
                    listing.write(new StringBuffer().append(message[i]).append("\n").toString());
                }
                listing.write("------------------------------------------------\n");
            }
            listing = null;

            inPass1 = true;
            // -1 stands for no address when processFile lists the current line at entry.
            processFile(sourceFile, -1);
            listing = null;
            currentLine = null;

            // If the first run recorded errors, the code image, conditionals, macros and symbols
            // are all cleared, and the second run below still has inPass1 set. Otherwise macros
            // and conditionals are cleared because pass 2 reads their definitions again, and
            // symbols.init prepares the table without clearing it.
            if (errorFlag) {
                Arrays.fill(code, -1);
                conditionals.clear();
                macros.clear();
                symbols.clear();
                errorFlag = false;
                writeBanner(1);
            } else {
                conditionals.clear();
                macros.clear();
                symbols.init();
                inPass1 = false;
                debug = false;
                writeBanner(2);
            }

            processFile(sourceFile, -1);
            // An error raised by END and kept in userError is shown through Log and counts as a
            // failure.
            if (userError != null) {
                Log.showMessage("User-Defined Error", userError);
                errorFlag = true;
            }
            if (errorFlag) {
                Log.printMessage(null, banners[4].substring(0, banners[4].length() - 1));
                writeBanner(4);
                return null;
            }
            // On success the symbol table follows banner 3 in the listing, and symbols.finish is
            // called with null.
            writeBanner(3);
            String result = "";
            symbols.writeSymbolTable(listing);
            if (listing != null) {
                listing.write(banners[0]);
            }
            symbols.finish(null);
            return result;

        } catch (IOException ie) {
            throw new CmuException("Asm2Obj", ie);
        }
    }

    /**
     * Reads one source file line by line in Windows-31J and passes each non-empty line to
     * processLine. It is reentered for INCLUDE and CHAIN, and addr is the address listed next to
     * the directive that named the file. Errors are wrapped once, with the file and line number.
     * The innermost file that wraps an error sets fatalFlag, so enclosing calls rethrow it
     * unchanged.
     */
    private void processFile(File file, int addr) throws CmuException, IOException {
        String sourceDir = file.getParent();
        int lineNo = 0;

        String line = "";
        BufferedReader reader = null;
        try {
            reader = Log.openReader(file, "Windows-31J");
            // The including directive is listed here, once the file has opened.
            if (currentLine != null) {
                listLine(addr, currentLine);
            }
            while ((line = reader.readLine()) != null) {
                lineNo++;
                // Empty lines are only listed, marked as skipped inside an inactive conditional
                // branch.
                if (line.length() == 0) {
                    if (conditionals.isInactive()) {
                        trace(";;                   -", line);
                    } else {
                        trace(line);
                    }
                    continue;
                }

                // Without debug, any exception reaches the handlers at the end of this method and
                // stops the file. With debug, a per-line error sets errorFlag, is listed, and the
                // next line runs. Only an already wrapped error (fatalFlag) or one carrying "Fatal
                // Error" escapes.
                if (debug == false) {
                    processLine(line, sourceDir);
                } else {
                    try {
                        processLine(line, sourceDir);
                    } catch (FileNotFoundException fe) {
                        errorFlag = true;
                        if (fatalFlag) throw fe;
                        trace("! ", "File Not Found", line);
                    } catch (CmuException ce) {
                        errorFlag = true;
                        if (fatalFlag) throw ce;
                        String message = ce.getMessage();
                        if (message == "Fatal Error") throw ce;
                        trace("! ", message, line);
                    }
                }
                // closed ends this file and, because it stays set, each enclosing file as soon as
                // control returns to its loop.
                if (conditionals.closed == true) break;
                // skipping is set by END or after CHAIN and is consumed here. With an END error
                // pending, closed is set so enclosing files stop too; otherwise the rest of this
                // file is only listed as skipped. Either way this file ends here.
                if (conditionals.skipping == true) {
                    conditionals.skipping = false;
                    if (userError != null) {
                        conditionals.closed = true;
                    } else {
                        while ((line = reader.readLine()) != null) {
                            lineNo++;
                            trace(";;                   -", line);
                        }
                    }
                    break;
                }
            }
            // The EOF marker is left out when an END error has stopped assembly.
            if (listing != null && userError == null) {
                listing.write(new StringBuffer().append("[EOF:").append(file.getPath()).append("]\n").toString());
            }

        } catch (FileNotFoundException fe) {
            // line is still empty only when opening this file failed. That exception goes to the
            // caller unwrapped, and the caller reports it against the directive that named the
            // file.
            if (line.equals("")) throw fe;
            if (fatalFlag) throw fe;
            fatalFlag = true;
            trace("! ", "Fatal Error", line);
            throw new CmuException("Asm2Obj", fe.getMessage(),
                                   new StringBuffer().append("Line(").append(lineNo).append(") : ").append(line).toString(), file);
        } catch (IOException ie) {
            if (fatalFlag) throw ie;
            fatalFlag = true;
            trace("! ", "Fatal Error", line);
            throw new CmuException("Asm2Obj", ie.getMessage(),
                                   new StringBuffer().append("Line(").append(lineNo).append(") : ").append(line).toString(), file);
        } catch (CmuException ce) {
            if (fatalFlag) throw ce;
            fatalFlag = true;
            String message = ce.getMessage();
            trace("! ", message, line);
            throw new CmuException("Asm2Obj", message,
                                   new StringBuffer().append("Line(").append(lineNo).append(") : ").append(line).toString(), file);
        } finally {
            // The reader is closed on every exit path. A failure to close is only logged as a
            // warning, so it cannot replace the exception already in flight.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    Log.warn("Asm2Obj", ie);
                }
            }
        }
    }

    /**
     * Handles one statement. The loop reads the first token as identifier with trailing colons
     * kept, so "LOOP:" stays "LOOP:". It peeks at the next token for EQU or =, then dispatches on
     * identifier. When identifier turns out to be a label followed by more text, its address goes
     * into addr and the loop runs again on the rest of the line. Text with no statement token is
     * handled after the loop.
     */
    private void processLine(String line, String sourceDir) throws CmuException, IOException {
        if (beginLine(line)) {
            String identifier = null;
            String uppercase = null;
            int addr = -1;

            // a label followed by further text loops again with the label's address
            while (true) {
                int n = currentLine.length();
                int i0 = skipChars(currentLine, pos, n, " \t,");
                pos = findOperandEnd(currentLine, i0, n, " \t,:;");
                // An empty first token is rejected.
                if (pos == i0) throw new CmuException("Missing Operand");
                while (pos < n && currentLine.charAt(pos) == ':') {
                    pos++;
                }
                identifier = trimmedSubstring(currentLine, i0, pos);
                uppercase = identifier.toUpperCase();

                n = currentLine.length();
                i0 = skipChars(currentLine, pos, n, " \t,");
                boolean defMode = false;
                int i;
                // The second token is only looked at, unless it is EQU or =. Then pos moves past
                // it so requireOperand reads the value.
                if ((i = findOperandEnd(currentLine, i0, n, " \t,;")) > i0) {
                    String mnemonic = currentLine.substring(i0, i).toUpperCase();
                    if ("EQU".equals(mnemonic) || "=".equals(mnemonic)) {
                        pos = i; defMode = true;
                    }
                }

                if (defMode) {
                    if (handleMacroBody() == false && skipIfConditional() == false) {
                        // An EQU after a label on the same line is a syntax error.
                        if (addr >= 0) throw new CmuException("Syntax Error");
                        // Pass 1 defines the constant from its expression. Pass 2 only looks the
                        // name up, so the listing shows its value.
                        if (inPass1) {
                            addr = symbols.defineConstant(identifier, requireOperand(",;"));
                            listLine(addr, currentLine);
                        } else {
                            addr = symbols.lookupLabel(identifier, false);
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("IF")) {
                    // While a macro is being defined, conditional directives are stored as body
                    // text instead of being executed.
                    if (handleMacroBody() == false) {
                        // When pushCondition reports true, the new level is only listed as skipped
                        // and its expression is not evaluated, so an undefined name inside a
                        // skipped region raises no error.
                        if (conditionals.pushCondition()) {
                            trace(";;                   -", currentLine);
                        } else {
                            try {
                                int expression = evalExpression();
                                conditionals.setCondition(expression != 0);
                            } catch (CmuException ce) {
                                conditionals.setState(3);
                                throw ce;
                            }
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("IFDEF")) {
                    if (handleMacroBody() == false) {
                        if (conditionals.pushCondition()) {
                            trace(";;                   -", currentLine);
                        } else {
                            identifier = nextOperandText();
                            conditionals.setCondition(symbols.isDefined(identifier));
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("IFNDEF")) {
                    if (handleMacroBody() == false) {
                        if (conditionals.pushCondition()) {
                            trace(";;                   -", currentLine);
                        } else {
                            identifier = nextOperandText();
                            conditionals.setCondition(symbols.isDefined(identifier) == false);
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("ELSEIF")) {
                    if (handleMacroBody() == false) {
                        // Inside a skipped region ELSEIF is only listed. At top level, or after
                        // ELSE, it is an error, again with a state set first. When the current
                        // branch is the taken one, the level gets a fixed state and the expression
                        // is not evaluated; otherwise the expression decides, as for IF.
                        if (conditionals.isSkippedBranch()) {
                            trace(";;                   -", currentLine);
                        } else
                        if (conditionals.isAtTopLevel()) {
                            conditionals.setState(2);
                            throw new CmuException("ELSEIF without IF");
                        } else
                        if (conditionals.isElseBranch()) {
                            conditionals.setState(3);
                            throw new CmuException("Syntax Error");
                        } else {
                            if (conditionals.isTrueBranch()) {
                                conditionals.setState(3);
                            } else {
                                try {
                                    int expression = evalExpression();
                                    conditionals.setCondition(expression != 0);
                                } catch (CmuException ce) {
                                    conditionals.setState(3);
                                    throw ce;
                                }
                            }
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("ELSE")) {
                    if (handleMacroBody() == false) {
                        if (conditionals.isSkippedBranch()) {
                            trace(";;                   -", currentLine);
                        } else
                        if (conditionals.isAtTopLevel()) {
                            conditionals.setState(2);
                            throw new CmuException("ELSE without IF");
                        } else
                        if (conditionals.isElseBranch()) {
                            conditionals.setState(3);
                            throw new CmuException("Syntax Error");
                        } else {
                            // ELSE reads no operand; its new state depends only on whether the
                            // branch before it is the taken one.
                            if (conditionals.isTrueBranch()) {
                                conditionals.setState(3);
                            } else {
                                conditionals.setState(1);
                            }
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("ENDIF")) {
                    if (handleMacroBody() == false) {
                        // ENDIF must match an open IF. The level is popped directly on the stack
                        // object, and the line is listed as skipped if the enclosing level is
                        // still inactive.
                        if (conditionals.isAtTopLevel()) {
                            throw new CmuException("ENDIF without IF");
                        }
                        ConditionStack cs = conditionals;
                        cs.level--;
                        if (cs.isInactive()) {
                            trace(";;                   -", currentLine);
                        } else {
                            listLine(addr, currentLine);
                        }
                    }
                } else
                if (uppercase.equals("ENDM")) {
                    // ENDM closes the innermost open definition. mp.level counts open definitions
                    // above macroCount, so equal values mean nothing is open. After the decrement,
                    // a level still above macroCount means the ENDM belongs to a nested block and
                    // is stored as body text. Otherwise a named macro is finished by advancing
                    // macroCount, and level with it, while an unnamed REPT, IRP or IRPC block is
                    // expanded at once.
                    if (skipIfConditional() == false) {
                        MacroProcessor mp = macros;
                        if (mp.macroCount == mp.level) {
                            throw new CmuException("Syntax Error");
                        }
                        boolean unnamed = false;
                        if (--mp.level > mp.macroCount) {
                            mp.macros[mp.macroCount].add(currentLine);
                        } else
                        if (mp.macros[mp.macroCount].name == null) {
                            unnamed = true;
                        } else {
                            mp.level = ++mp.macroCount;
                        }

                        trace(currentLine);

                        // an unnamed block (REPT, IRP, IRPC) is expanded as soon as it is closed
                        if (unnamed) {
                            Macro m = macros.macros[macros.macroCount];
                            String[] expansion;
                            if (m.invalid) {
                                expansion = null;
                            } else
                            if (m.repeatCount <= 0) {
                                expansion = null;
                            } else {
                                // Each repetition gets an "\0ENTER" and an "\0EXIT" entry around
                                // its body, hence bodyCount + 2 entries per repetition. Example: a
                                // 2-line body repeated 3 times fills 12 entries.
                                expansion = new String[(m.bodyCount + 2) * m.repeatCount];
                                int k = 0;
                                // Without arguments, as for REPT, the body lines are copied
                                // unchanged.
                                if (m.restParams == null) {
                                    for (int r = 0; r < m.repeatCount; r++) {
                                        expansion[k++] = "\0ENTER";
                                        for (int l = 0; l < m.bodyCount; l++) {
                                            expansion[k++] = m.bodies[l];
                                        }
                                        expansion[k++] = "\0EXIT";
                                    }
                                } else {
                                    // For IRP and IRPC, repetition r puts restParams[r] in place
                                    // of each parameter reference. A reference's offset in the
                                    // body line is its entry shifted right by 8, and every
                                    // reference is as long as the parameter name.
                                    int paramLength = m.paramNames[0].length();
                                    for (int r = 0; r < m.repeatCount; r++) {
                                        expansion[k++] = "\0ENTER";
                                        String argument = m.restParams[r];
                                        for (int l = 0; l < m.bodyCount; l++) {
                                            m.expandBuffer.delete(0, m.expandBuffer.length());
                                            m.expandBuffer.append(m.bodies[l]);
                                            int[] positions = m.argRefsPerBody[l];
                                            // References are replaced from last to first, so a
                                            // replacement of another length does not shift offsets
                                            // still to be used. Example: in "LD A,X" with X at
                                            // offset 5 and argument "'c'", the result is "LD
                                            // A,'c'".
                                            for (int p = positions.length - 1; p >= 0; p--) {
                                                int at = positions[p] >>> 8;
                                                m.expandBuffer.replace(at, at + paramLength, argument);
                                            }
                                            expansion[k++] = m.expandBuffer.toString();
                                        }
                                        expansion[k++] = "\0EXIT";
                                    }
                                }
                            }
                            // A null expansion, for an invalid block or a count of 0 or less,
                            // makes processMacroLines return at once, so the body is dropped.
                            processMacroLines(expansion, sourceDir);
                        }
                    }
                } else
                if (uppercase.equals("REPT")) {
                    if (skipIfConditional() == false) {
                        // While another definition is open, a nested REPT is only recorded; it
                        // runs when the outer body is expanded.
                        if (macros.isBusy()) {
                            macros.addBodyLine(currentLine);
                        } else {
                            // Errors here are not thrown. The block is still opened, so its body
                            // and ENDM are consumed. The exception goes to addMacro with a Macro
                            // marked invalid, which the ENDM handler expands to nothing.
                            String[] operands = collectOperands();
                            int reptQty = 0;
                            CmuException exception = null;
                            if (operands.length > 1) {
                                exception = new CmuException("Syntax Error");
                            }
                            if (exception == null) {
                                try {
                                    reptQty = symbols.evaluate(operands[0], -1, -1);
                                } catch (CmuException ce) {
                                    exception = ce;
                                }
                            }
                            // Counts above 0xffff become 0 with an Illegal Operation error.
                            if (reptQty > 0xffff) {
                                reptQty = 0;
                                if (exception == null) {
                                    exception = new CmuException("Illegal Operation");
                                }
                            }
                            // level is raised before addMacro, marking one more open block for
                            // ENDM to close.
                            macros.level++;
                            macros.addMacro(new Macro(reptQty, exception != null), exception);
                        }
                        listLine(addr, currentLine);
                    }
                } else
                if (uppercase.equals("IRP")) {
                    if (skipIfConditional() == false) {
                        if (macros.isBusy()) {
                            macros.addBodyLine(currentLine);
                        } else {
                            String[] operands = collectOperands();
                            CmuException exception = null;
                            // IRP needs a parameter name and at least one argument. operands[0] is
                            // checked as a name, and the rest become the values substituted in
                            // turn.
                            if (operands.length < 2) {
                                exception = new CmuException("Syntax Error");
                            }
                            if (exception == null) {
                                try {
                                    Macro.checkParamName(operands[0]);
                                } catch (CmuException ce) {
                                    exception = ce;
                                }
                            }
                            macros.level++;
                            macros.addMacro(new Macro(operands, exception != null), exception);
                        }
                        listLine(addr, currentLine);
                    }
                } else
                if (uppercase.equals("IRPC")) {
                    if (skipIfConditional() == false) {
                        if (macros.isBusy()) {
                            macros.addBodyLine(currentLine);
                        } else {
                            String[] operands = collectOperands();
                            identifier = null;
                            CmuException error = null;
                            if (operands.length < 2) {
                                error = new CmuException("Syntax Error");
                            }
                            if (error == null) {
                                try {
                                    identifier = Macro.checkParamName(operands[0]);
                                } catch (CmuException ce) {
                                    error = ce;
                                }
                            }
                            if (error == null) {
                                try {
                                    // The second operand is a string expression whose characters
                                    // become the arguments. Printable codes become one-character
                                    // quoted strings through quoteChar, and others become "$"
                                    // followed by Log.toHex of the code. Example: "AB" gives the
                                    // operands name, 'A', 'B'.
                                    String s = symbols.getString(operands[1]);
                                    int length = s.length();
                                    operands = new String[length + 1];
                                    operands[0] = identifier;
                                    for (int idx = 0; idx < length; idx++) {
                                        int ch = charOperandValue(s, idx, macros.charMap);
                                        if (Log.isPrintable(macros.charMap, ch) == true) {
                                            operands[idx + 1] = quoteChar(macros.codeChars[ch]);
                                        } else {
                                            operands[idx + 1] = new StringBuffer().append("$").append(Log.toHex(ch, 1)).toString();
                                        }
                                    }
                                } catch (CmuException ce) {
                                    error = ce;
                                }
                            }
                            macros.level++;
                            macros.addMacro(new Macro(operands, error != null), error);
                        }
                        listLine(addr, currentLine);
                    }
                } else
                if (matchKeyword("MACRO")) {
                    if (skipIfConditional() == false) {
                        if (macros.isBusy()) {
                            macros.addBodyLine(currentLine);
                        } else {
                            macros.define(identifier, collectOperands());
                        }
                        listLine(addr, currentLine);
                    }
                } else
                if (handleMacroBody() == false) {
                    // Macro calls are checked before the directives that follow. The call line is
                    // listed, then its expansion is processed line by line.
                    if (macros.matchesCall(identifier, currentLine, pos)) {
                        if (skipIfConditional() == false) {
                            MacroProcessor mp = macros;
                            String[] operands = collectOperands();
                            String[] expansion = mp.macros[mp.matchIndex].expand(operands);
                            listLine(addr, currentLine);
                            processMacroLines(expansion, sourceDir);
                        }
                    } else
                    if (matchKeyword("FUNCTION")) {
                        if (skipIfConditional() == false) {
                            // Functions are defined only in pass 1; pass 2 only lists the line.
                            if (inPass1) {
                                symbols.defineFunction(identifier, collectOperands());
                            }
                            listLine(addr, currentLine);
                        }
                    } else
                    if (uppercase.equals("ORG")) {
                        if (skipIfConditional() == false) {
                            // ORG after a label is rejected. The value setLocation returns is the
                            // address the listing prints.
                            if (addr >= 0) throw new CmuException("Syntax Error");
                            addr = setLocation(evalExpression());
                            listLine(addr, currentLine);
                        }
                    } else
                    if (uppercase.equals("END")) {
                        if (skipIfConditional() == false) {
                            // END stops reading, because skipping makes processFile list the rest
                            // of the file as skipped. With an operand, symbols.checkEnd may return
                            // messages: the first becomes userError, the last is listed, and
                            // assemblePasses then fails the run. An exception from checkEnd is
                            // stored the same way.
                            conditionals.skipping = true;
                            identifier = nextOperandText();
                            if (identifier != null) {
                                String[] message = null;
                                try {
                                    if ((message = symbols.checkEnd(identifier)) != null) {
                                        userError = message[0];
                                    }
                                } catch (CmuException ce) {
                                    userError = ce.getMessage();
                                    trace("! ", userError, currentLine);
                                    return;
                                }
                                if (userError != null) {
                                    trace("! ", message[message.length - 1], currentLine);
                                    return;
                                }
                            }
                            addr = symbols.getLocationCounter();
                            listLine(addr, currentLine);
                        }
                    } else
                    if (uppercase.equals("CHAIN")) {
                        if (skipIfConditional() == false) {
                            // CHAIN continues in another file and then ends the current one.
                            // skipping is set in a finally block, so it is set even when the
                            // chained file fails.
                            File nextFile = Log.resolveFile(sourceDir, symbols.getString(requireOperand(",;")));
                            try {
                                processFile(nextFile, addr);
                            } finally {
                                conditionals.skipping = true;
                            }
                        }
                    } else
                    if (uppercase.equals("INCLUDE")) {
                        // INCLUDE processes the named file and then carries on with the next line
                        // here. As with CHAIN and BINCLUDE, the name is a string expression
                        // resolved against the directory of the current file.
                        if (skipIfConditional() == false) {
                            File nextFile = Log.resolveFile(sourceDir, symbols.getString(requireOperand(",;")));
                            processFile(nextFile, addr);
                        }
                    } else
                    if (uppercase.equals("BINCLUDE")) {
                        if (skipIfConditional() == false) {
                            File binFile = Log.resolveFile(sourceDir, symbols.getString(requireOperand(",;")));
                            includeBinary(binFile);
                        }
                    } else
                    if (uppercase.equals("SYMBOL")) {
                        if (skipIfConditional() == false) {
                            // Symbol files are loaded only in pass 1; pass 2 only lists the line.
                            if (inPass1) {
                                File symbolFile = Log.resolveFile(sourceDir, symbols.getString(requireOperand(",;")));
                                symbols.loadSymbols(symbolFile);
                                trace(currentLine);
                            } else {
                                trace(currentLine);
                            }
                        }
                    } else
                    if (("DEFS".equals(uppercase) || "DS".equals(uppercase)) || "RMB".equals(uppercase)) {
                        if (skipIfConditional() == false) {
                            // -2 as the default fill keeps the reserved cells negative, so
                            // assembleToArray treats the area as a gap.
                            handleDefineStorage(-2);
                        }
                    } else
                    if (("DEFB".equals(uppercase) || "DB".equals(uppercase) || "FCB".equals(uppercase))
                        || ("DEFM".equals(uppercase) || "DM".equals(uppercase) || "FCC".equals(uppercase))) {
                        if (skipIfConditional() == false) {
                            handleDefineByte();
                        }
                    } else
                    if ("DEFW".equals(uppercase) || "DW".equals(uppercase) || "FDB".equals(uppercase)) {
                        if (skipIfConditional() == false) {
                            handleDefineWord();
                        }
                    } else
                    if (uppercase.equals("RELAXED")) {
                        if (skipIfConditional() == false) {
                            trace(";;;;                  ", currentLine);
                        }
                    } else
                    if (uppercase.equals("SKIP")) {
                        if (skipIfConditional() == false) {
                            trace(";;;;                  ", currentLine);
                        }
                    } else {
                        // In an inactive branch a known mnemonic is only listed as skipped. In an
                        // active branch handleOpcode assembles it. If the identifier is not an
                        // instruction, the code below treats it as a label.
                        if (conditionals.isInactive()) {
                            if (findInstruction(uppercase) != -1) {
                                skipIfConditional();
                                return;
                            }
                        } else
                        if (handleOpcode(uppercase)) {
                            return;
                        }
                        // A label followed by more text: its address goes into addr (pass 1 adds
                        // the symbol, pass 2 looks it up) and the loop continues with the rest of
                        // the line. In an inactive branch addr becomes Integer.MIN_VALUE, which is
                        // negative, so no symbol is defined and no address is listed.
                        if (hasOperand(",;/*")) {
                            if (addr >= 0) throw new CmuException("Syntax Error");
                            if (conditionals.isInactive()) {
                                addr = Integer.MIN_VALUE;
                            } else
                            if (inPass1) {
                                addr = symbols.add(identifier);
                            } else {
                                addr = symbols.lookupLabel(identifier, true);
                            }
                            continue;
                        }
                        // A label alone on its line is defined and listed with its address.
                        if (skipIfConditional() == false) {
                            if (addr >= 0) throw new CmuException("Syntax Error");
                            if (inPass1) {
                                addr = symbols.add(identifier);
                            } else {
                                addr = symbols.lookupLabel(identifier, true);
                            }
                            listLine(addr, currentLine);
                        }
                    }
                }
                return;
            }
        }

        // Lines without a statement token end up here, such as blank text or comments starting
        // with ';', '*' or '/'.
        if (conditionals.isInactive()) {
            trace(";;                   -", line);
            return;
        }

        // Lines beginning with '*' are copied to the listing with no columns or prefix.
        if (line.startsWith("*")) {
            if (listing != null) {
                listing.write(line);
                listing.write("\n");
            }
        } else {
            trace(line);
        }
    }

    /**
     * Runs expanded macro lines through processLine, listed with the "+\t" prefix. The "\0ENTER"
     * and "\0EXIT" entries are recognised by reference, which matches the markers this class
     * builds because Java interns identical string literals.
     */
    private void processMacroLines(String[] expansion, String sourceDir) throws CmuException, IOException {
        if (expansion == null) return;

        int i = 0;
        while (i < expansion.length) {
            linePrefix = "+\t";

            String line = expansion[i++];
            if (line == "\0ENTER") {
                MacroProcessor mp = macros;
                // ENTER saves the current unique counter on counterStack and takes a fresh number
                // from nextCounter for this repetition. EXIT restores the saved number, so nested
                // expansions each get their own number and the outer one resumes afterwards.
                // Numbers above 0xffff are refused.
                mp.counterStack[mp.counterDepth] = mp.uniqueCounter;
                mp.counterDepth++;
                mp.uniqueCounter = mp.nextCounter++;
                if (mp.uniqueCounter > 0xffff) {
                    throw new CmuException("Too Many Symbols");
                }
                trace(formatSymbolNumber(mp.uniqueCounter));
                continue;

            }
            if (line == "\0EXIT") {
                MacroProcessor mp = macros;
                mp.uniqueCounter = mp.counterStack[--mp.counterDepth];
                trace(formatSymbolNumber(mp.uniqueCounter));
                continue;
            }

            try {
                processLine(line, sourceDir);
            } catch (CmuException ce) {
                // Without debug, an error in an expanded line is listed and then turned into
                // "Fatal Error", which stops the run. With debug, the error is counted and the
                // next line runs, unless it is already fatal. The prefix is reset before throwing,
                // so later lines are not marked as expanded.
                String message = ce.getMessage();
                trace("! ", message, currentLine);
                if (debug == false) {
                    linePrefix = "\t";
                    throw new CmuException("Fatal Error");
                }
                errorFlag = true;
                if (message == "Fatal Error") {
                    linePrefix = "\t";
                    throw ce;
                }
            }

            // After an END inside the expansion, skipping stays set, so the calling processFile
            // also stops after this line. The remaining lines are only listed, with markers shown
            // as "#****". With an END error, closed is set instead and nothing more is listed.
            if (conditionals.skipping == false) continue;

            if (userError != null) {
                conditionals.closed = true;
            } else {
                linePrefix = "+\t";
                while (i < expansion.length) {
                    String skippedLine = expansion[i++];
                    if (skippedLine == "\0ENTER") {
                        trace(";;                   -", "#****");
                    } else
                    if (skippedLine == "\0EXIT") {
                        trace(";;                   -", "#****");
                    } else {
                        trace(";;                   -", skippedLine);
                    }
                }
            }
            break;
        }
        linePrefix = "\t";
    }

    /**
     * Listing text for a unique counter: "#----" for -1, otherwise "#" followed by Log.toHex of
     * the number.
     */
    private static final String formatSymbolNumber(int id) {
        StringBuffer buf = new StringBuffer().append("#");
        if (id == -1) {
            buf.append("----");
        } else {
            buf.append(Log.toHex(id, 2));
        }
        return buf.toString();
    }

    /**
     * While a macro definition is open, the line is added to its body and listed instead of being
     * executed. Returns true when the line was consumed, which includes a line in an inactive
     * conditional branch that is only listed as skipped.
     */
    private boolean handleMacroBody() throws IOException {
        if (macros.isBusy()) {
            if (skipIfConditional()) return true;
            MacroProcessor mp = macros;
            mp.macros[mp.macroCount].add(currentLine);
            trace(currentLine);
            return true;
        }
        return false;
    }

    /**
     * Returns true and lists the line as skipped when the current conditional branch is inactive;
     * callers then do nothing else with the line.
     */
    private boolean skipIfConditional() throws IOException {
        if (conditionals.isInactive()) {
            trace(";;                   -", currentLine);
            return true;
        }
        return false;
    }

    /**
     * The banner is framed by separator lines. Like every listing writer here, it returns at once
     * when listing is null, so without a listing these calls have no effect.
     */
    private void writeBanner(int id) throws IOException {
        if (listing == null) return;
        listing.write(banners[0]);
        listing.write(banners[id]);
        listing.write(banners[0]);
    }

    /**
     * The 22 blanks stand in for the address and code columns, so plain source lines line up with
     * listed code.
     */
    private void trace(String message) throws IOException {
        if (listing == null) return;
        listing.write("                      ");
        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * tag fills the address and code columns, as the ";;   -" mark does for skipped lines.
     */
    private void trace(String tag, String message) throws IOException {
        if (listing == null) return;
        listing.write(tag);
        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * Used for errors: tag, then label (the message) padded to 20 characters, then the source
     * line.
     */
    private void trace(String tag, String label, String message) throws IOException {
        if (listing == null) return;
        listing.write(tag);
        listing.write(Log.padRight(label, (char) 0x0020, 20));
        listing.write(linePrefix);
        listing.write(message);
        listing.write("\n");
    }

    /**
     * A negative addr, such as -1 or Integer.MIN_VALUE, gets blank columns instead of an address.
     */
    private void listLine(int addr, String sourceLine) throws IOException {
        if (listing == null) return;
        if (addr < 0) {
            listing.write("                      ");
        } else {
            listing.write(new StringBuffer().append("  ").append(Log.toHex(addr, 2)).toString());
            listing.write("                ");
        }
        listing.write(linePrefix);
        listing.write(sourceLine);
        listing.write("\n");
    }

    /**
     * The symbol column is padded to 14 characters; listCodeBlock uses it for byte counts.
     */
    private void listEntry(int addr, String symbol, String sourceLine) throws IOException {
        if (listing == null) return;
        if (addr < 0) {
            listing.write("        ");
        } else {
            listing.write(new StringBuffer().append("  ").append(Log.toHex(addr, 2)).toString());
            listing.write("  ");
        }
        listing.write(Log.padRight(symbol, (char) 0x0020, 14));
        listing.write(linePrefix);
        listing.write(sourceLine);
        listing.write("\n");
    }

    /**
     * Lists up to 7 cells of an instruction from addr, two characters each, then pads to 7 entries
     * so the source text lines up. A cell with nothing in bits 16 to 23 prints as hex. A tagged
     * cell prints its mark instead, and an unknown tag prints "**". insertMark puts "* " in front,
     * and addresses are masked with 0xffff so a run past the top wraps to 0.
     */
    private void listCodeLine(int[] code, int addr, int qty, boolean insertMark, String sourceLine) throws IOException {
        if (listing == null) return;
        listing.write((insertMark) ? "* " : "  ");
        listing.write(Log.toHex(addr, 2));
        listing.write("  ");

        int i = addr;
        for (int k = addr + qty; i < k; i++) {
            int opcode = code[i & 0xffff];
            switch ((code[i & 0xffff]) & 0xff0000) {
                case 0x000000: listing.write(Log.toHex(opcode, 1)); break;
                case 0x030000:
                case 0x400000:
                case 0x410000: listing.write(" n"); break;
                case 0x040000: listing.write(secondByteMark(false)); break;
                case 0x050000:
                case 0x300000:
                case 0x310000:
                case 0x320000:
                case 0x330000:
                case 0x350000:
                case 0x360000:
                case 0x370000: listing.write(" e"); break;
                case 0x110000:
                case 0x120000:
                case 0x200000:
                case 0x210000:
                case 0x220000:
                case 0x230000:
                case 0x240000:
                case 0x250000:
                case 0x260000:
                case 0x270000:
                case 0x280000:
                case 0x290000:
                case 0x2a0000:
                case 0x2b0000:
                case 0x2c0000:
                case 0x2d0000:
                case 0x2e0000:
                case 0x2f0000: listing.write(" d"); break;
                case 0x420000: listing.write(" l"); break;
                case 0xfe0000: listing.write(firstByteMark(false)); break;
                default:       listing.write("**");               break;
            }
        }
        // Pads the unused entries of the 7 columns. With more than 7 cells there is no padding and
        // all cells stay on one line.
        for (int k = addr + 7; i < k; i++) {
            listing.write("  ");
        }

        listing.write(linePrefix);
        listing.write(sourceLine);
        listing.write("\n");
    }

    /**
     * Chooses how a block is listed. A zero-length block shows "0byte". A reserved area (fill -2)
     * shows its size as the distance from addr to the location counter. Blocks under 22 bytes list
     * every byte. Longer ones list the first 7 bytes, the count of the omitted middle and the last
     * 7. Example: 30 bytes list 7, "16byte" and 7.
     */
    private void listCodeBlock(int[] code, int addr, int qty, int fill, String sourceLine) throws IOException {
        if (listing == null) return;

        if (qty == 0) {
            listEntry(addr, "!<    0byte >", sourceLine);
        } else
        if (fill == -2) {
            listEntry(addr, new StringBuffer().append(" <").append(Log.padNumber((char) 0x0020, symbols.getLocationCounter() - addr, 5)).append("byte >").toString(), sourceLine);
        } else
        if (qty < 22) {
            listBytes(code, addr, qty, sourceLine);
        } else {
            listBytes(code, addr, 7, sourceLine);
            listEntry(-1, new StringBuffer().append(" <").append(Log.padNumber((char) 0x0020, qty - 14, 5)).append("byte >").toString(), "");
            listBytes(code, addr + qty - 7, 7, "");
        }
    }

    /**
     * Lists cells in rows of 7. The address and source text appear only on the first row, and
     * later rows start with blanks. Example: 10 bytes give a row of 7 and a row of 3 padded with 4
     * blanks. Only three tags get a mark here; any other cell goes through Log.toHex.
     */
    private void listBytes(int[] code, int addr, int qty, String sourceLine) throws IOException {
        if (listing == null) return;

        int k = addr;
        int j = addr;

        listing.write("  ");
        listing.write(Log.toHex(addr, 2));
        listing.write("  ");

        while (qty > 0) {
            if (j != addr) listing.write("        ");
            for (int end = j + ((qty > 7) ? 7 : qty); k < end; k++) {
                int opcode = code[k & 0xffff];
                switch ((code[k & 0xffff]) & 0xff0000) {
                    case 0x030000: listing.write(" n");                 break;
                    case 0x040000: listing.write(secondByteMark(true)); break;
                    case 0xfe0000: listing.write(firstByteMark(true));  break;
                    default:       listing.write(Log.toHex(opcode, 1)); break;
                }
            }
            for (int end = j + 7; k < end; k++) {
                listing.write("  ");
            }
            listing.write(linePrefix);
            if (j == addr) listing.write(sourceLine);
            listing.write("\n");
            qty -= 7;
            j   += 7;
        }
    }

    /**
     * Starts parsing a line: the cursor returns to 0, and the result says whether the line has a
     * statement token rather than being empty or a comment.
     */
    private boolean beginLine(String line) {
        currentLine = line;
        pos =   0;
        return hasOperand(",;/*");
    }

    /**
     * Compares the next token with keyword, ignoring case, and moves pos past it only on a match.
     */
    private boolean matchKeyword(String keyword) {
        int n = currentLine.length(), i0 = skipChars(currentLine, pos, n, " \t,");
        int i = findOperandEnd(currentLine, i0, n, " \t,;");
        if (i > i0) {
            if (currentLine.substring(i0, i).toUpperCase().equals(keyword)) {
                pos = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests for a next operand without moving pos.
     */
    private boolean hasOperand(String separator) {
        int n = currentLine.length(), i0 = skipChars(currentLine, pos, n, " \t,");
        int i = findOperandEnd(currentLine, i0, n, separator);
        return (i > i0) ? true : false;
    }

    /**
     * Reads the next operand, moves pos to its end, and throws "Missing Operand" when there is
     * none.
     */
    private String requireOperand(String separator) throws CmuException {
        int n = currentLine.length(), i0 = skipChars(currentLine, pos, n, " \t,");
        int i = pos = findOperandEnd(currentLine, i0, n, separator);
        if (i == i0) throw new CmuException("Missing Operand");
        return trimmedSubstring(currentLine, i0, i);
    }

    private int evalExpression() throws CmuException {
        return symbols.evaluate(requireOperand(",;"), -1, -1);
    }

    /**
     * Like requireOperand with ",;" separators, but it returns null when no operand is left
     * instead of throwing.
     */
    private String nextOperandText() {
        int n = currentLine.length(), start = skipChars(currentLine, pos, n, " \t,");
        pos = findOperandEnd(currentLine, start, n, ",;");
        if (pos == start) return null;
        return trimmedSubstring(currentLine, start, pos);
    }

    /**
     * Reads all remaining operands. countOperands fixes their number beforehand.
     */
    private String[] collectOperands() {
        String[] result = new String[countOperands(currentLine, pos)];
        for (int i = 0; i < result.length; i++) {
            result[i] = nextOperandText();
        }
        return result;
    }

    /**
     * In pass 1 the value may still be unknown, and such a result carries bit 0x1000000, which
     * callers test. In either pass, kind is ORed into bits 16 to 23, so the caller gets the value
     * and its tag in one int.
     */
    protected final int evalOperand(String text, int kind) throws CmuException {
        if (inPass1) {
            return symbols.evaluateDeferred(text, -1) | kind;
        }
        return symbols.evaluate(text, -1, 0xffff) | kind;
    }

    /**
     * addr is the base passed to the symbol table; matchForms passes the location plus 2 or plus
     * 1. Unknown pass-1 results skip the range check. A known result must lie in 0..127 or
     * 0xff80..0xffff, the signed byte range in 16-bit form, unless Symbols.allowsAnyOffset accepts
     * the text. Example: 0x80 fails and 0xff80 passes.
     */
    private int evalDisplacement(String text, int addr, int kind) throws CmuException {
        int result = 0;
        if (inPass1) {
            result = symbols.evaluateDeferred(text, addr);
            if ((result & 0x1000000) == 0x1000000) {
                return result | kind;
            }
        } else {
            result = symbols.evaluate(text, addr, 0xffff);
        }

        if (result > 127 && result < 0xff80) {
            boolean forceSize = false;
            if (!Symbols.allowsAnyOffset(text)) forceSize = true;
            if (forceSize) throw new CmuException("Offset Out of Range");
        }
        return result | kind;
    }

    /**
     * DB and DW operands may yield several values, as a string does. In pass 1 the deferred
     * variant may flag entries with 0x1000000.
     */
    private int[] lookupCodes(String operand) throws CmuException {
        if (inPass1) {
            return symbols.evaluateListDeferred(operand);
        }
        return symbols.evaluateList(operand);
    }

    /**
     * Receives the id from findInstruction and emits the instruction, normally through matchForms
     * or emitBytes. Returning false reports the statement as not assembled.
     */
    protected abstract boolean assembleInstruction(int instructionId) throws CmuException, IOException;

    /**
     * Returns -1 for a mnemonic the processor does not know. processLine also calls it in inactive
     * branches, only to decide how a skipped line is listed.
     */
    protected abstract int findInstruction(String mnemonic);

    /**
     * Returns the code matchForms compares for one operand: bits 16 to 23 hold the kind, the low
     * 16 bits hold an attached value where there is one, and 0x1000000 marks that value as
     * unknown.
     */
    protected abstract int classifyOperand(String operandText) throws CmuException;

    private boolean handleOpcode(String mnemonic) throws CmuException, IOException {
        int instructionId = findInstruction(mnemonic);
        if (instructionId == -1) return false;
        return assembleInstruction(instructionId);
    }

    /**
     * A missing operand yields 0x00ff0000, which matchForms uses to find the end of the operand
     * list. The text is kept so forms that need a value can evaluate it.
     */
    private int parseOperand(int index) throws CmuException {
        String text = nextOperandText();
        if (text == null) return 0x00ff0000;
        operandText[index] = text;
        return classifyOperand(text);
    }

    /**
     * For instructions without operands. It fails if an operand follows, then emits code low byte
     * first until the rest is 0. Example: 0xED44 emits 0x44 then 0xED, and 0 emits one 0x00 byte.
     */
    protected final boolean emitBytes(int code) throws CmuException, IOException {
        if (hasOperand(",;")) throw new CmuException("Missing Operand");
        int addr = symbols.getLocationCounter();
        int qty = 0;
        while (true) {
            emitByte(code & 0xff);
            qty++;
            code >>>= 8;
            if (code <= 0) break;
        }
        listCodeLine(this.code, addr, qty, false, currentLine);
        return true;
    }

    /**
     * オペランドの種別が一致する最初の形式で機械語を出力する。
     * 形式の [0] は命令コードのバイト列 (0 のバイトにはオペランドの値が入る)、[1] の下位3ビットは最小バイト数、
     * ビット3はリストの印、[2] 以降は各オペランドの種別を表す。
     * 0x1000000 のビットは値が未確定であることを示す。
     * */
    protected final boolean matchForms(int[][] forms) throws CmuException, IOException {
        // All five operand slots are filled before matching, and unused slots hold the 0x00ff0000
        // end mark.
        operandKinds[0] = parseOperand(0);
        operandKinds[1] = parseOperand(1);
        operandKinds[2] = parseOperand(2);
        operandKinds[3] = parseOperand(3);
        operandKinds[4] = parseOperand(4);

        int addr = symbols.getLocationCounter();
        // Forms are tried in order, and continue l1 drops the current one at the first operand
        // that does not fit. Values to insert collect in value[0..k), at most three per form.
        l1: for (int i = 0; i < forms.length; i++) {
            int[] pattern = forms[i];
            int k = 0;
            int j;
            for (j = 2; j < pattern.length; j++) {
                int operand = operandKinds[j - 2];
                int actualType = operand & 0xff0000;
                switch (pattern[j] & 0xff0000) {
                    // Unknown values become tagged placeholders instead of bytes. Emitted like
                    // other values, they keep their tag in the code image, where the listing
                    // prints a mark. A two-byte placeholder is preceded by a 0xfe0000 cell.
                    case 0x020000: if (actualType != 0x020000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0xfe0000;
                                       value[k++] = 0x040000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = firstByte(operand);
                                   value[k++] = secondByte(operand);
                                   break;
                    // The operand text is evaluated here, not by classifyOperand, with the form's
                    // own kind tag.
                    case 0x030000: if (actualType != 0x010000) continue l1;
                                   operand = evalOperand(operandText[j - 2], 0x030000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = (operand & 0xff);
                                   break;
                    case 0x040000: if (actualType != 0x010000) continue l1;
                                   operand = evalOperand(operandText[j - 2], 0x040000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0xfe0000;
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = firstByte(operand);
                                   value[k++] = secondByte(operand);
                                   break;
                    case 0x050000: if (actualType != 0x010000) continue l1;
                                   operand = evalDisplacement(operandText[j - 2], addr + 2, 0x050000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = (operand & 0xff);
                                   break;
                    // The value must equal the constant in the form's low 16 bits. An unknown
                    // value is an error here, because the choice of form cannot wait for it.
                    case 0x060000: if (actualType != 0x010000) continue l1;
                                   operand = evalOperand(operandText[j - 2], 0x040000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       throw new CmuException("Missing Operand");
                                   }
                                   if ((operand & 0xffff) != (pattern[j] & 0xffff)) continue l1;
                                   break;
                    case 0x100000: if (actualType != 0x020000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0x100000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x110000:
                    case 0x120000:
                    case 0x200000:
                    case 0x210000:
                    case 0x220000:
                    case 0x230000:
                    case 0x240000:
                    case 0x250000:
                    case 0x260000:
                    case 0x270000:
                    case 0x280000:
                    case 0x290000:
                    case 0x2a0000:
                    case 0x2b0000:
                    case 0x2c0000:
                    case 0x2d0000:
                    case 0x2e0000:
                    case 0x2f0000: if (actualType != (pattern[j])) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x140000: if (actualType != 0x140000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0x030000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x150000: if (actualType != 0x150000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0x030000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x1e0000: if (actualType != 0x1e0000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       throw new CmuException("Missing Operand");
                                   }
                                   if ((operand & 0xffff) != (pattern[j] & 0xffff)) continue l1;
                                   break;
                    case 0x1f0000: if (actualType != 0x1f0000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       throw new CmuException("Missing Operand");
                                   }
                                   if ((operand & 0xffff) != (pattern[j] & 0xffff)) continue l1;
                                   break;
                    case 0x300000: if (actualType != 0x010000) continue l1;
                                   operand = evalDisplacement(operandText[j - 2], addr + 1, 0x300000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = (operand & 0xff);
                                   break;
                    case 0x310000:
                    case 0x320000:
                    case 0x330000:
                    case 0x350000:
                    case 0x360000:
                    case 0x370000: if (actualType != (pattern[j])) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x410000: if (actualType != 0x400000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0x410000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = operand & 0xff;
                                   break;
                    case 0x420000: if (actualType != 0x400000) continue l1;
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0xfe0000;
                                       value[k++] = 0x420000 | (operand & 0xffff);
                                       break;
                                   }
                                   value[k++] = firstByte(operand);
                                   value[k++] = secondByte(operand);
                                   break;
                    // The one-byte variant fits only when the value is known and at most 0xff. In
                    // pass 2 it also needs the cell after the location to hold no tagged
                    // placeholder; that cell is what pass 1 emitted, so the instruction keeps the
                    // size it had in pass 1.
                    case 0x430000: if (actualType != 0x010000) continue l1;
                                   operand = evalOperand(operandText[j - 2], 0x030000);
                                   if ((operand & 0x1000000) == 0x1000000
                                       || (operand & 0xffff) > 0xff
                                       || ((!inPass1) && ((code[symbols.getLocationCounter() + 1] & 0xff0000) > 0xffff))) continue l1;
                                   value[k++] = operand & 0xff;
                                   break;
                    // The two-byte variant takes unknown values as placeholders and values above
                    // 0xff. In pass 2 it also takes any place where pass 1 left a tagged cell two
                    // after the location. Other small values fall through to the next form.
                    case 0x440000: if (actualType != 0x010000) continue l1;
                                   operand = evalOperand(operandText[j - 2], 0x040000);
                                   if ((operand & 0x1000000) == 0x1000000) {
                                       value[k++] = 0xfe0000;
                                       value[k++] = operand ^ 0x1000000;
                                       break;
                                   }
                                   if ((operand & 0xffff) > 0xff
                                       || ((!inPass1) && ((code[symbols.getLocationCounter() + 2] & 0xff0000) > 0xffff))) {
                                       value[k++] = firstByte(operand & 0xffff);
                                       value[k++] = secondByte(operand & 0xffff);
                                       break;
                                   }
                                   continue l1;
                    // Any other entry must equal the operand code exactly, kind and low bits
                    // together.
                    default:       if (operand != pattern[j]) continue l1;
                                   break;
                }
            }

            // The form fits only if the slot after its last operand holds the end mark, so extra
            // operands reject it.
            if (operandKinds[j - 2] != 0x00ff0000) continue;

            // A pattern[0] of -1 marks a form that matches but cannot be assembled.
            if (pattern[0] == -1) throw new CmuException("Missing Operand");

            // Opcode bytes go out low byte first, and each zero byte takes the next value while
            // values remain. Once all values are used, the first zero byte ends the loop if at
            // least the minimum count from bits 0 to 2 of pattern[1] is out; otherwise a 0 is
            // emitted. Example: opcode 0x3E, value 0x12 and minimum 2 emit 3E 12. Bit 3 of
            // pattern[1] asks for the "* " listing mark.
            int opcode = pattern[0];
            int qty = pattern[1] & 0x07;
            int emitted = 0;
            int used = 0;
            while (true) {
                int b = (opcode & 0xff);
                if (b == 0) {
                    if (used == k) {
                        if (emitted >= qty) {
                            listCodeLine(code, addr, emitted, (pattern[1] & 0x0008) == 0x0008, currentLine);
                            return true;
                        }
                    } else {
                        b = value[used++];
                    }
                }
                emitByte(b);
                emitted++;
                opcode >>>= 8;
            }
        }
        // No form matched the operands.
        throw new CmuException("Missing Operand");
    }

    /**
     * Scratch arrays shared by parseOperand and matchForms during one instruction. value holds the
     * up to three cells a form inserts.
     */
    private int[] operandKinds = new int[5];
    private int[] value = new int[3];
    private String[] operandText = new String[5];

    /**
     * Reserves qty bytes from the location counter, rejecting negative sizes. With fill -2,
     * processLine's default, only empty cells are marked, so existing data stays and
     * assembleToArray still sees a gap. Any other fill writes every cell, with an overlap check in
     * pass 1. Example: 4 bytes with fill 0xFF at 0x100 write 0x100..0x103 and leave the counter at
     * 0x104.
     */
    private void handleDefineStorage(int defaultFill) throws CmuException, IOException {
        int qty = evalExpression();
        int fill = (hasOperand(",;")) ? evalExpression() : defaultFill;

        if (qty < 0) {
            throw new CmuException("Illegal Operation");
        }
        int addr = symbols.getLocationCounter();
        int end = addr + qty;
        if (fill == -2) {
            for (int i = addr; i < end; i++) {
                if (code[i & 0xffff] < 0) {
                    code[i & 0xffff] = fill;
                }
            }
        } else
        if (inPass1) {
            for (int i = addr; i < end; i++) {
                if (code[i & 0xffff] >= 0) {
                    throw new CmuException("Illegal Operation");
                }
                code[i & 0xffff] = fill;
            }
        } else {
            for (int i = addr; i < end; i++) {
                code[i & 0xffff] = fill;
            }
        }
        symbols.setLocationCounter(end);
        listCodeBlock(code, addr, qty, fill, currentLine);
    }

    /**
     * Emits each operand's values as bytes. An unknown value is stored as 0x030000 plus its low 16
     * bits, and pass 2 writes the final byte there. In pass 2 a multi-value operand is refused
     * when the current cell still holds such a placeholder from pass 1.
     */
    private void handleDefineByte() throws CmuException, IOException {
        int addr = symbols.getLocationCounter();
        int qty = 0;
        while (hasOperand(",;")) {
            int[] values = lookupCodes(requireOperand(",;"));
            int length = values.length;
            if (inPass1 == false && length > 1 && (code[symbols.getLocationCounter()] & 0xff0000) == 0x030000) {
                throw new CmuException("Illegal Operation");
            }
            for (int i = 0; i < length; i++) {
                int k = values[i];
                if ((k & 0x1000000) == 0x1000000) {
                    emitByte(0x030000 | (k & 0xffff));
                } else {
                    emitByte(k & 0xff);
                }
                qty++;
            }
        }
        // At least one operand is required.
        if (qty == 0) throw new CmuException("Missing Operand");
        listBytes(code, addr, qty, currentLine);
    }

    /**
     * Each value takes two cells, first byte then second. An unknown value becomes a 0xfe0000 cell
     * followed by the tagged value, the same pair matchForms produces. The pass-2 check looks at
     * the second cell, where pass 1 left the tagged half.
     */
    private void handleDefineWord() throws CmuException, IOException {
        int addr = symbols.getLocationCounter();
        int qty = 0;
        while (hasOperand(",;")) {
            int[] values = lookupCodes(requireOperand(",;"));
            int length = values.length;
            if (inPass1 == false && length > 1 && (code[symbols.getLocationCounter() + 1] & 0xff0000) == 0x040000) {
                throw new CmuException("Illegal Operation");
            }
            for (int i = 0; i < length; i++) {
                int k = values[i];
                if ((k & 0x1000000) == 0x1000000) {
                    emitByte(0xfe0000);
                    emitByte(0x040000 | k);
                } else {
                    emitByte(firstByte(k));
                    emitByte(secondByte(k));
                }
                qty += 2;
            }
        }
        if (qty == 0) throw new CmuException("Missing Operand");
        listBytes(code, addr, qty, currentLine);
    }

    /**
     * Copies bytes of a binary file into the image. An optional start offset counts from the end
     * of the file when negative, and an optional size of 0 or less counts back from the end.
     * Example: a 100-byte file with start -10 copies the last 10 bytes; start 0 with size -5
     * copies 95.
     */
    private void includeBinary(File binFile) throws CmuException, IOException {
        int fileLen = (int) binFile.length();
        int start = 0;
        if (hasOperand(",;")) {
            if ((start = evalExpression()) < 0) {
                if ((start = fileLen + start) < 0) {
                    throw new CmuException("Syntax Error");
                }
            }
        }

        int qty = 0;
        if (hasOperand(",;")) {
            if ((qty = evalExpression()) <= 0) {
                qty = fileLen + qty - start;
            }
        } else {
            qty = fileLen - start;
        }
        if (qty <= 0) throw new CmuException("Syntax Error");

        int addr = symbols.getLocationCounter();
        int i = addr;
        BufferedInputStream reader = null;
        try {
            reader = new BufferedInputStream(new FileInputStream(binFile));
            // Reaches the start offset by reading and discarding one byte at a time.
            for (int i1 = 0; i1 < start; i1++) {
                reader.read();
            }
            // Pass 1 refuses to write over cells that already hold data; pass 2 writes the same
            // cells again.
            if (inPass1) {
                for (int i1 = 0; i1 < qty; i1++) {
                    if (code[i & 0xffff] >= 0) {
                        throw new CmuException("Illegal Operation");
                    }
                    code[i++ & 0xffff] = reader.read() & 0xff;
                }
            } else {
                for (int i1 = 0; i1 < qty; i1++) {
                    code[i++ & 0xffff] = reader.read() & 0xff;
                }
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    Log.warn("Asm2Obj", ie);
                }
            }
        }

        // The block is listed with the number of bytes copied, and then the location counter moves
        // past it.
        listCodeBlock(code, addr, i - addr, 0x00, currentLine);
        symbols.setLocationCounter(i);
    }

    /**
     * Negative addresses are an error, and others are reduced to 16 bits, so 0x12345 becomes
     * 0x2345. The value setLocationCounter returns is what callers list as the address.
     */
    private int setLocation(int addr) throws CmuException {
        if (addr < 0) throw new CmuException("Illegal Operation");
        return symbols.setLocationCounter(addr & 0xffff);
    }

    /**
     * Writes one cell at the location counter and advances the counter by one. In pass 1 a cell
     * that already holds data, meaning not negative, is an overlap error; pass 2 writes over the
     * pass-1 value.
     */
    private void emitByte(int v) throws CmuException {
        int addr = symbols.getLocationCounter();
        if (inPass1 && code[addr] >= 0) {
            throw new CmuException("Illegal Operation");
        }
        code[addr] = v;
        symbols.setLocationCounter(addr + 1);
    }

    /**
     * When null, every listing helper returns without output.
     */
    private   BufferedWriter  listing;
    /**
     * "\t" normally, and "+\t" while expanded macro lines are listed.
     */
    private   String          linePrefix;
    /**
     * The line being parsed and the cursor into it. beginLine sets both, and the operand readers
     * move pos forward.
     */
    private   String          currentLine;
    private   int             pos;
    /**
     * One cell per address in the 64K space: -1 is empty, -2 is reserved by DEFS, 0..0xff is a
     * byte, and larger values are tagged placeholders.
     */
    private   int[]           code;
    private   Symbols         symbols;
    private   ConditionStack  conditionals;
    private   MacroProcessor  macros;
    /**
     * inPass1 selects pass-1 evaluation and overlap checks. debug selects per-line recovery.
     * errorFlag records that some line failed.
     */
    private   boolean         inPass1,
                                debug,
                                errorFlag;
    /**
     * Message set by END; while set, assembly stops and the run fails.
     */
    private   String          userError;
    /**
     * Set once an error has been wrapped with its file and line, so enclosing files rethrow it
     * unchanged.
     */
    private   boolean         fatalFlag;

}
