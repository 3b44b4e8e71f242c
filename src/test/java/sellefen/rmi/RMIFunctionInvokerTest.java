/*
 * Tests RMIFunctionInvoker.invokeFunction against the Target fixture, going through the call and
 * assertNoMethod helpers. They expect the most specific overload to win, strings to be parsed into
 * primitive parameters, and instance and static methods both to be reachable. A checked exception
 * from the method should arrive as it is, while an AssertionError should arrive as the cause of an
 * Exception.
 */
package sellefen.rmi;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

import sellefen.rmi.client.RMIFunctionInvoker;

public class RMIFunctionInvokerTest {

	public static class Target {
		private int iBase;
		/**
		 * With a null instance the tests expect this private constructor to be used, so sum(2, 3)
		 * gives 100 + 2 + 3 = 105.
		 */
		private Target() {
			iBase = 100;
		}
		public Target(int iBase) {
			this.iBase = iBase;
		}
		public String pick(Object o) { return "Object"; }
		/**
		 * More specific than pick(Object), so a Hashtable, a Properties (a Hashtable subclass) and
		 * a null argument all select it.
		 */
		public String pick(Hashtable ht) { return "Hashtable"; }
		/**
		 * For ("a", new Object()) only this overload fits, because the second argument is not a
		 * String.
		 */
		public String pick(String s, Object o) { return "String,Object"; }
		public String pick(Object o, String s) { return "Object,String"; }
		public long sum(int i, long l) { return iBase + i + l; }
		public static String echo(String s) { return "echo " + s; }
		public static boolean not(boolean b) { return !b; }
		/**
		 * Throws a checked IOException, which the test expects unwrapped.
		 */
		public static void fail(String s) throws Exception { throw new java.io.IOException(s); }
		/**
		 * Throws an AssertionError, which the test expects as the cause of a caught Exception.
		 */
		public static void error() { throw new AssertionError("err"); }
	}

	private static Object call(String sFunctionName, Object[] arParams, Object oInstance) throws Exception {
		return new RMIFunctionInvoker().invokeFunction(Target.class, sFunctionName, arParams, oInstance);
	}

	/**
	 * Passes only on NoSuchMethodException; the AssertionError from fail() is not caught here, so
	 * it propagates.
	 */
	private static void assertNoMethod(String sFunctionName, Object[] arParams) throws Exception {
		try {
			call(sFunctionName, arParams, null);
			fail("no method expected for " + sFunctionName);
		} catch (NoSuchMethodException ex) {
		}
	}

	@Test
	public void mostSpecificOverloadWins() throws Exception {
		assertEquals("Hashtable", call("pick", new Object[] {new Hashtable()}, null));
		assertEquals("Hashtable", call("pick", new Object[] {new Properties()}, null));
		assertEquals("Object", call("pick", new Object[] {"x"}, null));
		assertEquals("Hashtable", call("pick", new Object[] {null}, null));
		assertEquals("String,Object", call("pick", new Object[] {"a", new Object()}, null));
		// Three arguments match no pick overload.
		assertNoMethod("pick", new Object[] {1, 2, 3});
		assertNoMethod("unknown", new Object[0]);
	}

	@Test
	public void unboxesAndParsesStringsForPrimitives() throws Exception {
		assertEquals(Long.valueOf(105), call("sum", new Object[] {Integer.valueOf(2), Long.valueOf(3)}, null));
		// "2" and " 3" are parsed despite the leading space: 100 + 2 + 3 = 105.
		assertEquals(Long.valueOf(105), call("sum", new Object[] {"2", " 3"}, null));
		assertEquals(Boolean.FALSE, call("not", new Object[] {"true"}, null));
		// A null cannot become the primitive int parameter.
		assertNoMethod("sum", new Object[] {null, Long.valueOf(3)});
		assertNoMethod("sum", new Object[] {"two", "3"});
		// A Long is not narrowed to the int parameter.
		assertNoMethod("sum", new Object[] {Long.valueOf(2), Long.valueOf(3)});
	}

	@Test
	public void instanceAndStaticTargets() throws Exception {
		// The given instance has iBase 3, so 3 + 2 + 3 = 8.
		assertEquals(Long.valueOf(8), call("sum", new Object[] {2, 3L}, new Target(3)));
		// A String[] is accepted as the parameter array.
		assertEquals("echo x", new RMIFunctionInvoker().invokeFunction(Target.class, "echo", new String[] {"x"}, null));
		// RMIClient drops a single null argument
		assertEquals("echo null", call("echo", new Object[0], null));
	}

	@Test
	public void exceptionsOfTheMethodArriveUnwrapped() throws Exception {
		try {
			call("fail", new Object[] {"io"}, null);
			fail();
		} catch (java.io.IOException ex) {
			assertEquals("io", ex.getMessage());
		}
		try {
			call("error", new Object[0], null);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getCause() instanceof AssertionError);
		}
	}
}
