/*
 * Builds a GridBagLayout from rows of text. define stores a character, its component and its
 * constraint string in three parallel vectors. setLayout then turns the box around each
 * character's cells into a grid position and span, parses the constraint string and adds the
 * component. Every character must be defined before setLayout is called, because only characters
 * defined by then are placed.
 */
package com.zensarix.InfoBase;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel laid out as text: each string is a row of grid cells and each character a cell. The
 * component defined for a character fills the rectangle that the character covers; a space is an
 * empty cell. Components defined later lie behind those defined earlier.
 */
public class AAPanel extends JPanel {
	/**
	 * Held as one-character strings so that String.indexOf can search the rows; index i here
	 * matches index i in components and constraints.
	 */
	private Vector names = new Vector(); // defined characters, in order
	private Vector components = new Vector();
	private Vector constraints = new Vector();

	public AAPanel() {
	}

	/** A panel with a frame around it. */
	public AAPanel(boolean framed) {
		if (framed) {
			setBorder(BorderFactory.createEtchedBorder());
		}
	}

	/**
	 * Defines the component for a character. The constraints are key=value pairs split by ';':
	 * fill=b (fill both ways), wx and wy (weights), pad=top,left,bottom,right (insets).
	 */
	public void define(char name, Component component, String constraint) {
		names.add(String.valueOf(name));
		components.add(component);
		constraints.add(constraint);
	}

	public void setLayout(String[] rows) {
		setLayout(new GridBagLayout());
		// Components are added in definition order, and Swing paints lower container indices on
		// top, which is how earlier definitions come to cover later ones.
		for (int i = 0; i < names.size(); i++) {
			GridBagConstraints gc = new GridBagConstraints();
			// Starting the minimum at Integer.MAX_VALUE and the maximum at -1 makes the loop take
			// the bounding box of every occurrence, so a scattered character gets the whole
			// rectangle around its cells. For example, in rows "aab" and "c b", 'b' is found at
			// x=2 in rows 0 and 1, which gives gridx 2, gridy 0, width 1 and height 2.
			int x2 = -1, y2 = -1;
			gc.gridx = Integer.MAX_VALUE;
			gc.gridy = Integer.MAX_VALUE;
			for (int y = 0; y < rows.length; y++) {
				for (int x = rows[y].indexOf((String)names.get(i)); x >= 0; x = rows[y].indexOf((String)names.get(i), x + 1)) {
					gc.gridx = Math.min(gc.gridx, x);
					gc.gridy = Math.min(gc.gridy, y);
					x2 = Math.max(x2, x);
					y2 = Math.max(y2, y);
				}
			}
			// A character found in no row keeps x2 at -1, and its component is never added to the
			// panel.
			if (x2 < 0) {
				continue; // not in the layout
			}
			gc.gridwidth = x2 - gc.gridx + 1;
			gc.gridheight = y2 - gc.gridy + 1;
			// Unknown keys are ignored, and any fill value other than b gives NONE. pad needs four
			// comma-separated integers, or nextToken or parseInt throws.
			for (StringTokenizer st = new StringTokenizer((String)constraints.get(i), ";"); st.hasMoreTokens(); ) {
				String pair = st.nextToken();
				String key = pair.substring(0, pair.indexOf('=')).trim();
				String value = pair.substring(pair.indexOf('=') + 1).trim();
				if (key.equals("fill")) {
					gc.fill = value.equals("b") ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
				} else if (key.equals("wx")) {
					gc.weightx = Double.parseDouble(value);
				} else if (key.equals("wy")) {
					gc.weighty = Double.parseDouble(value);
				} else if (key.equals("pad")) {
					StringTokenizer pad = new StringTokenizer(value, ",");
					gc.insets = new Insets(Integer.parseInt(pad.nextToken().trim()), Integer.parseInt(pad.nextToken().trim()),
						Integer.parseInt(pad.nextToken().trim()), Integer.parseInt(pad.nextToken().trim()));
				}
			}
			add((Component)components.get(i), gc);
		}
	}
}
