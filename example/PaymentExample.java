/*
 * The part of a POS program that uses the library: run from the project root, beside
 * KNET_API_Config.xml, after the build:
 *   java -cp target/classes example/PaymentExample.java AMOUNT CASHIER RECEIPT
 */
import PelteVan.POS;
import PelteVan.WinEPTS_Wrapper;

public class PaymentExample
{
    public static void main(String[] args) throws Exception
    {
        WinEPTS_Wrapper wrapper = new WinEPTS_Wrapper();

        WinEPTS_Wrapper.PinpadInit();
        show("Pinpad init", wrapper);
        WinEPTS_Wrapper.Payment(Integer.parseInt(args[0]), args[1], args[2]);
        show("Payment", wrapper);
        WinEPTS_Wrapper.Void();
        show("Void", wrapper);
    }

    private static void show(String transaction, WinEPTS_Wrapper wrapper)
    {
        System.out.println("== " + transaction + " ==");
        System.out.println(wrapper.getReceipt() != null ? wrapper.getReceipt() : "No receipt.");
        System.out.println("Last message: " + POS.lastMsg);
    }
}
