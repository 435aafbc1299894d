package PelteVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules the jobs rest on: the CRC, reading a status text, and a receipt cut short. */
public class WireFormatTest
{
    private static final String HEADER = "200000030000100000001";

    private static byte[] datagram(String body)
    {
        return (HEADER + body).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void crcIsCrc16ArcLowByteFirst()
    {
        CRC.init_crc();
        assertArrayEquals(new byte[]{0x3d, (byte) 0xbb}, CRC.calc_crc("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void textOfStatusNotifyAndOfOtherMessages() throws Exception
    {
        assertEquals("HELLO", Helper.GetTextFromArray(datagram("\u0000\n\u00a8\u0000\u0005HELLOcc")));
        String error = Helper.GetTextFromArray(datagram("\u0000\u0019\u00a4NO TRANSACTION TO VOIDcc"));
        assertTrue(error.startsWith(HEADER) && error.endsWith("NO TRANSACTION TO VOIDcc"));
    }

    @Test
    public void receiptCutShortKeepsFieldsBeforeTheCut()
    {
        String fixed = "\u0000\u0060\u00b0\u0003\u0057000001500\u0001" + "STORE          TERMINAL00000001AUTHCODE0001"
                + "20261217120000" + "\u0010";
        Receipt receipt = new Receipt(datagram(fixed + "4111"));
        assertEquals(0xb0, receipt.msgCode);
        assertEquals("000001500", receipt.amount);
        assertEquals("120000", receipt.receiptTime);
        assertEquals(16, receipt.panLength);
        assertEquals("", receipt.pan);
        assertEquals(0, receipt.receiptLength);

        Receipt headerOnly = new Receipt(datagram(fixed.substring(0, 40)));
        assertEquals(0, headerOnly.msgCode);
        assertEquals("", headerOnly.amount);
    }
}
