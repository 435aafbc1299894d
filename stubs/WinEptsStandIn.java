/*
 * A plain stand-in for the WinEPTS client service, the payment terminal program that the library
 * talks to. It is not a rebuild of that service: it answers the library's datagrams, as
 * ../shared/JOBS.md lays them out, so that the library's own code can run here, and no more.
 *
 * Start it from the project root after the build:
 *   java -cp target/classes stubs/WinEptsStandIn.java [port]     (default 6001)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import PelteVan.CRC;

public class WinEptsStandIn implements Runnable
{
    private final DatagramSocket socket;
    private int transactionCounter = 0;
    /** Amount of the last approved payment, null when there is none to void. */
    private String paymentToVoid;

    public WinEptsStandIn(int port) throws IOException
    {
        CRC.init_crc();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    public void close()
    {
        socket.close();
    }

    /** Answers datagrams until the socket is closed. */
    @Override
    public void run()
    {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed())
        {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(request);
                answer(request, Arrays.copyOf(request.getData(), request.getLength()));
            } catch (IOException e)
            {
                if (!socket.isClosed())
                {
                    System.out.println("error: " + e.getMessage());
                }
            }
        }
    }

    private void answer(DatagramPacket request, byte[] data) throws IOException
    {
        String headerCode = ascii(data, 0, 3);
        if (headerCode.equals("205"))
        {
            System.out.println("got ping: answers ACK 210");
            send(request, "210", data, null);
            return;
        }
        int msgCode = data[23] & 0xff;
        if (msgCode == 0xac)
        {
            System.out.println("got receipt ACK: no answer");
            return;
        }
        if (msgCode != 0xa1)
        {
            System.out.println("got header " + headerCode + ", message code " + Integer.toHexString(msgCode) + ": no answer");
            return;
        }
        int operation = data[24] & 0xff;
        byte currency = data[25];
        String amount = ascii(data, 26, 9);
        String cashier = ascii(data, 36, 8);
        String receiptNumber = ascii(data, 44, 8);
        System.out.println("got authorization, operation " + Integer.toHexString(operation) + ", amount " + amount);

        send(request, "200", data, statusNotify("PROCESSING"));
        byte[] reply;
        if (operation == 0xb0 && Long.parseLong(amount) > 0)
        {
            reply = receipt(data, 0xb0, currency, amount, "PURCHASE\nAMOUNT: " + amount + "\nCASHIER: " + cashier
                    + "\nRECEIPT: " + receiptNumber + "\nAPPROVED", new byte[0]);
            paymentToVoid = amount;
        } else if (operation == 0xb0)
        {
            String text = "INVALID AMOUNT";
            ByteArrayOutputStream extra = new ByteArrayOutputStream();
            extra.write(new byte[]{0x1f, (byte) 0x82, 0x02, 0x00, 0x13});
            extra.write(new byte[]{0x1f, (byte) 0x82, 0x03, (byte) text.length()});
            extra.write(text.getBytes(StandardCharsets.US_ASCII));
            reply = receipt(data, 0xff, currency, amount, "PURCHASE\nDECLINED: " + text, extra.toByteArray());
        } else if (operation == 0xb2 && paymentToVoid != null)
        {
            reply = receipt(data, 0xb2, currency, paymentToVoid, "VOID\nAMOUNT: " + paymentToVoid + "\nAPPROVED", new byte[0]);
            paymentToVoid = null;
        } else if (operation == 0xb2)
        {
            reply = message(0xa4, "NO TRANSACTION TO VOID".getBytes(StandardCharsets.US_ASCII));
        } else // pinpad init 0xb8, the library's only other operation
        {
            reply = receipt(data, 0xb8, currency, amount, "PINPAD INIT\nDONE", new byte[0]);
        }
        System.out.println("answers status notify, then message code " + Integer.toHexString(reply[2] & 0xff));
        send(request, "200", data, reply);
    }

    private static byte[] statusNotify(String text) throws IOException
    {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(0);
        fields.write(text.length());
        fields.write(text.getBytes(StandardCharsets.US_ASCII));
        return message(0xa8, fields.toByteArray());
    }

    private byte[] receipt(byte[] request, int code, byte currency, String amount, String text, byte[] extra) throws IOException
    {
        transactionCounter++;
        Date now = new Date();
        String pan = "411111******1111";
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(Integer.parseInt(ascii(request, 3, 5)) & 0xff); // POS ID: the node ID of the request
        fields.write(currency);
        fields.write(String.format("%09d", Long.parseLong(amount)).getBytes(StandardCharsets.US_ASCII));
        fields.write(1); // type of print
        fields.write(String.format("%-15s%-8s%08d%012d", "STANDIN STORE", "STANDIN1", transactionCounter, 100000 + transactionCounter)
                .getBytes(StandardCharsets.US_ASCII));
        fields.write(new SimpleDateFormat("yyyyMMddHHmmss").format(now).getBytes(StandardCharsets.US_ASCII));
        fields.write(pan.length());
        fields.write(pan.getBytes(StandardCharsets.US_ASCII));
        fields.write(text.length() >> 8);
        fields.write(text.length());
        fields.write(text.getBytes(StandardCharsets.US_ASCII));
        fields.write(extra.length >> 8);
        fields.write(extra.length);
        fields.write(extra);
        return message(code, fields.toByteArray());
    }

    /** A body: 2-byte length of the bytes before the CRC, the message code, the fields, then the CRC. */
    private static byte[] message(int code, byte[] fields)
    {
        int length = 3 + fields.length;
        byte[] body = new byte[length];
        body[0] = (byte) (length >> 8);
        body[1] = (byte) length;
        body[2] = (byte) code;
        System.arraycopy(fields, 0, body, 3, fields.length);
        byte[] crc = CRC.calc_crc(body);
        byte[] message = new byte[length + 2];
        System.arraycopy(body, 0, message, 0, length);
        System.arraycopy(crc, 0, message, length, 2);
        return message;
    }

    /** Sends the header code, the request header's node, port, group and transaction numbers, then the body. */
    private void send(DatagramPacket request, String headerCode, byte[] requestData, byte[] body) throws IOException
    {
        byte[] reply = new byte[21 + (body == null ? 0 : body.length)];
        System.arraycopy(headerCode.getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 3);
        System.arraycopy(requestData, 3, reply, 3, 18);
        if (body != null)
        {
            System.arraycopy(body, 0, reply, 21, body.length);
        }
        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
    }

    private static String ascii(byte[] data, int offset, int length)
    {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException
    {
        WinEptsStandIn standIn = new WinEptsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 6001);
        System.out.println("WinEPTS stand-in listening on 127.0.0.1:" + standIn.getPort());
        standIn.run();
    }
}
