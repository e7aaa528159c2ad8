/*
 * Maps two-byte cipher suite ids to suites held in a static table that is filled once at class
 * load. The constructor and add are private, so valueOf is the way in from other classes, and it
 * falls back to a fresh unknown suite for ids not listed. Each suite picks its TLS 1.2 PRF from
 * its name, and PrfAlgorithm gives the hash name, output length and block size for that PRF.
 */
package com.ibm.jsse2;

import java.util.HashMap;
import java.util.Map;

/**
 * A cipher suite: its two-byte id, its standard name and the PRF that TLS 1.2
 * uses with it.
 */
final class CipherSuite {
	/**
	 * Keyed by (id1 << 8) | id2, for example 0xC023; only the static block adds entries.
	 */
	private static final Map<Integer, CipherSuite> suites = new HashMap<Integer, CipherSuite>();

	static {
		add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F);
		add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032);
		add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033);
		add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034);
		add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035);
		add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038);
		add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039);
		add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003A);
		add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C);
		add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D);
		add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040);
		add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067);
		add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006A);
		add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B);
		add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006C);
		add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006D);
		add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009);
		add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A);
		add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013);
		add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014);
		add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xC018);
		add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xC019);
		add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023);
		add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024);
		add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027);
		add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028);
	}

	final int id;
	final String name;
	final PrfAlgorithm prfAlg;

	private CipherSuite(String name, int id) {
		this.name = name;
		this.id = id;
		// Names ending in _SHA384 take P_SHA384 and every other name takes P_SHA256, the plain
		// _SHA suites included: 0xC024 gives SHA-384 and 0x002F gives SHA-256.
		this.prfAlg = name.endsWith("_SHA384") ? PrfAlgorithm.P_SHA384 : PrfAlgorithm.P_SHA256;
	}

	private static void add(String name, int id) {
		suites.put(id, new CipherSuite(name, id));
	}

	/*
	 * The suite of the two id bytes; a suite not in the table comes back as
	 * an unknown one.
	 */
	static CipherSuite valueOf(int id1, int id2) {
		// Masking with 255 lets callers pass sign-extended bytes: CipherSuiteList passes the byte
		// 0xC0 as -64, -64 & 255 is 192, so (0xC0, 0x23) yields 0xC023.
		int id = ((id1 & 255) << 8) | (id2 & 255);
		CipherSuite suite = suites.get(id);
		// An unknown suite is not added to the table, and it gets P_SHA256 because its name does
		// not end in _SHA384.
		return suite != null ? suite : new CipherSuite(String.format("Unknown 0x%02X:0x%02X", id1 & 255, id2 & 255), id);
	}

	@Override
	public String toString() {
		return this.name;
	}

	/*
	 * The pseudo-random function: its hash, the hash's length and block size.
	 */
	enum PrfAlgorithm {
		/**
		 * For example, P_SHA256 is SHA-256 with a 32-byte output over 64-byte blocks.
		 */
		P_NONE("NONE", 0, 0), P_SHA256("SHA-256", 32, 64), P_SHA384("SHA-384", 48, 128);

		private final String hashAlg;
		private final int hashLength;
		private final int blockSize;

		PrfAlgorithm(String hashAlg, int hashLength, int blockSize) {
			this.hashAlg = hashAlg;
			this.hashLength = hashLength;
			this.blockSize = blockSize;
		}

		String getHashAlg() {
			return this.hashAlg;
		}

		int getHashLength() {
			return this.hashLength;
		}

		int getBlockSize() {
			return this.blockSize;
		}
	}

	/*
	 * Cipher suites as a message takes them.
	 */
	interface CipherSuiteCollection {
	}
}
