/*
 * Keeps an assembler's symbol table and FUNCTION macros, and evaluates operand expressions with a
 * recursive-descent parser. Labels and constants are renamed by the macro processor's uniqueName,
 * and they and loaded symbols all enter the table through define. The location counter stays
 * within 16 bits. init resets only the counter so pass 2 reuses the pass-1 symbols, while clear
 * also empties the table and the functions. Each top-level evaluation sets the deferred and
 * undefined flags in parse. expression saves and restores text and pos, so a FUNCTION body can be
 * evaluated in the middle of another expression.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

final class Symbols {

	// the characters Macro and FunctionMacro split on, and the quotes: none of them is part of a name
	private static final String SEPARATORS = " \t,;()~!*/%+-&^|<>=?:'\"";
	// two-character operators, tried before the single characters
	private static final String[] OPERATORS = { "<<", ">>", "<=", ">=", "==",
			"!=", "<>" };

	/**
	 * Supplies uniqueName, applied to label, constant and function names before they are stored or
	 * looked up.
	 */
	private MacroProcessor macros;
	/**
	 * Checked in define: a symbol that would push the table past this count is rejected with "Too
	 * Many Symbols".
	 */
	private int maxSymbols;
	/**
	 * Passed unchanged to Assembler.charOperandValue for every quoted character.
	 */
	private String charMap;

	/**
	 * Sorted in String order, so writeSymbolTable lists the symbols by name.
	 */
	private TreeMap<String, Integer> table = new TreeMap<String, Integer>();
	/**
	 * Only the first functionCount slots are in use; defineFunction doubles the array when it is
	 * full.
	 */
	private FunctionMacro[] functions = new FunctionMacro[16];
	private int functionCount;
	/**
	 * Kept within 0..0xffff by setLocationCounter.
	 */
	private int locationCounter;

	// the expression being read
	private String text;
	/**
	 * Index of the next unread character in text.
	 */
	private int pos;
	/**
	 * When true, an unknown symbol or function reads as 0 and sets undefined instead of throwing.
	 */
	private boolean deferred;
	private boolean undefined;

	/**
	 * A name is invalid when it is null or empty, starts with a digit, '$' or '@', or contains any
	 * separator or quote; for example LOOP passes while 1A and A+B fail.
	 */
	static boolean isInvalidName(String s) {
		if ((s == null) || (s.length() == 0))
			return true;
		char ch = s.charAt(0);
		if (((ch >= '0') && (ch <= '9')) || (ch == '$') || (ch == '@'))
			return true;
		for (int i = 0; i < s.length(); i++)
			if (SEPARATORS.indexOf(s.charAt(i)) != -1)
				return true;
		return false;
	}

	// no operand text lifts the -128..127 range of a PC-relative operand
	static boolean allowsAnyOffset(String exprText) {
		return false;
	}

	Symbols(MacroProcessor macros, int maxSymbols, String charMap) {
		this.macros = macros;
		this.maxSymbols = maxSymbols;
		this.charMap = charMap;
	}

	/**
	 * The functions array keeps its size, but slots past the reset functionCount are ignored.
	 */
	final void clear() {
		this.table.clear();
		this.functionCount = 0;
		this.locationCounter = 0;
	}

	// pass 2 starts again from 0 with the symbols of pass 1
	final void init() {
		this.locationCounter = 0;
	}

	final int getLocationCounter() {
		return this.locationCounter;
	}

	final int setLocationCounter(int addr) {
		// Stores and returns only the low 16 bits, so 0x10005 becomes 5.
		return this.locationCounter = addr & 0xffff;
	}

	/**
	 * Checks run in order: name validity, then redefinition, then the symbol cap.
	 */
	private void define(String name, int value) throws CmuException {
		if (isInvalidName(name))
			throw new CmuException("Invalid Symbol");
		if (this.table.containsKey(name))
			throw new CmuException("Redefined Symbol");
		if (this.table.size() >= this.maxSymbols)
			throw new CmuException("Too Many Symbols");
		this.table.put(name, Integer.valueOf(value));
	}

	/**
	 * The label receives the current location counter after its colons are stripped; the value
	 * assigned is returned.
	 */
	final int add(String label) throws CmuException {
		define(this.macros.uniqueName(Assembler.stripColons(label)),
				this.locationCounter);
		return this.locationCounter;
	}

	/**
	 * Uses evaluate rather than evaluateDeferred, so every symbol in the expression must already
	 * be defined, and the full int is kept with no mask; a bad expression is reported before a bad
	 * name.
	 */
	final int defineConstant(String name, String exprText) throws CmuException {
		int value = evaluate(exprText, -1, -1);
		define(this.macros.uniqueName(Assembler.stripColons(name)), value);
		return value;
	}

	// pass 2: the value of pass 1; a label must stand where pass 1 put it
	final int lookupLabel(String name, boolean isLabel) throws CmuException {
		// With isLabel false only existence is checked.
		Integer value = this.table.get(this.macros.uniqueName(Assembler
				.stripColons(name)));
		if (value == null)
			throw new CmuException("Undefined Symbol");
		if (isLabel && (value.intValue() != this.locationCounter))
			throw new CmuException("Phase Error");
		return value.intValue();
	}

	/**
	 * A null name means the operand was missing; any other name is looked up after uniqueName.
	 */
	final boolean isDefined(String name) throws CmuException {
		if (name == null)
			throw new CmuException("Missing Operand");
		return this.table.containsKey(this.macros.uniqueName(name));
	}

	// name FUNCTION p1,...,body
	final void defineFunction(String name, String[] operands)
			throws CmuException {
		// Errors are collected rather than thrown at once, so the function is still recorded, with
		// its error flag set, before the exception leaves.
		CmuException err = null;
		// The last operand is the body, so count is the number of parameters; no operands at all
		// gives -1 and "Missing Operand".
		int i, j, count = operands.length - 1;
		name = this.macros.uniqueName(name);
		if (isInvalidName(name))
			err = new CmuException("Invalid Function Name");
		else if (count < 0)
			err = new CmuException("Missing Operand");
		for (i = 0; (err == null) && (i < count); i++) {
			if (isInvalidName(operands[i]))
				err = new CmuException("Invalid Parameter");
			for (j = i + 1; (err == null) && (j < count); j++)
				if (operands[j].equals(operands[i]))
					err = new CmuException("Duplicate Parameter");
		}
		// A function is identified by name and parameter count together, so the same name with a
		// different count is a separate function.
		for (i = 0; (err == null) && (i < this.functionCount); i++)
			if (this.functions[i].match(name, count))
				err = new CmuException("Redefined Function");
		// Doubling the array: 16 slots become 32, then 64.
		if (this.functionCount == this.functions.length) {
			FunctionMacro[] array = this.functions;
			this.functions = new FunctionMacro[array.length + array.length];
			System.arraycopy(array, 0, this.functions, 0, array.length);
		}
		this.functions[this.functionCount++] = new FunctionMacro(name,
				operands, (err != null));
		if (err != null)
			throw err;
	}

	// one "value name" line per symbol, as writeSymbolTable writes them
	final void loadSymbols(File f) throws CmuException, IOException {
		// Reads the file in the Windows-31J charset.
		BufferedReader reader = Log.openReader(f, "Windows-31J");
		try {
			String line;
			StringTokenizer st;
			while ((line = reader.readLine()) != null) {
				st = new StringTokenizer(line, " \t");
				if (st.hasMoreTokens() == false)
					continue;
				// Every non-blank line must hold exactly two tokens, a hex value and a name.
				if (st.countTokens() != 2)
					throw new CmuException("Bad Symbol File");
				try {
					// Parsed as long and cast, so FFFFFFFF becomes -1; names skip uniqueName, but
					// define still rejects invalid, duplicate and excess symbols.
					int value = (int) Long.parseLong(st.nextToken(), 16);
					define(st.nextToken(), value);
				} catch (NumberFormatException e) {
					throw new CmuException("Bad Symbol File");
				}
			}
		} finally {
			// Closed on every path, including the exceptions thrown above.
			reader.close();
		}
	}

	final void writeSymbolTable(BufferedWriter listing) throws IOException {
		// A null listing means no listing was requested, so nothing is written.
		if (listing == null)
			return;
		for (Map.Entry<String, Integer> e : this.table.entrySet()) {
			int value = e.getValue().intValue();
			// The second argument is 2 when the value fits in the low 16 bits and 4 otherwise.
			// Each line is blanks, hex value, blanks and name, which loadSymbols splits on blanks
			// and parses back.
			listing.write(new StringBuffer().append("  ").append(
					Log.toHex(value, ((value & 0xffff0000) == 0) ? 2 : 4))
					.append("  ").append(e.getKey()).append("\n").toString());
		}
	}

	// end of the assembly: the one call passes no symbol file, so nothing is written
	final void finish(BufferedWriter out) {
	}

	// contents of a quoted operand
	final String getString(String op) throws CmuException {
		// After the quote check, the first and last characters are dropped.
		if (Assembler.checkQuotedString(op, 0, op.length()) == false)
			throw new CmuException("Bad String Format");
		return op.substring(1, op.length() - 1);
	}

	// END 'message' stops with a user-defined error; any other operand must evaluate
	final String[] checkEnd(String op) throws CmuException {
		// A quoted operand returns a one-element array holding its text; any other operand is
		// evaluated only to prove it is valid and defined, and null is returned.
		String s = quoted(op);
		if (s != null)
			return new String[] { s };
		evaluate(op, -1, -1);
		return null;
	}

	/**
	 * base turns an address into an offset before the mask. Example: LOOP=0x1000, base 0x1002,
	 * mask 0xff gives -2 & 0xff = 0xFE.
	 */
	final int evaluate(String expr, int base, int mask) throws CmuException {
		int value = parse(expr, false);
		if (base != -1)
			value -= base;
		if (mask != -1)
			value &= mask;
		return value;
	}

	// pass 1: a symbol not defined yet gives 0x1000000
	final int evaluateDeferred(String expr, int base) throws CmuException {
		// 0x1000000 is above 0xffff, so it never equals a real result, which is masked to 16 bits
		// below.
		int value = parse(expr, true);
		if (this.undefined)
			return 0x1000000;
		if (base != -1)
			value -= base;
		return value & 0xffff;
	}

	/**
	 * A quoted string yields one code per character; anything else yields one value masked to 16
	 * bits.
	 */
	final int[] evaluateList(String op) throws CmuException {
		String s = quoted(op);
		if (s == null)
			return new int[] { evaluate(op, -1, 0xffff) };
		return codes(s);
	}

	final int[] evaluateListDeferred(String op) throws CmuException {
		String s = quoted(op);
		if (s == null)
			return new int[] { evaluateDeferred(op, -1) };
		return codes(s);
	}

	// the text between the quotes when op is one quoted string, else null
	private static String quoted(String op) {
		int n = op.length();
		char ch = (n >= 2) ? op.charAt(0) : '\0';
		// Only the first repeat of the opening quote may close it, and it must be the last
		// character: 'AB' gives AB, while 'A'+1 gives null.
		if (((ch == '\'') || (ch == '"')) && (op.indexOf(ch, 1) == n - 1))
			return op.substring(1, n - 1);
		return null;
	}

	private int[] codes(String s) throws CmuException {
		int[] list = new int[s.length()];
		for (int i = 0; i < list.length; i++)
			list[i] = Assembler.charOperandValue(s, i, this.charMap);
		return list;
	}

	private int parse(String expr, boolean deferred) throws CmuException {
		// Flags are reset once per top-level evaluation; FUNCTION bodies go through expression,
		// not parse, so an undefined name inside a body still marks the whole result.
		this.deferred = deferred;
		this.undefined = false;
		return expression(expr);
	}

	// a whole text; FUNCTION bodies come back here
	private int expression(String expr) throws CmuException {
		// Saved so the outer expression resumes where it was after a nested FUNCTION body.
		String outerText = this.text;
		int outerPos = this.pos;
		this.text = expr;
		this.pos = 0;
		int value = conditional();
		// Text left over after a complete expression is an error, so "1 2" fails.
		if (operator().length() != 0)
			throw new CmuException("Syntax Error");
		this.text = outerText;
		this.pos = outerPos;
		return value;
	}

	// the operator at pos after blanks, "" at the end
	private String operator() {
		while ((this.pos < this.text.length())
				&& (" \t".indexOf(this.text.charAt(this.pos)) != -1))
			this.pos++;
		if (this.pos == this.text.length())
			return "";
		// Two-character operators are tried first, so "<=" is never read as "<" followed by "=".
		for (int i = 0; i < OPERATORS.length; i++)
			if (this.text.startsWith(OPERATORS[i], this.pos))
				return OPERATORS[i];
		// Any other single character, a digit or letter included; primary uses only its first
		// character.
		return this.text.substring(this.pos, this.pos + 1);
	}

	/**
	 * pos moves only on an exact match, so accept("<") fails when the text holds "<=".
	 */
	private boolean accept(String op) {
		if (operator().equals(op) == false)
			return false;
		this.pos += op.length();
		return true;
	}

	/**
	 * Right-associative, so a?b:c?d:e nests to the right; both branches are evaluated, so an error
	 * in the branch not chosen still throws.
	 */
	private int conditional() throws CmuException {
		int value = or();
		if (accept("?")) {
			int a = conditional();
			if (accept(":") == false)
				throw new CmuException("Syntax Error");
			int b = conditional();
			value = (value != 0) ? a : b;
		}
		return value;
	}

	/**
	 * Binding runs from | (loosest) through ^, &, equality, relational, shift and additive to
	 * multiplicative; 1+2<<3 is 24.
	 */
	private int or() throws CmuException {
		int value = xor();
		while (accept("|"))
			value |= xor();
		return value;
	}

	private int xor() throws CmuException {
		int value = and();
		while (accept("^"))
			value ^= and();
		return value;
	}

	private int and() throws CmuException {
		int value = equality();
		while (accept("&"))
			value &= equality();
		return value;
	}

	private int equality() throws CmuException {
		int value = relational();
		while (true) {
			// "=" and "==" mean the same, as do "!=" and "<>"; each comparison yields 1 or 0 and
			// chains left to right.
			if (accept("=") || accept("=="))
				value = (value == relational()) ? 1 : 0;
			else if (accept("!=") || accept("<>"))
				value = (value != relational()) ? 1 : 0;
			else
				return value;
		}
	}

	private int relational() throws CmuException {
		int value = shift();
		while (true) {
			if (accept("<"))
				value = (value < shift()) ? 1 : 0;
			else if (accept(">"))
				value = (value > shift()) ? 1 : 0;
			else if (accept("<="))
				value = (value <= shift()) ? 1 : 0;
			else if (accept(">="))
				value = (value >= shift()) ? 1 : 0;
			else
				return value;
		}
	}

	/**
	 * Java shifts: >> keeps the sign, so -8>>1 is -4, and only the low 5 bits of the count are
	 * used.
	 */
	private int shift() throws CmuException {
		int value = additive();
		while (true) {
			if (accept("<<"))
				value <<= additive();
			else if (accept(">>"))
				value >>= additive();
			else
				return value;
		}
	}

	private int additive() throws CmuException {
		int value = multiplicative();
		while (true) {
			if (accept("+"))
				value += multiplicative();
			else if (accept("-"))
				value -= multiplicative();
			else
				return value;
		}
	}

	private int multiplicative() throws CmuException {
		int value = unary();
		while (true) {
			if (accept("*"))
				value *= unary();
			else if (accept("/"))
				value = divide(value, unary(), false);
			else if (accept("%"))
				value = divide(value, unary(), true);
			else
				return value;
		}
	}

	private int divide(int value, int divisor, boolean remainder)
			throws CmuException {
		// Java division truncates toward zero: -7/2 is -3 and -7%2 is -1.
		if (divisor != 0)
			return remainder ? (value % divisor) : (value / divisor);
		// in pass 1 the 0 may stand for a symbol not defined yet
		if (this.undefined == false)
			throw new CmuException("Division by Zero");
		return 0;
	}

	/**
	 * Prefix operators recurse, so --5 is 5 and !0 is 1.
	 */
	private int unary() throws CmuException {
		if (accept("-"))
			return -unary();
		if (accept("+"))
			return unary();
		if (accept("~"))
			return ~unary();
		if (accept("!"))
			return (unary() == 0) ? 1 : 0;
		return primary();
	}

	private int primary() throws CmuException {
		String op = operator();
		// The text ended where an operand was expected.
		if (op.length() == 0)
			throw new CmuException("Syntax Error");
		if (accept("(")) {
			int value = conditional();
			if (accept(")") == false)
				throw new CmuException("Syntax Error");
			return value;
		}
		int n = this.text.length(), start = this.pos;
		char ch = op.charAt(0);
		if ((ch == '\'') || (ch == '"')) {
			// one character between quotes
			if ((start + 2 >= n) || (this.text.charAt(start + 2) != ch))
				throw new CmuException("Bad String Format");
			this.pos += 3;
			return Assembler.charOperandValue(this.text, start + 1, this.charMap);
		}
		// The token runs to the next separator or quote.
		while ((this.pos < n)
				&& (SEPARATORS.indexOf(this.text.charAt(this.pos)) == -1))
			this.pos++;
		if (this.pos == start)
			throw new CmuException("Syntax Error");
		String token = this.text.substring(start, this.pos);
		// A '$' prefix reads hex: $1F is 31.
		if (ch == '$')
			return number(token.substring(1), 16);
		if ((ch >= '0') && (ch <= '9')) {
			// 0C4H, 0000_1111B and decimal
			char last = Character.toUpperCase(token.charAt(token.length() - 1));
			if (last == 'H')
				return number(token.substring(0, token.length() - 1), 16);
			if (last == 'B')
				return number(token.substring(0, token.length() - 1), 2);
			return number(token, 10);
		}
		if (isInvalidName(token))
			throw new CmuException("Syntax Error");
		// A name followed by "(", with blanks allowed between, is a FUNCTION call.
		if (accept("("))
			return call(token);
		Integer value = this.table.get(this.macros.uniqueName(token));
		if (value != null)
			return value.intValue();
		if (this.deferred == false)
			throw new CmuException("Undefined Symbol");
		this.undefined = true;
		return 0;
	}

	private static int number(String digits, int radix) throws CmuException {
		try {
			// Underscores are removed; the value is parsed as long and cast, so only its low 32
			// bits remain, and bad digits or overflow give "Syntax Error".
			return (int) Long.parseLong(digits.replace("_", ""), radix);
		} catch (NumberFormatException e) {
			throw new CmuException("Syntax Error");
		}
	}

	// name( was read: the arguments go into the FUNCTION body as text
	private int call(String name) throws CmuException {
		String[] args = new String[16];
		int i, count = 0, n = this.text.length(), start;
		// "()" gives zero arguments.
		if (accept(")") == false) {
			do {
				start = this.pos;
				// Each argument is the raw text up to the ',' or ')' that Assembler.findOperandEnd
				// finds, trimmed.
				this.pos = Assembler.findOperandEnd(this.text, start, n, ",)");
				if (count == args.length)
					args = Log.growStringArray(args, args.length);
				args[count++] = this.text.substring(start, this.pos).trim();
			} while (accept(","));
			if (accept(")") == false)
				throw new CmuException("Syntax Error");
		}
		name = this.macros.uniqueName(name);
		// The match needs both name and argument count; the expanded body is evaluated with the
		// current flags.
		for (i = 0; i < this.functionCount; i++)
			if (this.functions[i].match(name, count))
				return expression(this.functions[i].expand(args));
		if (this.deferred == false)
			throw new CmuException("Undefined Function");
		this.undefined = true;
		return 0;
	}

}
