// Stand-in for the Eclipse platform runtime used by the Memory Analyzer (MAT) library (see README "Stand-ins").
package org.eclipse.core.runtime.content;

import java.io.InputStream;

public interface IContentTypeManager {
	IContentType getContentType(String contentTypeIdentifier);

	IContentType[] getAllContentTypes();

	IContentType findContentTypeFor(InputStream contents, String fileName);

	IContentType[] findContentTypesFor(InputStream contents, String fileName);
}
