/*
 * Holds byte values for TX3 configuration fields, where several constants are alternative choices
 * for one field: medium, K index, reverse alarm threshold, weekday mask, history sending and AES
 * use.
 */
package it.gread.bmeters_appnfc.nfc;

public class ProtocolTX3 {
    public static byte ACTIVE = 0x01;
    public static byte MODO_WM_BUS = 0x00;
    public static byte MEDIUM_AF = 0x00;
    public static byte MEDIUM_AC = 0x01;
    /**
     * The K index and the reverse alarm threshold run in opposite directions: 1L is 0x00 here but
     * 0x02 for the threshold.
     */
    public static byte INDICE_K_1L = 0x00;
    public static byte INDICE_K_10L = 0x01;
    public static byte INDICE_K_100L = 0x02;
    public static byte SOGLIA_ALLARME_INVERSO_1L = 0x02;
    public static byte SOGLIA_ALLARME_INVERSO_10L = 0x01;
    public static byte SOGLIA_ALLARME_INVERSO_100L = 0x00;
    public static byte TEMPO_CONTROLLO_PERDITA = 0x01;
    public static byte FASCIA_ORARIA_WALKBY = 0x3A;
    public static byte FASCIA_ORARIA_AMR = 0x0C;
    /**
     * 0x7F sets the seven low bits, and 0x3E is that mask with bits 0 and 6 cleared.
     */
    public static byte GIORNI_SETTIMA_NO_WEEKEND = 0x3E;
    public static byte GIORNI_SETTIMANA_SI_WEEKEND = 0x7F;
    public static byte MESI_DI_TRASMISSIONE_BYTE_1 = 0x0F;
    /**
     * The cast is required because 0xFF is out of byte range; the stored value is -1.
     */
    public static byte MESI_DI_TRASMISSIONE_BYTE_2 = (byte)0xFF;
    public static byte INVIO_STATO_BATTERIA = 0x01;
    public static byte INVIO_STORICO_SI = 0x01;
    public static byte INVIO_STORICO_NO = 0x00;
    public static byte AES_ENABLE_CRIPTATO = 0x01;
    public static byte AES_ENABLE_NON_CRIPTATO = 0x00;
    public static byte GIORNO_STORICO_AMR = 0x00;
    public static byte ENABLE_TX_INFO_FLUSSO_INV = 0x01;
    public static byte ENABLE_GESTIONE_FASCIE_ORARIE = 0x01;
    public static byte ENABLE_GESTIONE_ABILIT_MESI_TRASMISSIONE = 0x01;

}
