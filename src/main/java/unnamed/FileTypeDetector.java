package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Guesses a text file's charset from its first 64 KB: FF FE is "Unicode" (what ReaderUtils.isUnicode
 * expects), a UTF-8 BOM or well-formed UTF-8 is UTF-8, anything else GBK.
 */
public class FileTypeDetector {

    public static final String[] ENCODING_NAMES = {"UTF-8", "Unicode", "GBK"};

    public int detectEncoding(File file) {
        byte[] b = new byte[65536];
        int n = 0;
        try {
            FileInputStream in = new FileInputStream(file);
            for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r) ;
            in.close();
        } catch (IOException e) {
            return 0;
        }
        if (n > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
            return 1;
        }
        if (n > 2 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
            return 0;
        }
        for (int i = 0; i < n; i++) {
            int c = b[i] & 0xFF;
            int k = c < 0x80 ? 0 : c < 0xC2 ? -1 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : c < 0xF5 ? 3 : -1;
            if (k < 0) {
                return 2;
            }
            // A sequence cut by the end of the chunk is not held against the file.
            for (; k > 0 && i + 1 < n; k--) {
                if ((b[++i] & 0xC0) != 0x80) {
                    return 2;
                }
            }
        }
        return 0;
    }
}
