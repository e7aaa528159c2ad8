package com.ibm.jsse2;

import java.security.PublicKey;

/**
 * The server's ephemeral EC public key.
 */
final class PublicKeyHolder {
	private final PublicKey publicKey;

	PublicKeyHolder(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	PublicKey getPublicKey() {
		return this.publicKey;
	}
}
