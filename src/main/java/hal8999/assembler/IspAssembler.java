/*
 * Adapts the base Assembler to a CPU whose mnemonics are turned into an instruction id by
 * findInstruction. In assembleInstruction, that id leads either to one fixed value passed to
 * emitBytes or to a table of operand forms passed to matchForms. classifyOperand gives each
 * operand text a mode code that those tables list: a bare pointer register P1 to P3, a
 * displacement before (P1) to (P3) with an optional @ prefix, or any other expression. The byte
 * hooks split a 16-bit value into a high byte marked " h" and a low byte marked " l" for listings.
 */
package hal8999.assembler;

import hal8999.util.CmuException;

import java.io.IOException;

public final class IspAssembler extends Assembler {

	/**
	 * Rows hold a value, 0 and a mode code from classifyOperand; here rows one to three take the
	 * codes for bare P1, P2 and P3 (257, 258, 259), and the last row has no mode code.
	 */
	private static final int[][] opGroup48 = { { 49, 0, 257 },
			{ 50, 0, 258 }, { 51, 0, 259 }, { 48, 0 } };
	private static final int[][] opGroup52 = { { 53, 0, 257 },
			{ 54, 0, 258 }, { 55, 0, 259 }, { 52, 0 } };
	private static final int[][] opGroup60 = { { 61, 0, 257 },
			{ 62, 0, 258 }, { 63, 0, 259 }, { 60, 0 } };
	/**
	 * One-row tables hold mode 196608, which is not one of the constants classifyOperand returns
	 * itself.
	 */
	private static final int[][] opGroup143 = { { 143, 0, 196608 } };
	/**
	 * Four-row groups pair successive values with mode 327680 and then with the codes
	 * classifyOperand returns for disp(P1), disp(P2) and disp(P3).
	 */
	private static final int[][] opGroup144 = { { 144, 0, 327680 },
			{ 145, 0, 3211264 }, { 146, 0, 3276800 }, { 147, 0, 3342336 } };
	private static final int[][] opGroup148 = { { 148, 0, 327680 },
			{ 149, 0, 3211264 }, { 150, 0, 3276800 }, { 151, 0, 3342336 } };
	private static final int[][] opGroup152 = { { 152, 0, 327680 },
			{ 153, 0, 3211264 }, { 154, 0, 3276800 }, { 155, 0, 3342336 } };
	private static final int[][] opGroup156 = { { 156, 0, 327680 },
			{ 157, 0, 3211264 }, { 158, 0, 3276800 }, { 159, 0, 3342336 } };
	/**
	 * These groups start with mode 3145728 rather than 327680, followed by the same three disp(Pn)
	 * codes.
	 */
	private static final int[][] opGroup168 = { { 168, 0, 3145728 },
			{ 169, 0, 3211264 }, { 170, 0, 3276800 }, { 171, 0, 3342336 } };
	private static final int[][] opGroup184 = { { 184, 0, 3145728 },
			{ 185, 0, 3211264 }, { 186, 0, 3276800 }, { 187, 0, 3342336 } };
	private static final int[][] opGroup192 = { { 192, 0, 3145728 },
			{ 193, 0, 3211264 }, { 194, 0, 3276800 }, { 195, 0, 3342336 },
			{ 197, 0, 3473408 }, { 198, 0, 3538944 }, { 199, 0, 3604480 } };
	private static final int[][] opGroup196 = { { 196, 0, 196608 } };
	private static final int[][] opGroup200 = { { 200, 0, 3145728 },
			{ 201, 0, 3211264 }, { 202, 0, 3276800 }, { 203, 0, 3342336 },
			{ 205, 0, 3473408 }, { 206, 0, 3538944 }, { 207, 0, 3604480 } };
	private static final int[][] opGroup208 = { { 208, 0, 3145728 },
			{ 209, 0, 3211264 }, { 210, 0, 3276800 }, { 211, 0, 3342336 },
			{ 213, 0, 3473408 }, { 214, 0, 3538944 }, { 215, 0, 3604480 } };
	private static final int[][] opGroup212 = { { 212, 0, 196608 } };
	private static final int[][] opGroup216 = { { 216, 0, 3145728 },
			{ 217, 0, 3211264 }, { 218, 0, 3276800 }, { 219, 0, 3342336 },
			{ 221, 0, 3473408 }, { 222, 0, 3538944 }, { 223, 0, 3604480 } };
	private static final int[][] opGroup220 = { { 220, 0, 196608 } };
	private static final int[][] opGroup224 = { { 224, 0, 3145728 },
			{ 225, 0, 3211264 }, { 226, 0, 3276800 }, { 227, 0, 3342336 },
			{ 229, 0, 3473408 }, { 230, 0, 3538944 }, { 231, 0, 3604480 } };
	private static final int[][] opGroup228 = { { 228, 0, 196608 } };
	private static final int[][] opGroup232 = { { 232, 0, 3145728 },
			{ 233, 0, 3211264 }, { 234, 0, 3276800 }, { 235, 0, 3342336 },
			{ 237, 0, 3473408 }, { 238, 0, 3538944 }, { 239, 0, 3604480 } };
	private static final int[][] opGroup236 = { { 236, 0, 196608 } };
	private static final int[][] opGroup240 = { { 240, 0, 3145728 },
			{ 241, 0, 3211264 }, { 242, 0, 3276800 }, { 243, 0, 3342336 },
			{ 245, 0, 3473408 }, { 246, 0, 3538944 }, { 247, 0, 3604480 } };
	private static final int[][] opGroup244 = { { 244, 0, 196608 } };
	private static final int[][] opGroup248 = { { 248, 0, 3145728 },
			{ 249, 0, 3211264 }, { 250, 0, 3276800 }, { 251, 0, 3342336 },
			{ 253, 0, 3473408 }, { 254, 0, 3538944 }, { 255, 0, 3604480 } };
	private static final int[][] opGroup252 = { { 252, 0, 196608 } };

	@Override
	public final String[] getVersionInfo() {
		// Copies the base list and appends one line for this instruction set, keeping the base
		// lines first.
		String[] msgs = super.getVersionInfo();
		String[] list = new String[msgs.length + 1];
		for (int i = 0; i < msgs.length; i++)
			list[i] = msgs[i];
		list[msgs.length] = " + INS80?0(ISP-8A/?00)  : Rev.1";
		return list;
	}

	@Override
	protected final String firstByteMark(boolean dataListing) {
		return " h";
	}

	@Override
	protected final int firstByte(int value) {
		// The high byte of the low 16 bits; e.g. 0x1234 gives 0x12 here and 0x34 from secondByte.
		return ((value >>> 8) & 0xFF);
	}

	@Override
	protected final String secondByteMark(boolean dataListing) {
		return " l";
	}

	@Override
	protected final int secondByte(int value) {
		return (value & 0xFF);
	}

	@Override
	protected final boolean assembleInstruction(int instructionId) throws CmuException,
			IOException {
		// Ids are those findInstruction returns; ids 0-13 and 17-23 use no operand table and emit
		// one fixed value, the rest go to matchForms, and an unknown id returns false.
		switch (instructionId) {
		case 0:
			return emitBytes(0);
		case 1:
			return emitBytes(1);
		case 2:
			return emitBytes(2);
		case 3:
			return emitBytes(3);
		case 4:
			return emitBytes(4);
		case 5:
			return emitBytes(5);
		case 6:
			return emitBytes(6);
		case 7:
			return emitBytes(7);
		case 8:
			return emitBytes(8);
		case 9:
			return emitBytes(25);
		case 10:
			return emitBytes(28);
		case 11:
			return emitBytes(29);
		case 12:
			return emitBytes(30);
		case 13:
			return emitBytes(31);
		case 14:
			return matchForms(opGroup48);
		case 15:
			return matchForms(opGroup52);
		case 16:
			return matchForms(opGroup60);
		case 17:
			return emitBytes(64);
		case 18:
			return emitBytes(80);
		case 19:
			return emitBytes(88);
		case 20:
			return emitBytes(96);
		case 21:
			return emitBytes(104);
		case 22:
			return emitBytes(112);
		case 23:
			return emitBytes(120);
		case 24:
			return matchForms(opGroup143);
		case 25:
			return matchForms(opGroup144);
		case 26:
			return matchForms(opGroup148);
		case 27:
			return matchForms(opGroup152);
		case 28:
			return matchForms(opGroup156);
		case 29:
			return matchForms(opGroup168);
		case 30:
			return matchForms(opGroup184);
		case 31:
			return matchForms(opGroup192);
		case 32:
			return matchForms(opGroup196);
		case 33:
			return matchForms(opGroup200);
		case 34:
			return matchForms(opGroup208);
		case 35:
			return matchForms(opGroup212);
		case 36:
			return matchForms(opGroup216);
		case 37:
			return matchForms(opGroup220);
		case 38:
			return matchForms(opGroup224);
		case 39:
			return matchForms(opGroup228);
		case 40:
			return matchForms(opGroup232);
		case 41:
			return matchForms(opGroup236);
		case 42:
			return matchForms(opGroup240);
		case 43:
			return matchForms(opGroup244);
		case 44:
			return matchForms(opGroup248);
		case 45:
			return matchForms(opGroup252);
		}
		return false;
	}

	@Override
	protected final int findInstruction(String mnemonic) {
		// Comparison uses equals, so case must match exactly; the order mirrors the case numbers
		// in assembleInstruction, and -1 means the mnemonic is not in this set.
		if (mnemonic.equals("HALT"))
			return 0;
		else if (mnemonic.equals("XAE"))
			return 1;
		else if (mnemonic.equals("CCL"))
			return 2;
		else if (mnemonic.equals("SCL"))
			return 3;
		else if (mnemonic.equals("DINT"))
			return 4;
		else if (mnemonic.equals("IEN"))
			return 5;
		else if (mnemonic.equals("CSA"))
			return 6;
		else if (mnemonic.equals("CAS"))
			return 7;
		else if (mnemonic.equals("NOP"))
			return 8;
		else if (mnemonic.equals("SIO"))
			return 9;
		else if (mnemonic.equals("SR"))
			return 10;
		else if (mnemonic.equals("SRL"))
			return 11;
		else if (mnemonic.equals("RR"))
			return 12;
		else if (mnemonic.equals("RRL"))
			return 13;
		else if (mnemonic.equals("XPAL"))
			return 14;
		else if (mnemonic.equals("XPAH"))
			return 15;
		else if (mnemonic.equals("XPPC"))
			return 16;
		else if (mnemonic.equals("LDE"))
			return 17;
		else if (mnemonic.equals("ANE"))
			return 18;
		else if (mnemonic.equals("ORE"))
			return 19;
		else if (mnemonic.equals("XRE"))
			return 20;
		else if (mnemonic.equals("DAE"))
			return 21;
		else if (mnemonic.equals("ADE"))
			return 22;
		else if (mnemonic.equals("CAE"))
			return 23;
		else if (mnemonic.equals("DLY"))
			return 24;
		else if (mnemonic.equals("JMP"))
			return 25;
		else if (mnemonic.equals("JP"))
			return 26;
		else if (mnemonic.equals("JZ"))
			return 27;
		else if (mnemonic.equals("JNZ"))
			return 28;
		else if (mnemonic.equals("ILD"))
			return 29;
		else if (mnemonic.equals("DLD"))
			return 30;
		else if (mnemonic.equals("LD"))
			return 31;
		else if (mnemonic.equals("LDI"))
			return 32;
		else if (mnemonic.equals("ST"))
			return 33;
		else if (mnemonic.equals("AND"))
			return 34;
		else if (mnemonic.equals("ANI"))
			return 35;
		else if (mnemonic.equals("OR"))
			return 36;
		else if (mnemonic.equals("ORI"))
			return 37;
		else if (mnemonic.equals("XOR"))
			return 38;
		else if (mnemonic.equals("XRI"))
			return 39;
		else if (mnemonic.equals("DAD"))
			return 40;
		else if (mnemonic.equals("DAI"))
			return 41;
		else if (mnemonic.equals("ADD"))
			return 42;
		else if (mnemonic.equals("ADI"))
			return 43;
		else if (mnemonic.equals("CAD"))
			return 44;
		else if (mnemonic.equals("CAI"))
			return 45;
		return -1;
	}

	@Override
	protected final int classifyOperand(String operand) throws CmuException {
		// compare case-insensitively but keep the expression's original case
		String upper = operand.toUpperCase();
		String str;
		int mode;
		// Bare register names return their mode directly with no evaluation.
		if (upper.equals("P1")) {
			return 257;
		} else if (upper.equals("P2")) {
			return 258;
		} else if (upper.equals("P3")) {
			return 259;
		} else if (upper.endsWith("(P1)")) {
			if (upper.startsWith("@")) {
				mode = 3473408;
				str = operand.substring(1, upper.length() - 4);
			} else {
				mode = 3211264;
				str = operand.substring(0, upper.length() - 4);
			}
		} else if (upper.endsWith("(P2)")) {
			if (upper.startsWith("@")) {
				mode = 3538944;
				str = operand.substring(1, upper.length() - 4);
			} else {
				mode = 3276800;
				str = operand.substring(0, upper.length() - 4);
			}
		} else if (upper.endsWith("(P3)")) {
			if (upper.startsWith("@")) {
				mode = 3604480;
				str = operand.substring(1, upper.length() - 4);
			} else {
				mode = 3342336;
				str = operand.substring(0, upper.length() - 4);
			}
		} else {
			// Anything without a register suffix, such as "LOOP+1", gets 65536 and is not
			// evaluated here.
			return 65536;
		}
		// An empty displacement, as in "(P3)" or "@(P1)", returns the bare mode; otherwise
		// evalOperand receives the text and the mode.
		if (str.length() == 0)
			return mode;
		else
			return evalOperand(str, mode);
	}

}
