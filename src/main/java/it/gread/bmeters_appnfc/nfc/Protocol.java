/*
 * Gathers the shared numbers of the NFC protocol: device type codes, expected frame lengths
 * grouped by device family and direction, command status codes and a default password. Every
 * member is public static and not final, so any code may reassign one at run time and all later
 * readers see the new value.
 */
package it.gread.bmeters_appnfc.nfc;

public class Protocol {
    public static int MAX_TRANSCEIVE_LENGTH = 251;
    public static int ERROR_INDEX = 3;
    public static int POOLING_TIMES = 10; //Tentativi per ricevere risposta dal dispositivo
    /**
     * Same kind of retry count as POOLING_TIMES, but five attempts more.
     */
    public static int POOLING_TIMES_WAIT_RESPONSE = 15; //Tentativi per ricevere risposta dal dispositivo

    /**
     * The five device type codes run 0x01 to 0x05 with no two alike.
     */
    public static byte DEVICE_TYPE_LANCIAIMPULSI = 0x01;
    public static byte DEVICE_TYPE_MB3 = 0x02;
    public static byte DEVICE_TYPE_TX3 = 0x03;
    public static byte DEVICE_TYPE_LR3 = 0x04;
    public static byte DEVICE_TYPE_TX5 = 0x05;

    //bste4 package setting
    public static int LEN_HEADER_H2R = 5;

    // Li-O- comands
    public static int LEN_GETEEDATA_LI_H2R = 18;
    public static int LEN_SETEEDATA_LI_H2R = 13;

    // TX3 commands
    public static int LEN_GETEEDATA_TX3_H2R = 83;
    /**
     * Written in hex, unlike its neighbours; it equals 60.
     */
    public static int LEN_SETEEDATA_TX3_H2R = 0x3c;
    public static int LEN_GET_DATE_AND_TIME_TX3_H2R = 8;
    public static int LEN_GET_WMB_SN_TX3_H2R = 5;

    // TX1 commands
    public static int LEN_SET_CONFIG_TX1 = 38;

    //mb3  commands
    public static int LEN_GETEEDATA_MB3_H2R = 12;
    public static int LEN_SETEEDATA_MB3_H2R = 12;

    //lr3 set pars
    public static int LEN_SETMETERPAR_LR3_H2R = 5;
    public static int LEN_SETOTAAPAR_LR3_H2R = 25;
    public static int LEN_SETABPPAR_LR3_H2R = 37;
    public static int LEN_SETLORAPAR_LR3_H2R = 14;
    public static int LEN_SETTXPAR_LR3_H2R = 9;
    public static int LEN_GETERROR_LR3_H2R = 9;
    public static int LEN_SETLORAEXTPAR_LR3_H2R = 7;

    //lr3 get pars
    public static int LEN_GET_SNDEVEUI_LR3_H2R = 17;
    public static int LEN_GET_METERPARAM_LR3_H2R = 5;
    public static int LEN_GET_ABPPARAM_LR3_H2R = 37;
    public static int LEN_GET_OTAAPARAM_LR3_H2R = 25;
    public static int LEN_GET_LORA_LR3_H2R = 14;
    public static int LEN_GET_TXPAR_LR3_H2R = 9;
    public static int LEN_GET_ERRORPAR_LR3_H2R = 9;
    public static int LEN_GET_LORAEXTPAR_LR3_H2R = 7;

    //lr3 get data
    public static int LEN_GET_ERRORDATA_LR3_H2R = 29;

    // AES functions
    public static int LEN_SET_AES_KEY_R2H = 17;
    public static int LEN_GET_REV_COUNTER_R2H = 1;
    public static int LEN_GET_REV_COUNTER_H2R = 9;


    // commands status
    public static byte CMD_WRONGPWD = 3;
    public static byte CMD_OK = 0;
    public static byte CMD_DEVICEERROR = 2;
    public static byte CMD_WRONGLENGHT = 4;
    public static byte CMD_VAROUTRANGE = 1;
    public static byte CMD_WRITEEEKO = 5;

    /**
     * One array is created at class load and shared by all readers, so writing into its elements
     * changes it for every later user.
     */
    public static byte[] DEFAULT_PWD = new byte[]{(0x00), (0x00), (0x00), (0x00)};
}
