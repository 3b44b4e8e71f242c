/*
 * Tests XMLElement parsing of nested, self-closing and attributed tags, its refusal of a
 * mismatched closing tag, and JSONElement reading and writing.
 */
package sellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLElementTest {

	@Test
	public void parsesNestedSelfClosingAndParams() throws Exception {
		// The XML declaration is skipped, and both double- and single-quoted attribute values are
		// read.
		XMLElement[] ar=XMLElement.parse("<?xml version=\"1.0\"?><call service=\"a\" n='2'><p>x</p><q/></call>");
		assertEquals(1,ar.length);
		assertEquals("a",ar[0].getParams().getProperty("service"));
		assertEquals("2",ar[0].getParams().getProperty("n"));
		// "P" finds the <p> child, so the lookup ignores case.
		assertEquals("x",ar[0].getChild("P").getValue());
		assertEquals("",ar[0].getChild("q").getValue());
		assertNull(ar[0].getChild("r"));
	}

	@Test(expected=HandledException.class)
	public void missingClosingTagIsRefused() throws Exception {
		XMLElement.parse("<a><b>x</a>");
	}

	@Test
	public void jsonReadsNestedObjectsAndArrays() throws Exception {
		JSONElement json=new JSONElement("{\"a\":{\"b\":7},\"c\":[1,\"x\"]}");
		assertEquals(7,((JSONElement) json.get("a")).getInt("b"));
		JSONArray ar=(JSONArray) json.get("c");
		assertEquals(2,ar.length());
		assertEquals("x",ar.get(1));
		// The stored int array is rendered as "[1,2]" by getString.
		json.put("d",new int[]{1,2});
		assertEquals("[1,2]",json.getString("d"));
	}
}
