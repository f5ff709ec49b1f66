/*
 * Reads text content into a list of lines after detecting its character set with CharsetDetector.
 * The file-path variant first checks the file size with MemorySizeValidator, detects the charset
 * from the path and then reads the file. The stream variant peeks at up to 8000 bytes for
 * detection and puts them back in front of the rest of the stream. Both end in a private helper
 * that uses the detected charset, or the platform default charset when detection gives nothing
 * valid.
 */
package com.renvalor.util;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.renvalor.util.StringUtil.isValid;
import static java.lang.Boolean.FALSE;

public class UncompressedContentReader {

    public static final Logger s_logger = LogManager.getLogger(UncompressedContentReader.class);

    /**
     * The size check runs before the file is opened. Read errors are logged with the path and
     * rethrown, and try-with-resources closes the file stream either way.
     */
    public static List<String> read(String filePath) throws IOException {
        MemorySizeValidator.validate(new File(filePath).length(), FALSE);
        List<String> content = null;
        String charset = CharsetDetector.detect(filePath);
        try (FileInputStream fis = new FileInputStream(filePath)) {
            content = read(fis, charset);
        } catch (Exception e) {
            s_logger.error("Failed to read file: " + filePath + ", " +ExceptionUtil.getDetails(e));
            throw e;
        }
        return content;
    }

    /**
     * If detection fails, charset stays null and the lines are read with the platform default
     * charset.
     */
    public static List<String> read(InputStream iStream) throws IOException {
        String charset = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A stream shorter than 8000 bytes is copied whole, and detection sees all of it.
            IOUtils.copy(ByteStreams.limit(iStream, 8000), baos); //read 8000 bytes for charset detection
            byte[] bytes = baos.toByteArray();
            charset = CharsetDetector.detect(new ByteArrayInputStream(bytes));
            // put the bytes already consumed back in front of the rest of the stream
            InputStream initialStream = new ByteArrayInputStream(bytes);
            iStream = new SequenceInputStream(initialStream, iStream);
            // Closing a ByteArrayInputStream has no effect, so the sequence can still read these
            // bytes.
            initialStream.close();
        } catch (Exception e) {
            s_logger.error("Failed to detect charset: " + ExceptionUtil.getDetails(e));
        }
        List<String> content = read(iStream, charset);
        // Closing the SequenceInputStream also closes the caller's stream that it wraps.
        iStream.close();
        iStream = null;
        return content;
    }

    private static List<String> read(InputStream is, String cs) throws IOException {
        return isValid(cs) ? IOUtils.readLines(is, cs) : IOUtils.readLines(is);
    }
}
