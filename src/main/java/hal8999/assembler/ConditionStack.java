/*
 * Tracks nested conditional-assembly blocks as one state per nesting level: 0 for an active
 * branch, 1 for an else branch, 2 after a false condition and 3 for a block inside an inactive
 * one; states above 1 are inactive.
 */
package hal8999.assembler;

import hal8999.util.Log;

final class ConditionStack {

	int level;

	private int[] condStack = new int[16];
	boolean skipping;
	boolean closed;

	ConditionStack() {
		clear();
	}

	final void clear() {
		this.level = 0;
		this.closed = false;
		this.skipping = false;
		this.condStack[this.level] = 0;
	}

	final boolean pushCondition() {
		// The array grows before the new level is written, so condStack[level] stays in range at
		// any depth.
		if (++this.level == this.condStack.length)
			this.condStack = Log.growIntArray(
					this.condStack, this.condStack.length);
		int prev = this.condStack[level - 1];
		// a block nested inside an inactive block is skipped entirely
		if (prev < 2)
			this.condStack[this.level] = 0;
		else
			this.condStack[this.level] = 3;
		return isInactive();
	}

	final boolean isAtTopLevel() {
		return (this.level == 0);
	}

	final boolean isTrueBranch() {
		return ((this.condStack[this.level] == 0));
	}

	final boolean isElseBranch() {
		return ((this.condStack[this.level] == 1));
	}

	final boolean isSkippedBranch() {
		return ((this.condStack[this.level] == 3));
	}

	final boolean isInactive() {
		return (this.condStack[this.level] > 1);
	}

	final void setCondition(boolean cond) {
		this.condStack[this.level] = (cond) ? (0) : (2);
	}

	final void setState(int state) {
		this.condStack[this.level] = state;
	}

}
