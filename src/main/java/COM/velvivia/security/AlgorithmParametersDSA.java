/*
 * Stores DSA domain parameters p, q and g for the Java AlgorithmParameters framework. Either
 * engineInit variant fills the held DSAParameterSpec, from a spec object or from ASN.1 bytes read
 * by ASN1Decoder. The encoding getters write the same three integers back through ASN1Encoder.
 * Every getter checks the initialized flag first and throws until an init call has set it.
 */
package COM.velvivia.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class AlgorithmParametersDSA extends AlgorithmParametersSpi {

    private static final String MSG_NOT_INITIALIZED = "Not Initialized";
    private static final String MSG_UNSUPPORTED_FORMAT = "Format not supported";
    private static final String SUPPORTED_FORMAT = "ASN.1";

    private DSAParameterSpec paramSpec;
    private boolean initialized = false;

    protected byte[] engineGetEncoded() throws IOException 
    {
	if (!initialized) throw new IOException(MSG_NOT_INITIALIZED);                   // did not call init
	
        // The order p, q, g must match the order engineInit(byte[]) reads nodes 0, 1 and 2, or the
        // values would swap on a round trip.
        BigInteger[] ints = new BigInteger[3];	// p,q,g
        ints[0] = paramSpec.getP();
        ints[1] = paramSpec.getQ();
        ints[2] = paramSpec.getG();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ASN1Encoder asn1 = new ASN1Encoder(baos);
	
        try {
	    asn1.writeIntegers(ints);
        }
        catch (IOException ioe) {
	    // An encoder IOException is rethrown as an unchecked Error, so callers never get it as the
	    // declared IOException.
	    throw new Error(ioe.toString());
        }
	
        return baos.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException 
    {
	if (!initialized) throw new IOException(MSG_NOT_INITIALIZED);		// did not call init
	// Case is ignored here, so "asn.1" is accepted too.
	if (!format.equalsIgnoreCase(SUPPORTED_FORMAT)) 
	    throw new IOException(MSG_UNSUPPORTED_FORMAT);			// invalid format
	
	return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException 
    {
	if (!initialized) 
	    throw new InvalidParameterSpecException(MSG_NOT_INITIALIZED);	// did not call init
	if (paramSpec ==  null) throw new NullPointerException();
	// Only the exact DSAParameterSpec class matches, so a subclass token is rejected. The stored
	// spec object itself is returned.
	if (paramSpec != DSAParameterSpec.class) 
	    throw new InvalidParameterSpecException(); 				// can only convert to DSAParameterSpec
	return this.paramSpec;
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException 
    {
	try {
	    // A spec of another type fails the cast, and the fields keep their earlier values.
	    this.paramSpec = (DSAParameterSpec)paramSpec;
	}
	catch (ClassCastException cce) {
	    throw new InvalidParameterSpecException();
	}
	initialized = true;
    }

    protected void engineInit(byte[] params) throws IOException 
    {
	ByteArrayInputStream bais = new ByteArrayInputStream(params);
	ASN1Decoder asn1 = new ASN1Decoder(bais);
	try {
	    // Decoded nodes after the third are ignored. A top-level value that is not a node array,
	    // or fewer than three nodes, ends in the unsupported-format IOException.
	    ASN1Decoder.Node[] nodes = (ASN1Decoder.Node[])asn1.readContents().data;    // will throw ClassCastException
	    
	    BigInteger p = (BigInteger)nodes[0].data;                           // will throw IndexOutOfBounds
	    BigInteger q = (BigInteger)nodes[1].data;                           // will throw IndexOutOfBounds
	    BigInteger g = (BigInteger)nodes[2].data;                           // will throw IndexOutOfBounds
	    
	    paramSpec = new DSAParameterSpec(p, q, g);
	    // The flag is set only after all three integers are read and the spec is built.
	    initialized = true;
	}
	catch (ClassCastException cce) {
	    throw new IOException(MSG_UNSUPPORTED_FORMAT);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    throw new IOException(MSG_UNSUPPORTED_FORMAT);
	}
    }

    protected void engineInit(byte[] params, String format) throws IOException 
    {
	if (format!=null && !format.equalsIgnoreCase(SUPPORTED_FORMAT))	// a null format means ASN.1
	    throw new IOException(MSG_UNSUPPORTED_FORMAT);
	engineInit(params);
    }

    protected String engineToString() 
    {
	return toString();
    }

}
