/*
 * Counts the pages that IBPrint reports for blank panels of given sizes on the default page
 * format, scaled and not.
 */
package com.zensarix.InfoBase;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JPanel;

import org.junit.Test;

public class IBPrintTest {
	/** The index of the first page that does not exist. */
	private int pages(int width, int height, boolean scale) {
		JPanel component = new JPanel();
		component.setSize(width, height);
		Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		IBPrint print = new IBPrint(component, scale);
		int page = 0;
		// print answers PAGE_EXISTS for each index up to the last page, so the count is the first
		// index that is refused.
		while (print.print(g, new PageFormat(), page) == Printable.PAGE_EXISTS) {
			page++;
		}
		return page;
	}

	@Test
	public void widePagesScaleToWidthOrTile() {
		// a letter page has 468 by 648 points inside its margins
		assertEquals(1, pages(1200, 900, true));
		// Scaled, 1200 points wide shrink by 468/1200 to about 351 high, which fits one page.
		// Unscaled, the panel tiles 3 pages across by 2 down, 6 in all.
		assertEquals(6, pages(1200, 900, false));
		// A narrow panel is not enlarged: 2000 high over 648 per page needs 4 pages.
		assertEquals(4, pages(300, 2000, true));
	}
}
