/*
 * Encodes algorithm pairs as signature_algorithms extension data: a 16-bit byte length, then the
 * hash byte before the signature byte for each pair.
 */
package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension (13): hash and signature a pair.
 */
final class SignatureAlgorithmsExtension extends HelloExtension {

	SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
		super(13, encode(algorithms));
	}

	private static byte[] encode(Collection<SignatureAndHashAlgorithm> algorithms) {
		HandshakeOutputStream out = new HandshakeOutputStream();
		// The pairs (4,3) and (4,1) give 00 04 04 03 04 01.
		out.putInt16(algorithms.size() * SignatureAndHashAlgorithm.sizeInRecord());
		for ( SignatureAndHashAlgorithm algorithm : algorithms ) {
			out.putInt8(algorithm.getHashValue());
			out.putInt8(algorithm.getSignatureValue());
		}

		return out.toByteArray();
	}
}
