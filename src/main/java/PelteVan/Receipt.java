/*
 * Parses a response packet from WinEpts into public fields. The constructor skips the 21-byte
 * header, reads a fixed 73-byte block, then walks the variable-length PAN, receipt text and extra
 * data, each preceded by its length, and finally two checksum bytes. Each section is checked with
 * fits before it is read, and a section that does not fit ends the parse, leaving it and all later
 * fields at their defaults. clearAll restores those defaults and toString formats every field for
 * display.
 */
package PelteVan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Receipt {
    public int msgLength=0;
    public short msgCode=0;
    public short posID=0;
    public short currencyType = 0;
    public String amount="";
    public short typeOfPrint = 0;
    public String storeCode = "";
    public String terminalCode = "";
    public String transID = "";
    public String authorizationCode = "";
    public String receiptDate = "";
    public String receiptTime = "";
    public short panLength = 0;
    public String pan = "";
    public int receiptLength = 0;
    public String receiptData = "";
    public int extraDataLength = 0;
    public String extraData = "";
    public short errorCode = 0;
    public String errorDescription="";
    public short[] CRC = {0,0};
    
    
    public Receipt(byte[] rawdata){
        try
        {
            // Needs at least 94 bytes: the 21-byte header plus body offsets 0 through 72, which
            // hold every fixed field up to the PAN length byte.
            if (!fits(rawdata, 21, 73)){
                return;
            }
            // From here all offsets count from the start of the body, so offset 2 is the message
            // code that POS reads at packet byte 23.
            rawdata = Helper.SubArray(rawdata, 21, rawdata.length-21);

            ByteBuffer lengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, 0, 2));
            lengthBuffer.order(ByteOrder.BIG_ENDIAN);
            // getShort is signed, so a length of 0x8000 or above reads as negative.
            msgLength = lengthBuffer.getShort();
            msgCode = (short)(rawdata[2]&0xff);
            posID = (short)(rawdata[3]&0xff);
            currencyType = (short)(rawdata[4]&0xff);
            // Fixed fields are ASCII slices: amount 5 to 13, store 15 to 29, terminal 30 to 37,
            // transaction 38 to 45, authorization 46 to 57, date 58 to 65 and time 66 to 71.
            amount = new String(Helper.SubArray(rawdata, 5, 9), "US-ASCII");
            typeOfPrint = (short)(rawdata[14]&0xff);
            storeCode = new String(Helper.SubArray(rawdata, 15, 15), "US-ASCII");
            terminalCode = new String(Helper.SubArray(rawdata, 30, 8), "US-ASCII");
            transID = new String(Helper.SubArray(rawdata, 38, 8), "US-ASCII");
            authorizationCode = new String(Helper.SubArray(rawdata, 46, 12), "US-ASCII");
            receiptDate = new String(Helper.SubArray(rawdata, 58, 8), "US-ASCII");
            receiptTime = new String(Helper.SubArray(rawdata, 66, 6), "US-ASCII");

            panLength = (short)(rawdata[72]&0xff);
            int nextIndex = 73;
            if (panLength != 0){
                if (!fits(rawdata, nextIndex, panLength)){
                    return;
                }
                pan = new String(Helper.SubArray(rawdata, nextIndex, panLength), "US-ASCII");
                nextIndex+=panLength;
            }

            if (!fits(rawdata, nextIndex, 2)){
                return;
            }
            ByteBuffer receiptLengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, nextIndex, 2));
            nextIndex+=2;
            receiptLengthBuffer.order(ByteOrder.BIG_ENDIAN);
            // A length with its top bit set reads as negative, fails fits below and ends the parse
            // with the receipt text left empty.
            receiptLength = receiptLengthBuffer.getShort();
            if (receiptLength != 0){
                if (!fits(rawdata, nextIndex, receiptLength)){
                    return;
                }
                receiptData = new String(Helper.SubArray(rawdata, nextIndex, receiptLength),"US-ASCII");
                nextIndex+=receiptLength;
            }

            if (!fits(rawdata, nextIndex, 2)){
                return;
            }
            ByteBuffer extraDataLengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, nextIndex, 2));
            nextIndex+=2;
            extraDataLengthBuffer.order(ByteOrder.BIG_ENDIAN);
            extraDataLength = extraDataLengthBuffer.getShort();
            if (extraDataLength != 0){
                if (!fits(rawdata, nextIndex, extraDataLength)){
                    return;
                }
                byte[] rawExtraData = Helper.SubArray(rawdata, nextIndex, extraDataLength);
                extraData = new String(rawExtraData,"US-ASCII");
                
                //FORMAT: 1F 82 tag, then error code or length + error text
                for (int i = 0; i+4 < rawExtraData.length; i++)
                {
                    // The scan runs only while byte i+4 exists, so the tag, the type byte and the
                    // two bytes after them are always in range; a later matching tag overwrites
                    // the values from an earlier one.
                    if((rawExtraData[i]&0xff)==0x1f && (rawExtraData[i+1]&0xff)==0x82){
                        if((rawExtraData[i+2]&0xff)==2){ //0x02-> error code is two bytes further
                            // Type 2 skips byte i+3 and takes i+4, so 1F 82 02 00 05 sets
                            // errorCode to 5.
                            errorCode = (short)(rawExtraData[i+4]&0xff);
                        } else if((rawExtraData[i+2]&0xff)==3){ //0x03-> next byte is length byte, and bytes after for the text.
                            int textLength = rawExtraData[i+3]&0xff;
                            // Type 3 uses byte i+3 as the text length, so 1F 82 03 04 followed by
                            // FAIL sets errorDescription to FAIL; text that would run past the
                            // array is skipped.
                            if (fits(rawExtraData, i+4, textLength)){
                                errorDescription = new String(Helper.SubArray(rawExtraData, i+4, textLength), "US-ASCII");
                            }
                        }
                    }
                }

                nextIndex+=extraDataLength;
            }
            //CRC IS LITTLE-ENDIAN, IMPORTANT!!
                if (!fits(rawdata, nextIndex, 2)){
                    return;
                }
                // Kept in arrival order, low byte first as calc_crc produces it; each byte is
                // sign-extended into a short, so 0xc1 is stored as -63, which toString masks back
                // with 0xff.
                CRC[0] = rawdata[nextIndex++];
                CRC[1] = rawdata[nextIndex];
        }
        catch(UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }
    }
    
    private static boolean fits(byte[] data, int index, int length){
        // Compares against data.length - length rather than adding index + length, so large
        // lengths cannot overflow; with 100 bytes, index 98 fits length 2 but not 3.
        return index >= 0 && length >= 0 && index <= data.length - length;
    }
    
    /**
     * Function to reset all params to default values.
     */
    public void clearAll(){
        msgLength=0;
        msgCode=0;
        posID=0;
        currencyType = 0;
        amount="";
        typeOfPrint = 0;
        storeCode = "";
        terminalCode = "";
        transID = "";
        authorizationCode = "";
        receiptDate = "";
        receiptTime = "";
        panLength = 0;
        pan = "";
        receiptLength = 0;
        receiptData = "";
        extraDataLength = 0;
        extraData = "";
        errorCode = 0;
        errorDescription="";
        // A new array replaces CRC rather than zeroing the old one, so an array taken earlier from
        // this field keeps its values.
        CRC = new short[]{0,0};
    }
    
    /**
     * Overridden function to print the entire transaction data to string.
     * @return the entire transaction data as a string
     */
    @Override
    public String toString(){
        String str="MsgLength     : "+msgLength
                    +"\nMsgCode       : "+msgCode
                    +"\nPos ID        : "+posID
                    +"\nCurrency Type : "+currencyType
                    +"\nAmount        : "+amount
                    +"\nTypeOfPrint   : "+typeOfPrint
                    +"\nStore Code    : "+storeCode
                    +"\nTerminal Code : "+terminalCode
                    +"\nTrans. ID     : "+transID
                    +"\nAuth. Code    : "+authorizationCode
                    +"\nReceipt Date  : "+receiptDate
                    +"\nReceipt Time  : "+receiptTime
                    +"\nPAN Length    : "+panLength
                    +"\nPAN           : "+pan
                    +"\nReceipt Data L: "+receiptLength
                    +"\nReceipt Data  :\n"+receiptData
                    +"\nExtra Data Len: "+extraDataLength
                    +"\nExtra Data    : "+extraData
                    +"\nError Code    : "+Integer.toHexString(errorCode).toUpperCase()
                    +"\nError Desc.   : "+errorDescription
                    +"\nCRC           : "+Integer.toHexString(CRC[0]&0xff).toUpperCase()+" - "+Integer.toHexString(CRC[1]&0xff).toUpperCase();
        return str;
    }
}
