package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.KeyPair;

import javax.crypto.interfaces.DHPublicKey;

/**
 * The server's ephemeral Diffie-Hellman values: p, g and its public value Y.
 */
final class DhParams {
	private final DHPublicKey publicKey;

	DhParams(KeyPair keyPair) {
		this.publicKey = (DHPublicKey) keyPair.getPublic();
	}

	BigInteger getModulus() {
		return this.publicKey.getParams().getP();
	}

	BigInteger getBase() {
		return this.publicKey.getParams().getG();
	}

	BigInteger getPublicValue() {
		return this.publicKey.getY();
	}
}
