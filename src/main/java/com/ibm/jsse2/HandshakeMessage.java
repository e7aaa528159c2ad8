/*
 * Builds, parses, sizes and serializes the individual handshake messages of SSL 3.0 and TLS, one
 * nested subclass per message type, plus a helper for encoded distinguished names. Each subclass
 * either fills its fields from a HandshakeInputStream in wire order or builds them from local keys
 * and parameters. writeMessage then frames the message with a type byte and a 24-bit length taken
 * from getBodyLength before calling writeBody, so those two methods must agree byte for byte. The
 * signed key exchanges, CertificateVerify and Finished feed nonces, parameters, handshake hashes
 * or the master secret into a SignatureWrapper, digest or PRF in a fixed order, branching on
 * ProtocolVersion values. Each dump prints a short line and adds detail only when the shared debug
 * object is set and the relevant option is on.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.KeyValidator;

/**
 * Subclasses supply the type code, the exact body length and the body encoding. writeMessage
 * combines them, so a subclass whose getBodyLength disagrees with what writeBody writes produces a
 * frame the peer cannot split correctly.
 */
public abstract class HandshakeMessage {
	static final byte HELLO_REQUEST = 0;
	static final byte CLIENT_HELLO = 1;
	static final byte SERVER_HELLO = 2;
	static final byte CERTIFICATE = 11;
	static final byte SERVER_KEY_EXCHANGE = 12;
	static final byte CERTIFICATE_REQUEST = 13;
	static final byte SERVER_HELLO_DONE = 14;
	static final byte CERTIFICATE_VERIFY = 15;
	static final byte CLIENT_KEY_EXCHANGE = 16;
	static final byte FINISHED = 20;
	/**
	 * Null when Debug.getInstance returns null; the dump methods that print detail test it before
	 * calling Debug.isOn.
	 */
	public static final Debug debug;
	/**
	 * Pad arrays for the pre-TLS 1.0 digest paths: 48 bytes for MD5 and 40 for SHA, filled with 54
	 * for the inner pad and 92 for the outer pad. CertificateVerify.updateDigest puts pad1 and
	 * then pad2 after the master secret.
	 */
	static final byte[] MD5_IPAD;
	static final byte[] MD5_OPAD;
	static final byte[] SHA_IPAD;
	static final byte[] SHA_OPAD;
	private static final String[] strings;

	static {
		int[] key = { 118, 127, 37, 85, 61 };
		// strings[1] and strings[0] are joined around the type and the length in the oversize
		// error thrown by writeMessage.
		strings = new String[] { unmask("", key), unmask("", key) };
		debug = Debug.getInstance(unmask("", key));
		MD5_IPAD = repeatedBytes(54, 48);
		MD5_OPAD = repeatedBytes(92, 48);
		SHA_IPAD = repeatedBytes(54, 40);
		SHA_OPAD = repeatedBytes(92, 40);
	}

	HandshakeMessage() {
	}

	/**
	 * BigInteger.toByteArray gives a two's complement encoding with an extra leading zero byte
	 * whenever the top bit of the magnitude is set. That one byte is dropped so the value goes out
	 * as an unsigned big-endian number. For example, 255 becomes {0x00, 0xFF} and then {0xFF},
	 * while 127 stays {0x7F}. Zero encodes as {0x00} and is kept because its length is 1. Readers
	 * rebuild the value with new BigInteger(1, bytes).
	 */
	static byte[] toUnsignedBytes(BigInteger bi) {
		byte[] b = bi.toByteArray();
		if ( b.length > 1 && b[0] == 0 ) {
			int n = b.length - 1;
			byte[] newarray = new byte[n];
			System.arraycopy(b, 1, newarray, 0, n);
			b = newarray;
		}

		return b;
	}

	private static byte[] repeatedBytes(int val, int count) {
		byte[] b = new byte[count];
		Arrays.fill(b, (byte) val);
		return b;
	}

	/*
	 * Reverses the character masking applied to the embedded strings.
	 */
	private static String unmask(String masked, int[] key) {
		// Each character is XORed with key[index % 5], so the key needs at least five entries;
		// applying the same key again restores the input. The result is interned so equal strings
		// share one instance.
		char[] chars = masked.toCharArray();
		int index = 0;
		while ( index < chars.length ) {
			chars[index] = (char) (chars[index] ^ key[index % 5]);
			index++;
		}
		return new String(chars).intern();
	}

	/**
	 * The frame is one type byte, a three-byte big-endian body length and then the body. The peer
	 * uses that length to find where the next message starts, so the value computed here must
	 * match exactly what writeBody emits.
	 */
	final void writeMessage(HandshakeOutputStream out) throws IOException {
		int len = this.getBodyLength();
		// 16777215 is 2^24 - 1, the largest value putInt24 can carry. A longer body is refused
		// before any byte is written, so no partial header reaches the stream.
		if ( len > 16777215 ) {
			throw new SSLException(strings[1] + this.getType() + strings[0] + len);
		}

		out.write(this.getType());
		out.putInt24(len);
		this.writeBody(out);
	}

	abstract int getType();

	abstract int getBodyLength();

	abstract void writeBody(HandshakeOutputStream out) throws IOException;

	abstract void dump(PrintStream out) throws IOException;

	/**
	 * The body is empty: the length is 0, writeBody writes nothing, and the parsing constructor
	 * consumes nothing from the stream.
	 */
	static final class HelloRequest extends HandshakeMessage {
		private static final String text;

		static {
			int[] key = { 29, 15, 66, 107, 38 };
			text = unmask("", key);
		}

		@Override
		int getType() {
			return HELLO_REQUEST;
		}

		HelloRequest() {
		}

		HelloRequest(HandshakeInputStream in) throws IOException {
		}

		@Override
		int getBodyLength() {
			return 0;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(text);
		}
	}

	/**
	 * The outgoing constructor sets up version, session, suites, a fresh random and EC extensions.
	 * Callers may then add a server name or signature algorithms before writeMessage, because
	 * getBodyLength counts whatever the extension list holds at that moment.
	 */
	static final class ClientHello extends HandshakeMessage {
		ProtocolVersion protocolVersion;
		RandomCookie random;
		SessionId sessionId;
		CipherSuiteList cipherSuites;
		byte[] compressionMethods;
		/**
		 * Starts as an empty list so that a parsed hello with no extension bytes still has a list
		 * to size, send and print.
		 */
		HelloExtensions extensions = new HelloExtensions();
		private static final byte[] nullCompression;
		private static final String[] strings;

		static {
			int[] key = { 112, 98, 83, 24, 12 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key) };
			// A one-entry compression list whose only method id is 0; it is the only list the
			// outgoing constructor ever offers.
			nullCompression = new byte[1];
		}

		ClientHello(SecureRandom generator, ProtocolVersion protocolVersion, SessionId sessionId, CipherSuiteList cipherSuites) {
			this.protocolVersion = protocolVersion;
			this.sessionId = sessionId;
			this.cipherSuites = cipherSuites;
			// EC extensions are added only when the suite list contains EC suites. For TLS 1.2 and
			// later, curveMode 0 sends NamedCurves.DEFAULT, 1 sends ids 23 and 24, and any other
			// value sends only 24. Earlier versions always send the default list. The point
			// formats extension is added in every EC case.
			if ( cipherSuites.containsEC() ) {
				if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					if ( HandshakeConfig.curveMode == 0 ) {
						this.extensions.add(NamedCurves.DEFAULT);
					} else {
						int[] ids;
						if ( HandshakeConfig.curveMode == 1 ) {
							ids = new int[] { 23, 24 };
						} else {
							ids = new int[] { 24 };
						}

						this.extensions.add(new NamedCurves(ids));
					}
				} else {
					this.extensions.add(NamedCurves.DEFAULT);
				}

				this.extensions.add(PointFormats.DEFAULT);
			}

			this.random = new RandomCookie(generator);
			this.compressionMethods = nullCompression;
		}

		/**
		 * Fields are read in wire order. The body length of what has been read, with the empty
		 * default extension list, is then compared with messageLength. If bytes remain, they are
		 * parsed as extensions; otherwise the empty list stays. For example, a 32-byte session id,
		 * 10 suites and one compression method give 38+32+20+1 = 91 plus the empty list's length.
		 */
		ClientHello(HandshakeInputStream s, int messageLength) throws IOException {
			this.protocolVersion = ProtocolVersion.valueOf(s.getInt8(), s.getInt8());
			this.random = new RandomCookie(s);
			this.sessionId = new SessionId(s.getBytes8());
			this.cipherSuites = new CipherSuiteList(s);
			this.compressionMethods = s.getBytes8();
			if ( this.getBodyLength() != messageLength ) {
				this.extensions = new HelloExtensions(s);
			}

		}

		CipherSuiteList getCipherSuites() {
			return this.cipherSuites;
		}

		/**
		 * An IOException while building the extension is swallowed, so in that case the hello is
		 * sent without a server name and without an error.
		 */
		void addServerName(String hostname) {
			List<String> hosts = new ArrayList<String>(1);
			hosts.add(hostname);

			try {
				this.extensions.add(new ServerNameExtension(hosts));
			} catch ( IOException e ) {
				;
			}

		}

		/**
		 * getBodyLength counts the suites, so any replacement must happen before the message is
		 * sized and written.
		 */
		void setCipherSuites(CipherSuiteList cipherSuites) {
			this.cipherSuites = cipherSuites;
		}

		void addSignatureAlgorithms(Collection<SignatureAndHashAlgorithm> algorithms) {
			SignatureAlgorithmsExtension ext = new SignatureAlgorithmsExtension(algorithms);
			this.extensions.add(ext);
		}

		@Override
		int getType() {
			return CLIENT_HELLO;
		}

		@Override
		int getBodyLength() {
			// 38 = 2 version bytes + 32 random bytes + 1 session id length byte + 2 bytes of suite
			// list length + 1 compression list length byte. Each suite adds 2 bytes. For example,
			// an empty session id, 3 suites and one compression method give 38+0+6+1 = 45 plus the
			// extensions.
			return 38 + this.sessionId.length() + this.cipherSuites.size() * 2 + this.compressionMethods.length + this.extensions.length();
		}

		@Override
		void writeBody(HandshakeOutputStream s) throws IOException {
			// The write order must mirror the parsing constructor and the sum in getBodyLength.
			s.putInt8(this.protocolVersion.major);
			s.putInt8(this.protocolVersion.minor);
			this.random.send(s);
			s.putBytes8(this.sessionId.getId());
			this.cipherSuites.send(s);
			s.putBytes8(this.compressionMethods);
			this.extensions.send(s);
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[1] + this.protocolVersion);
			// Only the version is printed unconditionally; random, session, suites, compression
			// and extensions are printed only when debug is set and the option is on.
			if ( debug != null && Debug.isOn(strings[3]) ) {
				out.print(strings[6]);
				this.random.print(out);
				out.print(strings[2]);
				out.println(this.sessionId);
				out.println(strings[5] + this.cipherSuites);
				Debug.println(out, strings[0], this.compressionMethods);
				this.extensions.print(out);
				out.println(strings[4]);
			}

		}
	}

	/**
	 * The no-argument constructor leaves protocolVersion, random, sessionId and cipherSuite null,
	 * so the caller must set all of them before getBodyLength or writeBody runs.
	 */
	static final class ServerHello extends HandshakeMessage {
		ProtocolVersion protocolVersion;
		RandomCookie random;
		SessionId sessionId;
		CipherSuite cipherSuite;
		byte compressionMethod;
		HelloExtensions extensions = new HelloExtensions();
		int reserved;
		private static final String[] strings;

		static {
			int[] key = { 50, 74, 7, 75, 22 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key) };
		}

		@Override
		int getType() {
			return SERVER_HELLO;
		}

		ServerHello() {
		}

		/**
		 * Uses the same test as ClientHello: bytes beyond the fixed fields and the empty default
		 * extension list are parsed as extensions.
		 */
		ServerHello(HandshakeInputStream input, int messageLength) throws IOException {
			this.protocolVersion = ProtocolVersion.valueOf(input.getInt8(), input.getInt8());
			this.random = new RandomCookie(input);
			this.sessionId = new SessionId(input.getBytes8());
			// The suite id arrives as a high byte followed by a low byte.
			this.cipherSuite = CipherSuite.valueOf(input.getInt8(), input.getInt8());
			this.compressionMethod = (byte) input.getInt8();
			if ( this.getBodyLength() != messageLength ) {
				this.extensions = new HelloExtensions(input);
			}

		}

		@Override
		int getBodyLength() {
			// 38 = 2 version bytes + 32 random bytes + 1 session id length byte + 2 suite bytes +
			// 1 compression byte. With a 32-byte session id this gives 70 plus the extensions'
			// length.
			return 38 + this.sessionId.length() + this.extensions.length();
		}

		@Override
		void writeBody(HandshakeOutputStream s) throws IOException {
			s.putInt8(this.protocolVersion.major);
			s.putInt8(this.protocolVersion.minor);
			this.random.send(s);
			s.putBytes8(this.sessionId.getId());
			// The id is written big-endian: 0x002F gives 0x00 then 0x2F, and & 255 keeps only the
			// low byte.
			s.putInt8(this.cipherSuite.id >> 8);
			s.putInt8(this.cipherSuite.id & 255);
			s.putInt8(this.compressionMethod);
			this.extensions.send(s);
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[1] + this.protocolVersion);
			// Detail beyond the version is printed only when debug is set and the option is on.
			if ( debug != null && Debug.isOn(strings[0]) ) {
				out.print(strings[5]);
				this.random.print(out);
				out.print(strings[6]);
				out.println(this.sessionId);
				out.println(strings[4] + this.cipherSuite);
				out.println(strings[2] + this.compressionMethod);
				this.extensions.print(out);
				out.println(strings[3]);
			}

		}
	}

	/**
	 * An empty-bodied marker: zero length, nothing written and nothing read by the parsing
	 * constructor.
	 */
	static final class ServerHelloDone extends HandshakeMessage {
		private static final String text;

		static {
			int[] key = { 72, 64, 73, 42, 13 };
			text = unmask("", key);
		}

		@Override
		int getType() {
			return SERVER_HELLO_DONE;
		}

		ServerHelloDone() {
		}

		ServerHelloDone(HandshakeInputStream input) {
		}

		@Override
		int getBodyLength() {
			return 0;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(text);
		}
	}

	/**
	 * Base class of the server key exchange messages.
	 */
	abstract static class ServerKeyExchange extends HandshakeMessage {
		/**
		 * Every key exchange variant shares type 12; only the body layout differs.
		 */
		@Override
		int getType() {
			return SERVER_KEY_EXCHANGE;
		}
	}

	/**
	 * Message used to specifiy RSA-style key exchange parameters. The public
	 * key of the server is specified.
	 */
	static final class RsaServerKeyExchange extends HandshakeMessage.ServerKeyExchange {

		// modulus and exponent forming the public key
		private byte[] rsaModulus;
		private byte[] rsaExponent;

		// the signature bytes
		private byte[] signature;

		// temporary signature state
		private SignatureWrapper signer;

		/**
		 * The ephemeral key is split into unsigned modulus and exponent bytes. A signature
		 * algorithm is chosen from the private key's algorithm name, and the nonces and parameters
		 * are signed at once, so the signature covers exactly the bytes writeBody later sends.
		 */
		RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey, RandomCookie clntNonce, RandomCookie svrNonce, SecureRandom sr)
				throws GeneralSecurityException {

			RSAPublicKeySpec rsaKey = JsseCrypto.getRSAPublicKeySpec(ephemeralKey);
			rsaModulus = toUnsignedBytes(rsaKey.getModulus());
			rsaExponent = toUnsignedBytes(rsaKey.getPublicExponent());

			if ( privateKey.getAlgorithm().equalsIgnoreCase(strings[5]) ) {
				signer = new SignatureWrapper(strings[6]);
			} else {
				signer = new SignatureWrapper(strings[7]);
			}

			// initSign must run before updateSignature, because the update calls need an
			// initialized signer.
			signer.initSign(privateKey, sr);
			updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
			signature = signer.sign();

		}

		/*
		 * Parse an RSA server key exchange message from the input stream.
		 */
		RsaServerKeyExchange(HandshakeInputStream m, PublicKey serverKey) throws IOException, NoSuchAlgorithmException {

			// The signer is chosen from the type of the server's certified key, DSA or anything
			// else. It is only prepared here; nothing is checked until verify is called with the
			// nonces.
			if ( serverKey instanceof DSAPublicKey ) {
				this.signer = new SignatureWrapper(strings[9]);
			} else {
				this.signer = new SignatureWrapper(strings[8]);
			}

			// read RSA parameters
			rsaModulus = m.getBytes16();
			rsaExponent = m.getBytes16();

			// The signature is stored as read and stays unchecked until verify is called.
			signature = m.getBytes16();
		}

		/**
		 * Rebuilds the key from the stored bytes. BigInteger(1, ...) treats each array as a
		 * positive magnitude, which undoes toUnsignedBytes. Any failure is rethrown unchecked.
		 */
		PublicKey getPublicKey() {
			try {
				return JsseCrypto.getKeyFactory(strings[4])
						.generatePublic(new RSAPublicKeySpec(new BigInteger(1, rsaModulus), new BigInteger(1, rsaExponent)));
			} catch ( Exception e ) {
				throw new RuntimeException(e);
			}
		}

		/*
		 * Verify the RSA parameters in the message.
		 */
		boolean verify(PublicKey certifiedKey, RandomCookie clntNonce, RandomCookie svrNonce) throws GeneralSecurityException {
			// Reinitializes the signer built in the parsing constructor for verification. A
			// mismatch returns false rather than throwing, so the caller must check the result.
			signer.initVerify(certifiedKey);
			updateSignature(clntNonce.randomBytes, svrNonce.randomBytes);
			return signer.verify(signature);
		}

		/**
		 * The signed data is the client random, the server random, then each parameter as a 2-byte
		 * big-endian length followed by its bytes, the same layout putBytes16 gives in writeBody.
		 * For example, a 256-byte modulus contributes 0x01, 0x00 and then 256 bytes, and a 3-byte
		 * exponent contributes 0x00, 0x03 and its bytes.
		 */
		private void updateSignature(byte[] clntNonce, byte[] svrNonce) throws SignatureException {
			signer.update(clntNonce);
			signer.update(svrNonce);

			int tmp = rsaModulus.length;
			signer.update((byte) (tmp >> 8));
			signer.update((byte) (tmp & 0xFF));
			signer.update(rsaModulus);

			tmp = rsaExponent.length;
			signer.update((byte) (tmp >> 8));
			signer.update((byte) (tmp & 0xFF));
			signer.update(rsaExponent);
		}

		@Override
		int getBodyLength() {
			// 6 covers the three 2-byte length prefixes. For example, a 128-byte modulus, a 3-byte
			// exponent and a 128-byte signature give 6+128+3+128 = 265.
			return 6 + rsaModulus.length + rsaExponent.length + signature.length;
		}

		@Override
		void writeBody(HandshakeOutputStream m) throws IOException {
			// Modulus, exponent and signature go out in the order the parsing constructor reads
			// them.
			m.putBytes16(rsaModulus);
			m.putBytes16(rsaExponent);

			m.putBytes16(signature);
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[0]);
			// The detailed dump shows only modulus and exponent; the signature is never printed.
			if ( debug != null && Debug.isOn(strings[1]) ) {
				Debug.println(out, strings[2], rsaModulus);
				Debug.println(out, strings[3], rsaExponent);

			}
		}

		private static final String[] strings;

		static {
			int[] key = { 115, 112, 64, 67, 36 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key) };
		}
	}

	/**
	 * Carries the server's EC public point on a named curve, signed unless built without a private
	 * key. Unlike the RSA variant, the parsing constructor checks the signature itself, so a
	 * parsed object with a key has already passed verification.
	 */
	static final class EcdhServerKeyExchange extends HandshakeMessage.ServerKeyExchange {

		private static final String[] strings;

		/**
		 * Curve type codes. Only NAMED_CURVE is accepted when parsing and written by writeBody.
		 */
		private static final int EXPLICIT_PRIME = 1;
		private static final int EXPLICIT_CHAR2 = 2;
		private static final int NAMED_CURVE = 3;

		// public key
		private ECPublicKey publicKey;

		// the signature bytes, or null
		private byte[] signature;

		ProtocolVersion protocolVersion;
		private SignatureAndHashAlgorithm sigAndHash;
		/**
		 * Named curve id from NamedCurves.getCurveIndex. It is signed and sent as two bytes.
		 */
		private int curveId;
		/**
		 * Output of JsseCrypto.encodePoint. The same bytes are both signed and sent, so the
		 * signature covers what the peer receives.
		 */
		private byte[] encodedPoint;

		static {
			int[] key = { 124, 121, 98, 35, 27 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key) };
		}

		/**
		 * With a null privateKey the message is unsigned: signature stays null and getBodyLength
		 * and writeBody stop after the point. For TLS 1.2 and later the given sigAndHash chooses
		 * the algorithm. Earlier versions choose from the key algorithm through createSignature
		 * and leave sigAndHash null, so no algorithm bytes are written.
		 */
		EcdhServerKeyExchange(PublicKeyHolder publicHolder, PrivateKey privateKey, byte[] clntNonce, byte[] svrNonce, SecureRandom random,
				SignatureAndHashAlgorithm sigAndHash, ProtocolVersion protocolVersion) throws GeneralSecurityException {
			this.protocolVersion = protocolVersion;
			this.publicKey = (ECPublicKey) publicHolder.getPublicKey();
			ECParameterSpec parms = this.publicKey.getParams();
			ECPoint point = this.publicKey.getW();

			// The point is encoded against the curve taken from the key's own parameters.
			this.encodedPoint = JsseCrypto.encodePoint(point, parms.getCurve());
			this.curveId = NamedCurves.getCurveIndex(parms);
			if ( privateKey != null ) {
				SignatureWrapper signer;
				if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					this.sigAndHash = sigAndHash;
					signer = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
				} else {
					signer = createSignature(privateKey.getAlgorithm(), protocolVersion);
				}

				signer.initSign(privateKey);
				this.updateSignature(signer, clntNonce, svrNonce);
				this.signature = signer.sign();
			}
		}

		/*
		 * Parse an ECDH server key exchange message from the input stream.
		 */
		EcdhServerKeyExchange(HandshakeInputStream input, PublicKey currentPublicKey, byte[] clntNonce, byte[] svrNonce,
				Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs, ProtocolVersion protocolVersion) throws IOException, GeneralSecurityException {
			this.protocolVersion = protocolVersion;
			// Only curve type NAMED_CURVE is handled; any other type falls to the final else and
			// is rejected with the type in the message.
			int curveType = input.getInt8();
			String curveOid;
			ECParameterSpec parms;
			if ( curveType == NAMED_CURVE ) {
				this.curveId = input.getInt16();
				// The curve id must be supported, map to an OID and resolve to a parameter spec.
				// Each missing step throws its own SSLHandshakeException carrying the id or the
				// OID.
				if ( !NamedCurves.isSupported(this.curveId) ) {
					throw new SSLHandshakeException(strings[5] + this.curveId);
				}

				curveOid = NamedCurves.getCurveOid(this.curveId);
				if ( curveOid == null ) {
					throw new SSLHandshakeException(strings[3] + this.curveId);
				}

				parms = JsseCrypto.getECParameterSpec(curveOid);
				if ( parms == null ) {
					throw new SSLHandshakeException(strings[6] + curveOid);
				}

				this.encodedPoint = input.getBytes8();
				ECPoint point = JsseCrypto.decodePoint(this.encodedPoint, parms.getCurve());
				KeyFactory factory = JsseCrypto.getKeyFactory(strings[1]);
				this.publicKey = (ECPublicKey) factory.generatePublic(new ECPublicKeySpec(point, parms));
				// With a null currentPublicKey no signature bytes are read, and the message is
				// taken as unsigned. Otherwise TLS 1.2 and later first read a hash byte and a
				// signature byte, and reject the pair if the local list lacks it.
				if ( currentPublicKey != null ) {
					if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
						int hashAlg = input.getInt8();
						int signAlg = input.getInt8();
						this.sigAndHash = SignatureAndHashAlgorithm.valueOf(hashAlg, signAlg, 0);
						if ( !localSupportedSignAlgs.contains(this.sigAndHash) ) {
							throw new SSLHandshakeException(strings[2]);
						}
					}

					// The signature is verified against the nonces and parameters just read. A
					// mismatch throws SSLKeyException instead of returning.
					this.signature = input.getBytes16();
					SignatureWrapper signer;
					if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
						signer = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
					} else {
						signer = createSignature(currentPublicKey.getAlgorithm(), protocolVersion);
					}

					signer.initVerify(currentPublicKey);
					this.updateSignature(signer, clntNonce, svrNonce);
					if ( !signer.verify(this.signature) ) {
						throw new SSLKeyException(strings[0]);
					}
				}

			} else {
				throw new SSLHandshakeException(strings[4] + curveType);
			}
		}

		ECPublicKey getPublicKey() {
			return this.publicKey;
		}

		/**
		 * Maps the key algorithm name to a signature algorithm for versions before TLS 1.2. Any
		 * other key algorithm throws NoSuchAlgorithmException.
		 */
		private static SignatureWrapper createSignature(String keyAlgorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
			if ( keyAlgorithm.equals(strings[8]) ) {
				return new SignatureWrapper(strings[7], protocolVersion);
			} else if ( keyAlgorithm.equals(strings[11]) ) {
				return new SignatureWrapper(strings[9], protocolVersion);
			} else {
				throw new NoSuchAlgorithmException(strings[10]);
			}
		}

		/**
		 * The signed data is both nonces, the curve type byte 3, the curve id high byte then low
		 * byte, a one-byte point length and the point, matching writeBody. For example, curve id
		 * 23 contributes 0x03, 0x00, 0x17, and a 65-byte point contributes 0x41 followed by the
		 * point.
		 */
		private void updateSignature(SignatureWrapper signer, byte[] clntNonce, byte[] svrNonce) throws SignatureException {
			signer.update(clntNonce);
			signer.update(svrNonce);
			signer.update((byte) NAMED_CURVE);
			signer.update((byte) (this.curveId >> 8));
			signer.update((byte) this.curveId);
			signer.update((byte) this.encodedPoint.length);
			signer.update(this.encodedPoint);
		}

		@Override
		int getBodyLength() {
			// A signature adds its 2-byte length prefix and its bytes, plus the algorithm pair
			// size for TLS 1.2 and later.
			int sigLength = 0;
			if ( this.signature != null ) {
				sigLength = 2 + this.signature.length;
				if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					sigLength += SignatureAndHashAlgorithm.sizeInRecord();
				}
			}

			// 1 curve type byte + 2 curve id bytes + 1 point length byte. For example, a 65-byte
			// point with a 72-byte signature under TLS 1.0 gives 4+65+74 = 143.
			return 1 + 2 + 1 + this.encodedPoint.length + sigLength;
		}

		@Override
		void writeBody(HandshakeOutputStream output) throws IOException {
			output.putInt8(NAMED_CURVE);
			output.putInt16(this.curveId);
			output.putBytes8(this.encodedPoint);
			// An unsigned message ends right after the point.
			if ( this.signature != null ) {
				if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					output.putInt8(this.sigAndHash.getHashValue());
					output.putInt8(this.sigAndHash.getSignatureValue());
				}

				output.putBytes16(this.signature);
			}

		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[14]);
			if ( debug != null && Debug.isOn(strings[12]) ) {
				// The algorithm name is printed only for signed TLS 1.2 messages; an unsigned
				// message prints strings[16] instead.
				if ( this.signature == null ) {
					out.println(strings[16]);
				} else {
					if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
						out.println(strings[13] + this.sigAndHash.getAlgorithmName());
					}
				}

				out.println(strings[15] + this.publicKey);
			}

		}
	}

	/**
	 * Message used to specifiy DH key exchange parameters. The DH public key of
	 * the server is specified, along with the common parameters needed to
	 * calculate that key.
	 */
	static final class DhServerKeyExchange extends HandshakeMessage.ServerKeyExchange {

		// public key ... g^X mod p
		private byte[] dhModulus; // p
		private byte[] dhGenerator; // g
		private byte[] dhPublicValue; // g^x mod p (public) =Y

		/**
		 * Decides whether algorithm bytes appear in getBodyLength, writeBody and dump.
		 */
		ProtocolVersion protocolVersion;
		// the signature bytes, or null
		private byte[] signature;

		private boolean anonymous;

		private SignatureAndHashAlgorithm sigAndHash;

		private static final String[] strings;

		static {
			int[] key = { 71, 23, 108, 90, 20 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key) };
		}

		/*
		 * Construct an unsigned Diffie-Hellman server key exchange message.
		 */
		DhServerKeyExchange(DhParams params, ProtocolVersion protocolVersion) {
			// Unsigned build: with signature null, getBodyLength and writeBody stop after the
			// three DH values.
			this.protocolVersion = protocolVersion;
			this.sigAndHash = null;
			this.loadParams(params);
			this.signature = null;
		}

		/*
		 * Construct a signed Diffie-Hellman server key exchange message.
		 */
		DhServerKeyExchange(DhParams params, PrivateKey key, byte[] clntNonce, byte[] svrNonce, SecureRandom random,
				SignatureAndHashAlgorithm signAlgo, ProtocolVersion protocolVersion) throws GeneralSecurityException {
			// For TLS 1.2 and later the given algorithm pair is used and later written. Earlier
			// versions choose a signature algorithm from the private key's algorithm name and
			// leave sigAndHash null.
			this.protocolVersion = protocolVersion;
			this.loadParams(params);
			SignatureWrapper signer;
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				this.sigAndHash = signAlgo;
				signer = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
			} else {
				this.sigAndHash = null;
				if ( key.getAlgorithm().equalsIgnoreCase(strings[2]) ) {
					signer = new SignatureWrapper(strings[0]);
				} else {
					signer = new SignatureWrapper(strings[1]);
				}
			}

			// Signs the nonces and the p, g, Ys layout that writeBody emits, so the stored
			// signature matches the sent bytes.
			signer.initSign(key, random);
			this.updateSignature(signer, clntNonce, svrNonce);
			this.signature = signer.sign();
		}

		/*
		 * Parse an anonymous DH server key exchange message from the input
		 * stream.
		 */
		DhServerKeyExchange(HandshakeInputStream input, ProtocolVersion protocolVersion, boolean isAnonymous) throws IOException, GeneralSecurityException {
			// Reads p, g and Ys as length-prefixed unsigned values and checks the public value
			// against p and g with KeyValidator before keeping it. No signature is read, and
			// signature stays null.
			this.protocolVersion = protocolVersion;
			this.sigAndHash = null;
			this.dhModulus = input.getBytes16();
			this.dhGenerator = input.getBytes16();
			this.dhPublicValue = input.getBytes16();
			KeyValidator.validate(
					new DHPublicKeySpec(new BigInteger(1, this.dhPublicValue), new BigInteger(1, this.dhModulus), new BigInteger(1, this.dhGenerator)));
			this.signature = null;
			this.anonymous = isAnonymous;
		}

		/*
		 * Parse a DH server key exchange message from the input stream.
		 */
		DhServerKeyExchange(HandshakeInputStream input, PublicKey currentPublicKey, byte[] clntNonce, byte[] svrNonce, int messageSize,
				Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs, ProtocolVersion protocolVersion, boolean needExtraOverflowByte)
				throws IOException, GeneralSecurityException {
			// Reads and validates p, g and Ys as in the anonymous case. For TLS 1.2 and later it
			// then reads the algorithm pair and requires it in the local list. The signature is
			// verified here, and a mismatch throws SSLKeyException.
			this.protocolVersion = protocolVersion;

			this.dhModulus = input.getBytes16();
			this.dhGenerator = input.getBytes16();
			this.dhPublicValue = input.getBytes16();
			KeyValidator.validate(
					new DHPublicKeySpec(new BigInteger(1, this.dhPublicValue), new BigInteger(1, this.dhModulus), new BigInteger(1, this.dhGenerator)));
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				int hashAlg = input.getInt8();
				int signAlg = input.getInt8();
				this.sigAndHash = SignatureAndHashAlgorithm.valueOf(hashAlg, signAlg, 0);
				if ( !localSupportedSignAlgs.contains(this.sigAndHash) ) {
					throw new SSLHandshakeException(strings[13]);
				}
			} else {
				this.sigAndHash = null;
			}

			this.signature = input.getBytes16();
			currentPublicKey.getAlgorithm();
			SignatureWrapper signer;
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				signer = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
			} else {
				// Before TLS 1.2 the signer depends on the certified key's type: DSA keys get one
				// algorithm, RSA keys another, and any other key type is refused.
				if ( currentPublicKey instanceof DSAPublicKey ) {
					signer = new SignatureWrapper(strings[15]);
				} else {
					if ( !(currentPublicKey instanceof RSAPublicKey) ) {
						throw new SSLKeyException(strings[12]);
					}

					signer = new SignatureWrapper(strings[14]);
				}
			}

			signer.initVerify(currentPublicKey);
			this.updateSignature(signer, clntNonce, svrNonce);
			if ( !signer.verify(this.signature) ) {
				throw new SSLKeyException(strings[11]);
			}
		}

		/**
		 * These getters turn the stored unsigned bytes back into positive BigIntegers, building a
		 * new object on each call.
		 */
		BigInteger getDhModulus() {
			return new BigInteger(1, this.dhModulus);
		}

		BigInteger getDhGenerator() {
			return new BigInteger(1, this.dhGenerator);
		}

		BigInteger getDhPublicValue() {
			return new BigInteger(1, this.dhPublicValue);
		}

		/**
		 * Signed data: both nonces, then p, g and Ys, each with a 2-byte big-endian length prefix,
		 * the same as writeBody. For example, a one-byte generator 2 contributes 0x00, 0x01, 0x02.
		 */
		private void updateSignature(SignatureWrapper sig, byte[] clntNonce, byte[] svrNonce) throws SignatureException {
			sig.update(clntNonce);
			sig.update(svrNonce);

			// p, g, Y (Server's public value)
			int tmp = this.dhModulus.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xFF));
			sig.update(this.dhModulus);

			tmp = this.dhGenerator.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xFF));
			sig.update(this.dhGenerator);

			tmp = this.dhPublicValue.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xFF));
			sig.update(this.dhPublicValue);
		}

		/*
		 * Load the initialized params into this key exchange message, ready for
		 * sending.
		 */
		private void loadParams(DhParams params) {
			// Stores the values in unsigned form so their lengths, signature input and wire bytes
			// all agree.
			this.dhModulus = toUnsignedBytes(params.getModulus());
			this.dhGenerator = toUnsignedBytes(params.getBase());
			this.dhPublicValue = toUnsignedBytes(params.getPublicValue());
		}

		@Override
		int getBodyLength() {
			// 6 covers the three 2-byte prefixes. For example, a 256-byte p, a 1-byte g and a
			// 256-byte Ys give 519. A 256-byte signature under TLS 1.0 adds 258, for 777.
			int len = 6 + this.dhModulus.length + this.dhGenerator.length + this.dhPublicValue.length;
			if ( this.signature != null ) {
				if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					len += SignatureAndHashAlgorithm.sizeInRecord();
				}

				len += this.signature.length;
				len += 2;
			}

			return len;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
			out.putBytes16(this.dhModulus);
			out.putBytes16(this.dhGenerator);
			out.putBytes16(this.dhPublicValue);
			if ( this.signature != null ) {
				// The algorithm pair comes before the signature only for TLS 1.2 and later,
				// matching what the parsing constructor reads.
				if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					out.putInt8(this.sigAndHash.getHashValue());
					out.putInt8(this.sigAndHash.getSignatureValue());
				}

				out.putBytes16(this.signature);
			}

		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[4]);
			// Detail covers the three values and whether a signature is present; the signature
			// bytes are never printed.
			if ( debug != null && Debug.isOn(strings[10]) ) {
				Debug.println(out, strings[9], this.dhModulus);
				Debug.println(out, strings[8], this.dhGenerator);
				Debug.println(out, strings[7], this.dhPublicValue);
				if ( this.signature == null ) {
					out.println(strings[5]);
				} else {
					if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
						out.println(strings[3] + this.sigAndHash.getAlgorithmName());
					}

					out.println(strings[6]);
				}

			}
		}
	}

	/**
	 * Holds the verify_data of a Finished message. It is computed from the handshake hashes and
	 * master secret when sending, and read raw and checked with verify when receiving.
	 */
	static final class Finished extends HandshakeMessage {
		/**
		 * Selects which side's label goes into computeVerifyData; any other value is rejected
		 * there.
		 */
		static final int CLIENT = 1;
		static final int SERVER = 2;
		/**
		 * Sender labels used only on the pre-TLS 1.0 path; TLS paths use strings[12] and
		 * strings[10] as PRF labels.
		 */
		private static final byte[] clientSender;
		private static final byte[] serverSender;
		private byte[] verifyData;
		private ProtocolVersion protocolVersion;
		private CipherSuite cipherSuite;
		private static final String[] strings;

		static {
			int[] key = { 127, 5, 14, 123, 67 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key) };
			clientSender = new byte[] {};
			serverSender = new byte[] {};
		}

		/**
		 * The verify_data is computed at once, so the hashes must already cover every message that
		 * precedes this Finished.
		 */
		Finished(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, int sender, SecretKey masterSecret, CipherSuite cipherSuite) {
			this.protocolVersion = protocolVersion;
			this.cipherSuite = cipherSuite;
			this.verifyData = this.computeVerifyData(handshakeHashes, sender, masterSecret);
		}

		Finished(ProtocolVersion protocolVersion, HandshakeInputStream input, CipherSuite cipherSuite) throws IOException {
			this.protocolVersion = protocolVersion;
			this.cipherSuite = cipherSuite;
			// TLS 1.0 and later use 12 bytes. Earlier versions use 36, that is 16 MD5 bytes
			// followed by 20 SHA bytes, matching what computeVerifyData produces.
			this.verifyData = new byte[protocolVersion.value >= ProtocolVersion.TLS10.value ? 12 : 36];
			input.read(this.verifyData);
		}

		/**
		 * Recomputes the expected bytes with the local hashes and compares them with what was
		 * received. Any differing byte or a different length gives false.
		 */
		boolean verify(HandshakeHashes handshakeHashes, int sender, SecretKey master) {
			byte[] myFinished = this.computeVerifyData(handshakeHashes, sender, master);
			return Arrays.equals(myFinished, this.verifyData);
		}

		byte[] getVerifyData() {
			return this.verifyData;
		}

		private byte[] computeVerifyData(HandshakeHashes handshakeHashes, int sender, SecretKey master) {
			byte[] sslLabel;
			String tlsLabel;
			// CLIENT and SERVER pick the label; any other sender throws RuntimeException with the
			// value.
			if ( sender == CLIENT ) {
				sslLabel = clientSender;
				tlsLabel = strings[12];
			} else {
				if ( sender != SERVER ) {
					throw new RuntimeException(strings[8] + sender);
				}

				sslLabel = serverSender;
				tlsLabel = strings[10];
			}

			if ( this.protocolVersion.value >= ProtocolVersion.TLS10.value ) {
				try {

					byte[] seed;
					String tlsPRFAlg;
					CipherSuite.PrfAlgorithm prfAlg;
					// TLS 1.2 seeds the PRF with the finished hash and uses the suite's PRF
					// algorithm. TLS 1.0 and 1.1 use a 36-byte seed of the MD5 digest then the SHA
					// digest, with P_NONE.
					if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
						seed = handshakeHashes.getFinishedHash();
						tlsPRFAlg = strings[6];
						prfAlg = this.cipherSuite.prfAlg;
					} else {
						MessageDigest md5Hash = handshakeHashes.getMD5Clone();
						MessageDigest shaHash = handshakeHashes.getSHAClone();
						seed = new byte[36];
						md5Hash.digest(seed, 0, 16);
						shaHash.digest(seed, 16, 20);
						tlsPRFAlg = strings[4];
						prfAlg = CipherSuite.PrfAlgorithm.P_NONE;
					}

					String prfHashAlg = prfAlg.getHashAlg();
					int prfHashLength = prfAlg.getHashLength();
					int prfBlockSize = prfAlg.getBlockSize();
					// Asks the PRF for 12 output bytes, which become the encoded key returned as
					// verify_data.
					TlsPrfParameterSpec spec = new TlsPrfParameterSpec(master, tlsLabel, seed, 12, prfHashAlg, prfHashLength, prfBlockSize);
					KeyGenerator prfKG = JsseCrypto.getKeyGenerator(tlsPRFAlg);
					prfKG.init(spec);
					if ( debug != null && Debug.isOn(strings[7]) ) {
						System.out.println(strings[11] + prfKG.getProvider());
					}

					SecretKey prfKey = prfKG.generateKey();
					return prfKey.getEncoded();
				} catch ( GeneralSecurityException e ) {
					// A PRF failure is wrapped as an unchecked RuntimeException, so constructors
					// and verify do not declare it.
					throw new RuntimeException(strings[5], e);
				}
			}

			// The pre-TLS 1.0 path adds the sender label and then the padded master secret to each
			// digest. It concatenates MD5 (16 bytes) and SHA (20 bytes) into the 36-byte result.
			MessageDigest md5 = handshakeHashes.getMD5Clone();
			MessageDigest sha = handshakeHashes.getSHAClone();
			updateDigest(md5, sslLabel, MD5_IPAD, MD5_OPAD, master);
			updateDigest(sha, sslLabel, SHA_IPAD, SHA_OPAD, master);
			byte[] v = new byte[36];

			try {
				md5.digest(v, 0, 16);
				sha.digest(v, 16, 20);
				return v;
			} catch ( DigestException e ) {
				throw new RuntimeException(strings[9], e);
			}
		}

		/**
		 * The label must be added before the master secret and pads, because updateDigest finishes
		 * the inner hash over everything already in the digest.
		 */
		private static void updateDigest(MessageDigest md, byte[] sslSender, byte[] pad1, byte[] pad2, SecretKey master) {
			md.update(sslSender);
			CertificateVerify.updateDigest(md, pad1, pad2, master);
		}

		@Override
		int getType() {
			return FINISHED;
		}

		@Override
		int getBodyLength() {
			return this.verifyData.length;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
			// Written raw with no length prefix; the reader knows the length from the protocol
			// version.
			out.write(this.verifyData);
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[2]);
			if ( debug != null && Debug.isOn(strings[1]) ) {
				Debug.println(out, strings[0], this.verifyData);
				out.println(strings[3]);
			}

		}
	}

	static final class Certificate extends HandshakeMessage {
		private X509Certificate[] certificates;
		/**
		 * Cache filled on the first getBodyLength call with each certificate's encoding, so
		 * cachedLength and the written bytes come from the same encodings.
		 */
		private List<byte[]> encodedCertificates;
		private int cachedLength;
		private static final String[] strings;

		static {
			int[] key = { 124, 42, 125, 29, 57 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key) };
		}

		@Override
		int getType() {
			return CERTIFICATE;
		}

		Certificate(X509Certificate[] certificateChain) {
			this.certificates = certificateChain;
		}

		Certificate(HandshakeInputStream input) throws IOException {
			// The body is a 24-bit total list length followed by entries, each with its own 24-bit
			// length prefix.
			int remainingLen = input.getInt24();
			List<X509Certificate> certs = new ArrayList<X509Certificate>(4);
			CertificateFactory cf = null;

			while ( remainingLen > 0 ) {
				byte[] cert = input.getBytes24();

				// Each entry consumes its 3-byte prefix plus its bytes. For example, a list length
				// of 1806 holding 1000-byte and 800-byte certificates goes 1806, 803, 0 and the
				// loop stops.
				remainingLen -= cert.length + 3;

				try {
					// The factory is created on the first entry only, so an empty list never
					// requests one.
					if ( cf == null ) {
						cf = CertificateFactory.getInstance(strings[6], strings[5]);
					}
					certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert)));
				} catch ( CertificateException e ) {
					// Parse and provider errors are rethrown as SSL exceptions with the original
					// cause attached.
					throw (SSLProtocolException) (new SSLProtocolException(e.getMessage())).initCause(e);
				} catch ( NoSuchProviderException e ) {
					throw (SSLException) (new SSLException(e.getMessage())).initCause(e);
				}
			}

			this.certificates = certs.toArray(new X509Certificate[certs.size()]);
		}

		@Override
		int getBodyLength() {
			// 3 bytes for the list length, plus each encoding and its 3-byte prefix. For example,
			// 1000-byte and 800-byte certificates give 3+1003+803 = 1809.
			if ( this.encodedCertificates == null ) {
				this.cachedLength = 3;
				this.encodedCertificates = new ArrayList<byte[]>(this.certificates.length);

				try {
					for ( X509Certificate cert : this.certificates ) {
						byte[] b = cert.getEncoded();
						this.encodedCertificates.add(b);
						this.cachedLength += b.length + 3;
					}
				} catch ( CertificateEncodingException e ) {
					// Clears the partial cache so a later call starts over instead of using an
					// incomplete list.
					this.encodedCertificates = null;
					throw new RuntimeException(strings[7], e);
				}
			}

			return this.cachedLength;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
			// Calling getBodyLength first ensures encodedCertificates is filled. The list length
			// excludes its own 3 bytes: 1809 becomes 1806.
			int listLen = this.getBodyLength() - 3;
			out.putInt24(listLen);
			for ( byte[] b : this.encodedCertificates ) {
				out.putBytes24(b);
			}

		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[4]);
			if ( debug == null || !Debug.isOn(strings[2]) ) {
				return;
			}

			for ( int i = 0; i < this.certificates.length; ++i ) {
				out.println(strings[0] + i + strings[3] + this.certificates[i]);
			}

			out.println(strings[1]);
		}

		X509Certificate[] getCertificates() {
			// Returns a copy of the array, so callers cannot replace entries in this message's
			// array; the certificate objects themselves are shared.
			return this.certificates.clone();
		}
	}

	/**
	 * Message used to request a Client Certificate.
	 */
	static final class CertificateRequest extends HandshakeMessage {

		// Client certificate type codes
		static final int RSA_SIGN = 1;
		static final int DSS_SIGN = 2;
		static final int RSA_FIXED_DH = 3;
		static final int DSS_FIXED_DH = 4;
		static final int RSA_EPHEMERAL_DH = 5;
		static final int DSS_EPHEMERAL_DH = 6;
		static final int ECDSA_SIGN = 64;
		static final int RSA_FIXED_ECDH = 65;
		static final int ECDSA_FIXED_ECDH = 66;
		/**
		 * Shared static arrays that certTypes may point to, so certTypes must not be modified in
		 * place.
		 */
		private static final byte[] RSA_DSS_TYPES = new byte[] { RSA_SIGN, DSS_SIGN };
		private static final byte[] EMPTY_TYPES = new byte[] {};
		private static final byte[] ECDSA_TYPES = new byte[] { ECDSA_SIGN };

		private static final byte[] EMPTY_BYTES = new byte[] {};

		byte[] certTypes; // certificate_types
		DistinguishedName[] authorities; // certificate_authorities
		ProtocolVersion protocolVersion;
		private Collection<SignatureAndHashAlgorithm> sigAndHashAlgs;
		/**
		 * Byte count of the algorithm list, excluding its own 2-byte length prefix.
		 */
		private int sigAndHashLength;
		private static final String[] strings;

		static {
			int[] key = { 2, 21, 77, 66, 113 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key) };
		}

		/*
		 * Construct the message
		 */
		CertificateRequest(X509Certificate[] ca, CipherSuite.CipherSuiteCollection cipherSuites, Collection<SignatureAndHashAlgorithm> signAlgs,
				ProtocolVersion protocolVersion) throws IOException {
			this.protocolVersion = protocolVersion;
			// Each authority is stored as its CA's encoded subject name.
			this.authorities = new DistinguishedName[ca.length];
			for ( int i = 0; i < ca.length; ++i ) {
				X500Principal x500Principal = ca[i].getSubjectX500Principal();
				this.authorities[i] = new DistinguishedName(x500Principal);
			}

			// curveMode 1 or 2 asks only for ECDSA certificates. Otherwise
			// JsseCrypto.useEmptyCertTypes decides between an empty type list and RSA plus DSS.
			if ( HandshakeConfig.curveMode == 1 || HandshakeConfig.curveMode == 2 ) {
				this.certTypes = ECDSA_TYPES;
			} else {
				this.certTypes = JsseCrypto.useEmptyCertTypes() ? EMPTY_TYPES : RSA_DSS_TYPES;
			}

			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				// TLS 1.2 and later need at least one signature algorithm; a null or empty
				// collection throws instead of sending an empty list.
				if ( signAlgs == null || signAlgs.isEmpty() ) {
					throw new SSLProtocolException(strings[19]);
				}

				this.sigAndHashAlgs = new ArrayList<SignatureAndHashAlgorithm>(signAlgs);
				// Two bytes per algorithm pair, for example 4 algorithms give 8 when sizeInRecord
				// is 2.
				this.sigAndHashLength = SignatureAndHashAlgorithm.sizeInRecord() * this.sigAndHashAlgs.size();
			} else {
				this.sigAndHashAlgs = new ArrayList<SignatureAndHashAlgorithm>();
				this.sigAndHashLength = 0;
			}
		}

		/*
		 * Parse/construct the message from a stream
		 */
		CertificateRequest(HandshakeInputStream input, ProtocolVersion protocolVersion) throws IOException {
			// Fields are read in wire order: certificate types, then the algorithm list for TLS
			// 1.2 and later, then the authorities.
			this.protocolVersion = protocolVersion;
			this.certTypes = input.getBytes8();
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				this.sigAndHashLength = input.getInt16();
				// A list shorter than one pair is rejected.
				if ( this.sigAndHashLength < 2 ) {
					throw new SSLProtocolException(strings[20]);
				}

				this.sigAndHashAlgs = new ArrayList<SignatureAndHashAlgorithm>();
				int remaining = this.sigAndHashLength;
				int id = 0;

				// Pairs are read while at least 2 bytes remain. An odd length leaves 1 and is
				// rejected below; for example, 5 reads two pairs and then throws.
				while ( remaining > 1 ) {
					int hash = input.getInt8();
					int signature = input.getInt8();

					// Each parsed algorithm gets a sequence number starting at 1, in list order.
					++id;
					SignatureAndHashAlgorithm sigAlg = SignatureAndHashAlgorithm.valueOf(hash, signature, id);
					this.sigAndHashAlgs.add(sigAlg);
					remaining -= 2;
				}

				if ( remaining != 0 ) {
					throw new SSLProtocolException(strings[22]);
				}
			} else {
				this.sigAndHashAlgs = new ArrayList<SignatureAndHashAlgorithm>();
				this.sigAndHashLength = 0;
			}

			int len = input.getInt16();
			List<DistinguishedName> names = new ArrayList<DistinguishedName>();

			// A name needs at least its 2-byte prefix and one byte, so fewer than 3 remaining
			// bytes end the loop. Any nonzero remainder, such as a total of 2, is rejected below.
			while ( len >= 3 ) {
				DistinguishedName dn = new DistinguishedName(input);
				names.add(dn);
				len -= dn.getEncodedLength();
			}

			if ( len != 0 ) {
				throw new SSLProtocolException(strings[21]);
			} else {
				this.authorities = names.toArray(new DistinguishedName[names.size()]);
			}
		}

		X500Principal[] getAuthorities() throws IOException {
			X500Principal[] ret = new X500Principal[this.authorities.length];

			for ( int i = 0; i < this.authorities.length; ++i ) {
				ret[i] = this.authorities[i].getPrincipal();
			}

			return ret;
		}

		Collection<SignatureAndHashAlgorithm> getSigAndHashAlgs() {
			return this.sigAndHashAlgs;
		}

		@Override
		int getType() {
			return CERTIFICATE_REQUEST;
		}

		@Override
		int getBodyLength() {
			// 1 length byte for the types plus the types, plus 2 bytes for the authorities' total
			// length. TLS 1.2 and later add the algorithm list and its 2-byte prefix. Each
			// authority adds its prefixed encoding.
			int len = 1 + this.certTypes.length + 2;
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				len += this.sigAndHashLength + 2;
			}

			for ( int i = 0; i < this.authorities.length; ++i ) {
				len += this.authorities[i].getEncodedLength();
			}

			return len;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
			out.putBytes8(this.certTypes);
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {

				out.putInt16(this.sigAndHashLength);
				for ( SignatureAndHashAlgorithm sigAlg : this.sigAndHashAlgs ) {
					out.putInt8(sigAlg.getHashValue());
					out.putInt8(sigAlg.getSignatureValue());
				}
			}

			// The authorities' total is computed again here, matching the sum in getBodyLength.
			int len = 0;

			for ( int i = 0; i < this.authorities.length; ++i ) {
				len += this.authorities[i].getEncodedLength();
			}

			out.putInt16(len);

			for ( int i = 0; i < this.authorities.length; ++i ) {
				this.authorities[i].write(out);
			}
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[2]);
			if ( debug == null || !Debug.isOn(strings[7]) ) {
				return;
			}

			out.print(strings[8]);

			for ( int i = 0; i < this.certTypes.length; ++i ) {
				// The type byte is matched against the code constants; any other value prints both
				// its signed value and its unsigned value, for example -1 and 255.
				switch ( this.certTypes[i] ) {
				case RSA_SIGN:
					out.print(strings[16]);
					break;
				case DSS_SIGN:
					out.print(strings[3]);
					break;
				case RSA_FIXED_DH:
					out.print(strings[10]);
					break;
				case DSS_FIXED_DH:
					out.print(strings[9]);
					break;
				case RSA_EPHEMERAL_DH:
					out.print(strings[15]);
					break;
				case DSS_EPHEMERAL_DH:
					out.print(strings[11]);
					break;
				case ECDSA_SIGN:
					out.print(strings[14]);
					break;
				case RSA_FIXED_ECDH:
					out.print(strings[4]);
					break;
				case ECDSA_FIXED_ECDH:
					out.print(strings[12]);
					break;
				default:
					out.print(strings[18] + this.certTypes[i]);
					out.print(strings[6] + (this.certTypes[i] & 255));
				}

				if ( i != this.certTypes.length - 1 ) {
					out.print(strings[13]);
				}
			}

			out.println();
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				StringBuffer buffer = new StringBuffer();
				// Joins algorithm names with strings[1] between them and no separator before the
				// first.
				boolean opened = false;
				for ( SignatureAndHashAlgorithm sigAlg : this.sigAndHashAlgs ) {
					if ( opened ) {
						buffer.append(strings[1] + sigAlg.getAlgorithmName());
					} else {
						buffer.append(sigAlg.getAlgorithmName());
						opened = true;
					}
				}

				out.println(strings[0] + buffer);
			}

			out.println(strings[5]);
			// An empty authority list prints strings[17] in place of any names.
			if ( this.authorities.length == 0 ) {
				out.println(strings[17]);
			} else {
				for ( int i = 0; i < this.authorities.length; ++i ) {
					this.authorities[i].dump(out);
				}
			}
		}
	}

	/**
	 * Holds one encoded distinguished name exactly as it goes on the wire, after a 2-byte length
	 * prefix.
	 */
	static final class DistinguishedName {
		byte[] name;

		DistinguishedName(HandshakeInputStream input) throws IOException {
			this.name = input.getBytes16();
		}

		DistinguishedName(X500Principal principal) {
			this.name = principal.getEncoded();
		}

		/**
		 * A malformed encoding turns the IllegalArgumentException from X500Principal into an
		 * SSLProtocolException.
		 */
		X500Principal getPrincipal() throws IOException {
			try {
				return new X500Principal(this.name);
			} catch ( IllegalArgumentException e ) {
				throw (SSLProtocolException) (new SSLProtocolException(e.getMessage())).initCause(e);
			}
		}

		/**
		 * 2 prefix bytes plus the name; CertificateRequest uses this both to size the body and to
		 * walk the parsed list.
		 */
		int getEncodedLength() {
			return 2 + this.name.length;
		}

		void write(HandshakeOutputStream out) throws IOException {
			out.putBytes16(this.name);
		}

		void dump(PrintStream out) throws IOException {
			X500Principal principal = new X500Principal(this.name);
			out.println("" + principal.toString() + "");
		}
	}

	/**
	 * Signs or checks the handshake so far with the client's certificate key. The data signed
	 * depends on the protocol version and key algorithm, as chosen in updateSignature.
	 */
	static final class CertificateVerify extends HandshakeMessage {
		private byte[] signature;
		ProtocolVersion protocolVersion;
		/**
		 * Set only for TLS 1.2 and later; it stays null for earlier versions, which write no
		 * algorithm bytes.
		 */
		private SignatureAndHashAlgorithm sigAndHash = null;
		private static final String[] strings;

		static {
			int[] key = { 22, 26, 58, 100, 17 };
			strings = new String[] { unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key), unmask("", key),
					unmask("", key) };
		}

		/**
		 * TLS 1.2 and later use the given algorithm pair. Earlier versions choose through
		 * createSignature from the key algorithm. The same algorithm name steers updateSignature,
		 * so signer and signed data stay consistent.
		 */
		CertificateVerify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, PrivateKey privateKey, SecretKey masterSecret, SecureRandom sr,
				SignatureAndHashAlgorithm sigAndHash) throws GeneralSecurityException {
			this.protocolVersion = protocolVersion;
			String algorithm = privateKey.getAlgorithm();
			SignatureWrapper signer;
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				this.sigAndHash = sigAndHash;
				signer = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
			} else {
				signer = createSignature(protocolVersion, algorithm);
			}

			// The signer is initialized before any data is fed in.
			signer.initSign(privateKey, sr);
			updateSignature(signer, protocolVersion, handshakeHashes, algorithm, masterSecret);
			this.signature = signer.sign();
		}

		/*
		 * Parse a CertificateVerify message from the input stream.
		 */
		CertificateVerify(HandshakeInputStream input, Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs, ProtocolVersion protocolVersion)
				throws IOException {
			// TLS 1.2 and later first read a hash byte and a signature byte and reject pairs
			// absent from the local list. The signature is stored and checked only by verify.
			this.protocolVersion = protocolVersion;
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				int hashAlg = input.getInt8();
				int signAlg = input.getInt8();
				this.sigAndHash = SignatureAndHashAlgorithm.valueOf(hashAlg, signAlg, 0);
				if ( !localSupportedSignAlgs.contains(this.sigAndHash) ) {
					throw new SSLHandshakeException(strings[11]);
				}
			}

			this.signature = input.getBytes16();
		}

		SignatureAndHashAlgorithm getSigAndHash() {
			return this.sigAndHash;
		}

		/*
		 * Verify a certificate verify message. Return the result of the
		 * verification.
		 */
		boolean verify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, PublicKey publicKey, SecretKey masterSecret)
				throws GeneralSecurityException {
			// The peer's key algorithm chooses both the verifier and the data layout, mirroring
			// the signing constructor. TLS 1.2 and later use sigAndHash from the parsing
			// constructor.
			String algorithm = publicKey.getAlgorithm();
			SignatureWrapper verifier;
			if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				verifier = new SignatureWrapper(this.sigAndHash.getAlgorithmName(), protocolVersion);
			} else {
				verifier = createSignature(protocolVersion, algorithm);
			}

			verifier.initVerify(publicKey);
			updateSignature(verifier, protocolVersion, handshakeHashes, algorithm, masterSecret);
			return verifier.verify(this.signature);
		}

		/**
		 * Maps three key algorithm names to signature algorithm names; any other name throws
		 * SignatureException carrying the algorithm.
		 */
		private static SignatureWrapper createSignature(ProtocolVersion version, String algorithm) throws GeneralSecurityException {
			if ( algorithm.equals(strings[10]) ) {
				return new SignatureWrapper(strings[8], version);
			}

			if ( algorithm.equals(strings[6]) ) {
				return new SignatureWrapper(strings[7], version);
			}

			if ( algorithm.equals(strings[5]) ) {
				return new SignatureWrapper(strings[9], version);
			} else {
				throw new SignatureException(strings[4] + algorithm);
			}
		}

		private static void updateSignature(SignatureWrapper signer, ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, String algorithm,
				SecretKey masterSecret) throws SignatureException {
			// For the strings[0] algorithm: TLS 1.2 signs the certificate-verify hash. Earlier
			// versions hand both MD5 and SHA digests to the signer, after the master secret
			// padding only below TLS 1.0.
			if ( algorithm.equals(strings[0]) ) {
				if ( protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					signer.update(handshakeHashes.getCertVerifyHash());
				} else {
					MessageDigest md5Clone = handshakeHashes.getMD5Clone();
					MessageDigest shaClone = handshakeHashes.getSHAClone();
					if ( protocolVersion.value < ProtocolVersion.TLS10.value ) {
						updateDigest(md5Clone, MD5_IPAD, MD5_OPAD, masterSecret);
						updateDigest(shaClone, SHA_IPAD, SHA_OPAD, masterSecret);
					}

					signer.setHashes(md5Clone, shaClone);
				}
			} else {
				// For other algorithms below TLS 1.2, a single SHA digest is signed, padded with
				// the master secret first for versions below TLS 1.0. TLS 1.2 signs the
				// certificate-verify hash.
				if ( protocolVersion.value < ProtocolVersion.TLS12.value ) {
					MessageDigest shaClone = handshakeHashes.getSHAClone();
					if ( protocolVersion.value < ProtocolVersion.TLS10.value ) {
						updateDigest(shaClone, SHA_IPAD, SHA_OPAD, masterSecret);
					}

					signer.update(shaClone.digest());
				} else {
					signer.update(handshakeHashes.getCertVerifyHash());
				}

			}
		}

		/**
		 * First finishes an inner hash over the digest's current contents, the key and pad1;
		 * digest() also resets it. It then feeds the key, pad2 and that inner hash back in, so the
		 * caller's final digest() yields hash(key || pad2 || hash(... || key || pad1)).
		 */
		static void updateDigest(MessageDigest md, byte[] pad1, byte[] pad2, SecretKey key) {
			byte[] keyBytes = key.getEncoded();
			md.update(keyBytes);
			md.update(pad1);
			byte[] temp = md.digest();
			md.update(keyBytes);
			md.update(pad2);
			md.update(temp);
		}

		@Override
		int getType() {
			return CERTIFICATE_VERIFY;
		}

		@Override
		int getBodyLength() {
			// 2 signature length bytes plus the signature, plus the algorithm pair size for TLS
			// 1.2 and later.
			int len = 2;
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				len += SignatureAndHashAlgorithm.sizeInRecord();
			}

			len += this.signature.length;
			return len;
		}

		@Override
		void writeBody(HandshakeOutputStream out) throws IOException {
			// The algorithm pair precedes the signature only for TLS 1.2 and later, matching the
			// parsing constructor.
			if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
				out.putInt8(this.sigAndHash.getHashValue());
				out.putInt8(this.sigAndHash.getSignatureValue());
			}

			out.putBytes16(this.signature);
		}

		@Override
		void dump(PrintStream out) throws IOException {
			out.println(strings[3]);
			if ( debug == null ) {
				return;
			}

			// The algorithm name is printed only for TLS 1.2 and later, where sigAndHash is set.
			if ( Debug.isOn(strings[1]) ) {
				if ( this.protocolVersion.value >= ProtocolVersion.TLS12.value ) {
					out.println(strings[2] + this.sigAndHash.getAlgorithmName());
				}

			}
		}
	}
}
