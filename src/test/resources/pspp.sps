* Makes pspp.sav, a file of another program that /tojson reads in SpssServiceTest: pspp pspp.sps.
DATA LIST LIST /q1 q2 q3 (F1.0) city (A8) s (A8) t (A12) gewichtung (F1.0).
BEGIN DATA
1 0 1 Bonn abcdefgh 12345678 1
0 1 1 Köln x n/a 2
END DATA.
DATAFILE ATTRIBUTE ATTRIBUTE=Origin('pspp made') Tags[1]('x') Tags[2]('y').
VARIABLE ATTRIBUTE VARIABLES=q1 ATTRIBUTE=Question('Do you?').
VARIABLE ROLE /TARGET q1 /PARTITION q3.
VARIABLE ALIGNMENT q1 (LEFT) city (CENTER).
VALUE LABELS t '12345678' 'acht' 'n/a' 'keine'.
MISSING VALUES s ('abcdefgh') t ('12345678', 'n/a', 'none').
MRSETS /MDGROUP NAME=$qs VARIABLES=q1 q2 q3 VALUE=1 LABEL='Fragen'.
WEIGHT BY gewichtung.
SAVE OUTFILE='pspp.sav'.
