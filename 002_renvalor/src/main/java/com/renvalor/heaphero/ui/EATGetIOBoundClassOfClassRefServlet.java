/*
 * Serves JSON rows for the incoming and outgoing class-of-class reference trees. It reads table
 * parameters from the request and takes the analysis snapshot from the HTTP session. It then asks
 * HDAnalyzerImpl for either the single root entry or one page of child entries, depending on the
 * requested type. The result or the error is wrapped in a PaginationResponse and written as JSON
 * in the finally block.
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
import com.renvalor.heaphero.entity.eat.IORef;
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

public class EATGetIOBoundClassOfClassRefServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(EATGetIOBoundClassOfClassRefServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");
		// The date format applies to any Date values Gson meets while serializing the response.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		PaginationResponse paginationResponse = new PaginationResponse();
		Response<?> ioClassResponse = null;
		try {
			DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
			IORef type = IORef.getlineantValueOf(dataTableRequest.getType());
			HttpSession session = request.getSession();
			// The snapshot is only read from the session attribute snapshot here, never stored.
			ISnapshot snapshot = (ISnapshot) session.getAttribute("snapshot");
			// Built up front, but only the children cases consume it; the root cases ignore
			// paging.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),dataTableRequest.getPageSize(),dataTableRequest.getOrder(), dataTableRequest.getColumn(),dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// If the type lookup yields null, switching on it throws NullPointerException, which
			// the catch turns into an error response.
			switch (type) {
			case INCOMING:
				ioClassResponse = analyzer.getInboundClassOfClassReference(snapshot, dataTableRequest.getParentId());
				// The single root entry becomes a one-element list with filtered and total counts
				// of 1, so the table shows exactly one row.
				paginationResponse.setData(Arrays.asList(ioClassResponse.getResult()));
				paginationResponse.setRecordsFiltered(1);
				paginationResponse.setRecordsTotal(1);
				paginationResponse.setStatus(ioClassResponse.getStatus());
				break;
			case OUTGOING:
				ioClassResponse = analyzer.getOutboundClassOfClassReference(snapshot, dataTableRequest.getParentId());
				paginationResponse.setData(Arrays.asList(ioClassResponse.getResult()));
				paginationResponse.setRecordsFiltered(1);
				paginationResponse.setRecordsTotal(1);
				paginationResponse.setStatus(ioClassResponse.getStatus());
				break;
			case INCOMING_CHILDREN:
				// Children are found by the id path from the root to the expanded node. Filtered
				// is the size of the returned page and total is the full child count, e.g. a page
				// of 25 out of 140 reports 25 and 140.
				ioClassResponse = analyzer.getChildrenInboundClassOfClassReference(snapshot, dataTableRequest.getIdPathInResultTree(), paginationRequest);
				paginationResponse.setData(ioClassResponse.getResults());
				paginationResponse.setRecordsFiltered(ioClassResponse.getResults().size());
				paginationResponse.setRecordsTotal(ioClassResponse.getTotalSize());
				paginationResponse.setStatus(ioClassResponse.getStatus());
				break;
			case OUTGOING_CHILDREN:
				ioClassResponse = analyzer.getChildrenOutboundClassOfClassReference(snapshot, dataTableRequest.getIdPathInResultTree(), paginationRequest);
				paginationResponse.setData(ioClassResponse.getResults());
				paginationResponse.setRecordsFiltered(ioClassResponse.getResults().size());
				paginationResponse.setRecordsTotal(ioClassResponse.getTotalSize());
				paginationResponse.setStatus(ioClassResponse.getStatus());
				break;
			// An unmatched type leaves the response with no data and no status set.
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get IO bound class of class reference - " + ExceptionUtil.getDetails(e));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(e.getMessage());
		} finally {
			// Runs on success and failure alike, so the client receives a JSON body either way.
			output.print(gson.toJson(paginationResponse));
			output.flush();
		}
	}
	
}
