/*
 * Holds cipher suites in order. It is built either from a collection or from a ClientHello body,
 * and it writes them back as a 16-bit byte length followed by two id bytes for each suite.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cipher suites of a ClientHello, in order of preference.
 */
final class CipherSuiteList implements CipherSuite.CipherSuiteCollection {
	private final List<CipherSuite> suites;

	CipherSuiteList(Collection<CipherSuite> suites) {
		this.suites = new ArrayList<CipherSuite>(suites);
	}

	CipherSuiteList(HandshakeInputStream in) throws IOException {
		byte[] ids = in.getBytes16();
		this.suites = new ArrayList<CipherSuite>(ids.length / 2);
		for ( int i = 0; i + 1 < ids.length; i += 2 ) {
			this.suites.add(CipherSuite.valueOf(ids[i], ids[i + 1]));
		}
	}

	int size() {
		return this.suites.size();
	}

	/*
	 * Whether any suite has an ECDH or ECDHE key exchange.
	 */
	boolean containsEC() {
		for ( CipherSuite suite : this.suites ) {
			// "_ECDH" matches ECDHE_ECDSA, ECDHE_RSA and ECDH_anon names alike.
			if ( suite.name.contains("_ECDH") ) {
				return true;
			}
		}

		return false;
	}

	void send(HandshakeOutputStream out) {
		// The length counts bytes, not suites: two suites write 00 04, then C0 23 00 33.
		out.putInt16(this.suites.size() * 2);
		for ( CipherSuite suite : this.suites ) {
			out.putInt16(suite.id);
		}
	}

	@Override
	public String toString() {
		return this.suites.toString();
	}
}
