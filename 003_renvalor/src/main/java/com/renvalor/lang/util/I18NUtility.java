/*
 * Loads a page's translation CSV from the classpath into one key-to-text map per language. readCSV
 * opens the resource as UTF-8 and treats the first row as the header. parseRecords then walks the
 * data rows, taking the first column as the key and, for each language, the column given by its
 * Language column number as the value. Failures are logged; the result is an empty map when the
 * resource is missing or a row cannot be read.
 */
package com.renvalor.lang.util;

import com.renvalor.entity.Charset;
import com.renvalor.lang.entity.Language;
import com.renvalor.util.ExceptionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I18NUtility {

    private static final Logger s_logger = LogManager.getLogger(I18NUtility.class);

    public static Map<Language, Map<String /*key*/, String /*value*/>> readCSV(String filePath){
        Map<Language, Map<String, String>> translatedContent = new HashMap<>();
        try{
            // A missing resource gives null here, which makes the InputStreamReader constructor
            // throw, so the catch returns the empty map.
            InputStream is = I18NUtility.class.getClassLoader().getResourceAsStream(filePath);
            CSVParser parser = new CSVParser(new InputStreamReader(is, Charset.UTF_8.getCharset()),
                    CSVFormat.DEFAULT.withHeader());
            parseRecords(parser, translatedContent);
            parser.close();
        }catch (Exception e){
            s_logger.error("Failed to read CSV file for i18n - " + ExceptionUtil.getDetails(e));
        }
        return translatedContent;
    }

    private static void parseRecords(CSVParser parser,  Map<Language, Map<String /*key*/, String /*value*/>> translatedContent){
        try{
            List<String> headers = parser.getHeaderNames();
            List<String>  allLanguages = Stream.of(Language.values())
                    .map(Language::name)
                    .collect(Collectors.toList());

            Map<String /*key*/, String /*value*/> enContent = new HashMap<>();
            Map<String /*key*/, String /*value*/> cnContent = new HashMap<>();

            for (CSVRecord record : parser) {
                for(String language : allLanguages){
                    Language lang = Language.lineantValueOf(language);
                    int colNumber = lang.getColumnNumber();
                    switch (lang){
                        // EN's column number is 0, the same column as the key, so EN entries map
                        // each key to itself. For example, a row "Save","S2" gives EN Save->Save
                        // and CN Save->S2. A later row with the same key overwrites an earlier
                        // one.
                        case EN : enContent.put(record.get(headers.get(0)/*key*/), record.get(colNumber));
                            break;
                        case CN : cnContent.put(record.get(headers.get(0)/*key*/), record.get(colNumber));
                            break;
                    }
                }
            }
            // The maps are stored only after every row has been read. A row with too few columns
            // makes record.get throw, which leaves translatedContent empty.
            translatedContent.put(Language.EN, enContent);
            translatedContent.put(Language.CN, cnContent);

        }catch (Exception e){
            s_logger.error("Failed to read CSV records - " + ExceptionUtil.getDetails(e));
        }
    }
}
