// c80 with the stand-ins: COMKIT 8062 ORANGE
R_82	stubs/monitor8062.rom	64
FONT	stubs/font.fon	64
-KEY	./keyboard/default.key
