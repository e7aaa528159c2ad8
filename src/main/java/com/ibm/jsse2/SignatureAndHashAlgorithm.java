/*
 * Pairs a hash value and a signature value as they travel on the wire, and turns them into a JCA
 * signature name through two look-up tables indexed by those values.
 */
package com.ibm.jsse2;

/**
 * A TLS 1.2 signature and hash algorithm pair, equal to another on the two
 * values alone.
 */
final class SignatureAndHashAlgorithm {
	/**
	 * The index is the wire value; slot 0 is null, so the value 0 never names an algorithm.
	 */
	private static final String[] hashes = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
	private static final String[] signatures = { null, "RSA", "DSA", "ECDSA" };

	private final int hash;
	private final int signature;

	private SignatureAndHashAlgorithm(int hash, int signature) {
		this.hash = hash;
		this.signature = signature;
	}

	static SignatureAndHashAlgorithm valueOf(int hash, int signature, int id) {
		return new SignatureAndHashAlgorithm(hash, signature);
	}

	static int sizeInRecord() {
		return 2;
	}

	int getHashValue() {
		return this.hash;
	}

	int getSignatureValue() {
		return this.signature;
	}

	/*
	 * The JCA signature name, such as SHA256withRSA.
	 */
	String getAlgorithmName() {
		// The range check keeps null slots and values beyond the tables from being used: (4,3)
		// gives SHA256withECDSA, while (0,1) or (7,1) gives the Unknown text.
		if ( this.hash > 0 && this.hash < hashes.length && this.signature > 0 && this.signature < signatures.length ) {
			return hashes[this.hash] + "with" + signatures[this.signature];
		}

		return "Unknown (hash:" + this.hash + ", signature:" + this.signature + ")";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SignatureAndHashAlgorithm && ((SignatureAndHashAlgorithm) o).hash == this.hash
				&& ((SignatureAndHashAlgorithm) o).signature == this.signature;
	}

	@Override
	public int hashCode() {
		// Packs the hash into the upper byte and the signature into the lower one, using the same
		// two fields as equals: (4,3) gives 0x0403.
		return (this.hash << 8) | this.signature;
	}
}
