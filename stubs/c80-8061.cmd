// c80 with the stand-ins: COMKIT 8061, TVD-02 terminal (300 baud)
R_81	stubs/monitor8061.rom	64
FONT	stubs/font.fon	64
ENHANCE	0
-KEY	./keyboard/default.key
