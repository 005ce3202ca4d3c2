var index = new Array();
index[0] = "canape | 1";
index[1] = "chaise | 2 | chaises";
index[2] = "chaises | 2,3";
index[3] = "jardin | 3";
index[4] = "lampe | 4 | lampes";
index[5] = "lampes | 4";
index[6] = "table | 1,2,3,4";
