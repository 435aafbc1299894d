package PelteVan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper
{

    public static boolean DebugLog = true;

    /**
     * Function that writes a msg to a log called KNET_WinEPTS_DEBUGMODE.txt
     * @param msg - contains the string msg
     */
    public static void debug(String msg)
    {
        // Set even when logging is off, so the last message can always be read back.
        POS.lastMsg = msg;
        if (DebugLog)
        {
            // Relative name, so the file is created in the process's working directory.
            String fileName = "KNET_WinEPTS_DEBUGMODE.txt";
            File file = new File(fileName);
            if (file.exists())
            {
                // Once the log passes about 1 MB it is deleted and started again, not rotated.
                if (file.length() > 1000000)
                {
                    file.delete();
                }
            }
            try
            {

                BufferedWriter out;
                out = new BufferedWriter(new FileWriter(fileName, true));

                out.write(msg + "\r\n");

                out.flush();
                out.close();
            } catch (IOException ex)
            {
                // Off while error runs, so its notice is not written to this failing log again.
                DebugLog = false;
                error(msg + "\r\n" + ex.getMessage() + "\r\n");
                DebugLog = true;
            }
        }
    }

    /**
     * Function that writes a msg to a log called KNET_WinEPTS_DLL_ERRORS.txt
     * @param msg - contains the error msg
     */
    public static void error(String msg)
    {

        // Runs before the assignment below, so lastMsg ends up holding the error text rather than
        // this notice.
        debug("error occured, check KNET_WinEPTS_DLL_ERRORS.txt");
        POS.lastMsg = msg;
        String fileName = "KNET_WinEPTS_DLL_ERRORS.txt";
        File file = new File(fileName);
        if (file.exists())
        {
            if (file.length() > 1000000)
            {
                file.delete();
            }
        }
        try
        {

            BufferedWriter out;
            out = new BufferedWriter(new FileWriter(fileName, true));
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
            Date date = new Date();
            String linesplit = "*****************************";
            out.write(dateFormat.format(date) + ": \r\n" + msg + "\r\n" + linesplit + "\r\n");

            out.flush();
            out.close();
        } catch (IOException ex)
        {
            // The error log cannot be written, so the failure is left readable in lastMsg only.
            POS.lastMsg = msg + "\n\n" + ex.getMessage();
        }
    }

    /**
     * Funtion that zeropads a string value for it to reach Size
     * @param value string input
     * @param size the size of the total string
     * @return zeropadded string to index
     */
    public static String zeroPad(String value, int size)
    {
        // There are ten zeros of padding, so size may exceed the value's length by at most 10.
        // Longer values keep only their last size chars, e.g. ("42",5) gives "00042" and
        // ("123456",3) gives "456".
        String s = "0000000000" + value;
        return s.substring(s.length() - size);
    }

    /**
     * Method to get a subarray of data
     * @param data byte array to be subarrayed
     * @param index starting point of the array
     * @param length length of array to be subarrayed
     * @return the resulting subarray
     */
    public static byte[] SubArray(byte[] data, int index, int length)
    {
        byte[] result = new byte[length];
        // A zero length returns an empty array without touching data.
        if (length != 0)
        {
            System.arraycopy(data, index, result, 0, length);
        }
        return result;
    }

    /**
     * Method to get the text string from from received packet, for Error or status notify messages
     * @param buffer byte[] buffer to test for text
     * @return the string sent by WinEpts...or the buffer converted to string
     * @throws UnsupportedEncodingException 
     */
    public static String GetTextFromArray(byte[] buffer) throws UnsupportedEncodingException
    {
        byte[] temp = new byte[0];
        if (buffer.length > 22)
        {
            // Skips the 21-byte header and drops the final byte of the buffer.
            temp = SubArray(buffer, 21, buffer.length - 22);
        }
        String msg;

        // Offset 2 after the header is the message code. Offset 4 holds the text length, and the
        // text starts at 5.
        if ((temp.length >= 5) && ((temp[2] & 0xff) == Authorization.MsgCode.STATUS_NOTIFY))
        {
            // get string
            int lengthOfText = Math.min(temp[4] & 0xff, temp.length - 5);
            msg = new String(SubArray(temp, 5, lengthOfText), "US-ASCII");
        } else
        {
            // Any other message is returned whole, header included, as ASCII.
            msg = new String(buffer, "US-ASCII");
        }
        return msg;
    }
}
