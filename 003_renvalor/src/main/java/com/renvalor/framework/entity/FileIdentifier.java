package com.renvalor.framework.entity;

import java.util.List;

/**
 * A request payload as read: the local (or storage) path it was written to, its file name, and
 * its text lines when it was read into memory.
 */
public class FileIdentifier {

	/**
	 * Shared placeholder for "nothing read yet"; callers replace it rather than change it.
	 */
	public static final FileIdentifier NONE = new FileIdentifier(null, null, null);

	private String path;
	private String name;
	private List<String> content;

	public FileIdentifier(String path, String name, List<String> content) {
		this.path = path;
		this.name = name;
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}
}
