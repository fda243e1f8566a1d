/*
 * Abstract base for signature engines that subclasses fill in with the steps for initializing a
 * key, feeding data, signing, verifying and handling parameters. The two-argument sign setup
 * stores the random source in appRandom and then hands the key to the one-argument form. The
 * buffer form of signing calls the array form and copies its result out. Cloning copies the engine
 * and gives the clone its own random source.
 */
package java.security;

import java.security.spec.AlgorithmParameterSpec;

public abstract class SignatureSpi
{
    
    protected SecureRandom appRandom;
    
    public Object clone() throws CloneNotSupportedException
    {
        SignatureSpi sig = (SignatureSpi)super.clone();
        
        // the clone gets a fresh random source of the same class
        try{
            // newInstance needs an accessible no-argument constructor on the random source's
            // class, and a null source stays null in the clone.
            sig.appRandom = appRandom == null ? null : (SecureRandom)appRandom.getClass().newInstance();
        }catch(java.lang.IllegalAccessException ie){
            // Reflection failures are reported as clone failures.
            throw new CloneNotSupportedException();
        }catch(java.lang.InstantiationException ine){
            throw new CloneNotSupportedException();
        }
        
        return sig;
    }

    
    protected abstract Object engineGetParameter(String param)
        throws InvalidParameterException;
    
    
    protected abstract void engineInitSign(PrivateKey p)
        throws InvalidKeyException;

    
    protected void engineInitSign(PrivateKey p, SecureRandom sec)
        throws InvalidKeyException
    {
        // Stored before delegating so the subclass's one-argument init can already read appRandom.
        appRandom = sec;
        engineInitSign(p);
    }
    
    
    public abstract void engineInitVerify(PublicKey p)
        throws InvalidKeyException;
    
    
    protected abstract void engineSetParameter(String param, Object value)
        throws InvalidParameterException;
    
    
    protected void engineSetParameter(AlgorithmParameterSpec aps)
        throws InvalidAlgorithmParameterException
    {
        // Default rejects spec-based parameters, and engines that accept them must override this.
        throw new UnsupportedOperationException();
    }


    protected abstract byte[] engineSign() throws SignatureException;
    
   
    protected int engineSign(byte []outbuf, int offset, int len)
        throws SignatureException
    {
        byte []sig = engineSign();
        
        // The full signature is computed before this check, so a 64-byte signature with len 32
        // still runs the signing step and then throws.
        if (len < sig.length)
            throw new SignatureException();
        
        System.arraycopy(sig, 0, outbuf, offset, sig.length);
        
        // Returns how many bytes were written, starting at offset.
        return sig.length;
    }
    
    
    public abstract void engineUpdate(byte []input, int offset, int len)
        throws SignatureException;
    
    
    protected abstract void engineUpdate(byte input)
        throws SignatureException;
  
    
    public abstract boolean engineVerify(byte []signature)
        throws SignatureException;  
}
