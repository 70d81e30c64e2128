/*
 * Declares a hook for reading a PublicKey from an object input stream.
 */
package com.britelin.util;

import java.io.ObjectInputStream;
import java.security.PublicKey;

public interface PublicKeyReader {

	/**
	 * Read public key
	 */
	PublicKey readPublicKey(final ObjectInputStream in) throws Exception;

}
