package it.gread.bmeters_appnfc.utils;

//classe di utilita' per permettere la stampa di comandi
public class DebugUtility {

	//TRUE --> abilita la stampa dei comandi che vengono inviati
	//all'ACPT500
	public static boolean printNfcCommands = true;
	
	//TRUE --> abilita la stampa di alcune informazioni utili
	public static boolean printMBExecutionInformation = false;
	
	//TRUE --> abilita la stampa nella console delle misure di tempo
	public static boolean printInstrumentation = false;
}
