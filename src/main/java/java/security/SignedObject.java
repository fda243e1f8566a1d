/*
 * Serializes an object into bytes when constructed, signs those bytes with the given key and
 * engine, and keeps the bytes, signature and algorithm name. Verification feeds the same stored
 * bytes to a caller-supplied engine with a public key. Reading the object back deserializes a new
 * instance from the stored bytes on each call.
 */
package java.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SignedObject implements java.io.Serializable
{
	static final long serialVersionUID = 720502720485447167L;
	
	private byte[] content;
	private byte[] signature;
	private String thealgorithm;
    
	public SignedObject(Serializable object, PrivateKey signingKey,
                        Signature signingEngine)
        throws java.io.IOException, InvalidKeyException, SignatureException
    {       
        thealgorithm = signingEngine.getAlgorithm();
        
        // serialize the object into the signed content
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        ObjectOutputStream ooout = new ObjectOutputStream(baout);
        ooout.writeObject(object);
        // Closing flushes the object stream so toByteArray holds the complete serialized form.
        ooout.close();
        content = baout.toByteArray();

        // Signature requires this order: init with the key, then update with the data, then sign.
        signingEngine.initSign(signingKey);
        signingEngine.update(content);
        signature = signingEngine.sign();
    }
    
    
    public String getAlgorithm()
    {
        return thealgorithm;
    }

    
    public byte[] getSignature()
    {
        // Returns a copy so callers cannot change the stored signature.
        return signature.clone();
    }

    
    public boolean verify(PublicKey theKey, Signature sigEngine)
        throws InvalidKeyException, SignatureException
    {
        sigEngine.initVerify(theKey);
        sigEngine.update(content);
        // Checks the stored signature against the stored bytes only, so the result depends on the
        // key and engine passed in.
        return sigEngine.verify(getSignature());
    }


    public Object getObject() throws java.io.IOException,
                                     ClassNotFoundException
    {

        ByteArrayInputStream bain = new ByteArrayInputStream(content);
        ObjectInputStream ois = new ObjectInputStream(bain);
        return ois.readObject();
    }
    
}
