package COM.velvivia.security;

/** This class contains a decoding mechanism based on the Base64 encoding/decoding algorithm.
 */
public class BASE64Decoder {
	private final static byte equalSign = (byte) '=';
	
	private BASE64Decoder() {
	}

	/** converts string of encoded base64 digits into binary coded bit string.
	 * Assumes byte[] contains bytes of 7 bit chars containing base64 map and no whitespace.
	 * @param base64 byte array of encoded data in base64 encoding.
	 * @returns decoded bit string (ie. byte array with the decoded data)
	 */

	public static byte[] decode(byte[] base64) {
		int p = base64.length - 1;
		// Empty input, or input made only of '=', throws ArrayIndexOutOfBoundsException here.
		while (base64[p] == equalSign) {
			p--;
		}
		int numEquals = base64.length - 1 - p;
		
		// Four 6-bit digits give three bytes, less one per '='; "TWE=" gives 4*6/8-1 = 2 bytes.
		byte[] decoded = new byte[base64.length * 6 / 8 - numEquals];
		int decoderIndex = 0;
		int encoderIndex = 0;
		int quantum = 0;
		int quantums = (p + 1) / 4;
		int i, j;
		// Every full group of 4 digits yields 3 bytes; a padded final group
		// is handled separately below.
		for (i = 0; i < quantums; i++) {
			quantum = 0;
			for (j = 0; j < 4; j++)
				quantum = (quantum << 6)
					| decodeDigit(base64[encoderIndex++]);
			// Filled from last to first so the first digit lands in the highest byte; "TWFu" gives
			// 0x4D, 0x61, 0x6E.
			for (j = decoderIndex + 2; j >= decoderIndex; j--) {
				decoded[j] = (byte) (quantum & 255);
				quantum = quantum >>> 8;
			}
			decoderIndex += 3; // indicate advance to next quantum of encoded digits
		}
		switch (numEquals) {
			// here is where we detect the original bytes weren't a multiple of 3
			// and thus padded with '=' byte
			case 1 :
				quantum = 0;
				for (j = 0; j < 3; j++)
					quantum = (quantum << 6)
						| decodeDigit(base64[encoderIndex++]);
				// Three digits hold 18 bits; widening to 24 and dropping the low 8 leaves two data
				// bytes.
				quantum = (quantum << 6) >>> 8;
				for (j = decoderIndex + 1; j >= decoderIndex; j--) {
					decoded[j] = (byte) (quantum & 255);
					quantum = quantum >>> 8;
				}
				break;
			case 2 :
				quantum = 0;
				for (j = 0; j < 2; j++)
					quantum = (quantum << 6)
						| decodeDigit(base64[encoderIndex++]);
				// Two digits hold 12 bits; widened to 24, the top 8 are the single data byte.
				decoded[decoderIndex] =
					(byte) (((quantum << 6)<<6) >>> 8>>>8 & 255);
		}
		return decoded;
	}

	static int decodeDigit(byte digit) {
		char c = (char) digit;
		if (c <= 'Z' && c >= 'A')
			return c - 'A';
		else
			if (c <= 'z' && c >= 'a')
				return (c - 'a') + 26;
			else
				if (c <= '9' && c >= '0')
					return (c - '0') + 52;
				else
					switch (c) {
						case '+' :
							return 62;
						case '/' :
							return 63;
						default :
							throw new IllegalArgumentException(
								"Invalid Base64 char: " + c);
					}
	}
	/** converts string into binary encoded bit string.
	  * Assumes that String contains chars 7 bit chars containing base64 map and no whitespace.
	  * @param base64 string of encoded data in base64 encoding.
	  * @returns decoded bit string (ie. byte array with the decoded data)
	  */
	public static byte[] decode(String base64) {
		return BASE64Decoder.decode(base64.getBytes());
	}
}
