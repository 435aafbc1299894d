package PelteVan;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Static facade over one shared POS. The constructor configures it, and the static Payment, Void
 * and PinpadInit calls use the socket it opens.
 */
public class WinEPTS_Wrapper
{

    /**
     * Static, so CRC.init_crc runs when this class loads, and every wrapper instance shares and
     * reconfigures the same client.
     */
    static POS POSClient = new POS();

    /**
     * Constructor that runs when the class is created. Initializes the UDP connection with wineps, and gets the wineps 
     * client Ip address,port,nodeid, and debug mode from the KNET_API_Config.xml file
     */
    public WinEPTS_Wrapper()
    {
        try
        {
            String configFile = "KNET_API_Config.xml";

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the config file
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = null;
            //assign a parser object
            builder = builderFactory.newDocumentBuilder();
            //get the dom document, by parsing the xml
            Document document = builder.parse(new FileInputStream(configFile));
            document.getDocumentElement();

            // Only the first element of each tag is read. A missing tag or an empty element throws
            // and falls through to the defaults below.
            POSClient.setIPAddress(document.getElementsByTagName("WE_Client_IPAddress").item(0).getFirstChild().getNodeValue());
            POSClient.setPort(Integer.parseInt(document.getElementsByTagName("WE_Client_Port").item(0).getFirstChild().getNodeValue()));
            POSClient.setNodeID(Integer.parseInt(document.getElementsByTagName("NodeID").item(0).getFirstChild().getNodeValue()));
            try
            {
                // Boolean.valueOf returns true only for "true", ignoring case. Any other text
                // turns logging off.
                Helper.DebugLog = Boolean.valueOf(document.getElementsByTagName("DebugMode").item(0).getFirstChild().getNodeValue());
            } catch (Exception e)
            {
                // A missing or unreadable DebugMode turns logging off but keeps the rest of the
                // configuration.
                Helper.DebugLog = false;
            }
        } catch (Exception ex)
        {
            Helper.error("Could not read Config File properly. Fix before continuing.");
            // Replaces all three settings, including any that were read successfully before the
            // failure.
            POSClient.setNodeID(0);
            POSClient.setPort(6001);
            POSClient.setIPAddress("127.0.0.1");
        }
        POSClient.setPortID(1);// the port ID is always 1
        // The only place the socket is opened. Static calls made before any constructor runs find
        // Client null.
        POSClient.InitConnection();

        Helper.debug("******************************** Starting Session ********************************");
    }

    /**
     * Method to get the receipt of the last successful transaction
     * @return The receipt object with all the data from the latest successful transaction
     */
    public Receipt getReceipt()
    {
        return POSClient.receipt;
    }

    /**
     * Pings WinEpts to verify that WinEpts client is running and has network access.
     * @return true if WinEpts is live,false if not or if there was an exception
     */
    private static boolean Ping()
    {
        // Send failures are logged and reported as false, so callers see an unreachable client
        // rather than an exception.
        try
        {
            return POSClient.SendAndACKPing();
        } catch (UnsupportedEncodingException ex)
        {
            Helper.error("Encoding Exception: " + ex.getMessage());
        } catch (IOException ex)
        {
            Helper.error("IOException: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Starts a payment positive transaction with WinEpts. Ping WinEpts
     * @param amount The amount of the total purchase
     * @param cashier Cashier number/ID
     * @param receipt Receipt number/ID
     * @throws UnsupportedEncodingException
     * @throws IOException If the socket is closed, cannot read or write from socket
     */
    public static void Payment(int amount, String cashier, String receipt) throws UnsupportedEncodingException, IOException
    {
        try
        {
            // Every transaction pings first, and the ping also clears the previous receipt.
            if (Ping())
            {
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                auth.setPurchaseAmount(amount);
                auth.setOperationCode(Authorization.OperationCode.PAYMENT);
                auth.setCashierNumber(cashier);
                auth.setReceiptNumber(receipt);
                POSClient.SendAuthorization(auth);
                // Reset only when SendAuthorization returns normally. An IOException other than a
                // SocketException propagates and leaves the last message in place.
                POS.lastMsg = "WinEPTS Ready...";
            } else
            {
                // Thrown only to reach the handler below, so a failed ping is logged and the
                // method returns normally.
                throw (new SocketException());
            }
        } catch (SocketException ex)
        {
            // SocketExceptions raised while sending or receiving the authorization also end up
            // here, logged with the same message.
            Helper.error("WinEPTS Client Service is not started!");
        }
    }

    /**
     * Starts a void transaction with WinEpts. Ping WinEpts
     * @throws UnsupportedEncodingException
     * @throws IOException If the socket is closed, cannot read or write from socket
     */
    public static void Void() throws UnsupportedEncodingException, IOException
    {
        try
        {
            if (Ping())
            {
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                // Amount, cashier and receipt keep the Authorization defaults: nine zeros and
                // eight spaces each.
                auth.setOperationCode(Authorization.OperationCode.VOID);
                POSClient.SendAuthorization(auth);
                POS.lastMsg = "WinEPTS Ready...";
            } else
            {
                throw (new SocketException());
            }
        } catch (SocketException ex)
        {
            Helper.error("WinEPTS Client Service is not started!");
        }
    }

    /**
     * Starts a pinpad init transaction with WinEpts. Ping WinEpts
     * @throws UnsupportedEncodingException
     * @throws IOException If the socket is closed, cannot read or write from socket
     */
    public static void PinpadInit() throws UnsupportedEncodingException, IOException
    {
        try
        {
            if (Ping())
            {
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                auth.setOperationCode(Authorization.OperationCode.PINPAD_INIT);
                POSClient.SendAuthorization(auth);
                POS.lastMsg = "WinEPTS Ready...";
            } else
            {
                throw (new SocketException());
            }
        } catch (SocketException ex)
        {
            Helper.error("WinEPTS Client Service is not started!");
        }
    }

    /**
     * Method to set the IP Address of the server dynamically, while the app is running.
     * @param ip IP Address of the POS Server to set the class ip address to
     */
    public static void setIPAdress(String ip)
    {
        // The next transaction's ping resolves it, and every send of that transaction uses it.
        POSClient.setIPAddress(ip);
    }

    /**
     * Method to set the Port of the server dynamically, while the app is running.
     * @param port Port of the POS Server to set the class port to
     */
    public static void setPort(int port)
    {
        POSClient.setPort(port);
    }

    /**
     * Method to set the NodeID of the server dynamically, while the app is running.
     * @param node Node ID of the POS Server to set the class node id to
     */
    public static void setNodeID(int node)
    {
        POSClient.setNodeID(node);
    }
}
