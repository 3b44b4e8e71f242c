/*
 * Checks that Compiler.executeProcess still reports javac errors when the output is far larger
 * than a pipe buffer.
 */
package sellefen.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CompilerTest {

	@Test
	public void javacErrorsLongerThanThePipeAreReported() throws Exception {
		// 100 errors (javac's limit) with their long source lines: far more than a pipe holds
		StringBuilder sb = new StringBuilder("class Many {\n");
		// Each of the 200 lines assigns a 1000-character String to an int, so each produces an
		// "incompatible types" error that echoes the long line.
		for (int i = 0; i < 200; i++)
			sb.append("int i" + i + " = \"" + "x".repeat(1000) + "\";\n");
		File f = new File(Files.createTempDirectory("jalrenix-javac").toFile(), "Many.java");
		Files.write(f.toPath(), sb.append("}\n").toString().getBytes());
		try {
			Compiler.executeProcess("javac " + f.getPath(), 30000);
			fail();
		} catch (HandledException ex) {
			assertTrue(ex.getMessage().contains("incompatible types"));
		}
	}
}
