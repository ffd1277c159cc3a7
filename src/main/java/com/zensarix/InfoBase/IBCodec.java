package com.zensarix.InfoBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * An interface for codecs that write objects to and read objects from streams.
 */
public interface IBCodec {
    /**
     * Both methods declare IOException so that stream failures reach the caller.
     */
    public void writeObject (OutputStream output, Object object) throws IOException;
    public Object readObject (InputStream input) throws IOException;
}
