/*
 * Reads a tab-separated script line by line and turns each command or file entry into calls on a
 * CmuWriter, which builds the tape output. convert checks the script file, opens it and hands the
 * reader to convertLines. convertLines keeps state across lines: the search directory, the current
 * title and the last resolved IPL, key and data paths. It dispatches each line by its first token
 * either to the writer or to a format-specific exporter. Failures from reading, number parsing or
 * the exporters are rewrapped with the line number, line text and current title, and convert
 * closes the writer whether or not conversion succeeds.
 */
package hal8999.cassette;

import hal8999.util.CmuException;
import hal8999.util.Log;
import hal8999.c80.ins8060.KeyController;
import hal8999.c80.ins8060.TapeFileExporter;
import t88.T88Reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public final class CasScriptConverter {

	private static final String[]	VER = {
		"CasUtil : Version 6.6.2",
		"IplUtil : Version 6.0.0",
		"BinUtil : Version 6.0.1",
		"BasUtil : Version 6.1.1",
		"CmuUtil : Version 1.0.0",
		"N80Util : Version 6.0.0",
		"Tk8Util : Version 6.0.0",
		"T88Util : Version 6.3.1",
		"CmtUtil : Version 6.5.36",
		"DatUtil : Version 6.0.1",
	};



	//////////////////////////////////////////////////////////////////////
	// Function
	//////////////////////////////////////////////////////////////////////

	/*-------------------------------------------------------*/
	/**
	*	make file
	*
	*	@param	out		output writer
	*	@param	file	in file path
	*	@param	key		key function
	*	@return		  	変換結果 (常に空文字列)
	*/
	/*-------------------------------------------------------*/
	public static String convert(
		CmuWriter			out,
		File				file,
		String				key
	) throws CmuException {
		// A zero length covers both an empty script and a missing file, since File.length returns
		// 0 for a path that does not exist, so both fail here before any reader is opened.
		if (file.length() == 0) {
			throw new CmuException("CasUtil", "No Data / File Not Found", file);
		}

		// Relative *SRC paths in the script are resolved against the directory that holds the
		// script.
		String				dirName	= file.getParent();
		BufferedReader		in		= null;

		try {
			in = Log.openReader(file);
			return convertLines(out, in, key, dirName);
		} catch (IOException e) {
			throw new CmuException("CasUtil", e, file);
		} catch (CmuException e) {
			// Failures from the line loop already carry line details, and this adds the script
			// file.
			throw new CmuException(e, file);
		} finally {
			// The writer is closed in every case, including failures, so the caller must not write
			// to it after convert returns.
			out.close();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.logError("CasUtil", e);
				}
			}
		}

	}



	/*-------------------------------------------------------*/
	/**
	*	Convert Lines
	*/
	/*-------------------------------------------------------*/
	private static String convertLines(
		CmuWriter			out,
		BufferedReader		in,
		String				key,
		String				dirName
	) throws CmuException {

		// cnt counts every line read, including blank and comment lines, so error messages report
		// the physical line number.
		int					cnt			= 0;
		// titleCount stays -1 until a title has been written; the first output-producing line
		// forces the default title out, so the writer always gets a title before any data.
		int					titleCount	= -1;

		StringTokenizer		tkn;
		String				title		= " < No Title >";

		// inPath is the directory against which data files are resolved; it starts at the script
		// directory and is replaced by each *SRC.
		String				inPath		= dirName;
		// These resolved paths persist across lines: *IPL sets iplName, *KEY and *PNL share
		// keyPath, and the data-file commands set inFile, each replaced only when a later line
		// names a new path.
		String				iplName		= null;
		String				keyPath		= null;
		File				inFile		= null;

		String				line		= "";
		String				token;
		int					addr;
		int					type;

		try {
			while ((line = in.readLine()) != null) {
				cnt++;
				if (line.length() == 0) {
					continue;
				}
				// Fields are split on tabs only, so spaces stay inside a token; the first token
				// selects the action, and later tokens up to the first one starting with // are
				// its arguments.
				tkn = new StringTokenizer(line, "\t");
				if (!tkn.hasMoreTokens()) {
					continue;
				}
				token = tkn.nextToken();

				if (token.startsWith("//")) {				// Line Comment
					continue;
				}
				// Leader messages, like *SRC, *TITLE, *OUT and *OBJ, are handled before the
				// default-title check below, so none of them forces a title out.
				if (token.startsWith("##")) {				// Leader Message
					if (tkn.hasMoreTokens()) {
						out.writeLeaderMessage(tkn.nextToken());
					} else {
						out.writeLeaderMessage("");
					}
					continue;
				}
				if (token.equals("*SRC")) {				// Search Path
					if (tkn.hasMoreTokens()) {
						if (!(token = tkn.nextToken())
								.startsWith("//")) {		// Line Comment
							// The new search path is resolved from the script directory, not from
							// the previous *SRC, so consecutive *SRC lines do not chain.
							inPath = Log.resolvePath(dirName, token);
						}
					}
					continue;
				}
				if (token.equals("*TITLE")) {			// Title Comment
					// Each *TITLE counts as a title; one with no text, or with only a comment,
					// still writes a placeholder title.
					titleCount++;
					if (tkn.hasMoreTokens()
							&& !(token = tkn.nextToken())
										.startsWith("//")) {		// Line Comment
						title = token;
					} else {
						title = " < Title Not Defined >";
					}
					out.writeTitle(title);
					continue;
				}
				// These commands are accepted and ignored.
				if (token.equals("*OUT")			// Retrieve
						|| token.equals("*OBJ")) {
					continue;
				}

				// 未出力時にファイル/ルーチンから始まっている場合の処理
				if (titleCount == -1) {
					out.writeTitle(title);
					titleCount = 0;
				}
								
				// A %% line writes its text, if any, followed by a newline, so an empty %% line
				// gives a blank comment line.
				if (token.startsWith("%%")) {				// Comment
					if (tkn.hasMoreTokens()) {
						out.writeComment(tkn.nextToken());
					}
					out.writeComment("\n");
					continue;
				}

				// Commands starting with * map to a numeric type; an unknown name gets -1, which
				// matches no case below, so the line is skipped after the default-title check.
				if (token.startsWith("*")) {
					if (token.equals("*USART")) { type = 0;			// USART mode
					} else if (token.equals("*MARK")){ type = 10;	// MARK Tone
					} else if (token.equals("*SPACE")) { type = 11;	// SPACE Tone
					} else if (token.equals("*BLANK")) { type = 12;	// BLANK
					} else if (token.equals("*INDEX")) { type = 13;	// INDEX
					} else if (token.equals("*IPL")) {  type = 20;	// *.IPL
					} else if (token.equals("*BIN")) {  type = 30;	// *.BIN
					} else if (token.equals("*BAS")) {  type = 31;	// *.BAS
					} else if (token.equals("*CMU")) {  type = 32;	// *.CMU
					} else if (token.equals("*N80")) {  type = 33;	// *.N80
					} else if (token.equals("*TK8")) {  type = 34;	// *.TK8
					} else if (token.equals("*T88")) {  type = 35;	// *.T88
					} else if (token.equals("*CMT")) {  type = 36;	// *.CMT
					} else if (token.equals("*KEY")) {  type = 40;	// *Key
					} else if (token.equals("*PNL")) {  type = 41;	// Panel
					} else								type = -1;
					// Types 20 and above need a path as the next token; without one, or with a
					// comment there, the line is dropped. The path goes to iplName for *IPL, to
					// keyPath for *KEY and *PNL, and to inFile for the data-file types 30 to 36.
					if (type >= 20) {
						if (!tkn.hasMoreTokens()) {
							continue;
						}
						if ((token = tkn.nextToken()).startsWith("//")) {		// Line Comment
							continue;
						}
						if (type == 20) {
							iplName = Log.resolvePath(inPath, token);
						} else if (type >= 40) {
							keyPath = Log.resolvePath(inPath, token);
						} else {
							inFile = Log.resolveFile(inPath, token);
						}
					}
				} else {
					// A line starting with a plain file name takes its type from the extension,
					// case-insensitively, and any other extension is treated like *CMT; for
					// example, GAME.Bas resolves as type 31, and the remaining tokens are its
					// options.
					String lower = token.toLowerCase();
					if (lower.endsWith(".bin")) {  type = 30;	// .BIN
					} else if (lower.endsWith(".bas")) { type = 31;	// .BAS
					} else if (lower.endsWith(".cmu")) { type = 32;	// .CMU
					} else if (lower.endsWith(".n80")) { type = 33;	// .N80
					} else if (lower.endsWith(".tk8")) { type = 34;	// .TK8
					} else if (lower.endsWith(".t88")) { type = 35;	// .T88
					} else								type = 36;	// .MISC
					inFile = Log.resolveFile(inPath, token);
				}
				switch (type) {

					//////////////////////////////////////////////////////////////////
					// 送信属性 (USART MODE)
					//////////////////////////////////////////////////////////////////
				case 0:
					// Each dash option sets one of three codes passed to setUsartMode.
					// Unrecognised tokens are ignored, a later token of the same kind overrides an
					// earlier one, and any setting not given stays -1.
					int				speed	= -1;
					int				bit		= -1;
					int				parity	= -1;
					while (tkn.hasMoreTokens()
							&& !(token = tkn.nextToken())
										.startsWith("//")) {		// Line Comment
						if (token.equals("-110")) {
							speed = 1;
						} else if (token.equals("-150")) {
							speed = 3;
						} else if (token.equals("-220")) {
							speed = 2;
						} else if (token.equals("-300")) {
							speed = 4;
						} else if (token.equals("-600")) {
							speed = 5;
						} else if (token.equals("-1200")) {
							speed = 6;
						} else if (token.equals("-2400")) {
							speed = 7;
						} else if (token.equals("-450")) {
							speed = 8;
						} else if (token.equals("-900")) {
							speed = 9;
						} else if (token.equals("-1800")) {
							speed = 10;
						} else if (token.equals("-125")) {
							speed = 11;
						} else if (token.equals("-250")) {
							speed = 12;
						} else if (token.equals("-500")) {
							speed = 13;
						} else if (token.equals("-1000")) {
							speed = 14;
						} else if (token.equals("-5")) {
							bit = 96;
						} else if (token.equals("-6")) {
							bit = 64;
						} else if (token.equals("-7")) {
							bit = 32;
						} else if (token.equals("-8")) {
							bit = 0;
						} else if (token.equals("-odd")) {
							parity = 256;
						} else if (token.equals("-even")) {
							parity = 512;
						}
					}
					out.setUsartMode(speed, bit, parity);
					continue;

					//////////////////////////////////////////////////////////////////
					// コマンド
					//////////////////////////////////////////////////////////////////
				case 10:				// MARK TONE
				case 11:				// SPACE TONE
				case 12:				// BLANK
					addr = -1;
					// 入力パラメータを取得 --------------
					if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
						int	idx;
						if ((idx = token.indexOf("tick")) >= 0) {
							addr = Integer.parseInt(token.substring(0, idx));
						} else if ((idx = token.indexOf("msec")) >= 0) {
							addr = (Integer.parseInt(token.substring(0, idx)) * 4800 / 1000);
						} else if ((idx = token.indexOf("sec")) >= 0) {
							addr = (Integer.parseInt(token.substring(0, idx)) * 4800);
						} else {
							if (type == 10) {
								addr = (Integer.parseInt(token) << 1);
							} else {
								addr = (Integer.parseInt(token) << 2);
							}
						}
					}
					// 出力するコマンド -----------------
					if (type == 10) {	// MARK_TONE
						out.writeMarkTone(addr);
					} else if (type == 11) {	// SPACE_TONE
						out.writeSpaceTone(addr);
					} else {	// BLANK
						out.writeBlank(addr);
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// インデックス
					//////////////////////////////////////////////////////////////////
				case 13:
					addr = -1;
					if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
						// *INDEX takes a plain number; a missing argument passes -1, and
						// non-numeric text raises NumberFormatException, which is reported with
						// the line number.
						addr = Integer.parseInt(token);
					}
					out.writeIndex(addr);
					continue;

					//////////////////////////////////////////////////////////////////
					// IPL テープファイル
					//////////////////////////////////////////////////////////////////
				case 20:
					// Uses the path taken from this line's *IPL token, resolved just above.
					TableWriter.write(out, iplName);
					continue;

					//////////////////////////////////////////////////////////////////
					// BIN テープファイル
					//////////////////////////////////////////////////////////////////
				case 30:
					{
						// Unlabelled numbers fill offset first and then end. The end given is
						// inclusive, so one is added: 0x100 0x1FF yields offset 256 and end 512.
						// Long.decode treats 0x and # prefixes as hex and a leading 0 as octal.
						// Values left at -1 mean not given, and numbers after the second are
						// ignored. address= and addr= both set addr through Log.getInt.
						long		offset	= -1;
						long		end		= -1;
						String		name	= null;
						addr = -1;

						integer:{
							while (tkn.hasMoreTokens()		// Line Comment
									&& !(token = tkn.nextToken()).startsWith("//")) {
								if (token.startsWith("name=")) {
									name = token.substring(5);
								} else if (token.startsWith("address=")) {
									addr = Log.getInt(token);
								} else if (token.startsWith("addr=")) {
									addr = Log.getInt(token);
								} else if (offset == -1) {
									offset = Long.decode(token).longValue();
								} else if (end == -1) {
									end = Long.decode(token).longValue() + 1;
								}
							}
						}	// integer:
						TapeFileExporter.exportBin(out, inFile, offset, end, addr, name);
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// Basic テープファイル
					//////////////////////////////////////////////////////////////////
				case 31:
					{
						// Every unlabelled token replaces the offset, so the last number wins;
						// -all sets raw, which BasicWriter receives as its last argument.
						long		offset	= -1;
						boolean		raw		= false;
						String		name	= null;
						int			rem		= -1;

						integer:{
							while (tkn.hasMoreTokens()
								 		&& !(token = tkn.nextToken())
								 				.startsWith("//")) {	// Line Comment
								if (token.equals("-all")) {	// ASC 変換不要
									raw = true;
								} else if (token.startsWith("name=")) {
									name = token.substring(5);
								} else if (token.startsWith("rem=")) {
									rem = Log.getInt(token);
								} else {
									offset = Long.decode(token).longValue();
								}
							}
						}	// :integer
						BasicWriter.write(out, inFile, offset, name, rem, raw);
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// CMU テープファイル
					//////////////////////////////////////////////////////////////////
				case 32:
					{
						// Parsed like *BIN but without an address: the first number is the offset
						// and the second an inclusive end, made exclusive by adding one.
						long		offset	= -1;
						long		end		= -1;
						String		name	= null;

						integer:{
							while (tkn.hasMoreTokens()
									&& !(token = tkn.nextToken()).startsWith("//")) {
								if (token.startsWith("name=")) {
									name = token.substring(5);
								} else if (offset == -1) {
									offset = Long.decode(token).longValue();
								} else if (end == -1) {
									end = Long.decode(token).longValue() + 1;
								}
							}
						}	// integer:
						KeyController.writeCmuFile(out, inFile, offset, end, name);
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// N80 テープファイル
					//////////////////////////////////////////////////////////////////
				case 33:
					// N80 and TK8 entries take no options, and any further tokens are ignored.
					N80Writer.write(out, inFile);
					continue;

					//////////////////////////////////////////////////////////////////
					// TK8 テープファイル
					//////////////////////////////////////////////////////////////////
				case 34:
					TapeFileExporter.exportTk8(out, inFile);
					continue;

					//////////////////////////////////////////////////////////////////
					// T88 テープファイル
					//////////////////////////////////////////////////////////////////
				case 35:
					{
						long		offset	= -1;
						long		end		= -1;

						integer:{
							if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
								offset = Long.decode(token).longValue();
								if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
									end = Long.decode(token).longValue() + 1;
								}
							}
						}	// :integer

						// Only a complete offset and end pair sends the file to exportDat as a raw
						// range. With either value missing, T88Reader parses the file itself and
						// receives whatever was given; for example, 0x10 alone passes offset 16
						// and end -1.
						if ((offset == -1) || (end == -1)) {
							T88Reader.readFile(out, inFile, offset, end);
						} else {
							TapeFileExporter.exportDat(out, inFile, offset, end);
						}
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// *.CMT, その他 テープファイル
					//////////////////////////////////////////////////////////////////
				case 36:
					{
						// Takes the same optional offset and inclusive end as *T88, and passes
						// them to exportDat whether or not they were given.
						long		offset	= -1;
						long		end		= -1;

						integer:{
							if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
								offset = Long.decode(token).longValue();
								if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
									end = Long.decode(token).longValue() + 1;
								}
							}
						}	// :integer

						if (offset != -1) {
							TapeFileExporter.exportDat(out, inFile, offset, end);
						} else {
							TapeFileExporter.exportDat(out, inFile, offset, end);
						}
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// *KEY
					//////////////////////////////////////////////////////////////////
				case 40:
					// Tokens after the key path are key names, and the key file is written only
					// when one of them equals the caller's key, checked up to the first comment
					// token. If key is null, nothing is written. A *KEY line with no names writes
					// the key file unconditionally.
					if (tkn.hasMoreTokens() && !(token = tkn.nextToken()).startsWith("//")) {
						if (key != null) {
							do {
								if (token.equals(key)) {
									out.writeKey(keyPath);
									break;
								}
							} while (tkn.hasMoreTokens()
								 		&& !(token = tkn.nextToken())
								 				.startsWith("//"));	// Line Comment
						}
					} else {
						out.writeKey(keyPath);
					}
					continue;

					//////////////////////////////////////////////////////////////////
					// *PANEL
					//////////////////////////////////////////////////////////////////
				case 41:
					// *PNL writes the panel from keyPath, the same variable *KEY uses, resolved
					// from this line's path.
					out.writePanel(keyPath);
					continue;
				}	// switch
			}
			return "";
		} catch (IOException e) {
			// Each failure message carries cnt and the raw line, so the offending script line can
			// be located.
			throw new CmuException("CasUtil", e, new StringBuffer()
									.append("Line(").append(cnt).append(") : ").append(line)
									.toString());
		} catch (NumberFormatException e) {
			throw new CmuException("CasUtil", e, new StringBuffer()
									.append("Line(").append(cnt).append(") : ").append(line)
									.toString());
		} catch (CmuException e) {
			// Writer and exporter failures are rewrapped with their message plus the active title,
			// which shows which section of the script was being built.
			throw new CmuException("CasUtil", "Converter Error", new StringBuffer()
									.append("Error : ").append(e.getMessage())
									.append("\nTitle : ").append(title)
									.append("\nLine(").append(cnt).append(") : ").append(line)
									.toString());
		}

	}

}
