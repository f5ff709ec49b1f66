/*
 * Serves JSON rows for the path-to-GC-roots views of the analysis snapshot held in the HTTP
 * session. The request type picks one of three views. The first is the plain path for one origin
 * object. The second is the merged roots grouped by a requested grouping. The third is the
 * children under a node of that merged tree. Each view's result, or any exception's message, is
 * wrapped in a PaginationResponse and serialized to JSON in the finally block.
 */
package com.renvalor.heaphero.ui;

import com.elnoza.api.HDAnalyzer;
import com.elnoza.api.HDAnalyzerImpl;
import com.elnoza.model.common.Response;
import com.elnoza.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.PathToGCRoot;
import com.renvalor.heaphero.util.EATUtil;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class EATGetPathToGCRootServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(EATGetPathToGCRootServlet.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		ServletOutputStream out = response.getOutputStream();
		response.setContentType("application/json");
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		PaginationResponse paginationResponse = new PaginationResponse();
		Response<?> pathToRootResponse = null;
		try {
			DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
			// A null type here would throw NullPointerException at the switch, which the catch
			// reports as a failed response.
			PathToGCRoot type = PathToGCRoot.getlineantValueOf(dataTableRequest.getType());
			// Only the two merged cases consume this; the plain path case pages with skip and page
			// size directly.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),dataTableRequest.getPageSize(),dataTableRequest.getOrder(), dataTableRequest.getColumn(),dataTableRequest.getSearch());
			HttpSession session = request.getSession();
			// The snapshot is read from the session attribute snapshot and is not stored by this
			// servlet.
			ISnapshot snapshot = (ISnapshot) session.getAttribute("snapshot");
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			switch (type) {
			case PATH_TO_GC_ROOT:
				// The whole result of this call is returned as one entry with filtered and total
				// counts of 1, whatever skip and page size were requested.
				pathToRootResponse = analyzer.getPathToGCRoots(snapshot, dataTableRequest.getOriginId(), dataTableRequest.getSkip(), dataTableRequest.getPageSize());
				paginationResponse.setData(Arrays.asList(pathToRootResponse.getResult()));
				paginationResponse.setRecordsFiltered(1);
				paginationResponse.setRecordsTotal(1);
				paginationResponse.setStatus(pathToRootResponse.getStatus());
				break;
			case MERGE_PATH_TO_GC_ROOT:
				// groupBy from the request is mapped through EATUtil to the analyzer's grouping.
				// Filtered is the number of roots on the returned page and total is the full root
				// count.
				pathToRootResponse = analyzer.getRootsOfMergePathToGCRootsByClassId(snapshot, dataTableRequest.getOriginId(), EATUtil.getMergedToGCRootGroup(dataTableRequest.getGroupBy()), paginationRequest);
				paginationResponse.setData(pathToRootResponse.getResults());
				paginationResponse.setRecordsFiltered(pathToRootResponse.getResults().size());
				paginationResponse.setRecordsTotal(pathToRootResponse.getTotalSize());
				paginationResponse.setStatus(pathToRootResponse.getStatus());
				break;
			case CHILDREN_MERGE_PATH_TO_GC_ROOT:
				// Children add the id path from a merged root down to the expanded node, and keep
				// the same origin and grouping so the subtree matches the top-level request.
				pathToRootResponse = analyzer.getChildrenOfMergePathToGCRootsByClassId(snapshot, dataTableRequest.getOriginId(), dataTableRequest.getIdPathInResultTree(), EATUtil.getMergedToGCRootGroup(dataTableRequest.getGroupBy()), paginationRequest);
				paginationResponse.setData(pathToRootResponse.getResults());
				paginationResponse.setRecordsFiltered(pathToRootResponse.getResults().size());
				paginationResponse.setRecordsTotal(pathToRootResponse.getTotalSize());
				paginationResponse.setStatus(pathToRootResponse.getStatus());
				break;
			// An unmatched type leaves the response without data or status.
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get path to GC Root - " + ExceptionUtil.getDetails(e));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(e.getMessage());
		} finally {
			// Runs after success or failure, so the client receives a JSON body either way.
			out.print(gson.toJson(paginationResponse));
			out.flush();
		}
	}

	
}
