/*
 * An IOException subclass, so a method that declares IOException, such as
 * ASN1Encoder.writeIntegers, can throw it.
 */
package COM.velvivia.security;

import java.io.IOException;

/**
 * Thrown when ASN.1 data can't be decoded or encoded: malformed input, a
 * premature end of the stream, or a value with no ASN.1 form.
 */
public class ASN1Exception extends IOException {

    public ASN1Exception() {
        super();
    }

    public ASN1Exception(String message) {
        super(message);
    }
}
