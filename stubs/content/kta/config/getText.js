function getText(){
	this.returnBefore=function(){
		return "àâäéèêëîïôöùûüçÀÂÄÉÈÊËÎÏÔÖÙÛÜÇ"
	}
	this.returnAfter=function(){
		return "aaaeeeeiioouuucAAAEEEEIIOOUUUC"
	}
	this.toString=function(){
		return "getText"
	}
}
