/*
 * Round-trips values through IBCodecBinary's writeObject and readObject on byte streams: strings,
 * Vectors and nested DataSets. It also checks that other value types and cut streams fail with an
 * IOException.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.Test;

public class IBCodecBinaryTest {
	private IBCodecBinary codec = new IBCodecBinary();

	private byte[] write(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		codec.writeObject(out, obj);
		return out.toByteArray();
	}

	@Test
	public void nestedValuesReadBack() throws IOException {
		// Three hundred 'x' characters: the char array starts as '\0' everywhere and replace fills
		// it.
		String longText = new String(new char[300]).replace('\0', 'x');
		DataSet inner = new DataSet();
		inner.set("long", longText);
		Vector list = new Vector();
		list.add("a");
		list.add(inner);
		DataSet outer = new DataSet();
		outer.set("list", list);
		// A non-ASCII character checks that text keeps its characters through the encoding.
		outer.set("name", "Zoë");
		DataSet read = (DataSet)codec.readObject(new ByteArrayInputStream(write(outer)));
		Vector readList = (Vector)read.get("list");
		assertEquals("a", readList.get(0));
		assertEquals(longText, ((DataSet)readList.get(1)).get("long"));
		assertEquals("Zoë", read.get("name"));
	}

	@Test
	public void countsPastTheShortFormsReadBack() throws IOException {
		// Pins the exact bytes of a two-character string, so any change to the short encoding
		// fails here.
		assertArrayEquals(new byte[] {1, 0, 2, 'h', 'i'}, write("hi"));
		// The text length, key count and list size are large enough to need more than the short
		// count forms; the trailing "end" shows that the reader is still in step after them.
		String longText = new String(new char[70000]).replace('\0', 'x');
		DataSet wide = new DataSet();
		for (int i = 0; i < 300; i++) {
			wide.set("k" + i, "v" + i);
		}
		Vector all = new Vector();
		all.add(longText);
		all.add(wide);
		all.add(new Vector(Collections.nCopies(70000, "r")));
		all.add("end");
		Vector read = (Vector)codec.readObject(new ByteArrayInputStream(write(all)));
		assertEquals(longText, read.get(0));
		assertEquals(300, ((DataSet)read.get(1)).getKeyCount());
		assertEquals("v299", ((DataSet)read.get(1)).get("k299"));
		assertEquals(70000, ((Vector)read.get(2)).size());
		assertEquals("end", read.get(3));
	}

	@Test
	public void unsupportedValueIsNotWritten() {
		DataSet ds = new DataSet();
		// The cast passes the number as a plain Object; an Integer is not among the written types,
		// and the message carries the value's text.
		ds.set("n", (Object)Integer.valueOf(5));
		try {
			write(ds);
			fail("wrote a number");
		} catch (IOException ex) {
			assertEquals("Unsupported object type: 5", ex.getMessage());
		}
	}

	@Test
	public void truncatedStreamFails() throws IOException {
		byte[] bytes = write("hello");
		try {
			// Dropping the last byte ends the stream inside the string's characters.
			codec.readObject(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)));
			fail("read a cut string");
		} catch (IOException ex) {
			assertEquals("Unexpected end of String field", ex.getMessage());
		}
	}
}
