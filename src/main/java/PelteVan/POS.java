package PelteVan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Talks to WinEpts over UDP. Every outgoing datagram starts with the 21-byte ASCII header from
 * ByteHeader, and each send increments TransID.
 */
public class POS {
    
    /**
     * Message headers codes constants.
     */
    public static class HeaderCode{

        /**
        Message from Winepts.
        */
        public static final String MSG_FROM_WINEPTS = "200";
        /**
        Message sent to Winepts.
        */
        public static final String MSG_TO_WINEPTS = "201";
        /**
        Ping WinEpts
        */
        public static final String PING_WINEPTS = "205";
        /**
        ACK or ping from Winepts
        */
        public static final String ACK_FROM_WINEPTS = "210";
        /**
        Error Messages
        */
        public static final String POS_ERROR_MSG = "2FF";
    }
    
    //class vars
    public int TransID = 1;
    public Receipt receipt;
    public static String lastMsg = "WinEPTS Ready...";
    String currHeaderCode = POS.HeaderCode.PING_WINEPTS;
    int nodeID;
    int portID = 1;
    int groupID = 0;
    String str_ipaddress;
    int port = 6001;
    DatagramSocket Client;
    InetAddress IPAddress;
    
    public POS(){
        // calc_crc depends on the table this fills, so a POS must be constructed before any
        // message is packed.
        CRC.init_crc();
    }
    /**
     * Prepares the HeaderCode in an array of byte, and returns it.
     * @return The Header to be added in front of any WinEpts message, in a byte[] format.
     * @throws UnsupportedEncodingException 
     */
    private byte[] ByteHeader(String HeaderCode) throws UnsupportedEncodingException
    {
        /*Header format = 
         (String Field)	(String Length)
         Setting(3 bytes)
         From Node ID(5 bytes)
         From Port ID(5 bytes)
         Group ID(3 bytes)
         Transaction number (5 bytes)
         */
        String output = HeaderCode
                + Helper.zeroPad(nodeID + "", 5)
                + Helper.zeroPad(portID + "", 5)
                + Helper.zeroPad(groupID + "", 3)
                + Helper.zeroPad(TransID + "", 5);

        // 3+5+5+3+5 = 21 bytes, the offset that Receipt and Helper.GetTextFromArray skip. zeroPad
        // keeps the low digits, so TransID 123456 is sent as "23456".
        return output.getBytes("US-ASCII");
    }

    /**
     * Waits to receive a valid ACK back from WinEpts, otherwise breaks after 500 milis.
     * @return true if wineps ACK'd, false otherwise
     * @throws UnsupportedEncodingException
     * @throws SocketException 
     */
    private boolean ACKPing() throws UnsupportedEncodingException, SocketException{
        Helper.debug("Waiting to receive ACK.....");
        byte[] buffer = new byte[256];
        DatagramPacket recPacket = new DatagramPacket(buffer, buffer.length);
        try
        {
            // Any datagram arriving within 500 ms counts as the ACK; its contents are not
            // examined.
            Client.setSoTimeout(500);
            Client.receive(recPacket);
            // Zero means blocking with no time limit, which the receive calls in SendAuthorization
            // then inherit.
            Client.setSoTimeout(0);
            Helper.debug("ACK Received.");
            return true;
        }
        catch (SocketTimeoutException e){currHeaderCode=POS.HeaderCode.PING_WINEPTS;Helper.debug("No ACK Received, aborting...");}
        catch (Exception e){Helper.error("\n\n\n***********************************************\n"+
                "Unhandled exception: \n\n"+e.getMessage()+
                "\n***********************************************\n\n\n");}
        // Reached after a timeout or another failure, so the timeout is cleared on this path too.
        Client.setSoTimeout(0);
        return false;
        
    }

    /**
     * Initialize the IP and socket connections so the client can communicate with the server (WinEpts).
     */
    public void InitConnection(){
        try
        {
            Client = new DatagramSocket();
            // Every ping resolves the address again, so a later setIPAddress takes effect on the
            // next transaction. On failure the error is only logged, and Client or IPAddress may
            // stay null.
            IPAddress = InetAddress.getByName(str_ipaddress);
        }
        catch (Exception e)
        {
            Helper.debug(e.getMessage());
        }
    }
    
    /**
     * Closes the datagram socket.
     */
    public void CloseConnection()
    {
        Client.close();
    }
    
    /**
     * Sends a ping to WinEpts and waits for the ACK message back. If nothing received in 500 milis, it aborts.
     * @return true if WinEpts ACK'd, false otherwise
     * @throws UnsupportedEncodingException
     * @throws IOException 
     */
    public boolean SendAndACKPing() throws UnsupportedEncodingException, IOException{
        // Cleared before pinging, so a failed transaction does not leave the previous receipt
        // visible.
        receipt = null;
        Helper.debug("Pinging WinEpts Client...");
        byte[] data = ByteHeader(POS.HeaderCode.PING_WINEPTS);
        IPAddress = InetAddress.getByName(str_ipaddress);
        DatagramPacket packet = new DatagramPacket(data, data.length, IPAddress, port);
        Client.send(packet);

        boolean res = ACKPing();
        // Incremented whether or not the ACK arrived.
        TransID++;
        return res;
    }
    
    /**
     * Sends an Authorization object with the packed byte[], and waits for responses from WinEpts
     * @param auth object to be sent 
     * @throws UnsupportedEncodingException
     * @throws IOException 
     */
    public void SendAuthorization(Authorization auth) throws UnsupportedEncodingException, IOException{
        //get the header byte[]
        byte[] header = ByteHeader(POS.HeaderCode.MSG_TO_WINEPTS);
        //pack the Authorization obj
        byte[] data = auth.pack();
        //creates a final array to create a datagram packet
        byte[] finaldata = new byte[header.length+data.length];
        //solid copier to put everything in the array.
        ByteBuffer copier = ByteBuffer.wrap(finaldata);
        copier.put(header);copier.put(data);

        Helper.debug("Sending Authorization to WinEpts Client...");
        DatagramPacket packet = new DatagramPacket(finaldata, finaldata.length, IPAddress, port);
        Client.send(packet);
        // Incremented after sending, so the receipt ACK later carries the next number.
        TransID++;

        byte[] response = new byte[4096];
        packet = new DatagramPacket(response, response.length);
        // Blocks with no timeout until WinEpts answers.
        Client.receive(packet);
        
        // <editor-fold defaultstate="collapsed" desc="while loop and logic">
        //loop as long as the size is not 0
        while (packet.getLength() > 0){
            // Offset 23 is the 21-byte header plus 2 length bytes, i.e. the message code.
            response = packet.getData();
            //get only the data in the packet, in case its fewer size than the buffer
            response = Helper.SubArray(response, 0, packet.getLength());

            //if the response is any of the following msg codes: 0xb0, 0xb8, 0xb2, 0xff -> receipt, break
            if (response.length > 23 && (response[23] == (byte) Authorization.MsgCode.RECEIPT ||
                    response[23] == (byte) Authorization.OperationCode.PINPAD_INIT ||
                    response[23] == (byte) Authorization.OperationCode.VOID ||
                    response[23] == (byte) Authorization.OperationCode.ERROR_OR_DECLINE)){
                // Only these codes build a receipt and get an ACK. Error replies end the loop
                // without one.
                receipt = new Receipt(response);
                SendACKReceipt();
                break;
            }

            //if the response is any of the following msg codes: 0xa4, 0xa5 -> error msg
            if (response.length > 23 && (response[23] == (byte) Authorization.MsgCode.ERROR || response[23] == (byte) Authorization.MsgCode.EXTENDED_ERROR)){
                String msg = Helper.GetTextFromArray(response);
                Helper.debug("Error Found::: "+msg);
                break;
            }
            else{
                // Any other message, such as a status notification, is logged and the next
                // datagram awaited. The loop ends only on a receipt, an error or an empty
                // datagram.
                String msg = Helper.GetTextFromArray(response);
                Helper.debug(msg);
                response = new byte[4096];
                packet = new DatagramPacket(response, response.length);
                Client.receive(packet);
            }
        }
        // </editor-fold>
    }
    
    /**
     * Sends a packed byte[] ACK msg to WinEpts that the Receipt was received by the client.
     * @throws UnsupportedEncodingException
     * @throws IOException 
     */
    public void SendACKReceipt() throws UnsupportedEncodingException, IOException{
        byte[] header = ByteHeader(POS.HeaderCode.MSG_TO_WINEPTS);
        // The big-endian length 0x0003 counts these three bytes, followed by the message code. The
        // CRC follows, as in Authorization.pack.
        byte[] data = {0,0x03,(byte)0xac};
        byte[] crc = CRC.calc_crc(data);
        byte[] finaldata = new byte[header.length+data.length+crc.length];
        
        ByteBuffer copier = ByteBuffer.wrap(finaldata);
        copier.put(header);copier.put(data); copier.put(crc);
        DatagramPacket packet = new DatagramPacket(finaldata, finaldata.length, IPAddress, port);
        Client.send(packet);
        TransID++;
    }
    
    public void setIPAddress(String ipaddress){str_ipaddress = ipaddress;}
    public String getIPAddress(){return str_ipaddress;}
    /**
     * Takes effect on the next send, because port is read for each packet.
     */
    public void setPort(int port){this.port = port;}
    public int getPort(){return port;}
    public void setPortID(int portID){this.portID = portID;}
    public int getPortID(){return portID;}
    public void setNodeID(int nodeID){this.nodeID = nodeID;}
    public int getNodeID(){return nodeID;}
    
}
