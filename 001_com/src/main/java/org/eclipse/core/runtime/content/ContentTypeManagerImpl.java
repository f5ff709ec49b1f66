/*
 * Resolves three fixed content types, each a static anonymous singleton, from either an identifier
 * or a file name. getContentType matches identifiers exactly, while the two find methods test only
 * the PHD and PHD GZ extension suffixes. Any input that matches nothing raises
 * UnsupportedOperationException instead of returning an empty result.
 */
package org.eclipse.core.runtime.content;

import java.io.InputStream;

public class ContentTypeManagerImpl implements IContentTypeManager {

	static IContentType PHD = new IContentType() {
		@Override
		public boolean isKindOf(IContentType other) {
			// Reference equality means each type counts as a kind only of itself.
			return other == PHD;
		}

		@Override
		public String getName() {
			return "PHD";
		}

		@Override
		public String[] getFileSpecs(int fileSpecType) {
			return new String[] { "phd" }; //$NON-NLS-1$
		}
	};

	static IContentType PHD_GZ = new IContentType() {
		@Override
		public boolean isKindOf(IContentType other) {
			return other == PHD_GZ;
		}

		@Override
		public String getName() {
			return "PHD GZ";
		}

		@Override
		public String[] getFileSpecs(int fileSpecType) {
			return new String[] { "phd.gz" }; //$NON-NLS-1$
		}
	};

	static IContentType IBM_Javadump = new IContentType() {
		@Override
		public boolean isKindOf(IContentType other) {
			return other == IBM_Javadump;
		}

		@Override
		public String getName() {
			return "IBM  Javadump";
		}

		@Override
		public String[] getFileSpecs(int fileSpecType) {
			return new String[] { "txt" }; //$NON-NLS-1$
		}
	};

	public ContentTypeManagerImpl() {
	}

	@Override
	public IContentType getContentType(String contentTypeIdentifier) {
		// Switching on a null identifier throws NullPointerException before any case is checked.
		switch (contentTypeIdentifier) {
		case "com.ibm.dtfj.phd": //$NON-NLS-1$
			return PHD;
		case "com.ibm.dtfj.phd.gz": //$NON-NLS-1$
			return PHD_GZ;
		case "com.ibm.dtfj.javacore": //$NON-NLS-1$
			return IBM_Javadump;
		}
		
		throw new UnsupportedOperationException("getContentType for " + contentTypeIdentifier);
	}

	@Override
	public IContentType[] getAllContentTypes() {
		return new IContentType[] { PHD, PHD_GZ, IBM_Javadump };
	}
	
	@Override
	public IContentType findContentTypeFor(InputStream contents, String fileName) {
		
		// The contents stream is never read, so detection rests on the name alone.
		if (fileName == null) {
			return null;
		}
		
		// 8 selects the file extension specs
		if (fileName.endsWith(PHD.getFileSpecs(8)[0])) {
			return PHD;
		} else if (fileName.endsWith(PHD_GZ.getFileSpecs(8)[0])) {
			return PHD_GZ;
		}
		
		throw new UnsupportedOperationException("findContentTypeFor:" + fileName);
	}
	
	@Override
	public IContentType[] findContentTypesFor(InputStream contents, String fileName) {
		
		if (fileName == null) {
			// A null name gives an empty array here, whereas findContentTypeFor returns null.
			return new IContentType[0];
		}
		
		if (fileName.endsWith(PHD.getFileSpecs(8)[0])) {
			return new IContentType[] { PHD };
		} else if (fileName.endsWith(PHD_GZ.getFileSpecs(8)[0])) {
			return new IContentType[] { PHD_GZ };
		}
		
		throw new UnsupportedOperationException("findContentTypeFor:" + fileName);
	}

}
