/*
 * Turns a byte count into a short size string such as "1.5kb": preferedFormatInputInBytes and
 * preferedFormat pick, for positive counts, the largest 1024-based unit keeping the value at least
 * 1, convertTo divides by that unit, and toStringInputInBytes keeps at most two fraction digits
 * and appends the unit's lowercase enum name. Format.fromString maps unit text to the same enum.
 */
package com.renvalor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BytesFormatterHack {
    public enum Format {
        b,
        kb,
        mb,
        gb,
        tb;

        /**
         * Matching ignores case and accepts one- or two-letter units ("k", "KB"), but bytes only
         * as "B"; null, invalid or other text gives null.
         */
        public static Format fromString(String text) {
            if (!StringUtil.isValid(text)) return null;
            if (text.equalsIgnoreCase("B")) {
                return Format.b;
            }
            if (text.equalsIgnoreCase("K") || text.equalsIgnoreCase("KB")) {
                return Format.kb;
            }
            if (text.equalsIgnoreCase("M") || text.equalsIgnoreCase("MB")) {
                return Format.mb;
            }
            if (text.equalsIgnoreCase("G") || text.equalsIgnoreCase("GB")) {
                return Format.gb;
            }
            if (text.equalsIgnoreCase("T") || text.equalsIgnoreCase("TB")) {
                return Format.tb;
            }
            return null;

        }
    }

    public static final String NOT_AVAILABLE = "n/a";
    public static final double TB_DIVISOR = 1024.0 * 1024 * 1024 * 1024;
    public static final double GB_DIVISOR = 1024.0 * 1024 * 1024;
    public static final double MB_DIVISOR = 1024.0 * 1024;
    public static final double KB_DIVISOR = 1024.0;

    public static String toStringInputInBytes (long objectSize) {
        try {
            // Zero is reported as "n/a" rather than "0b", and any exception during conversion also
            // returns "n/a".
            if (objectSize == 0) return NOT_AVAILABLE;

            Format preferredFormat = preferedFormatInputInBytes(objectSize);

            return toStringInputInBytes(objectSize, preferredFormat);
        } catch (Exception e) {
            return NOT_AVAILABLE;
        }
    }

    /**
     * The long argument is widened to float; anything below 1024, negatives included, stays in
     * bytes, otherwise the choice continues in KB.
     */
    public static Format preferedFormatInputInBytes(float heapSizeInBytes) {

        if (heapSizeInBytes == 0) {
            return Format.b;
        }

        if(heapSizeInBytes < 1024){
            return Format.b;
        }

        float heapSizeInKB = heapSizeInBytes / 1024; // convert heapSizeInBytes to heapSize.kb value
        return preferedFormat(heapSizeInKB); // invoke preferedFormat, with heapSizeInKB
    }

    /**
     * Each step divides by 1024: 3145728 KB is 3072 MB, then 3 GB, so the result is gb.
     */
    public static Format preferedFormat(float heapSizeInKB) {

        if (heapSizeInKB == 0) {
            return Format.kb;
        }

        if (heapSizeInKB < 1024) {
            return Format.kb;
        }

        float heapSizeInMB = heapSizeInKB / 1024;
        if (heapSizeInMB < 1024) {
            return Format.mb;
        }

        float heapSizeInGB = heapSizeInMB / 1024;
        if (heapSizeInGB < 1024) {
            return Format.gb;
        }

        return Format.tb;
    }

    public static String toStringInputInBytes(long objectSize, Format format) {
        // Input is always bytes: 1536 with kb gives 1.5, formatted "1.5", then "1.5kb".
        // DecimalFormat uses the default locale, so separators vary, e.g. "1,023b" with an English
        // locale.
        float formatHeapSize = convertTo(objectSize, Format.b, format);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        StringBuilder heapSizeFormat = new StringBuilder(df.format(formatHeapSize))
                                            .append(format).append("");
        return heapSizeFormat.toString();


    }
    /**
     * currentFormat is only checked for null; heapSize is always treated as bytes, and a null on
     * either side returns the input unchanged.
     */
    public static float convertTo(float heapSize, Format currentFormat, Format preferredFormat) {
        if (currentFormat == null || preferredFormat == null) {
            return heapSize; // do nothing.
        }

        double heapSizeInBytes = heapSize;
        switch (preferredFormat) {
            case tb:
                // Dividing by a power of two has a finite decimal result, so divide() without a
                // MathContext does not throw; setScale then truncates to two places, so 1.999 TB
                // becomes 1.99, whereas the other units leave rounding to DecimalFormat.
                BigDecimal heapSizeInBD= new BigDecimal(heapSizeInBytes);
                BigDecimal result= heapSizeInBD.divide(new BigDecimal(TB_DIVISOR));
                result = result.setScale(2, RoundingMode.DOWN);
                return result.floatValue(); // convert to TB.
            case gb:
                return (float)heapSizeInBytes/(float)GB_DIVISOR;
            case mb:
                return (float)heapSizeInBytes/(float)MB_DIVISOR;
            case kb:
                return (float)heapSizeInBytes/(float)KB_DIVISOR;
            case b:
                return (float)heapSizeInBytes;
            default:
                return 0;
        }
    }
}
