/*
 * Serves paged thread data from a heap snapshot as JSON for a table view. Each GET or POST goes
 * through doProcess, which reads the table parameters and takes the ISnapshot from the HTTP
 * session attribute "snapshot". The request type then picks either a paged stack trace for one
 * thread or a single thread record. Both helpers call a new HDAnalyzerImpl and copy its result
 * into a PaginationResponse. Any failure is caught in doProcess, so the client always receives a
 * JSON body, with status false and the error message when something fails.
 */
package com.renvalor.heaphero.ui;

import com.elnoza.api.HDAnalyzer;
import com.elnoza.api.HDAnalyzerImpl;
import com.elnoza.exception.AnalysisException;
import com.elnoza.model.common.Response;
import com.elnoza.model.thread.StackTraceFrame;
import com.elnoza.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.superpower.Path;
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

/**
 * Servlet implementation to get Thread Stack Trace analysis from EAT
 */
public class EATGetThreadStackServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(EATGetThreadStackServlet.class);

	/**
	 * GET and POST are handled the same way, so table parameters may come as query parameters or a
	 * form body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * The output stream and content type are set before the try so the finally block can always
	 * write a JSON reply.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		ServletOutputStream output = response.getOutputStream();
		response.setContentType("application/json");

		// Dates in the response are serialized with this pattern, for example 2-digit months and
		// millisecond precision after a colon.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		// This stays an empty response when the type matches neither case below, so the client
		// then gets a default PaginationResponse.
		PaginationResponse paginationResponse = new PaginationResponse();
		try {
			DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);

			// If this yields null, the switch below throws a NullPointerException, which the catch
			// turns into a failed response.
			Path path = Path.getLineantValue(dataTableRequest.getType());

			HttpSession session = request.getSession();
			// The snapshot must already be stored in the session by an earlier request; null is
			// passed on and rejected inside the helpers.
			ISnapshot snapshot = (ISnapshot) session.getAttribute("snapshot");

			switch (path) {
				case THREAD_STACKTRACE:
					// With isAPIRequest false the helper always returns a PaginationResponse,
					// which makes this cast hold.
					paginationResponse = (PaginationResponse) getThreadStacktrace(snapshot, Boolean.FALSE, dataTableRequest);
					break;
				case THREAD_BY_ID:
					paginationResponse = (PaginationResponse) getThreadById(snapshot, Boolean.FALSE, dataTableRequest);
					break;
				default:
					break;
			}

		} catch (Exception e) {
			s_logger.error("Failed to get thread stack details - " + ExceptionUtil.getDetails(e));
			// This marks the response that was created at the start, because the assignment inside
			// the switch did not complete when a helper threw.
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(e.getMessage());
		} finally {
			// This runs on both success and failure, so the reply body is never empty.
			output.print(gson.toJson(paginationResponse));
			output.flush();
		}
	}

	/**
	 * Returns the raw analyzer Response for API callers, otherwise a PaginationResponse. Every
	 * exception, including a null snapshot, is rethrown as one generic AnalysisException.
	 */
	private Object getThreadStacktrace(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}

			// The page number, size, sort order, sort column and search text pass straight from
			// the table request to the analyzer.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(),
					dataTableRequest.getColumn(), dataTableRequest.getSearch());

			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// The origin id selects the thread whose frames are paged.
			Response<StackTraceFrame> threads = analyzer.getThreadStackTrace(snapshot, dataTableRequest.getOriginId(), paginationRequest);
			if (isAPIRequest) {
				return threads;
			}

			response.setStatus(Boolean.TRUE);
			response.setData(threads.getResults());
			// Filtered is the size of this page and total is the full frame count: a 25-row page
			// of 120 frames gives 25 and 120.
			response.setRecordsFiltered(threads.getResults().size());
			response.setRecordsTotal(threads.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get thread stacktrace - " + ExceptionUtil.getDetails(e));
			// The original cause is only logged; callers see only this fixed message.
			throw new AnalysisException("Failed to get Thread stacktrace.");
		}
		return response;
	}

	/**
	 * Same contract as getThreadStacktrace, but it looks up one thread by the origin id without
	 * paging.
	 */
	private Object getThreadById(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}

			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<com.elnoza.model.thread.Thread> threads = analyzer.getThreadById(snapshot, dataTableRequest.getOriginId());
			if (isAPIRequest) {
				return threads;
			}

			response.setStatus(Boolean.TRUE);
			// The single result is wrapped in a one-element list so the table receives rows in the
			// same shape as the paged call.
			response.setData(Arrays.asList(threads.getResult()));
			// The counts are fixed at 1 because exactly one thread record is returned.
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
		} catch (Exception e) {
			s_logger.error("Failed to get thread by id - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Thread Data by id.");
		}
		return response;
	}
}
