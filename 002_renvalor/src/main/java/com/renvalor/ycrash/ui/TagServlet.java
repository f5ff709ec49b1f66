package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The tags of an incident (the incident of the ou, de, app and ts parameters), kept as one
 * "tags=a,b,c" line of its notes.txt. A report page sends the incident's whole new tag list; an
 * upload (isUploadsCall=true) adds its tags to those already there.
 */
public class TagServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TagServlet.class);

	public static final String TAGS = "tags";
	public static final String IS_UPLOADS_CALL = "isUploadsCall";
	public static final String SUCCESS_MSG = "Tags saved";
	public static final String INVALID_REQUEST = "Sorry! Invalid request.";
	public static final String INVALID_TAGS = "Tag(s) are not valid";
	public static final String ERROR_MSG = "Sorry! Failed to save the tags.";

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Response res = new Response();
		try {
			String tags = request.getParameter(TAGS);
			if (!SecurityUtil.isCSRFRequest(request, request.getParameter(SecurityUtil.CSRF_TOKEN))) {
				res.setMessage(INVALID_REQUEST);
			} else if (StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags)) {
				res.setMessage(INVALID_TAGS);
			} else {
				StoreMan storeMan = StoreMan.getInstance(request);
				String notesPath = YCReceiverServlet.computeCrashRecordFilePath(storeMan.computeStorageDir(request, Workflow.RCA), YCrashDataType.NOTES);
				writeTags(storeMan, tags, notesPath, "true".equals(request.getParameter(IS_UPLOADS_CALL)));
				res.setStatus(Boolean.TRUE);
				res.setMessage(SUCCESS_MSG);
			}
		} catch (Exception e) {
			s_logger.error("Failed to save the tags - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ERROR_MSG);
		}
		response.setContentType("application/json");
		response.getWriter().print(new Gson().toJson(res));
	}

	/**
	 * Adds the comma-separated tags to those of the notes file (each tag once, in order of first
	 * appearance).
	 */
	public static void writeTagsToNotes(StoreMan storeMan, String tags, String notesPath) {
		writeTags(storeMan, tags, notesPath, Boolean.TRUE);
	}

	private static void writeTags(StoreMan storeMan, String tags, String notesPath, boolean isMerge) {
		Set<String> allTags = new LinkedHashSet<String>();
		List<String> notes = new ArrayList<String>();
		List<String> content = storeMan.doesFileExist(notesPath) ? storeMan.read(notesPath) : null;
		if (content != null) {
			for (String note : content) {
				if (note.startsWith(NotesParser.ErrorType.TAGS.getError() + "=")) {
					if (isMerge) {
						addTags(allTags, note.substring(note.indexOf('=') + 1));
					}
				} else if (StringUtil.isValid(note)) {
					notes.add(note);
				}
			}
		}
		addTags(allTags, tags);
		notes.add(NotesParser.ErrorType.TAGS.getError() + "=" + String.join(",", allTags));
		storeMan.create(notesPath, notes);
	}

	private static void addTags(Set<String> allTags, String tags) {
		if (tags == null) {
			return;
		}
		for (String tag : tags.split(",")) {
			if (StringUtil.isValid(tag.trim())) {
				allTags.add(tag.trim());
			}
		}
	}

	/**
	 * @param isRemovable whether each tag gets a control that removes it (report pages)
	 * @return one &lt;li&gt; per tag of the comma-separated list, "" for none
	 */
	public static String buildHTMLTags(String tags, boolean isRemovable) {
		StringBuilder builder = new StringBuilder();
		Set<String> allTags = new LinkedHashSet<String>();
		addTags(allTags, tags);
		for (String tag : allTags) {
			String text = SecurityUtil.forHtmlContent(tag);
			builder.append("<li class=\"tag\">").append(text);
			if (isRemovable) {
				builder.append("<span class=\"remove-tag\" data-tag=\"").append(text).append("\">&times;</span>");
			}
			builder.append("</li>");
		}
		return builder.toString();
	}
}
