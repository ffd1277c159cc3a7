package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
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
		String longText = new String(new char[300]).replace('\0', 'x');
		DataSet inner = new DataSet();
		inner.set("long", longText);
		Vector list = new Vector();
		list.add("a");
		list.add(inner);
		DataSet outer = new DataSet();
		outer.set("list", list);
		outer.set("name", "Zoë");
		DataSet read = (DataSet)codec.readObject(new ByteArrayInputStream(write(outer)));
		Vector readList = (Vector)read.get("list");
		assertEquals("a", readList.get(0));
		assertEquals(longText, ((DataSet)readList.get(1)).get("long"));
		assertEquals("Zoë", read.get("name"));
	}

	@Test
	public void truncatedStreamFails() throws IOException {
		byte[] bytes = write("hello");
		try {
			codec.readObject(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 1)));
			fail("read a cut string");
		} catch (IOException ex) {
			assertEquals("Unexpected end of String field", ex.getMessage());
		}
	}
}
