/*
 * UTF-16 encoder variant named UTF16BE, constructed with BOM_out cleared.
 */
package COM.velvivia.io;

public class UTF16BEEncoder extends UTF16Encoder {

	public UTF16BEEncoder() 
	{ 
		// Big endian
		super((byte)1, false, false);
		BOM_out = false;
	}

	public String canonicalName()
	{
		return "UTF16BE";
	}

}
