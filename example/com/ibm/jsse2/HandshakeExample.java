/*
 * Runs each handshake message through a write-then-read round trip. main builds RSA, EC and DH key
 * pairs, a self-signed RSA CA certificate and an EC server certificate that the CA signs, then
 * hands each message to step. Each step calls send, which serializes the message, appends its
 * bytes to the shared transcript and returns a stream at the body; the message's reading
 * constructor then rebuilds it. The transcript feeds the HandshakeHashes that CertificateVerify
 * and Finished need, so those two steps come after every earlier message has been sent.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Plays the caller that the library leaves out: builds each handshake
 * message from keys and certificates made at run time, writes it, reads it
 * back, verifies what has a verify step and dumps it. A step that fails is
 * printed and the next one goes on.
 */
public final class HandshakeExample {
	/**
	 * One generator shared by key material, hello randoms, the master secret and the signing done
	 * inside messages.
	 */
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Every message that send serializes is appended here in order, even when reading it back
	 * later fails; main copies it into the hashes once, after ServerHelloDone.
	 */
	private static final HandshakeOutputStream transcript = new HandshakeOutputStream();

	/**
	 * A unit of work that may throw; step catches the exception so one failing message does not
	 * stop the rest.
	 */
	interface Step {
		void run() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		ProtocolVersion version = ProtocolVersion.TLS12;
		KeyPair rsa = generate("RSA", 2048);
		KeyPair ec = generate("EC", 256);
		KeyPair dh = generate("DH", 2048);
		// Self-signed: subject and issuer are the same name, and the RSA private key signs its own
		// public key.
		X509Certificate ca = certificate("CN=Example CA", "CN=Example CA", rsa.getPublic(), rsa.getPrivate());
		// Carries the EC public key but is signed with the CA's RSA private key, so it chains to
		// ca; the matching EC private key later signs the ECDH key exchange and CertificateVerify.
		X509Certificate server = certificate("CN=localhost", "CN=Example CA", ec.getPublic(), rsa.getPrivate());
		// In CipherSuite's table 0xC0,0x23 is TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256, so its PRF
		// hash is SHA-256; the list below adds 0x00,0x33, TLS_DHE_RSA_WITH_AES_128_CBC_SHA, as a
		// second offer.
		CipherSuite suite = CipherSuite.valueOf(0xC0, 0x23);
		CipherSuiteList suites = new CipherSuiteList(List.of(suite, CipherSuite.valueOf(0x00, 0x33)));
		// Hash 4 with signature 3 reads as SHA256withECDSA and 4 with 1 as SHA256withRSA; the list
		// is both what the ClientHello offers and what the reading constructors accept.
		SignatureAndHashAlgorithm ecdsa = SignatureAndHashAlgorithm.valueOf(4, 3, 0);
		SignatureAndHashAlgorithm rsaSign = SignatureAndHashAlgorithm.valueOf(4, 1, 0);
		List<SignatureAndHashAlgorithm> algorithms = List.of(ecdsa, rsaSign);
		RandomCookie clientRandom = new RandomCookie(random);
		RandomCookie serverRandom = new RandomCookie(random);
		// The EC and DH key exchanges take the raw 32 bytes instead of the RandomCookie objects.
		byte[] clientNonce = clientRandom.randomBytes;
		byte[] serverNonce = serverRandom.randomBytes;

		step("HelloRequest", () -> new HandshakeMessage.HelloRequest(send(new HandshakeMessage.HelloRequest())).dump(System.out));
		step("ClientHello", () -> {
			HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(random, version, new SessionId(new byte[0]), suites);
			hello.addServerName("localhost");
			hello.addSignatureAlgorithms(algorithms);
			HandshakeInputStream in = send(hello);
			// After send has read the 4-byte header, available() is the body length.
			new HandshakeMessage.ClientHello(in, in.available()).dump(System.out);
		});
		step("ServerHello", () -> {
			HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello();
			hello.protocolVersion = version;
			hello.random = serverRandom;
			// 32 bytes, the largest session id a hello can carry.
			hello.sessionId = new SessionId(new byte[32]);
			hello.cipherSuite = suite;
			HandshakeInputStream in = send(hello);
			new HandshakeMessage.ServerHello(in, in.available()).dump(System.out);
		});
		step("Certificate", () -> new HandshakeMessage.Certificate(send(new HandshakeMessage.Certificate(new X509Certificate[] { server, ca }))).dump(System.out));
		step("RsaServerKeyExchange", () -> {
			HandshakeMessage.RsaServerKeyExchange read = new HandshakeMessage.RsaServerKeyExchange(
					send(new HandshakeMessage.RsaServerKeyExchange(rsa.getPublic(), rsa.getPrivate(), clientRandom, serverRandom, random)), rsa.getPublic());
			System.out.println("verified: " + read.verify(rsa.getPublic(), clientRandom, serverRandom));
			read.dump(System.out);
		});
		step("EcdhServerKeyExchange", () -> {
			// A fresh ephemeral EC key is sent; the signature over it is made with the
			// certificate's EC private key and checked on reading with ec's public key.
			KeyPair ephemeral = generate("EC", 256);
			HandshakeMessage.EcdhServerKeyExchange sent = new HandshakeMessage.EcdhServerKeyExchange(new PublicKeyHolder(ephemeral.getPublic()),
					ec.getPrivate(), clientNonce, serverNonce, random, ecdsa, version);
			new HandshakeMessage.EcdhServerKeyExchange(send(sent), ec.getPublic(), clientNonce, serverNonce, algorithms, version).dump(System.out);
		});
		step("DhServerKeyExchange", () -> {
			HandshakeInputStream in = send(
					new HandshakeMessage.DhServerKeyExchange(new DhParams(dh), rsa.getPrivate(), clientNonce, serverNonce, random, rsaSign, version));
			new HandshakeMessage.DhServerKeyExchange(in, rsa.getPublic(), clientNonce, serverNonce, in.available(), algorithms, version, false)
					.dump(System.out);
		});
		step("CertificateRequest", () -> new HandshakeMessage.CertificateRequest(
				send(new HandshakeMessage.CertificateRequest(new X509Certificate[] { ca }, suites, algorithms, version)), version).dump(System.out));
		step("ServerHelloDone", () -> new HandshakeMessage.ServerHelloDone(send(new HandshakeMessage.ServerHelloDone())).dump(System.out));

		// The hashes are built here, so they cover every message sent up to ServerHelloDone;
		// CertificateVerify and Finished both sign or check over that same set and not over each
		// other.
		HandshakeHashes hashes = new HandshakeHashes(suite.prfAlg.getHashAlg());
		hashes.update(transcript.toByteArray(), 0, transcript.size());
		// 48 random bytes, the length of a TLS master secret; the same key feeds both the sending
		// and the reading side of CertificateVerify and Finished.
		SecretKey master = new SecretKeySpec(random.generateSeed(48), "TlsMasterSecret");
		step("CertificateVerify", () -> {
			HandshakeMessage.CertificateVerify read = new HandshakeMessage.CertificateVerify(
					send(new HandshakeMessage.CertificateVerify(version, hashes, ec.getPrivate(), master, random, ecdsa)), algorithms, version);
			System.out.println("verified: " + read.verify(version, hashes, ec.getPublic(), master));
			read.dump(System.out);
		});
		step("Finished", () -> {
			HandshakeMessage.Finished read = new HandshakeMessage.Finished(version,
					send(new HandshakeMessage.Finished(version, hashes, HandshakeMessage.Finished.CLIENT, master, suite)), suite);
			System.out.println("verified: " + read.verify(hashes, HandshakeMessage.Finished.CLIENT, master));
			read.dump(System.out);
		});
	}

	/**
	 * Prints a header and runs the step; any Exception is printed on one line with its class,
	 * message and cause, and main goes on with the next step.
	 */
	private static void step(String name, Step step) {
		System.out.println("== " + name);
		try {
			step.run();
		} catch ( Exception e ) {
			System.out.println(name + " failed: " + e.getClass().getName() + ": " + e.getMessage() + (e.getCause() != null ? " (" + e.getCause() + ")" : ""));
		}
	}

	/*
	 * Writes the message, keeps it in the transcript and reads its type and
	 * length back: the stream that comes back stands at the body.
	 */
	static HandshakeInputStream send(HandshakeMessage message) throws IOException {
		// Each message gets its own buffer first so its bytes can be appended to the transcript
		// and also re-read on their own.
		HandshakeOutputStream out = new HandshakeOutputStream();
		message.writeMessage(out);
		out.writeTo(transcript);
		HandshakeInputStream in = new HandshakeInputStream(out.toByteArray());
		// Reading the 1-byte type and then the 3-byte length moves the stream past the header;
		// Java evaluates the concatenation left to right, so the type is read before the length.
		System.out.println("type " + in.getInt8() + ", length " + in.getInt24());
		return in;
	}

	/**
	 * size is the key length in bits for RSA and DH, and the field size for EC, where 256 selects
	 * a 256-bit curve.
	 */
	static KeyPair generate(String algorithm, int size) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(size);
		return generator.generateKeyPair();
	}

	static X509Certificate certificate(String subject, String issuer, PublicKey key, PrivateKey issuerKey) throws Exception {
		Date now = new Date();
		// The serial is the current time in milliseconds, and the certificate is valid from now
		// for 86400000 ms, one day; SHA256withRSA needs issuerKey to be an RSA key.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now.getTime()), now,
				new Date(now.getTime() + 86400000L), new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}
}
