/*
 * Serves JSON rows for an object's incoming and outgoing reference trees, taken from the analysis
 * snapshot kept in the HTTP session. A root request returns the object's own info as one row. A
 * children request returns one page of the object's inbound or outbound neighbours. Any exception
 * becomes a false status with its message, and the response is serialized to JSON in every case.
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

public class EATGetIOObjectRefServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(EATGetIOObjectRefServlet.class);
	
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
		Response<?> ioObjResponse = null;
		try {
			DataTableRequest dataTableRequest = PaginationUtility.getEATParams(request);
			IORef type = IORef.getlineantValueOf(dataTableRequest.getType());
			// Prepared before the switch, but only the two children cases use it.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),dataTableRequest.getPageSize(),dataTableRequest.getOrder(), dataTableRequest.getColumn(),dataTableRequest.getSearch());
			HttpSession session = request.getSession();
			// The snapshot is only read from the session attribute snapshot; this servlet never
			// stores one.
			ISnapshot snapshot = (ISnapshot) session.getAttribute("snapshot");
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// A null type here would throw NullPointerException from the switch, which the catch
			// reports as a failed response.
			switch (type) {
			// Both directions share one root row, since the root of either tree is the object
			// itself, fetched by parent id. The result is a single-entry list with counts of 1.
			case INCOMING:
			case OUTGOING:
				ioObjResponse = analyzer.getObjectInfo(snapshot, dataTableRequest.getParentId());
				paginationResponse.setData(Arrays.asList(ioObjResponse.getResult()));
				paginationResponse.setRecordsFiltered(1);
				paginationResponse.setRecordsTotal(1);
				paginationResponse.setStatus(ioObjResponse.getStatus());
				break;
			case INCOMING_CHILDREN:
				// Unlike the class-reference servlet, children here are looked up by the parent
				// object id rather than by an id path. Filtered counts the returned page and total
				// counts the whole child set.
				ioObjResponse = analyzer.getChildrenInboundOfObject(snapshot, dataTableRequest.getParentId(), paginationRequest);
				paginationResponse.setData(ioObjResponse.getResults());
				paginationResponse.setRecordsFiltered(ioObjResponse.getResults().size());
				paginationResponse.setRecordsTotal(ioObjResponse.getTotalSize());
				paginationResponse.setStatus(ioObjResponse.getStatus());
				break;
			case OUTGOING_CHILDREN:
				ioObjResponse = analyzer.getChildrenOutboundOfObject(snapshot, dataTableRequest.getParentId(), paginationRequest);
				paginationResponse.setData(ioObjResponse.getResults());
				paginationResponse.setRecordsFiltered(ioObjResponse.getResults().size());
				paginationResponse.setRecordsTotal(ioObjResponse.getTotalSize());
				paginationResponse.setStatus(ioObjResponse.getStatus());
				break;
			// An unknown type leaves the response without data or status.
			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get information of object - " + ExceptionUtil.getDetails(e));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(e.getMessage());
		} finally {
			// Always reached, so even a failed lookup produces a JSON body with status false and
			// the error message.
			out.print(gson.toJson(paginationResponse));
			out.flush();
		}
	}
	
	

}
