package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hashes of the handshake messages so far, as Finished and
 * CertificateVerify need them.
 */
final class HandshakeHashes {
	private final String prfHashAlg;
	private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

	/*
	 * prfHashAlg: the hash of the TLS 1.2 PRF; not used before TLS 1.2.
	 */
	HandshakeHashes(String prfHashAlg) {
		this.prfHashAlg = prfHashAlg;
	}

	void update(byte[] b, int offset, int len) {
		this.messages.write(b, offset, len);
	}

	MessageDigest getMD5Clone() {
		return this.digestOfMessages("MD5");
	}

	MessageDigest getSHAClone() {
		return this.digestOfMessages("SHA-1");
	}

	byte[] getFinishedHash() {
		return this.digestOfMessages(this.prfHashAlg).digest();
	}

	/*
	 * What a TLS 1.2 CertificateVerify signs: the messages themselves, which
	 * the signature hashes with its own algorithm.
	 */
	byte[] getCertVerifyHash() {
		return this.messages.toByteArray();
	}

	private MessageDigest digestOfMessages(String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(this.messages.toByteArray());
			return md;
		} catch ( NoSuchAlgorithmException e ) {
			throw new RuntimeException(e);
		}
	}
}
