/*
 * Defines the provider contract behind algorithm parameters: subclasses load parameters either
 * from encoded bytes (optionally with a format string) or from a parameter spec. They export them
 * again as a spec of a requested class, as encoded bytes or as a string.
 */
package java.security;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public abstract class AlgorithmParametersSpi
{
    protected abstract void engineInit(final byte[] array) throws IOException;
    
    protected abstract void engineInit(final byte[] array, final String s) throws IOException;
    
    protected abstract void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException;
    
    protected abstract <T extends AlgorithmParameterSpec> T engineGetParameterSpec(final Class<T> clazz) throws InvalidParameterSpecException;
    
    protected abstract byte[] engineGetEncoded() throws IOException;
    
    protected abstract byte[] engineGetEncoded(final String s) throws IOException;
    
    protected abstract String engineToString();
}
