/*
 * Declares a serializable timestamp type whose constructor stores nothing and whose hashCode,
 * equals, toString and both accessors each throw InternalError. No method here returns a value or
 * compares instances.
 */
package java.security;

import COM.velvivia.pvm.StubUtil;

import java.io.Serializable;
import java.security.cert.CertPath;
import java.util.Date;

public final class Timestamp implements Serializable, StubUtil.Stub
{
	
	private static final long serialVersionUID = -5502683707821851294L;

	static {
		// Runs once, when the class is first initialized, before any constructor or method call.
		StubUtil.throwStubException();
	}

	public Timestamp(Date timestamp, CertPath signerCertPath) {
	
    }

	public int hashCode() {
		throw new InternalError("Method not Implemented");
	}
	
	public boolean equals(Object obj) {
		throw new InternalError("Method not Implemented");
	}
	
	public String toString() {
		throw new InternalError("Method not Implemented");
	}
	
	public CertPath getSignerCertPath() {
		throw new InternalError("Method not Implemented");
	}
	
	public Date getTimestamp() {
		throw new InternalError("Method not Implemented");
	}
	
}
