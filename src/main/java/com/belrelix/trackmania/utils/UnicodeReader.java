/*
 * Picks the charset of a byte stream from a leading byte-order mark, then decodes through an
 * InputStreamReader over a pushback stream. The mark is dropped and every byte after it reaches
 * the decoder.
 */
package com.belrelix.trackmania.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader that honours a byte-order mark: UTF-8, UTF-16 and UTF-32 marks pick the charset and are
 * skipped. Text without a mark is read as UTF-8.
 */
public class UnicodeReader extends Reader {

    private final InputStreamReader reader;

    public UnicodeReader(InputStream in) throws IOException {
        // There is room for four pushed-back bytes, the most that the probe below reads.
        PushbackInputStream input = new PushbackInputStream(in, 4);
        byte[] bom = new byte[4];
        int read = input.readNBytes(bom, 0, 4);
        int b0 = bom[0] & 0xFF, b1 = bom[1] & 0xFF, b2 = bom[2] & 0xFF, b3 = bom[3] & 0xFF;
        String charset = "UTF-8";
        int length = 0;
        // UTF-32 marks are tested before UTF-16 marks because FF FE 00 00 also starts with the
        // UTF-16LE mark. The read checks keep the zeros that a short stream leaves in bom from
        // matching.
        if (read >= 4 && b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
            charset = "UTF-32BE";
            length = 4;
        } else if (read >= 4 && b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
            charset = "UTF-32LE";
            length = 4;
        } else if (read >= 3 && b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            length = 3;
        } else if (read >= 2 && b0 == 0xFE && b1 == 0xFF) {
            charset = "UTF-16BE";
            length = 2;
        } else if (read >= 2 && b0 == 0xFF && b1 == 0xFE) {
            charset = "UTF-16LE";
            length = 2;
        }
        // Bytes read past the mark go back to the stream. A UTF-8 mark followed by 'v' gives read
        // 4 and length 3, so one byte goes back. With no mark, every byte read goes back, and an
        // empty stream returns nothing.
        if (read > length) {
            input.unread(bom, length, read - length);
        }
        this.reader = new InputStreamReader(input, charset);
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
