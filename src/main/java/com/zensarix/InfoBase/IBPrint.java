/*
 * Prints a component through the Java print API, either at full size, tiled across as many pages
 * as it needs, or scaled down so its width fits one page. print shows the dialog and hands this
 * object to the job, which calls the three-argument print once per page index until it returns
 * NO_SUCH_PAGE.
 */
package com.zensarix.InfoBase;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

public class IBPrint implements Printable
{
    private Component component;
    private boolean scaleToPage;

    public static void printComponent(Component component, boolean scalePage)
    {
        new IBPrint(component,scalePage).print();
    }

    public IBPrint(Component c, boolean scale)
    {
        component = c;
        scaleToPage = scale;
    }

    public void print()
    {
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setPrintable(this);
        if (pj.printDialog())
        {
            try
            {
                pj.print();
            }
            catch (PrinterException e)
            {
                JOptionPane.showMessageDialog(component, "Error printing: "+e, "Print", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
    {
        Graphics2D g2 = (Graphics2D)graphics;

        double cw = component.getWidth();
        double ch = component.getHeight();

        double pw = pageFormat.getImageableWidth();
        double ph = pageFormat.getImageableHeight();

        double px = pageFormat.getImageableX();
        double py = pageFormat.getImageableY();

        double s = 1.0;

        // Only width sets the scale, and only a component wider than the page shrinks, so height
        // may still span pages.
        if (scaleToPage && cw > pw)
        {
            s = pw/cw;
            cw *= s;
            ch *= s;
        }

        // Example: width 1000 on a 500 wide page, unscaled, gives 2 columns; height 1500 on 700
        // high pages gives 3 rows, so indexes 0 to 5 exist.
        int cwide = (int)Math.ceil(cw/pw);
        int chigh = (int)Math.ceil(ch/ph);

        if (pageIndex > (cwide*chigh-1))
            return Printable.NO_SUCH_PAGE;

        // Pages run left to right, then down: index 3 with 2 columns is column 1, row 1, shifting
        // the drawing left by one page width and up by one page height.
        g2.translate(px-(int)pw*(pageIndex%cwide),py-(int)ph*(pageIndex/cwide));

        g2.scale(s,s);
        // Double buffering is off while painting so the component draws straight onto the printer
        // graphics.
        disableDoubleBuffering(component);
        component.paint(g2);
        enableDoubleBuffering(component);
        return Printable.PAGE_EXISTS;
    }

    public static void disableDoubleBuffering(Component c)
    {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    public static void enableDoubleBuffering(Component c)
    {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }
}
