/*
 * Fixes UTF-16 to little-endian order, writing no mark and neither requiring nor consuming one.
 */
package COM.velvivia.io;

public class UTF16LEEncoder extends UTF16Encoder
{
   public UTF16LEEncoder()
   {
      super(LITTLE_ENDIAN,false,false);
      BOM_out = false;
   }
   
   public String canonicalName()
   {
      return "UTF16LE";
   }
}
