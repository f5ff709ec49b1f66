package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The receiver's heap dump API: HeapHeroAPIServlet's upload into the incident folder, analysed at
 * once with waitFor=true, else on its own thread after answering true (HeapReceiverAsynchPostProcessor).
 * The file name and the waitFor rule are those of YCReceiverServletHeap2.
 */
public class YCReceiverServletHeap extends HeapHeroAPIServlet {

	public static StringBuilder computeHDFileName(HttpServletRequest request) {
		return YCReceiverServletHeap2.computeHDFileName(request);
	}

	public static boolean isSynchCall(HttpServletRequest request) {
		return YCReceiverServletHeap2.isSynchCall(request);
	}

	@Override
	public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData,
			HDMetaData hdMetaData) throws Throwable {
		HeapReceiverAsynchPostProcessor processor = new HeapReceiverAsynchPostProcessor(BaseAPIServlet.acceptType(request),
				request, response, fid, hdMetaData);
		if (isSynchCall(request)) {
			return (String) processor.call();
		}
		new Thread(processor).start();
		return new Gson().toJson(Boolean.TRUE);
	}

	@Override
	public String getXMLRootElement() {
		return YCReceiverServlet.XML_ROOT_ELEMENT;
	}
}
