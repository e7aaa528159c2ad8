package com.ibm.jsse2;

/**
 * Settings of the handshake, read once from system properties.
 */
final class HandshakeConfig {
	/*
	 * The elliptic curves offered: 0 all supported ones, 1 P-256 and P-384,
	 * 2 P-384 alone. Set by the system property handshake.curveMode.
	 */
	static int curveMode = Integer.getInteger("handshake.curveMode", 0);
}
