/*
 * Builds the fixed-layout authorization request that POS sends after its 21-byte header. The
 * setters store the code bytes and fixed-width digit strings, and pack lays every field out in
 * order as ASCII bytes and appends the two-byte checksum from CRC.calc_crc. Fields that are never
 * set keep their defaults, so a void or pinpad init request carries a zero amount and spaces for
 * the cashier and receipt numbers.
 */
package PelteVan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Authorization {
    /**
     * Two-byte big-endian length; 0x2f is 47, the number of bytes pack puts in the array before
     * the checksum, counting these two.
     */
    private byte[] msgLength = {0,0x2f};
    private byte msgCode;
    private byte operationCode;
    private byte currencyType = 0x57;
    private String purchaseAmount = "000000000";
    private byte manualTrans = 0;
    private String cashierNumber = "        ";
    private String receiptNumber = "        ";
    private byte plugin = 0;
    private byte RFU = 0;
    private String totalAmount = "000000000";
    private byte track1=0;
    private byte track2=0;
    private byte track3=0;
    private byte[] extraData = {0,0};
    
    /**
     * Operation Codes constants to be used with the setOperationCode function.
     */
    public class OperationCode{
	public static final int NEW_STATUS = 0x01;
        public static final int PAYMENT = 0xb0;
        public static final int VOID = 0xB2;
        public static final int PINPAD_INIT = 0xB8;
        public static final int ERROR_OR_DECLINE = 0xff;
    }
    
    /**
     * POS compares these values against byte 23 of a received packet, after casting each to byte;
     * that is offset 2 after the 21-byte header and the two length bytes.
     */
    public class MsgCode{
        /**
        Authorization Message Code
        */
        public static final int INIT_AUTH = 0xa1;
        /**
        Receive Message Code
        */
        public static final int ERROR = 0xa4;
        /**
        Receive Message Code
        */
        public static final int EXTENDED_ERROR = 0xa5;
        /**
        Receive Message Code
        */
        public static final int STATUS_NOTIFY = 0xa8;
        /**
        Receipt Message Code
        */
        public static final int RECEIPT = 0xb0;
        
        
    }
        
    /**
     * Prepares the object into a byte[] for WinEpts, with the CRC code at the end. Always returns a non-null byte array.
     * @return a byte[] representing the object in a form WinEpts understands
     * @throws UnsupportedEncodingException 
     */
    public byte[] pack() throws UnsupportedEncodingException{
        // The setters keep these strings at exactly 9 and 8 ASCII characters, which the fixed
        // indexes below read one by one; a shorter string would throw
        // ArrayIndexOutOfBoundsException.
        byte[] purchase = purchaseAmount.getBytes("US-ASCII");
        byte[] cashier = cashierNumber.getBytes("US-ASCII");
        byte[] receipt = receiptNumber.getBytes("US-ASCII");
        
        byte[] data = {msgLength[0],msgLength[1], msgCode, operationCode,
                       currencyType, 
                       purchase[0],purchase[1],purchase[2],purchase[3],purchase[4],purchase[5],purchase[6],purchase[7],purchase[8],
                       manualTrans,
                       cashier[0],cashier[1],cashier[2],cashier[3],cashier[4],cashier[5],cashier[6],cashier[7],
                       receipt[0],receipt[1],receipt[2],receipt[3],receipt[4],receipt[5],receipt[6],receipt[7],
                       plugin,
                       RFU,
                       purchase[0],purchase[1],purchase[2],purchase[3],purchase[4],purchase[5],purchase[6],purchase[7],purchase[8],
                       track1,
                       track2,
                       track3,
                       extraData[0],extraData[1]
                };
        // calc_crc reads a table that CRC.init_crc fills, which the POS constructor runs; the
        // result is 47 data bytes plus 2 checksum bytes, 49 in all.
        byte[] crc_buffer = CRC.calc_crc(data);
        byte[] finaldata = new byte[data.length + crc_buffer.length];
        ByteBuffer copier = ByteBuffer.wrap(finaldata);
        copier.put(data);copier.put(crc_buffer);
        return finaldata;
    }
    
    //setters
    public void setMsgCode(int msgCode){this.msgCode = (byte) msgCode;}
    public void setOperationCode(int operationCode){this.operationCode = (byte) operationCode;}
    public void setPurchaseAmount(int number){
        // zeroPad prefixes ten zeros and keeps the last nine characters, so 1250 becomes 000001250
        // and 1234567890 keeps only 234567890.
        purchaseAmount = Helper.zeroPad(number+"", 9);
        totalAmount = purchaseAmount;
    }
    public void setCashierNumber(String number){cashierNumber = Helper.zeroPad(number,8);}
    public void setReceiptNumber(String number){receiptNumber = Helper.zeroPad(number,8);}
    
    //getters
    public int getPurchaseAmount(){return Integer.parseInt(purchaseAmount);}
    public int getCashierNumber(){return Integer.parseInt(cashierNumber);}
    public int getReceiptNumber(){return Integer.parseInt(receiptNumber);}
}
