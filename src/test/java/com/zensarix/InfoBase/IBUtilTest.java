/*
 * Captures System.out while IBUtil.printStruct prints nested DataSets. It checks the ">>" prefix
 * and one extra space of indent for each nesting level, and restores System.out in finally even
 * when the print throws.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IBUtilTest {
	@Test
	public void printStructIndentsNestedValues() {
		DataSet inner = new DataSet();
		inner.set("b", "2");
		DataSet outer = new DataSet();
		outer.set("a", "1");
		outer.set("inner", inner);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			IBUtil.printStruct(outer, 0);
		} finally {
			System.setOut(old);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains(">>  a = 1\n"));
		assertTrue(printed, printed.contains(">>  inner = "));
		assertTrue(printed, printed.contains(">>   b = 2\n"));
	}
}
