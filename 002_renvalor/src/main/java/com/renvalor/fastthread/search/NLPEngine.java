package com.renvalor.fastthread.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a search text into the words to look for.
 */
public class NLPEngine {

	/**
	 * @return the text's words (separated by spaces or commas), in lower case, each once; empty
	 *         for null.
	 */
	public static List<String> process(String text, MatchCriteria matchCriteria) {
		List<String> words = new ArrayList<String>();
		if (text == null) {
			return words;
		}
		for (String word : text.toLowerCase().split("[\\s,]+")) {
			if (!word.isEmpty() && !words.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}
}
