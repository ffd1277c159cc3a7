/*
 * Lays out five components on a three-by-five grid, runs doLayout at preferred size and checks
 * insets, spans and stacking from the resulting bounds.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.junit.Test;

public class AAPanelTest {
	private JPanel box(int width) {
		JPanel box = new JPanel();
		box.setPreferredSize(new Dimension(width, 20));
		return box;
	}

	@Test
	public void componentsCoverTheirCharactersAndStripsLieBehind() {
		AAPanel panel = new AAPanel();
		JPanel a = box(100), b = box(50), c = box(50), d = box(50);
		AAPanel strip = new AAPanel(true);
		panel.define('a', a, "fill=b;wx=1;pad=2,3,4,5");
		panel.define('b', b, "fill=b");
		panel.define('c', c, "fill=b");
		panel.define('d', d, "fill=b");
		panel.define('1', strip, "fill=b;wx=1;wy=0");
		panel.setLayout(new String[] {
			"aab",
			"c b",
			"111",
			"1d1",
			"111"
		});
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		// pad=2,3,4,5 is read as top, left, bottom, right, so a starts 3 from the left edge and 2
		// from the top.
		assertEquals(3, a.getX());
		assertEquals(2, a.getY());
		assertEquals(a.getX() + a.getWidth() + 5, b.getX());
		assertEquals(a.getY() + a.getHeight() + 4, c.getY());
		assertEquals(0, c.getX());
		assertEquals(50, c.getWidth());
		// b covers the two top rows, so it starts at the top and its bottom meets c's.
		assertEquals(0, b.getY());
		assertEquals(c.getY() + c.getHeight(), b.getY() + b.getHeight());
		// The bounding box of the '1' cells encloses d's cell; d was defined earlier, so it lies
		// on top and is the component found at its point.
		assertTrue(strip.getBounds().contains(d.getBounds()));
		assertSame(d, panel.getComponentAt(d.getX() + 1, d.getY() + 1));
	}
}
