/*
 * Wraps one JCA Signature chosen by name. A caller first inits it for signing or verifying, then
 * feeds the data through update or setHashes, and calls sign or verify once all the data is in.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A signature of a handshake message, by its JCA name.
 */
final class SignatureWrapper {
	private final Signature signature;

	SignatureWrapper(String algorithm) throws NoSuchAlgorithmException {
		this.signature = Signature.getInstance(algorithm);
	}

	SignatureWrapper(String algorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
		this(algorithm);
	}

	/**
	 * initSign or initVerify must come before update, sign or verify; JCA throws
	 * SignatureException on a Signature that has not been initialized.
	 */
	void initSign(PrivateKey key) throws InvalidKeyException {
		this.signature.initSign(key);
	}

	void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
		this.signature.initSign(key, random);
	}

	void initVerify(PublicKey key) throws InvalidKeyException {
		this.signature.initVerify(key);
	}

	void update(byte b) throws SignatureException {
		this.signature.update(b);
	}

	void update(byte[] b) throws SignatureException {
		this.signature.update(b);
	}

	/*
	 * The MD5 and SHA-1 digests (16 and 20 bytes) become the data that is
	 * signed, as in an RSA signature before TLS 1.2.
	 */
	void setHashes(MessageDigest md5, MessageDigest sha) throws SignatureException {
		// MD5 goes first and SHA-1 second, 36 bytes in all; digest() also resets both of the given
		// digests, so they no longer hold the messages afterwards.
		this.signature.update(md5.digest());
		this.signature.update(sha.digest());
	}

	byte[] sign() throws SignatureException {
		return this.signature.sign();
	}

	/**
	 * False means the signature does not match; JCA may throw SignatureException instead when the
	 * signature is malformed.
	 */
	boolean verify(byte[] signature) throws SignatureException {
		return this.signature.verify(signature);
	}
}
