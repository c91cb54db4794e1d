; c80 stand-in for the COMKIT 8062 'ORANGE' ROM (the maker's can't be had): it clears the screen,
; shows a prompt, then shows each key typed on the keyboard matrix and sends it to the printer.
; Screen: 54 bands of 32 bytes from 4000H, 4 raster lines each; a code 80H + c shows 4 rows of the
; glyph c, so a text row is 3 bands (96 bytes) with the same code in each. Band 0, band 53 and the
; outer halves of columns 0 and 31 are not shown: the text uses rows 1-17 and columns 1-30.
; Keyboard: a row select written to 1C00H (bit i = 0 selects row i), the columns read back (0 = down).
; Printer: the byte last written to 1C00H is latched; F2 strobes it (CAS 04H, then 00H).

SCREEN	EQU	4000H
KEYS	EQU	1C00H
VARS	EQU	4700H		; RAM after the screen
LINL	EQU	0		; the cursor's text row (address of its column 0)
LINH	EQU	1
COL	EQU	2		; the cursor column 1-30
ROW	EQU	3		; the cursor row 1-17
CNT	EQU	4		; loop counters
CNT2	EQU	5
SEL	EQU	6		; row select
CODE	EQU	7		; 20H + 8 * row + bit
SAVL	EQU	8		; the caller's P1 in PUTCH
SAVH	EQU	9

; CALL A: the subroutine at A through P3; it returns with XPPC P3
CALL	MACRO	A
	LDI	(A-1)&0FFH
	XPAL	P3
	LDI	(A-1)>>8
	XPAH	P3
	XPPC	P3
	ENDM

; STROBE: the byte in AC to the printer
STROBE	MACRO
	ST	0(P1)
	LDI	04H
	CAS
	LDI	00H
	CAS
	ENDM

	ORG	0
	NOP			; the SC/MP fetches its first opcode from 0001
	LDI	VARS>>8
	XPAH	P2
	LDI	VARS&0FFH
	XPAL	P2		; P2: the variables
	LDI	0
	CAS			; F2 = 0: no strobe
	LDI	SCREEN>>8
	XPAH	P1
	LDI	SCREEN&0FFH
	XPAL	P1
	LDI	0C0H
	ST	CNT(P2)
	LDI	7
	ST	CNT2(P2)	; 0C0H + 6 * 100H = 54 * 32 bytes
CLS:	LDI	0A0H		; a space
	ST	@1(P1)
	DLD	CNT(P2)
	JNZ	CLS
	DLD	CNT2(P2)
	JNZ	CLS
	LDI	(SCREEN+96)&0FFH
	ST	LINL(P2)
	LDI	(SCREEN+96)>>8
	ST	LINH(P2)
	LDI	1
	ST	COL(P2)
	ST	ROW(P2)
	LDI	MSG>>8
	XPAH	P1
	LDI	MSG&0FFH
	XPAL	P1
PROMPT:	LD	@1(P1)
	JZ	KEYUP
	XAE
	CALL	PUTCH
	JMP	PROMPT

KEYUP:	CALL	SCAN		; wait until every key is up
	JNZ	KEYUP
KEYDN:	CALL	SCAN		; then for a key: E = its code
	JZ	KEYDN
	LDI	0FEH
	ST	0(P1)
	LD	0(P1)		; row 0: bit 7 SHIFT, bit 6 KANA, bit 5 CTRL (0 = down)
	ANI	20H
	JZ	KEYUP		; keys with CTRL are not shown
	LDE
	XRI	24H
	JNZ	SHIFT
	LDI	0DH		; row 0 bit 4: RETURN
	XAE
	JMP	PUT
SHIFT:	LD	0(P1)
	ANI	80H
	JNZ	PUT		; no SHIFT
	LDE
	SCL
	CAI	4BH
	JP	KP		; K and on
	LDE
	ANI	40H
	JNZ	PUT		; A-J: no shifted meaning
	LDE
	XRI	20H
	JZ	PUT		; SPACE
	JMP	FLIP		; 1-9 : ; , - . /
KP:	SCL
	CAI	6
	JP	PUT		; Q-Z: no shifted meaning
FLIP:	LDE
	XRI	10H		; SHIFT flips bit 4: 1 !, : *, ; +, , <, / ?, K [, N ^, P @
	XAE
PUT:	CALL	PUTCH		; on the screen
	LDE
	STROBE			; and to the printer
	LDE
	XRI	0DH
	JNZ	KEYUP
	LDI	0AH		; CR LF ends a printed line
	STROBE
	JMP	KEYUP

MSG:	DB	'C80 STAND-IN MONITOR',0DH,'> ',0

; SCAN: rows 7 to 0 of the matrix; AC = 0 when no key is down, else AC = E = 20H + 8 * row + bit
; (SPACE 20H, RETURN 24H, , - . / 2CH-2FH, 0-9 : ; 30H-3BH, A-Z 41H-5AH). P1 is left at KEYS.
SCAN:	LDI	KEYS>>8
	XPAH	P1
	LDI	KEYS&0FFH
	XPAL	P1
	LDI	7FH
	ST	SEL(P2)		; row 7 first
	LDI	58H
	ST	CODE(P2)
SROW:	LD	SEL(P2)
	ST	0(P1)
	LD	0(P1)
	XRI	0FFH		; 1 = down
	XAE
	LD	CODE(P2)
	XRI	20H
	JNZ	SBITS
	LDE
	ANI	1FH		; row 0: SHIFT, KANA and CTRL are no keys
	XAE
SBITS:	LDE
	JNZ	SBIT
	LD	SEL(P2)
	RR
	ST	SEL(P2)		; the next row
	LD	CODE(P2)
	SCL
	CAI	8
	ST	CODE(P2)
	XRI	18H
	JNZ	SROW
	XPPC	P3		; no key
SBIT:	XAE			; E = the bits down, the lowest first
	LDE
	ANI	1
	JNZ	SGOT
	ILD	CODE(P2)
	LDE
	SR
	JMP	SBIT
SGOT:	LD	CODE(P2)
	XAE
	LDE
	XPPC	P3

; PUTCH: E on the screen at the cursor, CR as a new line; the screen scrolls at the bottom. Keeps P1, E
PUTCH:	XPAL	P1
	ST	SAVL(P2)
	XPAH	P1
	ST	SAVH(P2)
	LDE
	XRI	0DH
	JZ	NEWL
	LD	LINL(P2)
	CCL
	ADD	COL(P2)
	XPAL	P1
	LD	LINH(P2)
	ADI	0
	XPAH	P1		; P1: the cursor in the row's first band
	LDE
	ORI	80H
	ST	0(P1)
	ST	32(P1)
	ST	64(P1)		; the glyph in all three bands
	ILD	COL(P2)
	XRI	31
	JNZ	PDONE
NEWL:	LDI	1
	ST	COL(P2)
	LD	ROW(P2)
	XRI	17
	JZ	SCROLL
	ILD	ROW(P2)
	LD	LINL(P2)
	CCL
	ADI	96
	ST	LINL(P2)
	LD	LINH(P2)
	ADI	0
	ST	LINH(P2)
	JMP	PDONE
SCROLL:	LDI	(SCREEN+96)>>8
	XPAH	P1
	LDI	(SCREEN+96)&0FFH
	XPAL	P1
	LDI	0
	ST	CNT(P2)
	LDI	6
	ST	CNT2(P2)	; rows 2-17 up to rows 1-16: 6 * 100H bytes
SCR:	LD	96(P1)
	ST	@1(P1)
	DLD	CNT(P2)
	JNZ	SCR
	DLD	CNT2(P2)
	JNZ	SCR
	LDI	96
	ST	CNT(P2)		; and row 17 blank
CLR:	LDI	0A0H
	ST	@1(P1)
	DLD	CNT(P2)
	JNZ	CLR
PDONE:	LD	SAVL(P2)
	XPAL	P1
	LD	SAVH(P2)
	XPAH	P1
	XPPC	P3

	END
