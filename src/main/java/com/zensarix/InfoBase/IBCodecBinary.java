/*
 * Encodes Strings, DataSets and Vectors as a byte stream and decodes them back as a tree of tagged
 * values. Each value is a type byte, a big-endian count, then its body: DataSet entries are key
 * and value pairs, and Vector elements are single values, each handled by the same recursive call.
 * writeObject picks the short or long tag from the count, and readObject reads the count width
 * that the tag implies, so values must be read in the order they were written.
 */
package com.zensarix.InfoBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class IBCodecBinary implements IBCodec
{
    /**
     * readObject switches on these tag numbers, so both methods must use the same values.
     */
    private static final int TYPE_STRING = 1;
    private static final int TYPE_DATASET = 2;
    private static final int TYPE_VECTOR = 3;
    // The long forms carry a four byte count, for values whose count does not fit the short form.
    private static final int TYPE_LONG_STRING = 4;
    private static final int TYPE_LONG_DATASET = 5;
    private static final int TYPE_LONG_VECTOR = 6;

    /**
     * Writes one value as a type byte followed by its body. Nested DataSets and Vectors recurse,
     * so the bytes follow a depth-first order that readObject mirrors. Other types can't be written.
     */
    public void writeObject(OutputStream os, Object obj) throws IOException
    {
        if (obj instanceof String)
        {
            String s = (String)obj;
            // The bytes come from the platform default charset, the same one new String uses in
            // readObject.
            byte[] b = s.getBytes();
            os.write(b.length > 0xffff ? TYPE_LONG_STRING : TYPE_STRING);
            // Length is the byte count, not the char count, sent high byte first: 300 bytes go out
            // as 1, 44. Past 65535 bytes it takes four bytes.
            for (int shift = 24; b.length > 0xffff && shift > 8; shift -= 8)
                os.write(b.length>>shift);
            os.write(b.length>>8);
            os.write(b.length&255);
            os.write(b);
        }
        else if (obj instanceof DataSet)
        {
            int i = 0;
            DataSet ds = (DataSet)obj;
            int count = ds.getKeyCount();
            // Example: 300 keys exceed 255, so the tag is 5 followed by 0, 0, 1, 44; three keys
            // give tag 2 and the byte 3.
            os.write(count > 255 ? TYPE_LONG_DATASET : TYPE_DATASET);
            // The key count takes a single byte, or four past 255, and is sent before the entries.
            for (int shift = 24; count > 255 && shift > 0; shift -= 8)
                os.write(count>>shift);
            os.write(count);
            for (Enumeration e = ds.keys(); e.hasMoreElements();)
            {
                i++;
                String key = (String)e.nextElement();
                Object value = ds.get(key);
                writeObject(os,key);
                writeObject(os,value);
            }
            // The number of entries enumerated is compared with the count already sent, and a
            // mismatch is only logged, not thrown.
            if (i != count)
                IBMain.debug("ERROR wo:keys:out:"+i+" != "+count);
        }
        else if (obj instanceof Vector)
        {
            int i = 0;
            Vector v = (Vector)obj;
            int size = v.size();
            os.write(size > 0xffff ? TYPE_LONG_VECTOR : TYPE_VECTOR);
            for (int shift = 24; size > 0xffff && shift > 8; shift -= 8)
                os.write(size>>shift);
            os.write(size>>8);
            os.write(size&255);
            for (Enumeration e = v.elements(); e.hasMoreElements();)
            {
                i++;
                Object value = e.nextElement();
                writeObject(os,value);
            }
            if (i != size)
                IBMain.debug("ERROR wo:vector:out:"+i+" != "+size);
        }
        else
        {
            // null also lands here, since instanceof is false for it, so a null element or DataSet
            // value fails the whole write.
            throw new IOException("Unsupported object type: "+obj);
        }
    }




    /**
     * Reads one value written by writeObject, consuming exactly its bytes, so the stream is left
     * at the start of the next value.
     */
    public Object readObject(InputStream is) throws IOException
    {
        int type;

        // At end of stream read returns -1, which matches no tag and ends in the default case.
        type = is.read();
        switch (type)
        {
            case TYPE_LONG_STRING:
            case TYPE_STRING:
                int size_hi = is.read();
                // A long form has two more length bytes ahead of the last two.
                for (int i = 2; type == TYPE_LONG_STRING && i > 0 && size_hi >= 0; i--)
                    size_hi = (size_hi << 8) | is.read();
                int size_lo = is.read();
                if ((size_hi >= 0) && (size_lo >= 0))
                {
                    // For a short String, bytes 1, 44 give size_hi 1 and a length of 300; in the
                    // long form size_hi already holds three bytes, and the same shift places them.
                    byte[] b = new byte[(size_hi << 8) | size_lo];
                    int bytesRead = 0;
                    // read may return fewer bytes than asked for, so the loop keeps filling from
                    // offset p until the array is full.
                    for (int p=0; p<b.length; p+=bytesRead)
                    {
                        bytesRead = is.read(b, p, b.length-p);
                        if (bytesRead < 0)
                            throw new IOException("Unexpected end of String field");
                    }
                    return new String(b);
                }
                else
                {
                    throw new IOException("Unexpected end of String field");
                }

            case TYPE_LONG_DATASET:
            case TYPE_DATASET:
                int count = is.read();
                // The short form's count is the single byte already read; the long form folds in
                // three more, high byte first.
                for (int i = 3; type == TYPE_LONG_DATASET && i > 0 && count >= 0; i--)
                    count = (count << 8) | is.read();
                if (count >= 0)
                {
                    DataSet ds = new DataSet();
                    for (int i=0; i<count; i++)
                    {
                        // Keys are cast to String, so a key of any other type fails with
                        // ClassCastException.
                        String key = (String)readObject(is);
                        Object value = readObject(is);
                        ds.set(key,value);
                    }
                    return ds;
                }
                else
                {
                    throw new IOException("Unexpected end of DataSet field");
                }

            case TYPE_LONG_VECTOR:
            case TYPE_VECTOR:
                size_hi = is.read();
                for (int i = 2; type == TYPE_LONG_VECTOR && i > 0 && size_hi >= 0; i--)
                    size_hi = (size_hi << 8) | is.read();
                size_lo = is.read();
                if ((size_hi >= 0) && (size_lo >= 0))
                {
                    int size = (size_hi << 8) | size_lo;
                    Vector v = new Vector();
                    for (int i=0; i<size; i++)
                    {
                        Object value = readObject(is);
                        v.add(value);
                    }
                    return v;
                }
                else
                {
                    throw new IOException("Unexpected end of Vector field");
                }

            default:
                throw new IOException("Invalid object type: "+type);
        }
    }
}
