/*
 * Round-trips Finished at SSLv3 and CertificateVerify at TLS 1.2 through HandshakeExample.send and
 * the reading constructors. Each message must then verify against the same transcript and fail
 * against one that differs in a single letter. The suite 0x003C has a SHA-256 PRF, and a single
 * random master secret serves both tests.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class FinishedAndCertificateVerifyTest {
	private static final SecureRandom random = new SecureRandom();
	private static final SecretKey master = new SecretKeySpec(random.generateSeed(48), "TlsMasterSecret");
	private static final CipherSuite suite = CipherSuite.valueOf(0x00, 0x3C);

	/**
	 * Hashes built over an ASCII string, so "hello" and "hellO" differ in exactly one byte.
	 */
	private static HandshakeHashes hashes(String messages) {
		HandshakeHashes hashes = new HandshakeHashes(suite.prfAlg.getHashAlg());
		hashes.update(messages.getBytes(), 0, messages.length());
		return hashes;
	}

	@Test
	void finishedAtSslv3IsReadBackAndVerifiedOnlyForTheSameHandshake() throws Exception {
		ProtocolVersion ssl3 = ProtocolVersion.valueOf(3, 0);
		for ( int sender : new int[] { HandshakeMessage.Finished.CLIENT, HandshakeMessage.Finished.SERVER } ) {
			HandshakeInputStream in = HandshakeExample.send(new HandshakeMessage.Finished(ssl3, hashes("hello"), sender, master, suite));
			// An SSLv3 Finished body is an MD5 digest (16 bytes) plus a SHA-1 digest (20 bytes),
			// 36 bytes for either sender.
			assertEquals(36, in.available());
			HandshakeMessage.Finished read = new HandshakeMessage.Finished(ssl3, in, suite);
			assertTrue(read.verify(hashes("hello"), sender, master));
			assertFalse(read.verify(hashes("hellO"), sender, master));
		}

		// A sender value that is neither CLIENT nor SERVER is expected to throw when the message
		// is built.
		assertThrows(RuntimeException.class, () -> new HandshakeMessage.Finished(ssl3, hashes("hello"), 3, master, suite));
	}

	@Test
	void certificateVerifyAtTls12IsSignedAndVerifiedWithEachKeyType() throws Exception {
		ProtocolVersion tls12 = ProtocolVersion.TLS12;
		for ( String keyType : new String[] { "RSA", "DSA", "EC" } ) {
			// EC keys use a 256-bit curve; RSA and DSA keys use 2048 bits.
			KeyPair keys = HandshakeExample.generate(keyType, keyType.equals("EC") ? 256 : 2048);
			// Hash 4 is SHA-256, and the signature value 1, 2 or 3 matches the key type, so the
			// three runs sign with SHA256withRSA, SHA256withDSA and SHA256withECDSA.
			SignatureAndHashAlgorithm algorithm = SignatureAndHashAlgorithm.valueOf(4, keyType.equals("RSA") ? 1 : keyType.equals("DSA") ? 2 : 3, 0);
			HandshakeInputStream in = HandshakeExample.send(new HandshakeMessage.CertificateVerify(tls12, hashes("hello"), keys.getPrivate(), master, random, algorithm));
			// Marks the start of the body so that reset can feed the same bytes to a second
			// reader.
			in.mark(0);
			HandshakeMessage.CertificateVerify read = new HandshakeMessage.CertificateVerify(in, List.of(algorithm), tls12);
			assertEquals(algorithm, read.getSigAndHash());
			assertTrue(read.verify(tls12, hashes("hello"), keys.getPublic(), master));
			assertFalse(read.verify(tls12, hashes("hellO"), keys.getPublic(), master));

			in.reset();
			// The accepted list holds only (2,3), SHA1withECDSA, which is not the algorithm the
			// message carries, so reading it is expected to fail with SSLHandshakeException.
			assertThrows(SSLHandshakeException.class,
					() -> new HandshakeMessage.CertificateVerify(in, List.of(SignatureAndHashAlgorithm.valueOf(2, 3, 0)), tls12));
		}
	}
}
