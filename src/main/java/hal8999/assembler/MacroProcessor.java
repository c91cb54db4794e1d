/*
 * Keeps the macro table and the state of the definition in progress. define checks the name and
 * parameters, records the macro even when they fail, marked invalid, and then throws the first
 * error. The new macro sits at index macroCount, past the counted entries, so addBodyLine appends
 * to it while matchesCall cannot find it yet. level rises once in define and once per body line,
 * and isBusy reports true while level exceeds macroCount. Names are passed through uniqueName in
 * both define and matchesCall so they agree.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

final class MacroProcessor {

	Macro[] macros;
	int macroCount;
	int level;

	String charMap;
	char[] codeChars;

	int[] counterStack;

	int matchIndex;
	int counterDepth;
	int uniqueCounter;
	int nextCounter;

	MacroProcessor(String charMap, char[] codeChars) {
		this.charMap = charMap;
		this.codeChars = codeChars;
		this.macros = new Macro[16];
		this.counterStack = new int[256];
		clear();
	}

	final void clear() {
		this.macroCount = 0;
		this.level = 0;
		this.counterDepth = 0;
		this.uniqueCounter = -1;
		this.nextCounter = 0;
	}

	final void define(String name, String[] params) throws CmuException {
		CmuException err = null;
		// A trailing colon is an error, but the stripped name is still used so the invalid macro
		// is recorded under it.
		if (name.endsWith(":")) {
			err = new CmuException("Invalid Macro Name");
			name = Assembler.stripColons(name);
		}
		if ((err == null) && (name.startsWith("."))) {
			err = new CmuException("Invalid Macro Name");
		}
		name = uniqueName(name);
		int varargs;
		try {
			int i = 0, j, len, varargPos = -1;
			if (params.length > 16)
				throw new CmuException("Too Many Parameters");
			String curName;
			for (i = 0, len = params.length; i < len; i++) {
				curName = params[i];
				// A leading '*' marks the variadic parameter and is removed in place; a second one
				// counts as a duplicate.
				if (curName.startsWith("*")) {
					if (varargPos != -1) {
						// restore the marker so indexOfVarargs still finds it
						params[varargPos] = new StringBuffer()
								.append("*").append(
										params[varargPos]).toString();
						throw new CmuException("Duplicate Parameter");
					}
					params[i] = curName = curName.substring(1);
					varargPos = i;
				}
				if (Symbols.isInvalidName(curName)) {
					if (varargPos != -1) {
						params[varargPos] = new StringBuffer()
								.append("*").append(
										params[varargPos]).toString();
					}
					throw new CmuException("Invalid Parameter");
				}
				for (j = i + 1; j < len; j++) {
					if (params[j].equals(curName)) {
						if (varargPos != -1) {
							params[varargPos] = new StringBuffer()
									.append("*").append(
											params[varargPos]).toString();
						}
						throw new CmuException("Duplicate Parameter");
					}
				}
			}
			varargs = varargPos;
		} catch (CmuException e) {
			varargs = Macro.indexOfVarargs(params);
			if (err == null)
				err = e;
		}
		int i, count = params.length;
		Macro curMacro;
		// Definitions clash only with the same name and overlapping arity; e.g. a fixed FOO(a, b)
		// clashes with another fixed two-parameter FOO or with any variadic FOO of at most two
		// parameters, but not with a fixed FOO(a).
		for (i = 0; i < this.macroCount; i++) {
			curMacro = this.macros[i];
			if (name.equals(curMacro.name)
					&& (((varargs != -1) && (curMacro.varargIndex != -1))
							|| ((varargs != -1)
									&& (curMacro.varargIndex == -1) && (count <= curMacro.paramNames.length))
							|| ((varargs == -1)
									&& (curMacro.varargIndex != -1) && (count >= curMacro.paramNames.length)) || ((varargs == -1)
							&& (curMacro.varargIndex == -1) && (count == curMacro.paramNames.length)))) {
				if (err == null)
					err = new CmuException("Redefined Macro");
				break;
			}
		}
		this.level++;
		addMacro(new Macro(name, params, varargs,
				(err != null)), err);
	}

	final void addMacro(Macro macro, CmuException err) throws CmuException {
		// Capacity doubles when full, since the store at macroCount needs one free slot.
		if (this.macroCount == this.macros.length) {
			Macro[] array = this.macros;
			this.macros = new Macro[this.macros.length
					+ this.macros.length];
			System.arraycopy(array, 0, this.macros, 0, array.length);
		}
		this.macros[this.macroCount] = macro;
		// Throwing after the store leaves an invalid macro in place for the following body lines.
		if (err != null)
			throw err;
	}

	final void addBodyLine(String line) {
		this.level++;
		this.macros[this.macroCount].add(line);
	}

	final boolean isBusy() {
		return (this.level > this.macroCount);
	}

	final boolean matchesCall(String name, String line, int i) {
		if (name.endsWith(":"))
			return false;
		name = uniqueName(name);
		int count = Assembler.countOperands(line, i), j;
		Macro curMacro;
		for (j = 0; j < this.macroCount; j++) {
			curMacro = this.macros[j];
			if (name.equals(curMacro.name)
					&& ((count == curMacro.paramNames.length) || ((curMacro.varargIndex != -1) && (count > curMacro.paramNames.length)))) {
				this.matchIndex = j;
				return true;
			}
		}
		return false;
	}

	// inserts the current counter after the first '#' while a counter is active
	final String uniqueName(String name) {
		int index;
		if (this.counterDepth > 0) {
			index = name.indexOf('#');
			if (index >= 0) {
				name = new StringBuffer().append(
						name.substring(0, index + 1)).append(
						Log.formatNumber(this.uniqueCounter, 2))
						.append(name.substring(index + 1)).toString();
			}
		}
		return name;
	}

}
