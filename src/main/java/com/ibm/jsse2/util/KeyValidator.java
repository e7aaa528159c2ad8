package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Checks of the keys that a peer sends.
 */
public final class KeyValidator {

	/*
	 * A Diffie-Hellman public value must lie within 2 .. p-2.
	 */
	public static void validate(DHPublicKeySpec spec) throws InvalidKeyException {
		BigInteger y = spec.getY();
		if ( y.compareTo(BigInteger.TWO) < 0 || y.compareTo(spec.getP().subtract(BigInteger.TWO)) > 0 ) {
			throw new InvalidKeyException("Diffie-Hellman public value out of range");
		}
	}
}
