* Makes pspp.sav, a file of another program that /tojson reads in SpssServiceTest: pspp pspp.sps.
DATA LIST LIST /q1 q2 q3 (F1.0) city (A8).
BEGIN DATA
1 0 1 Bonn
0 1 1 Köln
END DATA.
DATAFILE ATTRIBUTE ATTRIBUTE=Origin('pspp made') Tags[1]('x') Tags[2]('y').
VARIABLE ATTRIBUTE VARIABLES=q1 ATTRIBUTE=Question('Do you?').
VARIABLE ROLE /TARGET q1 /PARTITION q3.
MRSETS /MDGROUP NAME=$qs VARIABLES=q1 q2 q3 VALUE=1 LABEL='Fragen'.
SAVE OUTFILE='pspp.sav'.
