/*
 * Reads an input stream to its end into a byte array, 8 KB at a time, and leaves the stream open.
 */
package com.caltania.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {
    public static byte[] copyToByteArray(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inStream.read(buffer)) != -1) outStream.write(buffer, 0, bytesRead);
        return outStream.toByteArray();
    }
}
