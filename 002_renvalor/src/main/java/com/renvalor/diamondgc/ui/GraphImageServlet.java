/*
 * Streams an image file from the graphs subfolder of the upload directory back to the client, with
 * request parameter p choosing the file. GET and POST both go to doProcess. It checks in order
 * that p is present, that the resolved file exists inside the graphs folder, and that the
 * container maps its name to an image MIME type. Only then does it copy the bytes into the
 * response. Each failure logs, stores a message in the session and forwards to an error page
 * instead of writing a body.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphImageServlet extends HttpServlet {
    private static final Logger s_logger          = LogManager.getLogger(GraphImageServlet.class);
    private static final String ERR_MSG           = "Sorry! Graph image doesn't exist";

    public void init() throws ServletException {

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        try {
            String path = request.getParameter("p");
            // A missing p forwards to gc-error.jsp, while the existence and type checks below
            // forward to error.jsp.
            if (path == null) {
                s_logger.error("Image path is null in the request object");
                UserErrorUtil.setErrorMsgInSession("Sorry! Graph image file path is wrong.", request);
                request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
                return;
            }
            String graphsDir = FileUtil.getUploadDir() + File.separator + "graphs";
            String uploadDir = graphsDir + File.separator + path;
            // p is joined to the folder as given, so a value such as ../x resolves outside graphs;
            // the canonical-path test below rejects that, and adding the separator to the prefix
            // stops a sibling folder like graphs2 from matching.
            File imageFile = new File(uploadDir);
            // Only serve files that really lie inside the graphs directory
            if (!imageFile.exists() || !imageFile.getCanonicalPath()
                    .startsWith(new File(graphsDir).getCanonicalPath() + File.separator)) {
                s_logger.error("Graph image doesn't exist in the following path: " + uploadDir);
                UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
                request.getRequestDispatcher("./error.jsp").forward(request, response);
                return;
            }
            // The type comes from the file name through the container's mappings, so a file whose
            // extension maps to nothing or to a non-image type is refused whatever its bytes hold.
            String contentType = getServletContext().getMimeType(imageFile.getName());
            if (contentType == null || !contentType.startsWith("image")) {
                s_logger.error("Graph image doesn't exist in the following path: " + uploadDir);
                UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
                request.getRequestDispatcher("./error.jsp").forward(request, response);
                return;
            }
            // reset drops any headers or buffered output set earlier, so the reply carries only
            // this content type, the file size as Content-Length and the copied bytes.
            response.reset();
            response.setContentType(contentType);
            response.setHeader("Content-Length", String.valueOf(imageFile.length()));
            Files.copy(imageFile.toPath(), response.getOutputStream());
        } catch (Exception e) {
            // Any exception from the lookup, the checks or the copy ends here and forwards to
            // gc-error.jsp with the generic message.
            s_logger.error("Failed to get graph image from filesystem:- " + e.getMessage());
            UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
            request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
        }
    }
}
