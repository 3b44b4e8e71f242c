package sellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64EncoderTest {

	@Test
	public void loginIsOneLineAndAttachmentEndsWithLineBreak() {
		assertEquals("dXNlckBleGFtcGxlLm9yZw==", Base64Encoder.encode("user@example.org"));
		String s = Base64Encoder.encode(new byte[100]);
		// 76 chars per MIME line, CRLF after every line, so the caller can append the boundary
		assertEquals(76 + 2 + 60 + 2, s.length());
		assertTrue(s.startsWith("AAAA") && s.indexOf("\r\n") == 76 && s.endsWith("AA==\r\n"));
	}
}
