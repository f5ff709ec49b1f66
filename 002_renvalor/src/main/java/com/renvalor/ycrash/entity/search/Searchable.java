package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;

/**
 * What a search looks at for one incident: its folder, metadata and notes.
 */
public class Searchable {

	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Searchable(String storagePath, MetaData metaData, Notes notes) {
		this.storagePath = storagePath;
		this.metaData = metaData;
		this.notes = notes;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	/**
	 * @param word a word in lower case
	 * @return true when the app name, host name or folder (device, app, date) holds the word, or
	 *         the tags do.
	 */
	public boolean contains(String word) {
		if (metaData != null && (contains(metaData.getAppName(), word) || contains(metaData.getHostName(), word))) {
			return Boolean.TRUE;
		}
		return contains(storagePath, word) || (notes != null && notes.contains(word));
	}

	private static boolean contains(String text, String word) {
		return text != null && text.toLowerCase().contains(word);
	}
}
