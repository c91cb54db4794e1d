; c80 stand-in for the COMKIT 8062 'ORANGE' ROM (the maker's can't be had): it clears the screen,
; shows a prompt, then shows each key typed on the keyboard matrix and sends it to the printer.
; CTRL+P plays the tape (SIO) onto the screen; CTRL+R records the line typed so far (HALT).
; Screen: 54 bands of 32 bytes from 4000H, 4 raster lines each; a code 80H + c shows 4 rows of the
; glyph c, so a text row is 3 bands (96 bytes) with the same code in each. Band 0, band 53 and the
; outer halves of columns 0 and 31 are not shown: the text uses rows 1-17 and columns 1-30.
; Keyboard: a row select written to 1C00H (bit i = 0 selects row i), the columns read back (0 = down).
; Printer: the byte last written to 1C00H is latched; F2 strobes it (CAS 04H, then 00H).
; Tape: SIO runs the motor and plays: it shifts into AC bit 7 a 1 when the tone had an edge since the
; last SIO, and sense A is then the tone of the half-wave that edge ended (1: a 1). HALT runs it and
; records: from one HALT to the next is a half-wave, a 0 when longer than 0.8 ms, else a 1. A bit is
; 8 half-waves; a byte the start bit 0, 8 data bits from the lowest, stop bits 1. The motor stops
; 10 ms after the last SIO or HALT.

SCREEN	EQU	4000H
KEYS	EQU	1C00H
VARS	EQU	4700H		; RAM after the screen
TAPE	EQU	5000H		; the text played from the tape
LINE	EQU	6000H		; the line typed so far
MS	EQU	895		; microcycles in 1 ms (3.58 MHz / 4)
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
PTRL	EQU	10		; the end of the line typed so far
PTRH	EQU	11
CHR	EQU	12		; the byte on the tape
BITS	EQU	13		; its bits left

; CALL A: the subroutine at A through P3; it returns with XPPC P3
CALL	MACRO	A
	LDI	(A-1)&0FFH
	XPAL	P3
	LDI	(A-1)>>8
	XPAH	P3
	XPPC	P3
	ENDM

; WAIT N: N microcycles, LDI and DLY together (DLY takes 13 + 2 * AC + 514 * disp; (N-23) % 514 < 512)
WAIT	MACRO	N
	LDI	((N)-23)%514/2
	DLY	((N)-23)/514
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
	LDI	LINE&0FFH
	ST	PTRL(P2)
	LDI	LINE>>8
	ST	PTRH(P2)	; the line typed so far: empty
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
	JZ	CTRL		; keys with CTRL are not shown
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
	JZ	PCR
	LD	PTRL(P2)
	XPAL	P1
	LD	PTRH(P2)
	XPAH	P1
	LDE
	ST	@1(P1)		; and into the line
	XPAL	P1
	ST	PTRL(P2)
	XPAH	P1
	ST	PTRH(P2)
	JMP	KEYUP
PCR:	LDI	0AH		; CR LF ends a printed line
	STROBE
	LDI	LINE&0FFH
	ST	PTRL(P2)
	LDI	LINE>>8
	ST	PTRH(P2)	; and a new line starts empty
	JMP	AGAIN
CTRL:	LDE
	XRI	50H
	JZ	PLAY		; CTRL+P
	XRI	02H
	JNZ	AGAIN		; other keys with CTRL do nothing

; CTRL+R: the line typed so far and CR LF through HALT (PUTB)
	LD	PTRL(P2)
	XPAL	P1
	LD	PTRH(P2)
	XPAH	P1
	LDI	0DH
	ST	@1(P1)
	LDI	0AH
	ST	@1(P1)
	LDI	0
	ST	0(P1)		; the line ends in CR LF 0
	LDI	LINE>>8
	XPAH	P1
	LDI	LINE&0FFH
	XPAL	P1
	CALL	MARK		; a 1 first: the recorder starts afresh
RNEXT:	LD	@1(P1)
	JZ	REND
	XAE
	CALL	PUTB
	JMP	RNEXT
REND:	HALT			; ends the last half-wave
AGAIN:	CALL	KEYUP		; (a jump, further than JMP reaches)

; CTRL+P: the bytes played from the tape into TAPE until it falls silent, then onto the screen
PLAY:	LDI	TAPE>>8
	XPAH	P1
	LDI	TAPE&0FFH
	XPAL	P1
PHUNT:	CALL	EDGE		; a half-wave of 1 (the lead-in or a stop bit)
	JZ	PHUNT
PSTART:	CALL	EDGE		; then one of 0: the start bit
	JNZ	PSTART
	LDI	8
	ST	BITS(P2)
	LDI	12		; the middle of the first data bit
PSKIP:	ST	CNT2(P2)
PWAIT:	CALL	EDGE
	XAE
	DLD	CNT2(P2)
	JNZ	PWAIT
	LDE
	ADI	0F0H		; CY = 1 for 10H: the bit
	LD	CHR(P2)
	RRL
	ST	CHR(P2)
	DLD	BITS(P2)
	JZ	PBYTE
	LDI	8		; the middle of the next bit
	JMP	PSKIP
PBYTE:	LD	CHR(P2)
	ST	@1(P1)
	JMP	PHUNT
PEND:	LDI	0		; (from EDGE)
	ST	0(P1)		; the text ends in a 0
	LDI	TAPE>>8
	XPAH	P1
	LDI	TAPE&0FFH
	XPAL	P1
SHOW:	LD	@1(P1)
	JZ	SDONE
	XAE
	LDE
	XRI	0DH
	JZ	SHOW		; CR is not shown: LF starts a new line
	XRI	07H		; LF?
	JNZ	SPUT
	LDI	0DH		; as CR: a new line
	XAE
SPUT:	CALL	PUTCH
	JMP	SHOW
SDONE:	JMP	AGAIN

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

; EDGE: waits for the end of a half-wave on the tape; AC = its tone, 10H for a 1, 0 for a 0.
; None for 256 polls (17 ms): the tape is silent, and the text played goes on the screen (PEND)
EDGE:	LDI	0
	ST	CNT(P2)
ELOOP:	LDI	0
	SIO			; AC bit 7 = an edge
	JP	ENONE
	CSA
	ANI	10H		; sense A
	XPPC	P3
ENONE:	DLD	CNT(P2)
	JNZ	ELOOP
	CALL	PEND		; (a jump)

; PUTB: E through HALT as a byte, MARK a lone 1. A 0 has half-waves of 1 ms, a 1 of 0.4 ms: the work
; between two bytes, added to the last half-wave of the stop bit, still leaves it below 0.8 ms
PUTB:	LDE
	ST	CHR(P2)
	LDI	10
	CCL			; the start bit
	JMP	PFRM
MARK:	LDI	1
	SCL
PFRM:	ST	BITS(P2)
PBIT:	LDI	8
	ST	CNT2(P2)
PHALF:	HALT			; ends a half-wave
	CSA			; bit 7: CY, the bit
	JP	PLONG
	WAIT	MS*2/5-66	; 66: the rest of the loop
	JMP	PNEXT
PLONG:	WAIT	MS-57		; 57: the rest of the loop
PNEXT:	DLD	CNT2(P2)
	JNZ	PHALF
	SCL			; 1s after the data bits: the stop bit
	LD	CHR(P2)
	RRL			; CY = the next bit
	ST	CHR(P2)
	DLD	BITS(P2)
	JNZ	PBIT
	XPPC	P3

	END
