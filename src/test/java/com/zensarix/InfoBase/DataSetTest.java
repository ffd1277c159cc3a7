/*
 * Checks that rename returns false and creates nothing for a missing key, and that a getCopy
 * result can change without touching the original.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataSetTest {
	@Test
	public void renameMovesOnlyExistingValuesAndCopiesStayApart() {
		DataSet record = new DataSet();
		record.set("a", "1");
		assertFalse(record.rename("missing", "b"));
		assertNull(record.get("b"));
		assertTrue(record.rename("a", "b"));
		DataSet copy = record.getCopy();
		copy.set("b", null);
		assertEquals("1", record.get("b"));
		assertNull(copy.get("b"));
	}
}
