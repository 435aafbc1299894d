package PelteVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stubs.WinEptsStandIn;

/**
 * The jobs, run as a POS program runs them: one wrapper made from the shipped KNET_API_Config.xml,
 * pointed with setPort at a WinEPTS stand-in on a free loopback port.
 */
public class WinEPTS_WrapperTest
{
    /** A transaction waits for its answer with no time limit, so a broken job would hang. */
    @Rule
    public Timeout timeout = Timeout.seconds(10);

    private static WinEPTS_Wrapper wrapper;
    private WinEptsStandIn standIn;

    @BeforeClass
    public static void createWrapper() throws Exception
    {
        // The log checks below read only what this run writes.
        Files.deleteIfExists(Path.of("KNET_WinEPTS_DEBUGMODE.txt"));
        Files.deleteIfExists(Path.of("KNET_WinEPTS_DLL_ERRORS.txt"));
        wrapper = new WinEPTS_Wrapper();
    }

    @Before
    public void startStandIn() throws Exception
    {
        standIn = new WinEptsStandIn(0);
        Thread thread = new Thread(standIn);
        thread.setDaemon(true);
        thread.start();
        WinEPTS_Wrapper.setPort(standIn.getPort());
    }

    @After
    public void stopStandIn()
    {
        standIn.close();
    }

    @Test
    public void nodeIdComesFromConfigFileAndSetNodeIdChangesIt() throws Exception
    {
        WinEPTS_Wrapper.PinpadInit();
        assertEquals(3, wrapper.getReceipt().posID);
        try
        {
            WinEPTS_Wrapper.setNodeID(9);
            WinEPTS_Wrapper.PinpadInit();
            assertEquals(9, wrapper.getReceipt().posID);
        } finally
        {
            // Runs even when an assertion fails, so later tests still send node ID 3.
            WinEPTS_Wrapper.setNodeID(3);
        }
    }

    @Test
    public void approvedPaymentGivesReceiptWithEveryField() throws Exception
    {
        WinEPTS_Wrapper.Payment(1500, "7", "42");
        Receipt receipt = wrapper.getReceipt();
        assertEquals(0xb0, receipt.msgCode);
        assertEquals("000001500", receipt.amount);
        assertTrue(receipt.receiptData.contains("CASHIER: 00000007"));
        assertTrue(receipt.toString().contains("PAN           : " + receipt.pan));
        assertEquals("WinEPTS Ready...", POS.lastMsg);
    }

    @Test
    public void declinedPaymentGivesErrorCodeAndText() throws Exception
    {
        WinEPTS_Wrapper.Payment(0, "7", "42");
        Receipt receipt = wrapper.getReceipt();
        assertEquals(0xff, receipt.msgCode);
        assertEquals(0x13, receipt.errorCode);
        assertEquals("INVALID AMOUNT", receipt.errorDescription);
    }

    @Test
    public void voidReversesLastPaymentAndNothingToVoidGivesNoReceipt() throws Exception
    {
        WinEPTS_Wrapper.Payment(2500, "7", "43");
        WinEPTS_Wrapper.Void();
        assertEquals(0xb2, wrapper.getReceipt().msgCode);
        assertEquals("000002500", wrapper.getReceipt().amount);

        WinEPTS_Wrapper.Void();
        assertNull(wrapper.getReceipt());
        assertTrue(Files.readString(Path.of("KNET_WinEPTS_DEBUGMODE.txt")).contains("NO TRANSACTION TO VOID"));
    }

    @Test
    public void pinpadInitGivesReceipt() throws Exception
    {
        WinEPTS_Wrapper.PinpadInit();
        assertEquals(0xb8, wrapper.getReceipt().msgCode);
    }

    @Test
    public void setIPAdressMovesTheNextTransaction() throws Exception
    {
        WinEPTS_Wrapper.setIPAdress("127.0.0.2");
        try
        {
            WinEPTS_Wrapper.Payment(1500, "7", "42");
            assertNull(wrapper.getReceipt());
        } finally
        {
            WinEPTS_Wrapper.setIPAdress("127.0.0.1");
        }
        WinEPTS_Wrapper.Payment(1500, "7", "42");
        assertNotNull(wrapper.getReceipt());
    }

    @Test
    public void unwritableLogFilesDoNotStopThePayment() throws Exception
    {
        // A folder in each log file's place makes every write to it fail.
        Path debugLog = Path.of("KNET_WinEPTS_DEBUGMODE.txt");
        Path errorLog = Path.of("KNET_WinEPTS_DLL_ERRORS.txt");
        Files.deleteIfExists(debugLog);
        Files.deleteIfExists(errorLog);
        Files.createDirectory(debugLog);
        Files.createDirectory(errorLog);
        try
        {
            WinEPTS_Wrapper.Payment(1500, "7", "42");
            assertEquals(0xb0, wrapper.getReceipt().msgCode);
        } finally
        {
            Files.delete(debugLog);
            Files.delete(errorLog);
        }
    }

    @Test
    public void serviceNotRunningGivesNoReceipt() throws Exception
    {
        int closedPort;
        // Opening and then closing a socket on port 0 yields a port that was just free, so most
        // likely nothing is listening there.
        try (DatagramSocket free = new DatagramSocket())
        {
            closedPort = free.getLocalPort();
        }
        WinEPTS_Wrapper.setPort(closedPort);
        WinEPTS_Wrapper.Payment(1500, "7", "42");
        assertNull(wrapper.getReceipt());
        assertEquals("WinEPTS Client Service is not started!", POS.lastMsg);
        assertTrue(Files.readString(Path.of("KNET_WinEPTS_DLL_ERRORS.txt")).contains("WinEPTS Client Service is not started!"));
    }
}
