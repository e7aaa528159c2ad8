package com.ibm.jsse2;

/**
 * The ec_point_formats extension (11): uncompressed points only.
 */
final class PointFormats extends HelloExtension {
	static final PointFormats DEFAULT = new PointFormats();

	private PointFormats() {
		super(11, new byte[] { 1, 0 });
	}
}
