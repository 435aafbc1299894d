/*
 * Computes a 16-bit table-driven checksum; init_crc must fill the shared table first, since an
 * all-zero table makes every result zero.
 */
package PelteVan;

/**
 *  This class implements the table-driven CRC check function used for WinEpts messages.
 */
public class CRC  {        
    static int[] crc_table = new int[256];

    public static void init_crc()
    {
          // Each entry is its index shifted right eight times, XORing 0xa001 whenever the bit
          // shifted out was 1; entry 1 works out to 0xc0c1.
          int poly = 0xa001;
          for (int i=0; i<=255; i++)
          {
            int data=i;
            for (int j=0; j<=7; j++)
              {
                 int test = data & 1;
                 if (test == 0){
                   data>>=1;
                 }
                 else {
                   data>>=1;
                   data^=poly;
                 }
               }
			   if (data<0)
           	{
               data&=0xff;
            }

           crc_table[i]=data;
          }
   }

   public static byte[] calc_crc(byte[] rec)
   {
        int crc=0;
        for (int i = 0; i < rec.length; i++)
        {
        	  int j = crc ^ rec[i];
              
              j = j<<8;
              j = j >>8;
              if ((j<0) || (j>=256))
              {
                     j&=0xff;
              }

              crc=crc>>8;
              crc=crc^crc_table[j];
        }

        // Low byte first: the input {0x01} gives 0xc0c1 and returns {0xc1, 0xc0}.
        return new byte[]{(byte)crc,(byte)(crc>>8)};
   }

}
