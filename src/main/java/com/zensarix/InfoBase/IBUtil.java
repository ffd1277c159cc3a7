/*
 * Logs a DataSet tree through IBMain.debug, indenting one space per nesting level.
 */
package com.zensarix.InfoBase;

import java.util.Enumeration;
import java.util.Vector;

public class IBUtil
{
    public static void printStruct(Object obj, int level)
    {
        // level must not exceed this blank string's length, or substring throws.
        String indent = "                                               ".substring(0,level);

        if (obj instanceof String)
        {
            IBMain.debug(indent+obj);
        }
        else if (obj instanceof Vector)
        {
            // vectors are not printed
        }
        else if (obj instanceof DataSet)
        {
            for (Enumeration e=((DataSet)obj).keys(); e.hasMoreElements(); )
            {
                String key = (String)e.nextElement();
                Object value = ((DataSet)obj).get(key);
                // Each entry is logged as key = value; non-String values, null included, are then
                // visited one level deeper, where null logs as unknown.
                printStruct(key+" = "+value, level+1);
                if (!(value instanceof String))
                    printStruct(value, level+1);
            }
        }
        else
        {
            IBMain.debug(indent+" unknown "+obj);
        }
    }
}
