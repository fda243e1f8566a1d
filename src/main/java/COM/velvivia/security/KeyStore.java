/*
 * Keeps a Java KeyStoreSpi in memory as a Hashtable from alias to entry, where an entry holds
 * either a private key with its certificate chain or a single trusted certificate. engineLoad and
 * engineStore read and write a binary stream made of a magic number, a version, an entry count,
 * the entries, and a trailing 20-byte SHA digest. That digest covers the password bytes, a fixed
 * phrase and every byte written before it. Private keys are stored only in encrypted form: a
 * SHA-derived keystream is XORed with the key, a checksum is added, and the result is wrapped in
 * an ASN.1 structure tagged with JKS_OID. engineGetKey reverses that wrapping and builds a
 * PrivateKey through KeyFactory.
 */
package COM.velvivia.security;

import COM.velvivia.util.VelviViaSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every engine method reads or writes the shared database table, so entries added by engineLoad
 * and the setters are what engineStore later writes out in Hashtable enumeration order.
 */
public class KeyStore extends KeyStoreSpi{
	/**
	 * engineLoad rejects a stream unless its first int equals this value and its second equals
	 * KEYSTORE_VERSION.
	 */
	static final int KEYSTORE_MAGIC = 0xfeedfeed;

	static final int KEYSTORE_VERSION = 2;

	static final int OLD_KEYSTORE_VERSION = 1;

	/**
	 * Base for both entry kinds. The password hooks here accept everything, so the real password
	 * check for keys happens in checkJKSKey.
	 */
	static class KeyStoreEntry implements java.io.Serializable{
		private static final long serialVersionUID = 6833544010782736050L;

		public KeyStoreEntry(){creationDate = new Date();}
	    
		/**
		 * Returns true for any password, including null.
		 */
		protected boolean checkPassword(char[] c){return true;}

		/**
		 * Subclasses override this to give the bytes that engineStore writes after the alias.
		 */
		protected byte[] getEncoded() throws IOException, CertificateEncodingException{return new byte[0];}
	    
		protected void setPassword(char[] c){}
	    
		/**
		 * engineGetKey calls this first; at this level it never rejects a password.
		 */
		protected boolean verify(char[] c){return true;}
	    
		/**
		 * Set to the construction time, and overwritten by engineLoad with the stored creation
		 * time.
		 */
		Date creationDate;
	}
	
	/**
	 * Key entry. key holds the ASN.1-wrapped encrypted key as it is stored, not a usable key
	 * encoding.
	 */
	static class KeyStoreKey extends KeyStoreEntry{
		private static final long serialVersionUID = 536759765142076008L;

		KeyStoreKey(byte[] key){this(key,null);}
	    
		/**
		 * Stores key.getEncoded() as it is, with no encryption or wrapping.
		 */
		KeyStoreKey(Key key){this(key.getEncoded(),null);}

		KeyStoreKey(Key key, Certificate chain[])
		{
			this(key.getEncoded(),chain);
		}
	    
		KeyStoreKey(byte[] key, Certificate chain[])
		{
			super();
			this.key = key;
			this.chain = chain;
		}
	    
		/**
		 * Layout: long creation time in milliseconds, int key length, key bytes, int chain count,
		 * then each certificate in writeCertificate form. A null chain is written as a count of 0.
		 */
		public byte[] getEncoded() throws IOException, CertificateEncodingException{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);

			dOut.writeLong(creationDate.getTime());
			byte[] data = this.key;
			dOut.writeInt(data.length);
			dOut.write(data);

			if (chain != null){
				dOut.writeInt(chain.length);
				for (int i=0; i < chain.length; i++)
					writeCertificate(chain[i],dOut);
			} else
				dOut.writeInt(0);
			
			return bOut.toByteArray();

		}

		/**
		 * Java serialization writes the same bytes as getEncoded, so readObject can parse them
		 * back in the same order.
		 */
		private void writeObject(ObjectOutputStream s) throws IOException,CertificateEncodingException {
			s.write (getEncoded());
		}

		/**
		 * Reads the getEncoded layout in order. A stored count of 0 gives an empty array rather
		 * than null.
		 */
		private void readObject(ObjectInputStream s) throws IOException, CertificateException{
			DataInputStream dIn = new DataInputStream(s);

			creationDate = new Date(dIn.readLong());
			int length = dIn.readInt();
			byte[] key = new byte[length];
			dIn.readFully(key);
			this.key = key;
			int lengthC = dIn.readInt();
			chain = new Certificate[lengthC];

			for (int i=0; i < lengthC; i++)
				chain[i] = readCertificate(dIn);
		}
	    
		byte[] key;
		Certificate chain[];
	    

	};
	

	/**
	 * Trusted-certificate entry. engineStore writes it as type 2.
	 */
	static class KeyStoreCertificate extends KeyStoreEntry{
		private static final long serialVersionUID = -42565291334743210L;

		KeyStoreCertificate(Certificate cert){this.cert = cert;}
	    
		/**
		 * Layout: long creation time followed by the certificate in writeCertificate form.
		 */
		public byte[] getEncoded() throws IOException, CertificateEncodingException{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);

			dOut.writeLong(creationDate.getTime());
			writeCertificate(cert,dOut);
			return bOut.toByteArray();
		}
	    
	    
		/**
		 * Only the certificate goes into the serialized form, and readObject reads back exactly
		 * that.
		 */
		private void writeObject(ObjectOutputStream s) throws IOException,CertificateEncodingException {
			writeCertificate(cert,new DataOutputStream(s));
		}
	    

		private void readObject(ObjectInputStream s) throws IOException, CertificateException{
			cert = readCertificate(new DataInputStream(s));
		}
	    
		Certificate cert;
	};
	
	/**
	 * Writes a short for the type name's length, the type name bytes, an int for the encoding's
	 * length, then the encoding. readCertificate and engineLoad read these fields in the same
	 * order.
	 */
	static void writeCertificate(Certificate cert,DataOutputStream out) throws IOException, CertificateEncodingException{
	
		byte[] encodedForm = cert.getEncoded();
		
	
		String type = cert.getType();
		out.writeShort(type.length());
		out.write(type.getBytes());
		out.writeInt(encodedForm.length);
		out.write(encodedForm);

	}
	
	static Certificate readCertificate(DataInputStream in) throws IOException,CertificateException{
	
		byte[] encodedForm = null;
		
	
		// type name length is written as a short by writeCertificate
		int length = in.readShort();
		// The type name is decoded as UTF-8 and then used to look up a CertificateFactory, so an
		// unknown type makes getInstance throw CertificateException.
		encodedForm = new byte[length];
		in.readFully(encodedForm);
		String type = new String(encodedForm,"UTF8");
		
		length = in.readInt();
		encodedForm = new byte[length];
		in.readFully(encodedForm);

	
		CertificateFactory factory = CertificateFactory.getInstance(type);
	
		return factory.generateCertificate(new ByteArrayInputStream(encodedForm));
	}
    
	/**
	 * Maps alias strings to KeyStoreKey or KeyStoreCertificate objects. Hashtable does not accept
	 * null keys or values.
	 */
	Hashtable database = new Hashtable();

	public java.util.Enumeration engineAliases(){return database.keys();}

	public boolean engineContainsAlias(String alias){return database.containsKey(alias);}
    
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		database.remove (alias);
	}
    
	/**
	 * For a key entry, the first certificate of its chain is returned. A missing or empty chain
	 * gives null, the same as an unknown alias.
	 */
	public Certificate engineGetCertificate(String alias){
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry != null){
			if (entry instanceof KeyStoreCertificate)
				return ((KeyStoreCertificate) entry).cert;
			else if (entry instanceof KeyStoreKey)
				return (((KeyStoreKey) entry).chain != null && ((KeyStoreKey) entry).chain.length > 0) ? (((KeyStoreKey) entry).chain)[0] : null;
			else
				return null;
		}
		else
			return null;
	}
    
	/**
	 * Scans aliases linearly and picks each entry's certificate the same way engineGetCertificate
	 * does. Because Hashtable order is not fixed, if several entries hold an equal certificate,
	 * which alias is returned is not fixed either.
	 */
	public String engineGetCertificateAlias(Certificate cert){
		Enumeration i = database.keys();
		while (i.hasMoreElements()){
			String alias = (String) i.nextElement();
			KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
			Certificate ourCert = null;
			if (entry != null){
				if (entry instanceof KeyStoreCertificate)
					ourCert =  ((KeyStoreCertificate) entry).cert;
				else if (entry instanceof KeyStoreKey)
					ourCert = (((KeyStoreKey) entry).chain != null && ((KeyStoreKey) entry).chain.length > 0) ? (((KeyStoreKey) entry).chain)[0] : null;

				if (ourCert != null && ourCert.equals(cert))
					return alias;
			}
		}
		return null;
    

	}
    
	/**
	 * Returns the entry's own stored array, which may be null. Certificate entries also give null.
	 */
	public Certificate[] engineGetCertificateChain(String alias){
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry != null && entry instanceof KeyStoreKey)
			return ((KeyStoreKey) entry).chain;
		else
			return null;
    }
    
	/**
	 * Returns the stored Date object itself.
	 */
	public java.util.Date engineGetCreationDate(String alias){
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry != null)
			return entry.creationDate;
		else
			return null;
	}
    
	
	/**
	 * Unwraps the ASN.1 container, decrypts the key with the password, checks its SHA checksum,
	 * and then parses the plaintext as PKCS#8 to choose a KeyFactory. An unknown alias or a
	 * certificate entry returns null instead of throwing.
	 */
	public Key engineGetKey(String alias, char password[])
			throws NoSuchAlgorithmException,
				UnrecoverableKeyException
	{
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);

		if (entry != null){
			if (!entry.verify (password))
				throw new UnrecoverableKeyException("invalid password");

			if (entry instanceof KeyStoreKey){
				byte[] key = ((KeyStoreKey) entry).key;
				byte[] truth = null;
				try{
					// The wrapper must carry JKS_OID. A wrong OID throws UnrecoverableKeyException
					// directly from decodeEncryptedJKSKey, and a malformed structure arrives here
					// as ASN1Exception.
					key = decodeEncryptedJKSKey (key);
				}
				catch (ASN1Exception e)
				{
					throw new UnrecoverableKeyException();
				}
				
				byte[] passwordBytes = charToBytes (password);
				byte[] decrypted = decryptJKSKey (key, passwordBytes);
				// A wrong password still decrypts to garbage, so this checksum comparison is the
				// only place a bad password is detected.
				if (!checkJKSKey (key, passwordBytes, decrypted))
					throw new UnrecoverableKeyException("invalid password");

				
		    
				try{
					ByteArrayInputStream bIn = new ByteArrayInputStream(decrypted);
					ASN1Decoder d = new ASN1Decoder (bIn);
					ASN1Decoder.Node data[] = (ASN1Decoder.Node[]) d.readContents ().data;
					// In the decoded PKCS#8 structure, element 1 is the algorithm identifier, and
					// its first child is the algorithm OID as an int array.
					int[] keyType = (int[]) ((ASN1Decoder.Node[]) data[1].data)[0].data;

					KeyFactory factory;

					if (Arrays.equals (keyType, RSA_OID))
						factory = KeyFactory.getInstance ("RSA");
					else if (Arrays.equals (keyType, DSAPrivateKey.OID))
						factory = KeyFactory.getInstance ("DSA");
					else{
						// Any other OID is joined with dots and passed to KeyFactory as the
						// algorithm name, so {1,2,3} becomes "1.2.3". If no provider knows that
						// name, NoSuchAlgorithmException propagates.
						StringBuffer sb = new StringBuffer();
						for (int i=0; i < keyType.length - 1; i++)
							sb.append (keyType[i]).append (".");

						sb.append (keyType[keyType.length - 1]);
						factory = KeyFactory.getInstance (sb.toString());
					}


					PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec (decrypted);
					try{
						return factory.generatePrivate (spec);
					}
					catch (InvalidKeySpecException e)
					{
						throw new UnrecoverableKeyException();
					}
				}
				catch (ClassCastException e){
					throw new UnrecoverableKeyException ("KeyStore: Error decoding key");
				}
				catch (ArrayIndexOutOfBoundsException e){
					throw new UnrecoverableKeyException ("KeyStore: Error decoding key");
				}
				catch (ASN1Exception e){
					throw new UnrecoverableKeyException ("KeyStore: Error decoding key");
				}
			}
			else
				return null;
		}
		else
			return null;

	}

	public boolean engineIsCertificateEntry(String alias){
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry == null)
			return false;
		else
			return entry instanceof KeyStoreCertificate;

	}

	public boolean engineIsKeyEntry(String alias){
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry == null)
			return false;
		else
			return entry instanceof KeyStoreKey;
	}
    
	/**
	 * Mirrors every field it reads into a SHA stream that was seeded with the password and the
	 * fixed phrase, then compares the result with the stored digest. A store loaded into the same
	 * object keeps any earlier entries, and an alias it already holds is rejected as a duplicate.
	 */
	public void engineLoad(InputStream is, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException{
		if (is == null) // a null stream is a trival way to create an empty keystore.
			return;
	
		SHAOutputStream sOut = new SHAOutputStream();
		DataOutputStream dOut = new DataOutputStream(sOut);
		DataInputStream dIn = new DataInputStream (is);
		
		// When the password is null, the digest is still read from the stream but never compared,
		// so the contents load without any integrity check.
		if (password != null)
			sOut.write(charToBytes(password));

		sOut.write("Mighty Aphrodite".getBytes());
	
		int magic = dIn.readInt();
		dOut.writeInt (magic);
		if (magic != KEYSTORE_MAGIC)
			throw new IOException("Invalid keystore format");
		int version = dIn.readInt();
		dOut.writeInt(version);
		// Only KEYSTORE_VERSION is accepted. A stream with any other version is rejected.
		if (version != KEYSTORE_VERSION){
			throw new IOException("Invalid keystore format");
		}
	
		int size = dIn.readInt();
		dOut.writeInt(size);
		for (int i=0; i < size; ++i){
			int type = dIn.readInt();
			dOut.writeInt(type);
			if (type != 1 && type != 2)
				throw new IOException("Unrecognized keystore entry");
			// The alias length is a signed short, so values at or above 32768 read as negative and
			// are reported as EOFException.
			short length = dIn.readShort();
			dOut.writeShort(length);
			if (length < 0)
				throw new EOFException();
			byte[] name = new byte[length];
			dIn.readFully(name);
			dOut.write (name);
			String alias = new String(name, "UTF8");
			// This check happens before the rest of the entry is read, so a repeated alias aborts
			// the whole load with CertificateException.
			if (database.containsKey(alias))
				throw new CertificateException("Duplicate alias " + alias);
			long creation = dIn.readLong();
			dOut.writeLong (creation);
			KeyStoreEntry entry = null;
			// Type 1 is a key entry: an int length with the wrapped key bytes, then an int chain
			// count with certificates in writeCertificate form. This matches
			// KeyStoreKey.getEncoded without its leading date, which was already read above.
			if (type == 1){
				int keysize = dIn.readInt ();
				dOut.writeInt (keysize);
				byte[] key = null;
				
				try{
					name = new byte[ keysize ];
					dIn.readFully (name);
					dOut.write (name);
					key = name;

      
					KeyStoreKey k = new KeyStoreKey(key,null);
				}
				catch (EOFException e)
				{
					throw e;
				}
				catch (OutOfMemoryError e)
				{
					throw new IOException ("Keysize too big");
				}

						
				Certificate[] chain = null;
				int size2;
				try{
					size2 = dIn.readInt();
					chain = new Certificate[size2];
				}
				catch (OutOfMemoryError e){
					throw new IOException ("Too many certificates in chain");
				}
				dOut.writeInt (size2);
				for (int j=0; j < size2; j++){

					short knownTypeLength = dIn.readShort();

					dOut.writeShort (knownTypeLength);
					byte[] nameBuff = null;
			    
					try{
						nameBuff = new byte[ knownTypeLength ];
						dIn.readFully (nameBuff);
						dOut.write (nameBuff);
			    
					}
					catch (OutOfMemoryError e)
					{
						throw new EOFException ();
					}
		    
					String type2 = new String (nameBuff, "UTF8");

					int length2 = dIn.readInt();
					dOut.writeInt (length2);
					byte[] encoded = null;
					try{
						encoded  = new byte[length2];
						dIn.readFully (encoded);
						dOut.write (encoded);
					}
					catch (OutOfMemoryError e)
					{
						throw new EOFException ();
					}
			    
					CertificateFactory factory = CertificateFactory.getInstance (type2);

					Certificate cert = factory.generateCertificate (new ByteArrayInputStream (encoded));
					chain[j] = cert;
				}
				entry = new KeyStoreKey (key, chain);
				entry.creationDate = new Date(creation);
			}
			else if (type == 2){
				int size2 = 0;

				short knownTypeLength = dIn.readShort();
				dOut.writeShort (knownTypeLength);
	    
				byte[] nameBuff = new byte[ knownTypeLength ];
				dIn.readFully (nameBuff);
				dOut.write (nameBuff);
	    
				String type2 = new String(nameBuff, "UTF8");

				int length2 = dIn.readInt();
				dOut.writeInt (length2);
				byte[] encoded  = new byte[length2];
				dIn.readFully (encoded);
				dOut.write (encoded);
	    
				CertificateFactory factory = CertificateFactory.getInstance (type2);
				Certificate cert = factory.generateCertificate (new ByteArrayInputStream (encoded));
				entry = new KeyStoreCertificate (cert);
				entry.creationDate = new Date (creation);
			}
			database.put (alias, entry);
		}
		
		// Exactly 20 bytes are read, which is the length of a SHA-1 digest. Any bytes after them
		// are left unread.
		byte [] digest = new byte[20];
		
		dIn.readFully(digest);
		
		if (password != null){
			byte[] computed = sOut.getHashAsBytes();
			if (!Arrays.equals(digest,computed)){
				throw new IOException("Keystore was tampered with, or password was incorrect");
			}
		}
	
	
	}
    
	/**
	 * A certificate may replace another certificate entry, but an alias that holds a key is
	 * refused.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException{
		KeyStoreEntry entry = (KeyStoreEntry) database.get (alias);
		if (entry != null && entry instanceof KeyStoreKey)
			throw new KeyStoreException ("Keystore failure");

		database.put (alias, new KeyStoreCertificate (cert));
	}
    
	/**
	 * The bytes are stored without change. engineGetKey can only recover them if they are already
	 * in the wrapped, encrypted form that encodeEncryptedJKSKey produces.
	 */
	public void engineSetKeyEntry(String alias, byte[] key,Certificate chain[]) throws KeyStoreException{
		database.put (alias, new KeyStoreKey (key, chain));
	}
    
	/**
	 * Encrypts the key's encoding with the password and wraps it with JKS_OID. The chain is stored
	 * without encryption.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException{
		byte[] encrypted = encryptJKSKey(key.getEncoded(), charToBytes(password));
		try{
			byte[] wrapper = encodeEncryptedJKSKey(encrypted);
			KeyStoreKey newKey = new KeyStoreKey(wrapper,chain);
			database.put (alias, newKey);
		}
		catch (ASN1Exception e)
		{
			throw new KeyStoreException();
		}
		
	}
	
	public int engineSize(){return database.size();}
    
	/**
	 * Each field is written both to os and to the SHA stream, in the same order engineLoad reads
	 * them, so the trailing digest matches what engineLoad recomputes. The password here must not
	 * be null, because charToBytes needs its length.
	 */
	public void engineStore(OutputStream os, char password[])
    							throws IOException, NoSuchAlgorithmException, CertificateException{
		SHAOutputStream sOut = new SHAOutputStream();
		DataOutputStream dOut = new DataOutputStream(sOut);
		DataOutputStream out = new DataOutputStream(os);
		
		sOut.write(charToBytes(password));
		sOut.write("Mighty Aphrodite".getBytes());
	
		out.writeInt(KEYSTORE_MAGIC);
		dOut.writeInt(KEYSTORE_MAGIC);
		out.writeInt(KEYSTORE_VERSION);
		dOut.writeInt(KEYSTORE_VERSION);

		dOut.writeInt (database.size());
		out.writeInt (database.size());

	
	
		Enumeration aliases = database.keys();
		while (aliases.hasMoreElements()){
			String key = (String) aliases.nextElement();
			KeyStoreEntry entry = (KeyStoreEntry) database.get(key);
			// Key entries are tagged 1 and certificate entries 2, which are the only type values
			// engineLoad accepts.
			dOut.writeInt(entry instanceof KeyStoreKey ? 1 : 2);
			out.writeInt(entry instanceof KeyStoreKey ? 1 : 2);
			byte[] keyBytes = key.getBytes("UTF8");
			dOut.writeShort(keyBytes.length);
			out.writeShort(keyBytes.length);
			dOut.write(keyBytes);
			out.write(keyBytes);
			
			dOut.write(entry.getEncoded());
			out.write(entry.getEncoded());
		}
		
	
		// The digest covers the password, the fixed phrase, the header and all entries, but not
		// itself.
		out.write(sOut.getHashAsBytes());
		
		dOut.close();
		// Closing out also closes the caller's stream.
		out.close();
	}
    
    /**
     * Each char becomes two bytes with the high byte first, so "ab" becomes 00 61 00 62. Both key
     * encryption and the store digest use this form.
     */
    private static byte[] charToBytes(char[] password){
		byte[] retval = new byte[password.length * 2];
		for (int i=0,j=0; i < password.length; i++){
			retval[j++] = (byte) (password[i] >> 8);
			retval[j++] = (byte) (password[i]);
		}
		return retval;
	}
    
	/**
	 * Builds a keystream of keysize bytes. Block 0 is SHA(password + iv), and each later block is
	 * SHA(password + previous block). For keysize 45, 20 bytes are copied to position 0, 20 to
	 * position 20, and 5 to position 40; the loop then stops at position 60.
	 */
	private static byte[] buildX(byte[] password, byte[] iv, MessageDigest
			digest, int keysize){
		digest.update(password);
		byte[] temp = digest.digest(iv);
		byte[] retval = new byte[keysize];
		System.arraycopy(temp,0,retval,0,20);

		int position = 20;
		do{
		digest.update(password);
		temp = digest.digest(temp);
			int numToCopy = retval.length - position >= 20 ? 20 : retval.length - position;
	    
		System.arraycopy(temp,0,retval,position, numToCopy);
		position += 20;
		}
		while (position < retval.length);
		return retval;
	}

	/**
	 * The input is a 20-byte IV, then the ciphertext, then a 20-byte checksum, so the plaintext
	 * length is the total minus 40. A 100-byte input gives 60 bytes of key.
	 */
	private static byte[] decryptJKSKey(byte[] key, byte[] password)
																		throws NoSuchAlgorithmException{
		MessageDigest sha = MessageDigest.getInstance("SHA");
		int keysize = key.length - 40;
		byte[] iv = new byte[20];
		System.arraycopy(key,0,iv,0,iv.length);
		byte[] x = buildX(password,iv, sha, keysize);
		byte[] retval = new byte[keysize];
		VelviViaSystem.arraycopyB(key, 20, retval, 0, retval.length);
	
		// XORing with the same keystream that encryptJKSKey used undoes the encryption.
		for (int i=0; i < retval.length; i++)
			retval[i] ^= x[i];
	
		return retval;
	}

	/**
	 * Recomputes SHA(password + decrypted) and compares it with the last 20 bytes of the input.
	 * The total length must equal 20 + decrypted.length + 20, or the check fails.
	 */
	private static boolean checkJKSKey(byte[] key, byte[] password, byte[] decrypted)
																		throws NoSuchAlgorithmException{
		MessageDigest sha = MessageDigest.getInstance("SHA");
		sha.update(password);
		byte[] computed = sha.digest(decrypted);
		if (key.length != 20 + decrypted.length + computed.length)
			return false;
		byte[] stored = new byte[computed.length];
		System.arraycopy(key, 20 + decrypted.length, stored, 0, stored.length);
		// isEqual compares two digests of equal length byte by byte.
		return MessageDigest.isEqual(stored, computed);
	}


/*********************************************************************************************
*  Output layout: 20-byte IV, ciphertext, SHA checksum of password and key.
* **********************************************************************************************/	
	private static byte[] encryptJKSKey(byte[] key, byte[] password){
		SecureRandom random = new SecureRandom();

		byte[] iv = new byte[20];
		random.nextBytes(iv);
	
		MessageDigest sha = null;
	
		try{
			sha = MessageDigest.getInstance("SHA");
		}
		catch (NoSuchAlgorithmException e){
			System.out.println("Error - can't find SHA algorithm: " + e);
			return null;
		}
	
		// The keystream is exactly as long as the key, so a 50-byte key produces a 90-byte result
		// once the IV and checksum are added.
		byte[] x = buildX(password,iv,sha,key.length);
	
		byte[] ciphertext = new byte[x.length];
		for (int i=0; i < x.length; i++)
			ciphertext[i] = (byte) (x[i] ^ key[i]);
	
		// The checksum covers the plaintext key, not the ciphertext, which lets checkJKSKey verify
		// it after decryption.
		sha.update(password);
		byte[] checksum = sha.digest(key);
	
		byte[] retval = new byte [ iv.length + ciphertext.length + checksum.length ];
		VelviViaSystem.arraycopyB (iv, 0, retval, 0, iv.length);
		VelviViaSystem.arraycopyB (ciphertext, 0, retval, iv.length, ciphertext.length);
		VelviViaSystem.arraycopyB (checksum, 0, retval, iv.length + ciphertext.length, checksum.length);
		return retval;
	}


	static final int[] JKS_OID = {1,3,6,1,4,1,42,2,17,1,1};
	static final int[] RSA_OID = {1,2,840,113549,1,1,1};
	

	/**
	 * Wraps the encrypted bytes in a two-element structure. The first element pairs JKS_OID with
	 * null, and the second is the encrypted bytes. decodeEncryptedJKSKey reads the same shape
	 * back.
	 */
	private static byte[] encodeEncryptedJKSKey(byte[] encrypted)
	throws ASN1Exception{
		Object[] data = {new Object[]{JKS_OID,null},encrypted};
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1Encoder encoder = new ASN1Encoder(bOut);
		encoder.writeObject(data);
		return bOut.toByteArray();
	}

	/**
	 * Casting or indexing failures from unexpected ASN.1 shapes are rethrown as ASN1Exception,
	 * which engineGetKey maps to UnrecoverableKeyException.
	 */
	private static byte[] decodeEncryptedJKSKey(byte[] buff)
	throws ASN1Exception, UnrecoverableKeyException{
		try{
			ByteArrayInputStream bIn = new ByteArrayInputStream(buff);
			ASN1Decoder d =  new ASN1Decoder(bIn);
			ASN1Decoder.Node[] data = (ASN1Decoder.Node[]) d.readContents().data;
			int[] OID = (int[]) ((ASN1Decoder.Node[]) data[0].data)[0].data;
			if (!Arrays.equals(JKS_OID, OID))
				throw new UnrecoverableKeyException("KeyStore: Bad OID reading key");
			return (byte[]) data[1].data;
		}
		catch (ClassCastException e){
			throw new ASN1Exception();
		}
		catch (ArrayIndexOutOfBoundsException e){
			throw new ASN1Exception();
		}
	}
	
	
}
