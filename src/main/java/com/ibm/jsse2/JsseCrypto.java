/*
 * Static helpers the handshake uses for keys and curves: JCA factory look-ups, conversion of an
 * RSA public key to its modulus-and-exponent spec, the uncompressed encoding of EC points,
 * named-curve parameter look-up and a system-property switch. It keeps no state.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

/**
 * The cryptographic look-ups and encodings of the handshake.
 */
final class JsseCrypto {

	static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").getKeySpec(key, RSAPublicKeySpec.class);
	}

	static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(algorithm);
	}

	static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
		return KeyGenerator.getInstance(algorithm);
	}

	/*
	 * The uncompressed form: 0x04, then X and Y, each as long as the field.
	 */
	static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
		// n is the field size in bytes, rounded up: P-256 gives 32 and P-521 gives 66, so a P-256
		// point takes 65 bytes.
		int n = (curve.getField().getFieldSize() + 7) / 8;
		byte[] x = HandshakeMessage.toUnsignedBytes(point.getAffineX());
		byte[] y = HandshakeMessage.toUnsignedBytes(point.getAffineY());
		byte[] encoded = new byte[1 + 2 * n];
		encoded[0] = 4;
		// Coordinates are right-aligned, so a shorter value is zero-padded on the left: with n =
		// 32, a 31-byte X starts at offset 2.
		System.arraycopy(x, 0, encoded, 1 + n - x.length, x.length);
		System.arraycopy(y, 0, encoded, 1 + 2 * n - y.length, y.length);
		return encoded;
	}

	static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
		int n = (curve.getField().getFieldSize() + 7) / 8;
		// The length check makes the split below exact; compressed points and data of any other
		// size are refused.
		if ( data.length != 1 + 2 * n || data[0] != 4 ) {
			throw new IOException("Only uncompressed points are supported");
		}

		// BigInteger(1, ...) reads each half as positive, so a leading byte of 0x80 or more does
		// not make a coordinate negative.
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(data, 1 + n, data.length)));
	}

	/*
	 * The parameters of the named curve, or null when the runtime does not
	 * know it.
	 */
	static ECParameterSpec getECParameterSpec(String oid) {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			// The OID string names the curve; a name the provider does not know raises a
			// GeneralSecurityException, and the method then returns null.
			parameters.init(new ECGenParameterSpec(oid));
			return parameters.getParameterSpec(ECParameterSpec.class);
		} catch ( GeneralSecurityException e ) {
			return null;
		}
	}

	/*
	 * Whether a CertificateRequest names no certificate type: the system
	 * property handshake.useEmptyCertTypes.
	 */
	static boolean useEmptyCertTypes() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
		// property means false.
		return Boolean.getBoolean("handshake.useEmptyCertTypes");
	}
}
