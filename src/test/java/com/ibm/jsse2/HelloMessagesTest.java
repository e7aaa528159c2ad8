/*
 * Checks that hello-phase handshake messages survive a write, parse and rewrite cycle: each test
 * builds a message, gets its body back through HandshakeExample.send, parses it with the message's
 * reading constructor and compares the rewritten bytes byte for byte. The static
 * HandshakeConfig.curveMode is shared state, so every test that changes it restores it in a
 * finally block. Other tests cover truncated bodies and the 24-bit length field of the 4-byte
 * message header.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class HelloMessagesTest {
	private static final SecureRandom random = new SecureRandom();
	/**
	 * The test at the round-trip check shows these print as TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA and
	 * TLS_RSA_WITH_AES_128_CBC_SHA; offering the EC suite is what makes a ClientHello carry
	 * extensions at all.
	 */
	private static final CipherSuite ecdhe = CipherSuite.valueOf(0xC0, 0x13);
	private static final CipherSuite rsa = CipherSuite.valueOf(0x00, 0x2F);

	/**
	 * Output includes the 4-byte header, a type byte and a 24-bit body length, so ServerHelloDone
	 * becomes {14, 0, 0, 0}.
	 */
	static byte[] written(HandshakeMessage message) throws IOException {
		HandshakeOutputStream out = new HandshakeOutputStream();
		message.writeMessage(out);
		return out.toByteArray();
	}

	private static HandshakeMessage.ClientHello clientHello(ProtocolVersion version, CipherSuite... suites) {
		return new HandshakeMessage.ClientHello(random, version, new SessionId(new byte[] { 1, 2, 3 }), new CipherSuiteList(List.of(suites)));
	}

	@Test
	void clientHelloRoundTripsWithItsExtensionsAndDumpsItsDetail() throws IOException {
		HandshakeMessage.ClientHello hello = clientHello(ProtocolVersion.TLS12, ecdhe, rsa);
		hello.addServerName("server.test");
		hello.addSignatureAlgorithms(List.of(SignatureAndHashAlgorithm.valueOf(4, 1, 0), SignatureAndHashAlgorithm.valueOf(4, 3, 0)));
		HandshakeInputStream in = HandshakeExample.send(hello);
		// The stream from send holds only the body, so its available count serves as the body
		// length.
		HandshakeMessage.ClientHello read = new HandshakeMessage.ClientHello(in, in.available());

		assertEquals("TLSv1.2", read.protocolVersion.toString());
		assertArrayEquals(hello.random.randomBytes, read.random.randomBytes);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.sessionId.getId());
		assertEquals("[TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_128_CBC_SHA]", read.getCipherSuites().toString());
		// Types 10 (supported curves) and 11 (point formats) come first because the constructor
		// adds them for the EC suite; server name (0) and signature algorithms (13) follow in the
		// order the add calls ran.
		assertEquals(List.of(10, 11, 0, 13), read.extensions.list.stream().map(e -> e.type).toList());
		// Equal rewritten bytes show parsing kept every field and the extension order.
		assertArrayEquals(written(hello), written(read));

		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		read.dump(new PrintStream(dump, true));
		assertTrue(dump.toString().contains("TLS_RSA_WITH_AES_128_CBC_SHA"), dump.toString());
		// The data is a 2-byte list length of 4 followed by the pairs (4, 1) and (4, 3) given to
		// addSignatureAlgorithms.
		assertTrue(dump.toString().contains("Extension type 13, data: {00, 04, 04, 01, 04, 03}"), dump.toString());
	}

	@Test
	void curveModeLimitsTheCurvesOfferedAtTls12() {
		// Curve data is a 2-byte length, then 2-byte curve ids 23, 24 and 25; mode 1 keeps 23 and
		// 24 (length 4), mode 2 keeps only 24 (length 2), and at TLS 1.0 mode 2 still offers all
		// three.
		assertArrayEquals(new byte[] { 0, 6, 0, 23, 0, 24, 0, 25 }, offeredCurves(0, ProtocolVersion.TLS12));
		assertArrayEquals(new byte[] { 0, 4, 0, 23, 0, 24 }, offeredCurves(1, ProtocolVersion.TLS12));
		assertArrayEquals(new byte[] { 0, 2, 0, 24 }, offeredCurves(2, ProtocolVersion.TLS12));
		assertArrayEquals(new byte[] { 0, 6, 0, 23, 0, 24, 0, 25 }, offeredCurves(2, ProtocolVersion.TLS10));
	}

	/**
	 * The extension is read at index 0 right after construction, so the curves must be the first
	 * extension added.
	 */
	private static byte[] offeredCurves(int curveMode, ProtocolVersion version) {
		int saved = HandshakeConfig.curveMode;
		HandshakeConfig.curveMode = curveMode;
		try {
			HelloExtension curves = clientHello(version, ecdhe).extensions.list.get(0);
			assertEquals(10, curves.type);
			return curves.data;
		} finally {
			HandshakeConfig.curveMode = saved;
		}
	}

	@Test
	void clientHelloWithoutEcSuiteHasNoExtensionsAndReadsBackWithout() throws IOException {
		HandshakeMessage.ClientHello hello = clientHello(ProtocolVersion.TLS12, rsa);
		assertTrue(hello.extensions.list.isEmpty());
		byte[] bytes = written(hello);
		HandshakeInputStream in = HandshakeExample.send(hello);
		HandshakeMessage.ClientHello read = new HandshakeMessage.ClientHello(in, in.available());
		assertEquals(0, read.extensions.length());
		assertArrayEquals(bytes, written(read));
	}

	@Test
	void serverHelloAndEmptyMessagesRoundTrip() throws IOException {
		HandshakeMessage.ServerHello hello = new HandshakeMessage.ServerHello();
		hello.protocolVersion = ProtocolVersion.TLS10;
		hello.random = new RandomCookie(random);
		hello.sessionId = new SessionId(new byte[32]);
		hello.cipherSuite = CipherSuite.valueOf(0x13, 0x01);
		for ( boolean withExtension : new boolean[] { false, true } ) {
			if ( withExtension ) {
				hello.extensions.add(PointFormats.DEFAULT);
			}

			HandshakeInputStream in = HandshakeExample.send(hello);
			HandshakeMessage.ServerHello read = new HandshakeMessage.ServerHello(in, in.available());
			assertEquals("Unknown 0x13:0x01", read.cipherSuite.toString());
			assertEquals(withExtension ? 1 : 0, read.extensions.list.size());
			assertArrayEquals(written(hello), written(read));
		}

		// Both messages have empty bodies, so only the type (14 or 0) and a zero 24-bit length are
		// written.
		assertArrayEquals(new byte[] { 14, 0, 0, 0 }, written(new HandshakeMessage.ServerHelloDone(HandshakeExample.send(new HandshakeMessage.ServerHelloDone()))));
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, written(new HandshakeMessage.HelloRequest(HandshakeExample.send(new HandshakeMessage.HelloRequest()))));
	}

	@Test
	void truncatedBodyIsAProtocolError() throws IOException {
		// Bytes 4 to 40 give 36 body bytes while 100 are claimed, so parsing runs out of input and
		// must fail with SSLProtocolException.
		byte[] body = Arrays.copyOfRange(written(clientHello(ProtocolVersion.TLS12, ecdhe)), 4, 40);
		assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.ClientHello(new HandshakeInputStream(body), 100));
	}

	@Test
	void writeMessageRefusesBodiesThatDoNotFitIn24Bits() throws IOException {
		// 1 << 24 is 16777216 and needs a fourth length byte, so writing is refused; 16777215
		// encodes as FF FF FF, shown as -1 bytes after type 99. Since writeBody writes nothing,
		// the header comes from getBodyLength and not from the bytes actually written.
		assertThrows(SSLException.class, () -> written(bodyOfLength(1 << 24)));
		assertArrayEquals(new byte[] { 99, -1, -1, -1 }, written(bodyOfLength((1 << 24) - 1)));
	}

	private static HandshakeMessage bodyOfLength(int length) {
		return new HandshakeMessage() {
			@Override
			int getType() {
				return 99;
			}

			@Override
			int getBodyLength() {
				return length;
			}

			@Override
			void writeBody(HandshakeOutputStream out) {
			}

			@Override
			void dump(PrintStream out) {
			}
		};
	}
}
