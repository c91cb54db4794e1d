/*
 * Stores a macro's body lines and expands them with call arguments. Three constructors cover a
 * named macro with parameters and an optional variadic index, a repeat-count block, and a block
 * given one parameter name plus a list of values kept in restParams. Only forms with paramNames
 * get argument positions recorded. add scans each body line for parameter tokens as it arrives,
 * and expand substitutes arguments into copies of every line, wrapping the result in \0ENTER and
 * \0EXIT marker lines.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

final class Macro {

	String name;
	String[] paramNames;
	String[] restParams;
	int varargIndex = -1;
	int repeatCount;

	String[] bodies = new String[16];
	int bodyCount = 0;
	private int[] argRefs;
	// per body line: packed parameter offset (upper bits) and index (low byte)
	int[][] argRefsPerBody;
	StringBuffer expandBuffer;

	boolean invalid;

	/**
	 * Returns the position of the first parameter written with a leading '*', or -1 when none is
	 * variadic.
	 */
	static int indexOfVarargs(String[] params) {
		int i, len = params.length;
		for (i = 0; i < len; i++) {
			if (params[i].startsWith("*")) {
				return i;
			}
		}
		return -1;
	}

	static String checkParamName(String str) throws CmuException {
		if (Symbols.isInvalidName(str))
			throw new CmuException("Invalid Parameter");
		else
			return str;
	}

	private Macro(boolean invalid) {
		this.invalid = invalid;
	}

	Macro(String name, String[] paramNames, int varargs, boolean invalid) {
		this(invalid);
		this.name = name;
		this.paramNames = paramNames;
		this.varargIndex = varargs;
	}

	Macro(int repeatCount, boolean invalid) {
		this(invalid);
		if (invalid)
			return;
		this.repeatCount = repeatCount;
	}

	Macro(String[] operands, boolean invalid) {
		this(invalid);
		if (invalid)
			return;
		this.paramNames = new String[] { operands[0] };
		// repeatCount is the number of values after the parameter name, e.g. operands (X, 1, 2, 3)
		// give repeatCount 3 and restParams (1, 2, 3).
		this.repeatCount = operands.length - 1;
		this.restParams = new String[this.repeatCount];
		System.arraycopy(operands, 1, this.restParams, 0, this.restParams.length);
	}

	final void add(String line) {
		if (this.invalid)
			return;
		// Both arrays grow together so argRefsPerBody keeps one slot per bodies slot.
		if (this.bodyCount == this.bodies.length) {
			this.bodies = Log
					.growStringArray(this.bodies, this.bodies.length);
			if (this.argRefsPerBody != null)
				this.argRefsPerBody = Log
						.growIntTable(this.argRefsPerBody,
								this.argRefsPerBody.length);
		}
		if (this.paramNames != null) {
			// Scan storage is allocated on the first body line of a macro that has parameters;
			// forms without paramNames store lines only.
			if (this.argRefsPerBody == null) {
				this.argRefsPerBody = new int[this.bodies.length][];
				this.argRefs = new int[16];
				this.expandBuffer = new StringBuffer();
			}
			String str;
			int i = 0, j, k, count = 0, offset, len = line.length();
			while (i < len) {
				i = Assembler.skipChars(line, i, len, " \t,()~!*/%+-&^|<>=?:");
				j = Assembler.findOperandEnd(line, i, len,
						" \t,;()~!*/%+-&^|<>=?:");
				if (j == i)
					break;
				// A quoted token is matched without its quotes, with the offset moved past the
				// opening quote.
				if ((j - i <= 1)
						|| (((line.charAt(i) != '\'') || (line.charAt(j - 1) != '\'')) && ((line
								.charAt(i) != '\"') || (line.charAt(j - 1) != '\"'))))
					str = line.substring(i, j);
				else
					str = line.substring(++i, j - 1);
				offset = i;
				for (k = 0; k < this.paramNames.length; k++)
					if (str.equals(this.paramNames[k])) {
						if (count == this.argRefs.length)
							this.argRefs = Log.growIntArray(
									this.argRefs, this.argRefs.length);
						this.argRefs[count++] = offset << 8 | k;
						break;
					}
				i = j;
			}
			this.argRefsPerBody[this.bodyCount] = new int[count];
			System.arraycopy(this.argRefs, 0,
					this.argRefsPerBody[this.bodyCount], 0, count);
		}
		this.bodies[this.bodyCount++] = line;
	}

	final String[] expand(String[] args) throws CmuException {
		if (this.invalid)
			throw new CmuException("Invalid Macro");
		int i, j, offset, index, len, extra;
		String[] newArgs, list;
		// fold surplus arguments into the variadic parameter, comma separated
		if ((this.varargIndex != -1) && (args.length != this.paramNames.length)) {
			extra = args.length - this.paramNames.length;
			newArgs = new String[this.paramNames.length];
			for (i = 0; i <= this.varargIndex; i++)
				newArgs[i] = args[i];
			for (i = 1; i <= extra; i++)
				newArgs[this.varargIndex] = new StringBuffer().append(
						newArgs[this.varargIndex]).append(",").append(
						args[this.varargIndex + i]).toString();
			for (i = this.varargIndex + 1; i < newArgs.length; i++)
				newArgs[i] = args[extra + i];
			args = newArgs;
		}
		(list = new String[this.bodyCount + 2])[0] = "\0ENTER";
		for (i = 0, len = this.bodyCount; i < len; i++) {
			this.expandBuffer.delete(0, this.expandBuffer.length());
			this.expandBuffer.append(this.bodies[i]);
			int[] offsetList = this.argRefsPerBody[i];
			// Offsets are in ascending scan order, so replacing from the last one keeps earlier
			// offsets valid when argument and name lengths differ.
			for (j = offsetList.length - 1; j >= 0; j--) {
				index = offsetList[j];
				offset = index >>> 8;
				index &= 0xFF;
				this.expandBuffer.replace(offset,
						offset + this.paramNames[index].length(), args[index]);
			}
			list[i + 1] = this.expandBuffer.toString();
		}
		list[this.bodyCount + 1] = "\0EXIT";
		return list;
	}

}
