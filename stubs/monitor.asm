; c80 stand-in monitor for the COMKIT 8060 / 8061 (the maker's ROM can't be had): it echoes on the
; TVD-02 what the serial keyboard sends, CR as CR LF. Nothing more, and no banner: text typed from the
; start (-INP) comes at once, and a key is taken from the start.
; monitor8060.asm / monitor8061.asm set BITUS, the microcycles of one bit (4 MHz: 1 microcycle = 1 us).
; Keyboard in:  sense B (status 20H): idle 1, start bit 0, 8 data bits LSB first, stop bit 1.
; TVD-02 out:   F0 (status 01H), the same frame inverted: F0 = 0 is idle, the start bit is F0 = 1.

RAM	EQU	3FF0H		; scratch in RAM on both boards (8060: 1000H-3FFFH, 8061: 1000H-7FFFH)
CHR	EQU	0		; the character being shifted (inverted, as on F0)
CNT	EQU	1		; bits left

; WAIT N: N microcycles, LDI and DLY together (DLY takes 13 + 2 * AC + 514 * disp; (N-23) % 514 < 512)
WAIT	MACRO	N
	LDI	((N)-23)%514/2
	DLY	((N)-23)/514
	ENDM

; CALL A: the subroutine at A through P3; it returns with XPPC P3
CALL	MACRO	A
	LDI	(A-1)&0FFH
	XPAL	P3
	LDI	(A-1)>>8
	XPAH	P3
	XPPC	P3
	ENDM

	ORG	0
	NOP			; the SC/MP fetches its first opcode from 0001
	LDI	RAM>>8
	XPAH	P2
	LDI	RAM&0FFH
	XPAL	P2		; P2: scratch
	LDI	0
	CAS			; F0 = 0: the line idles
ECHO:	CALL	GECO		; a key, echoed while it comes in
	LDE
	XRI	0DH
	JNZ	ECHO
	WAIT	BITUS		; after CR a whole stop bit, then LF
	LDI	0AH
	XAE
	CALL	PUTC
	JMP	ECHO

; PUTC: sends E on F0, one bit every BITUS microcycles
PUTC:	LDE
	XRI	0FFH
	ST	CHR(P2)		; F0 is inverted: shift out the complement
	LDI	9
	ST	CNT(P2)		; the start bit and 8 data bits
	LDI	1		; the start bit: F0 = 1
PBIT:	CAS
	WAIT	BITUS-110	; 110: the rest of the loop
	DLD	CNT(P2)
	JZ	PSTOP
	LD	CHR(P2)
	RRL			; CY = the next bit
	ST	CHR(P2)
	LDI	0
	ADI	0		; AC = CY
	JMP	PBIT
PSTOP:	WAIT	61		; as long as the way to PBIT
	LDI	0
	CAS			; the stop bit: F0 = 0
	WAIT	BITUS
	XPPC	P3

; GECO: waits for a character on sense B and echoes each bit on F0 as it is read; E = the character
GECO:	CSA
	ANI	20H
	JNZ	GECO		; wait for the start bit
	WAIT	BITUS/2-21	; to its middle
	CSA
	ANI	20H
	JNZ	GECO		; gone: not a start bit
	LDI	1
	CAS			; echo the start bit
	LDI	8
	ST	CNT(P2)
	WAIT	51		; as long as the way round GBIT
GBIT:	WAIT	BITUS-135	; to the middle of the next bit (135: the rest of the loop)
	CSA
	ANI	20H
	XRI	20H		; 20H when the bit is 0
	SR
	SR
	SR
	SR
	SR
	CAS			; echo it: F0 = 1 for a 0
	RRL			; CY = F0
	LD	CHR(P2)
	RRL
	ST	CHR(P2)
	DLD	CNT(P2)
	JNZ	GBIT
	WAIT	BITUS-93	; a bit after the last echo
	LDI	0
	CAS			; the stop bit
	LD	CHR(P2)
	XRI	0FFH		; the bits came in inverted
	XAE
	XPPC	P3

	END
