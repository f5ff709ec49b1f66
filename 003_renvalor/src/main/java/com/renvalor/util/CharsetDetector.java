package com.renvalor.util;

import com.renvalor.entity.Charset;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CharsetDetector {
    public static final Logger s_logger = LogManager.getLogger(CharsetDetector.class);

    public static final int MAX_LINES = 5;

    /**
     * Closes the given stream. Reads up to MAX_LINES lines as ISO-8859-1, which maps each byte to
     * one char, and each line is re-encoded with that charset so detection sees the original bytes.
     */
    public static String detect(InputStream is) {
        String encoding = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1))) {
            for (int counter = 1; counter <= MAX_LINES; counter++) {
                String line = reader.readLine();
                // Hitting end of input before a valid charset is found gives null even if earlier
                // lines were read.
                if (line == null) return null; // null means end of the input stream reached.
                encoding = detectCharset(line);
                if (Charset.isValidCharset(encoding)) return encoding;
            }
        } catch (Exception e) {
            // Any failure while reading or detecting a line ends the scan with null.
            s_logger.error("Failed to determine charset using Apache tika: " + ExceptionUtil.getDetails(e));
        }
        return null; // null implies that no valid charset was detected.
    }

    /**
     * Every exception is caught, so the declared IOException is never thrown and failures give
     * null.
     */
    public static String detect(String filePath) throws IOException {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            return detect(fis);
        } catch (Exception e) {
            s_logger.error("Failed to determine charset: " + ExceptionUtil.getDetails(e));
        }
        return null; // null tells the invoker that the charset could not be detected.
    }

    private static String detectCharset(String text) throws IOException {
        org.apache.tika.parser.txt.CharsetDetector detector = new org.apache.tika.parser.txt.CharsetDetector();
        detector.setText(text.getBytes(StandardCharsets.ISO_8859_1));
        String charset = detector.detect().getName();
        return charset;
    }
}
