/*
 * Holds a one-expression function macro: the last element of params is the body and the others are
 * parameter names. The constructor scans the body once and records where each parameter token
 * starts; expand copies the body and swaps in the call's arguments at those positions. A macro
 * built as invalid keeps no scan data and throws when expanded.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

final class FunctionMacro {

	private String name;
	private String[] params;
	private boolean invalid;

	// each entry packs a parameter's offset in the body (upper bits) and its index (low byte)
	private int[] argRefs;
	private StringBuffer buffer;

	FunctionMacro(String name, String[] params, boolean invalid) {
		this.name = name;
		this.params = params;
		this.invalid = invalid;
		if (invalid)
			return;
		int[] tmp = new int[16];
		this.buffer = new StringBuffer();
		String body = params[params.length - 1];
		String str;
		int i = 0, j, k, count = 0, offset, len = body.length();
		while (i < len) {
			i = Assembler.skipChars(body, i, len, " \t,()~!*/%+-&^|<>=?:");
			j = Assembler.findOperandEnd(body, i, len, " \t,;()~!*/%+-&^|<>=?:");
			if (j == i)
				break;
			// A token with matching quotes at both ends is compared without them and its offset
			// moves past the opening quote, so 'x' matches parameter x and the quotes survive
			// expansion.
			if ((j - i <= 1)
					|| (((body.charAt(i) != '\'') || (body.charAt(j - 1) != '\'')) && ((body
							.charAt(i) != '\"') || (body.charAt(j - 1) != '\"'))))
				str = body.substring(i, j);
			else
				str = body.substring(++i, j - 1);
			offset = i;
			for (k = 0; k < params.length - 1; k++)
				if (str.equals(params[k])) {
					if (count == tmp.length)
						tmp = Log.growIntArray(tmp, tmp.length);
					tmp[count++] = offset << 8 | k;
					break;
				}
			i = j;
		}
		this.argRefs = new int[count];
		System.arraycopy(tmp, 0, this.argRefs, 0, count);
	}

	final boolean match(String name, int count) {
		// The arity must equal the parameter count exactly; the body element is not counted.
		if ((name.equals(this.name)) && (count == params.length - 1))
			return true;
		return false;
	}

	final String expand(String[] args) throws CmuException {
		if (this.invalid)
			throw new CmuException("Invalid Function");
		int i, offset, index;
		this.buffer.delete(0, this.buffer.length());
		this.buffer.append(this.params[this.params.length - 1]);
		// replace from the end so earlier offsets stay valid
		for (i = this.argRefs.length - 1; i >= 0; i--) {
			index = this.argRefs[i];
			offset = index >>> 8;
			index &= 0xFF;
			this.buffer.replace(offset, offset + this.params[index].length(), args[index]);
		}
		return this.buffer.toString();
	}

}
