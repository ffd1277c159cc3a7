package com.zensarix.InfoBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/** 
 * A very simple color picker component.
 */
public class ColorPicker extends JPanel {
    /**
     * Every swatch shares this 10 by 10 preferred size, so a 20-column row packs to 200 pixels
     * wide.
     */
    private static final Dimension dim = new Dimension (10, 10);
    private ActionListener listener;
    private Color color;

    /*
     * Test code
     */
    public static void main (String[] args) {
        JFrame frame = new JFrame ("colorpicker test");
        /* Create a simple inline listener class that exits once a color is picked. */
        frame.getContentPane ().add (new ColorPicker (
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // The test exits on the first pick, so the window only stays up until a swatch
                    // is clicked.
                    System.exit (0);
                }
            }
        ));
        frame.pack ();   /* have the contents pack compactly. */
        frame.setVisible (true);
    }

    /** 
     * Constructor
     *
     * @param listener is a listener to pass the chosen color to. 
     */
    public ColorPicker (ActionListener listener) {
        // The full swatch grid is built before the listener is attached.
        this ();
        setActionListener (listener);
    }

    /** 
     * Default constructor.
     */
    public ColorPicker () {
        /* Lay out a 21 by 20 grid and set up the colors */
        setLayout (new GridLayout (21, 20));

        /* First, do a grayscale gradient. */
        addColorGradient (Color.white, Color.black, 20, 0, 0);

        /* Then the blue->red->green->blue gradients, from pale towards full color. */

        for (float pct = 0.1f; pct < 1.0f; pct += 0.1f) {
            // Each pass adds 6 + 8 + 6 = 20 swatches, which is one grid row. Blend gives the first
            // color the share pct, so at pct 0.1 a swatch is 10% color and 90% white.
            addColorGradient 
                (blend (Color.blue, Color.white, pct), blend (Color.red, Color.white, pct), 6, 0, 1);
            addColorGradient 
                (blend (Color.red, Color.white, pct), blend (Color.green, Color.white, pct), 8, 0, 1);
            addColorGradient 
                (blend (Color.green, Color.white, pct), blend (Color.blue, Color.white, pct), 6, 0, 1);
        }

        // With a nonzero row count, GridLayout derives the column count from the number of
        // swatches. Every group must add exactly 20 to keep the columns aligned.
        addColorGradient (Color.blue, Color.red, 6, 0, 1);        /* blue->red */
        addColorGradient (Color.red, Color.green, 8, 0, 1);       /* red->green */
        addColorGradient (Color.green, Color.blue, 6, 0, 1);      /* green->blue */

        addColorGradient (Color.yellow, Color.cyan, 6, 0, 1);     /* yellow->cyan */
        addColorGradient (Color.cyan, Color.magenta, 8, 0, 1);    /* cyan->magenta */
        addColorGradient (Color.magenta, Color.yellow, 6, 0, 1);  /* magenta->yellow */

        // The float steps accumulate rounding, so how often this loop runs depends on how 0.1f
        // sums. These rows fade from nearly full color back towards white.
        for (float pct = 0.9f; pct > 0.1f; pct -= 0.1f) {
            addColorGradient 
                (blend (Color.yellow, Color.white, pct), blend (Color.cyan, Color.white, pct), 6, 0, 1);
            addColorGradient 
                (blend (Color.cyan, Color.white, pct), blend (Color.magenta, Color.white, pct), 8, 0, 1);
            addColorGradient 
                (blend (Color.magenta, Color.white, pct), blend (Color.yellow, Color.white, pct), 6, 0, 1);
        }
    }

    /** 
     * Assign a listener.
     *
     * @param listener is a listener to pass the chosen color to. 
     */
    public void setActionListener (ActionListener listener) {
        this.listener = listener;
    }

    /*
     * Add a linear gradient of colors, fading from color1 towards color2.
     *
     * @param numFadeSteps is the number of swatches added.
     *
     * @param leadIn is the number of leading gradient steps that are skipped.
     *
     * @param trail is the number of trailing gradient steps that are skipped.
     */
    private void addColorGradient (Color color1, Color color2, 
                                   int numFadeSteps, int leadIn, int trail) {
        /* Each fadePct is the share of color 2 that should be added in the fade. */
        int numTotalSteps = numFadeSteps + leadIn + trail;

        // The fourth component, alpha, is read but ignored, so every swatch is opaque.
        float[] color1RGB = color1.getRGBComponents (null);
        float[] color2RGB = color2.getRGBComponents (null);

        float fadePct, red, green, blue;

        /* Very crude linear interpolation */

        for (int step = leadIn; step < numTotalSteps - trail; step++) {
            // With 6 fade steps and a trail of 1, numTotalSteps is 7 and fadePct runs 0, 1/7 ...
            // 5/7. Color2 itself is never drawn, so the next gradient, which starts from it, adds
            // no duplicate. With a trail of 0, as in the gray row, the last swatch is 19/20 and
            // never pure black.
            fadePct = (float) step / numTotalSteps;

            red =  (1 - fadePct) * color1RGB [0] + fadePct * color2RGB [0];
            green = (1 - fadePct) * color1RGB [1] + fadePct * color2RGB [1];
            blue =  (1 - fadePct) * color1RGB [2] + fadePct * color2RGB [2];

            this.add (new ColorSwatch (new Color (red, green, blue)));
        }
    }

    /*
     * Mix two colors; fadePct is the share of color1 in the result.
     */
    public static Color blend (Color color1, Color color2, float fadePct) {
        float[] color1RGB = color1.getRGBComponents (null);
        float[] color2RGB = color2.getRGBComponents (null);

        float oneMinusFade = 1.0f - fadePct;

        // The float Color constructor rejects components outside 0 to 1, so fadePct must stay
        // within that range.
        return new Color (
            fadePct * color1RGB [0] + oneMinusFade * color2RGB [0],
            fadePct * color1RGB [1] + oneMinusFade * color2RGB [1],
            fadePct * color1RGB [2] + oneMinusFade * color2RGB [2]
        );
    }

    /**
     * This is never null once construction has finished, because the first swatch sets it.
     */
    public Color getPickedColor () {
        return color;
    }

    class ColorSwatch extends JPanel {
        ColorSwatch (Color color) {
            // The first swatch built, white from the gray row, is the picked color until a click
            // changes it.
            if (ColorPicker.this.color == null)
                ColorPicker.this.color = color;

            setBackground (color);
            // A border in the swatch's own color is invisible and reserves room for the white
            // hover border without resizing.
            setBorder (new LineBorder (color, 2));
            addMouseListener (new MouseAdapter() {
                public void mouseEntered (MouseEvent ev) {
                    setBorder (new LineBorder (Color.white, 2));
                }
                public void mouseExited (MouseEvent ev) {
                    // This restores the invisible border when the pointer leaves.
                    setBorder (new LineBorder (getBackground (), 2));
                }
                public void mouseClicked (MouseEvent ev) {
                    // The event source is the Color itself, so listeners read the pick from
                    // getSource () or getPickedColor ().
                    ColorPicker.this.color = getBackground ();
                    if (listener != null)
                        listener.actionPerformed (new ActionEvent (ColorPicker.this.color, 0, "color selected"));
                }
            });
        }
            
        public Dimension getPreferredSize () {
            return dim;
        }
    }

}
