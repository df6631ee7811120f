package com.galtarel.pumpkin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies in 1 KB chunks until end of stream. A failed read or write is thrown to the caller,
     * and neither stream is closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {

        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for(;;) {
            int count = in.read(bytes, 0, bytes.length);
            if (count == -1)
                break;
            out.write(bytes, 0, count);
        }
    }
}
