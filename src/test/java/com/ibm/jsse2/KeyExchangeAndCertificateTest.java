/*
 * Tests the server key exchange, Certificate and CertificateRequest handshake messages. RSA, EC
 * and DH key pairs are made once before all tests and shared, and the client and server nonces are
 * fixed for the run, so signatures made by the messages can be checked independently with
 * java.security.Signature over the nonces and parameters. Readers are fed message bodies without
 * the 4-byte header, either from HandshakeExample.send or by cutting the first four bytes off
 * written output. The certificate request test changes HandshakeConfig.curveMode and a system
 * property, and restores both in finally blocks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyExchangeAndCertificateTest {
	private static final SecureRandom random = new SecureRandom();
	private static final ProtocolVersion tls12 = ProtocolVersion.TLS12;
	/**
	 * In the TLS 1.2 registry hash 4 is SHA-256 and signature 1 is RSA and 3 is ECDSA; each
	 * value's algorithm name is what the verifier below is created with.
	 */
	private static final SignatureAndHashAlgorithm sha256WithRsa = SignatureAndHashAlgorithm.valueOf(4, 1, 0);
	private static final SignatureAndHashAlgorithm sha256WithEcdsa = SignatureAndHashAlgorithm.valueOf(4, 3, 0);
	private static final byte[] clientNonce = new RandomCookie(random).randomBytes;
	private static final byte[] serverNonce = new RandomCookie(random).randomBytes;
	private static KeyPair rsa;
	private static KeyPair ec;
	private static KeyPair dh;

	@BeforeAll
	static void keys() throws Exception {
		rsa = HandshakeExample.generate("RSA", 2048);
		ec = HandshakeExample.generate("EC", 256);
		dh = HandshakeExample.generate("DH", 2048);
	}

	@Test
	void ecdhServerKeyExchangeNamesTheCurveAndSignsTheNoncesAndPoint() throws Exception {
		// A 384-bit key is used so that the named curve id in the parameters is 24.
		KeyPair ephemeral = HandshakeExample.generate("EC", 384);
		PublicKeyHolder holder = new PublicKeyHolder(ephemeral.getPublic());
		byte[] point = JsseCrypto.encodePoint(((ECPublicKey) ephemeral.getPublic()).getW(), ((ECPublicKey) ephemeral.getPublic()).getParams().getCurve());
		// Server parameters are curve type 3 (named curve), a 2-byte curve id of 24, a 1-byte
		// point length and the encoded point.
		byte[] params = concat(new byte[] { 3, 0, 24, (byte) point.length }, point);
		// With no signing key and no algorithm the body is just the parameters, with nothing after
		// them.
		HandshakeInputStream unsigned = HandshakeExample.send(new HandshakeMessage.EcdhServerKeyExchange(holder, null, clientNonce, serverNonce, random, null, tls12));
		assertArrayEquals(params, unsigned.readAllBytes());

		for ( KeyPair signer : new KeyPair[] { ec, rsa } ) {
			SignatureAndHashAlgorithm algorithm = signer == ec ? sha256WithEcdsa : sha256WithRsa;
			HandshakeInputStream in = HandshakeExample.send(
					new HandshakeMessage.EcdhServerKeyExchange(holder, signer.getPrivate(), clientNonce, serverNonce, random, algorithm, tls12));
			assertArrayEquals(params, in.readNBytes(params.length));
			// After the parameters come the hash and signature bytes, then a 2-byte
			// length-prefixed signature.
			assertEquals(algorithm, SignatureAndHashAlgorithm.valueOf(in.getInt8(), in.getInt8(), 0));
			Signature verifier = Signature.getInstance(algorithm.getAlgorithmName());
			verifier.initVerify(signer.getPublic());
			// The signature covers the client nonce, server nonce and parameters in that order;
			// any other order fails to verify.
			verifier.update(concat(clientNonce, serverNonce, params));
			assertTrue(verifier.verify(in.getBytes16()));
		}
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		HandshakeOutputStream out = new HandshakeOutputStream();
		for ( byte[] part : parts ) {
			out.write(part);
		}

		return out.toByteArray();
	}

	@Test
	void ecdhServerKeyExchangeRefusesUnknownCurvesAndCompressedPoints() {
		// Curve id 22 with a 1-byte point is rejected as an unsupported curve with
		// SSLHandshakeException.
		byte[] unknownCurve = { 3, 0, 22, 1, 4 };
		assertThrows(SSLHandshakeException.class, () -> ecdhRead(unknownCurve));
		// The 65-byte point has curve id 23 and leading byte 2, the compressed form prefix in SEC
		// 1 encoding, so reading fails with the message checked below.
		byte[] compressed = new byte[4 + 65];
		compressed[0] = 3;
		compressed[2] = 23;
		compressed[3] = 65;
		compressed[4] = 2;
		IOException e = assertThrows(IOException.class, () -> ecdhRead(compressed));
		assertEquals("Only uncompressed points are supported", e.getMessage());
	}

	private static void ecdhRead(byte[] body) throws Exception {
		new HandshakeMessage.EcdhServerKeyExchange(new HandshakeInputStream(body), null, clientNonce, serverNonce, List.of(), tls12);
	}

	@Test
	void dhServerKeyExchangeRoundTripsAndIsVerified() throws Exception {
		HandshakeMessage.DhServerKeyExchange unsigned = new HandshakeMessage.DhServerKeyExchange(new DhParams(dh), tls12);
		// Parsing the unsigned body with the trailing true flag gives back the same public value
		// and the same written bytes.
		HandshakeMessage.DhServerKeyExchange anonymous = new HandshakeMessage.DhServerKeyExchange(HandshakeExample.send(unsigned), tls12, true);
		assertEquals(new DhParams(dh).getPublicValue(), anonymous.getDhPublicValue());
		assertArrayEquals(HelloMessagesTest.written(unsigned), HelloMessagesTest.written(anonymous));

		byte[] signed = HelloMessagesTest.written(
				new HandshakeMessage.DhServerKeyExchange(new DhParams(dh), rsa.getPrivate(), clientNonce, serverNonce, random, sha256WithRsa, tls12));
		// The signature is checked with the RSA public key, and the local list must contain the
		// RSA algorithm for the read to succeed.
		assertArrayEquals(signed, HelloMessagesTest.written(dhRead(signed, List.of(sha256WithEcdsa, sha256WithRsa))));

		// When the local list lacks the algorithm the message was signed with, the read fails with
		// SSLHandshakeException.
		assertThrows(SSLHandshakeException.class, () -> dhRead(signed, List.of(sha256WithEcdsa)));
		byte[] changed = signed.clone();
		// Flipping the last signature bit makes verification fail with SSLKeyException.
		changed[changed.length - 1] ^= 1;
		assertThrows(SSLKeyException.class, () -> dhRead(changed, List.of(sha256WithRsa)));
		// Three 2-byte length-prefixed values give a prime of 23, a generator of 2 and a public
		// value of 1, which is refused with InvalidKeyException.
		byte[] publicValueOne = { 0, 1, 23, 0, 1, 2, 0, 1, 1 };
		assertThrows(InvalidKeyException.class, () -> new HandshakeMessage.DhServerKeyExchange(new HandshakeInputStream(publicValueOne), tls12, true));
	}

	private static HandshakeMessage.DhServerKeyExchange dhRead(byte[] message, List<SignatureAndHashAlgorithm> local) throws Exception {
		// Skipping four bytes drops the header that written output includes.
		HandshakeInputStream in = new HandshakeInputStream(Arrays.copyOfRange(message, 4, message.length));
		return new HandshakeMessage.DhServerKeyExchange(in, rsa.getPublic(), clientNonce, serverNonce, in.available(), local, tls12, false);
	}

	@Test
	void certificateWritesItsChain() throws Exception {
		X509Certificate ca = HandshakeExample.certificate("CN=CA", "CN=CA", rsa.getPublic(), rsa.getPrivate());
		X509Certificate leaf = HandshakeExample.certificate("CN=leaf", "CN=CA", ec.getPublic(), rsa.getPrivate());
		// Certificates are sent leaf first, then the CA.
		HandshakeInputStream in = HandshakeExample.send(new HandshakeMessage.Certificate(new X509Certificate[] { leaf, ca }));
		// The body starts with a 24-bit length of the whole list, equal to all bytes after that
		// 3-byte field, and then comes each certificate's DER encoding with its own 24-bit length.
		assertEquals(in.available() - 3, in.getInt24());
		assertArrayEquals(leaf.getEncoded(), in.getBytes24());
		assertArrayEquals(ca.getEncoded(), in.getBytes24());
	}

	@Test
	void certificateRequestCarriesTypesAlgorithmsAndAuthorities() throws Exception {
		X509Certificate[] cas = { HandshakeExample.certificate("CN=One", "CN=One", rsa.getPublic(), rsa.getPrivate()),
				HandshakeExample.certificate("CN=Two", "CN=One", ec.getPublic(), rsa.getPrivate()) };
		CipherSuiteList suites = new CipherSuiteList(List.of());
		for ( ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, tls12 } ) {
			HandshakeMessage.CertificateRequest read = new HandshakeMessage.CertificateRequest(
					HandshakeExample.send(new HandshakeMessage.CertificateRequest(cas, suites, List.of(sha256WithRsa, sha256WithEcdsa), version)), version);
			// Authorities are the subjects of the given certificates, in array order.
			assertArrayEquals(new X500Principal[] { new X500Principal("CN=One"), new X500Principal("CN=Two") }, read.getAuthorities());
			// Signature and hash algorithms are carried only at TLS 1.2; at TLS 1.0 they read back
			// as an empty list.
			assertEquals(version == tls12 ? List.of(sha256WithRsa, sha256WithEcdsa) : List.of(), read.getSigAndHashAlgs());
			// Types 1 and 2 are rsa_sign and dss_sign in the TLS certificate type registry.
			assertArrayEquals(new byte[] { 1, 2 }, read.certTypes);
		}

		int saved = HandshakeConfig.curveMode;
		HandshakeConfig.curveMode = 2;
		try {
			// With curve mode 2 only type 64, ecdsa_sign, is requested.
			assertArrayEquals(new byte[] { 64 }, new HandshakeMessage.CertificateRequest(cas, suites, null, ProtocolVersion.TLS10).certTypes);
		} finally {
			HandshakeConfig.curveMode = saved;
		}

		System.setProperty("handshake.useEmptyCertTypes", "true");
		try {
			// Setting this property makes the request carry no certificate types, and it is
			// cleared so later tests see the default.
			assertArrayEquals(new byte[0], new HandshakeMessage.CertificateRequest(cas, suites, null, ProtocolVersion.TLS10).certTypes);
		} finally {
			System.clearProperty("handshake.useEmptyCertTypes");
		}

		// At TLS 1.2 an empty algorithm list is refused with SSLProtocolException.
		assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(cas, suites, List.of(), tls12));
	}
}
