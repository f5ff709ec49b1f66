/*
 * Names the three kinds of user content and maps each one to the table name, table alias and
 * select-column list used to query it. Each column list is prefixed with its own alias and also
 * names u.name and u.email, so a query built from it needs a joined table aliased u.
 */
package com.renvalor.entity;

import com.renvalor.util.StringUtil;

public enum ContentType {
	QUESTION, ANSWER, COMMENT;
	
	/**
	 * Matches constant names ignoring case. Unlike ReportType, it returns null for non-empty text
	 * that matches nothing, but text that StringUtil rejects still throws.
	 */
	public static ContentType lineantValueOf(String contentType) {
		if (!StringUtil.isValid(contentType)) {
			throw new IllegalArgumentException("Invalid contentType - " + contentType);
		}
		if (QUESTION.toString().equalsIgnoreCase(contentType)) {
			return QUESTION;
		}
		if (ANSWER.toString().equalsIgnoreCase(contentType)) {
			return ANSWER;
		}
		if (COMMENT.toString().equalsIgnoreCase(contentType)) {
			return COMMENT;
		}
		return null;
	}
	
	public String getTableName() {
		switch (this) {
		case QUESTION :
			return "yc_question";
		case ANSWER :
			return "yc_answer";
		case COMMENT :
			return "yc_comment";
			// Cannot be reached with the three current constants; a constant added without its own
			// case here would get an empty name.
			default :
				return "";
		}
	}
	
	public String getTableAlias() {
		switch (this) {
		case QUESTION :
			return "ycq";
		case ANSWER :
			return "yca";
		case COMMENT :
			return "ycc";
			default :
				return "";
		}
	}
	
	public String getColumnList() {
		switch (this) {
		case QUESTION :
			return "ycq.question_id, ycq.user_id, ycq.content_id, ycq.last_updated, u.name, u.email";
		case ANSWER :
			return "yca.answer_id, yca.question_id, yca.user_id, yca.content_id, yca.last_updated, u.name, u.email";
		case COMMENT :
			return "ycc.comment_id, ycc.answer_id, ycc.question_id, ycc.user_id, ycc.content_id, ycc.last_updated, u.name, u.email";
			default :
				return "";
		}
	}

}
