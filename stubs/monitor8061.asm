; c80 stand-in for the COMKIT 8061 ROM: the monitor of monitor.asm at 300 baud

BITUS	EQU	3333		; 1000000 / 300 microcycles a bit
	INCLUDE	'monitor.asm'
