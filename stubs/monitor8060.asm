; c80 stand-in for the COMKIT 8060 ROM: the monitor of monitor.asm at 110 baud

BITUS	EQU	9091		; 1000000 / 110 microcycles a bit
	INCLUDE	'monitor.asm'
