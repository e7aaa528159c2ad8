/*
 * Holds a major and a minor number and their packed value: (3, 3) gives 0x0303, which prints as
 * "TLSv1.2".
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: major and minor number, and the two in one int.
 */
final class ProtocolVersion {
	static final ProtocolVersion TLS10 = valueOf(3, 1);
	static final ProtocolVersion TLS12 = valueOf(3, 3);

	final int major;
	final int minor;
	final int value;

	private ProtocolVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
		this.value = (major << 8) | minor;
	}

	static ProtocolVersion valueOf(int major, int minor) {
		// Each call makes a new instance, and equals is not overridden, so compare versions by
		// value rather than with ==.
		return new ProtocolVersion(major, minor);
	}

	@Override
	public String toString() {
		switch ( this.value ) {
		case 0x0300:
			return "SSLv3";
		case 0x0301:
			return "TLSv1";
		case 0x0302:
			return "TLSv1.1";
		case 0x0303:
			return "TLSv1.2";
		default:
			// An unlisted pair prints as plain numbers, so (4, 0) prints as "4.0".
			return this.major + "." + this.minor;
		}
	}
}
