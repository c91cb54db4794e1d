// c80 with the stand-ins: COMKIT 8060, TVD-02 terminal (110 baud)
R_80	stubs/monitor8060.rom	64
FONT	stubs/font.fon	64
ENHANCE	0
-KEY	./keyboard/default.key
