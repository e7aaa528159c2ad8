/*
 * Builds the elliptic_curves extension data from a list of curve ids and maps between TLS curve
 * ids and curve OIDs through two parallel arrays. Look-ups in either direction search linearly and
 * report an unknown curve as null or -1.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The elliptic_curves extension (10), and the named curves this provider
 * knows: secp256r1 (23), secp384r1 (24) and secp521r1 (25).
 */
final class NamedCurves extends HelloExtension {
	/**
	 * Index i of ids pairs with index i of oids, so both arrays must keep the same length and
	 * order.
	 */
	private static final int[] ids = { 23, 24, 25 };
	private static final String[] oids = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35" };

	static final NamedCurves DEFAULT = new NamedCurves(ids);

	NamedCurves(int[] curveIds) {
		super(10, encode(curveIds));
	}

	private static byte[] encode(int[] curveIds) {
		HandshakeOutputStream out = new HandshakeOutputStream();
		// A 2-byte byte length, then 2 bytes per id: the three default curves encode as 00 06 00
		// 17 00 18 00 19.
		out.putInt16(curveIds.length * 2);
		for ( int id : curveIds ) {
			out.putInt16(id);
		}

		return out.toByteArray();
	}

	static boolean isSupported(int id) {
		return getCurveOid(id) != null;
	}

	static String getCurveOid(int id) {
		for ( int i = 0; i < ids.length; i++ ) {
			if ( ids[i] == id ) {
				return oids[i];
			}
		}

		return null;
	}

	/*
	 * The id of the named curve that the parameters are, or -1.
	 */
	static int getCurveIndex(ECParameterSpec params) {
		// The provider names the parameters through ECGenParameterSpec. The method returns the TLS
		// id, such as 23, not the array index, and returns -1 for curves that are unnamed or not
		// listed.
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			parameters.init(params);
			String oid = parameters.getParameterSpec(ECGenParameterSpec.class).getName();
			for ( int i = 0; i < oids.length; i++ ) {
				if ( oids[i].equals(oid) ) {
					return ids[i];
				}
			}
		} catch ( GeneralSecurityException e ) {
			// not a named curve
		}

		return -1;
	}
}
