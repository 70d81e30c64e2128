package com.britelin.util;

import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;

/**
 * Reads a DSA public key from a stream. The stream must hold the serialized
 * BigIntegers g, p, q and y in that order.
 *
 */
public class DsaKeyReader implements PublicKeyReader {

	/**
	 * The four objects are read in stream order g, p, q, y. The stream is closed afterwards.
	 */
	public PublicKey readPublicKey(ObjectInputStream inputStream) throws Exception {
		BigInteger g = (BigInteger)inputStream.readObject();
		BigInteger p = (BigInteger)inputStream.readObject();
		BigInteger q = (BigInteger)inputStream.readObject();
		BigInteger y = (BigInteger)inputStream.readObject();
		inputStream.close();

		// DSAPublicKeySpec takes y, p, q, g, which differs from the stream order.
		DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
		return KeyFactory.getInstance("DSA").generatePublic(spec);
	}
}
