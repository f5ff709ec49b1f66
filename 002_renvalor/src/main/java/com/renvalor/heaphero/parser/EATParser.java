package com.renvalor.heaphero.parser;

import com.elnoza.api.EATApplication;
import com.elnoza.api.HDAnalyzer;
import com.elnoza.api.HDAnalyzerImpl;
import com.elnoza.model.common.Response;
import com.elnoza.model.directbytebuffer.DirectByteBuffer;
import com.elnoza.model.dominatortree.DominatorTreeData;
import com.elnoza.model.dominatortree.Grouping;
import com.elnoza.model.duplicateclass.ClassItem;
import com.elnoza.model.gcroot.GCRootData;
import com.elnoza.model.heapproblem.HeapProblem;
import com.elnoza.model.heapproblem.Problem;
import com.elnoza.model.histogram.HistogramData;
import com.elnoza.model.histogram.HistogramGroupType;
import com.elnoza.model.leaksuspect.LeakSuspect;
import com.elnoza.model.overview.HeapDetails;
import com.elnoza.model.systemproperties.SystemProperties;
import com.elnoza.model.topconsumer.TopConsumer;
import com.elnoza.model.unreachableobjects.UnreachableObject;
import com.elnoza.util.entity.Order;
import com.elnoza.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.heaphero.entity.AndroidConvPosition;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ParsePosition;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Supports HPROF file parsing using Eclipse Memory Analyzer Tool (EAT).
 * 
 */
public class EATParser {
    
    // Logger
    protected static final Logger s_logger = LogManager.getLogger(EATParser.class);
    
    private static final String ANDROID_CONV = "-convJava.hprof";
    
    /**
     * This methods uses EAT libraries to extract information such as problems and overview details and then stores that information to storage.
     * @param hdLocalFilePath Local HD copy.
     * @param hdMetaData HD MetaData
     * @param request Servlet request to determine storage type
     * 
     * @return Return eatResponse object
     */
    public EATResponse parse(String hdLocalFilePath, HDMetaData hdMetaData, HttpServletRequest request){
        
        // Shared by the recursive Android reparse path and the finally block, which reads its
        // status and message.
        EATResponse eatResponse = new EATResponse();
        ISnapshot iSnapshot = null;
        EATApplication application = new EATApplication();
        
        try {
            
            s_logger.info("EAT parsing has been started for "+hdLocalFilePath);
            
            hdMetaData.getHdFilesRemoteStatus().setEATParsePosition(ParsePosition.EAT_PARSE_STARTED);
            
            Platform.initfakeOsgi();
            
            s_logger.info("Building EAT snapshot...");
            // Throws SnapshotException for unreadable or non-standard HPROF files. The Android
            // handling below relies on that.
            iSnapshot = application.getSnapshot(hdLocalFilePath, Boolean.FALSE);
            
            s_logger.info("EAT parsing completed for - "+hdLocalFilePath);
            
            // A null snapshot without an exception is treated like a parse failure. The dump is
            // marked for deletion, and the finally block writes the error file.
            if(iSnapshot == null) {
                
                s_logger.info("EAT snapshot is not valid - "+iSnapshot);
                
                eatResponse.setMessage("Sorry! Failed to parse heap dump.");
                eatResponse.setStatus(Boolean.FALSE);
                
                hdMetaData.getHdFilesRemoteStatus().setEATParsePosition(ParsePosition.EAT_PARSE_FAILED);
                
                // Delete hd file from local storage
                hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
                
                return eatResponse;
            }
            
            // Marked completed as soon as the snapshot exists. A failure while writing problems or
            // building the API response is only logged and does not change this status.
            hdMetaData.getHdFilesRemoteStatus().setEATParsePosition(ParsePosition.EAT_PARSE_COMPLETED);
            
            // Write problems to storage
            HeapProblem heapProblem = writeEATProblemsToStorage(iSnapshot, hdMetaData, request);
            
            // API request?
            if(!hdMetaData.isWebRequest()) {
                s_logger.info("Building EAT JSON response for REST API");
                // buildAPIJSONResponse disposes the snapshot in its own finally block, so no step
                // after this call may read iSnapshot.
                buildAPIJSONResponse(iSnapshot, eatResponse, heapProblem, request, hdMetaData);
            }
            
            // Set problems count
            int problems = (heapProblem != null && heapProblem.getLeakProblems() != null)?heapProblem.getLeakProblems().size():0;
            s_logger.info("Number of problems found - "+problems);
            eatResponse.setProblemCount(problems);
            eatResponse.setStatus(Boolean.TRUE);
            
        } catch (SnapshotException se) {
            
            s_logger.error("Failed to parse HD file using EAT parser - "+ExceptionUtil.getDetails(se));
            
            try {
                
                // Is android dump? wait for the converted file
                if(se.getCause().getCause().getLocalizedMessage().contains("Unknown HPROF Version")) {
                    
                    // Is File converted?
                    boolean androidConvIsReady = isAndroidConv(hdMetaData);
                    
                    if(!androidConvIsReady) {
                        
                        StringBuilder hintMessage = new StringBuilder();
                        hintMessage.append("Sorry! Failed to parse heap dump using EAT parser. It looks like you have uploaded invalid HPROF file.")
                                    .append("Please check the details below:")
                                    .append("\n")
                                    .append(se.getCause().getCause())
                                    .append("\n")
                                    .append("Hint: If the HPROF file was captured from Android then you will need to convert file from Android OS to standard HPROF format. You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>.");

                        // The hint text reaches only the log. The catch below replaces the
                        // response message with the generic one.
                        throw new IllegalStateException(hintMessage.toString());
                    }
                    
                    s_logger.info("Android dump is convered to HPROF file");

                    // The converted file's path comes from hdMetaData, so reInitialize must run
                    // before getLocalFilePath is read for the reparse.
                    HDMetaData.reInitialize(hdMetaData, request);

                    // Without a new path the reparse would fail again on the same file.
                    if(hdLocalFilePath.equals(hdMetaData.getLocalFilePath())) {
                        throw new IllegalStateException("Sorry! Failed to parse heap dump using EAT parser. It looks like you have uploaded invalid HPROF file.");
                    }

                    s_logger.info("Reparsing android dump...");

                    // Status is set to TRUE before the recursive call so that this call's finally
                    // block writes no error file for the first attempt. The nested parse writes
                    // its own error file if the converted dump also fails.
                    eatResponse.setStatus(Boolean.TRUE);
                    
                    // Parse the converted HD file
                    return parse(hdMetaData.getLocalFilePath(), hdMetaData, request);
                }
                else if(se.getCause().getCause().getLocalizedMessage().contains("Not a HPROF heap dump")) {
                    
                    StringBuilder hintMessage = new StringBuilder();
                        hintMessage.append("Sorry! Failed to parse heap dump using EAT parser. It looks like you have uploaded invalid HPROF file.")
                                    .append("Please check the details below:")
                                    .append("\n")
                                    .append(se.getCause().getCause())
                                    .append("\n")
                                    .append("Hint: If the HPROF file was captured from Android then you will need to convert file from Android OS to standard HPROF format. You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>.");

                        throw new IllegalStateException(hintMessage.toString());
                    
                }else {
                       
                    throw new IllegalStateException("Sorry! Failed to parse heap dump using EAT parser. It looks like you have uploaded invalid HPROF file.");
                }
                
            } catch (Exception e) {
                
                s_logger.error("Failed to parse HD file using EAT parser - "+ExceptionUtil.getDetails(e));
                
                // Mark EAT parsing as failed
                hdMetaData.getHdFilesRemoteStatus().setEATParsePosition(ParsePosition.EAT_PARSE_FAILED);
                
                // Delete hd file from local storage
                hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
                
                // Set error response
                eatResponse.setMessage("Sorry! Failed to parse heap dump using EAT parser.");
                eatResponse.setStatus(Boolean.FALSE);

                return eatResponse;
            }
                    
        }catch (Exception e) {
            
            s_logger.error("Failed to parse HD file using EAT parser - "+ExceptionUtil.getDetails(e));
            
            // Mark EAT parsing as failed
            hdMetaData.getHdFilesRemoteStatus().setEATParsePosition(ParsePosition.EAT_PARSE_FAILED);
            
            // Delete hd file from local storage
            hdMetaData.getHdFilesRemoteStatus().setStoreHDFileLocally(LocalStoragePosition.DELETE);
            
            // Set error response
            eatResponse.setMessage("Sorry! Failed to parse heap dump using EAT parser.");
            eatResponse.setStatus(Boolean.FALSE);

            return eatResponse;
            
        } finally {
            
            // Dispose snapshot object
            application.disposeSnapshot(iSnapshot);
            iSnapshot = null;
            
            //Check if EAT parsing failed
            if(!eatResponse.getStatus()) {
                
                s_logger.info("Storing hd-eat-error.txt file to storage");
                writeEatErrorFile(eatResponse.getMessage(),hdMetaData,request);
                s_logger.info("Stored hd-eat-error.txt file to storage");
            }
        }

        return eatResponse;
    }
    /*
     * convert hdfile can take upto 20sec check until it's ready
     */
    private int totalWait = 20 * 1000;
    private static final int INTERVAL = 1000;

    private void waitForAndroidConv(HDMetaData metadata) throws InterruptedException {
        AndroidConvPosition androidConvPosition = metadata.getHdFilesRemoteStatus().getAndroidConvPosition();
        // A finished or failed conversion needs no waiting.
        if (AndroidConvPosition.COMPLETED == androidConvPosition || AndroidConvPosition.FAILED == androidConvPosition) {
            return;
        } else {
            // Polls once per INTERVAL while the position is neither COMPLETED nor FAILED. With
            // totalWait of 20000 and INTERVAL of 1000, that is 20 checks, about 20 s, extended when
            // the conversion is still STARTED at the last check. On
            // timeout it returns without a signal, and the caller reads the position again.
            for (long totalCheckTime = 0; totalCheckTime < totalWait; totalCheckTime += INTERVAL) {
                androidConvPosition = metadata.getHdFilesRemoteStatus().getAndroidConvPosition();
                if (AndroidConvPosition.COMPLETED == androidConvPosition
                        || AndroidConvPosition.FAILED == androidConvPosition) {
                    break;
                }
                if(totalCheckTime == totalWait-INTERVAL && androidConvPosition == AndroidConvPosition.STARTED) {
                    totalWait+=(totalWait-10);
                }
                
                
                Thread.sleep(INTERVAL);
            }
        }
    }

    private boolean isAndroidConv(HDMetaData metadata) {
        try {
            waitForAndroidConv(metadata);
            AndroidConvPosition androidConvPosition = metadata.getHdFilesRemoteStatus().getAndroidConvPosition();
            // Only NOT_NEEDED and FAILED mean there is no converted file. Any other position,
            // including one still pending after the wait, counts as ready and triggers a reparse.
            if (AndroidConvPosition.NOT_NEEDED == androidConvPosition
                    || AndroidConvPosition.FAILED == androidConvPosition) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to check android conv file status - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    
    /**
     * Write EAT problems to storage.
     * @param iSnapshot Snapshot object
     * @param hdMetaData HDMetaData object.
     * @param request servlet/rest api request to determine storage type.
     * @return HeapProblem returns HeapProblem object, otherwise null.
     */
    private HeapProblem writeEATProblemsToStorage(ISnapshot iSnapshot, HDMetaData hdMetaData, HttpServletRequest request){
        
        HeapProblem heapProblem = null;
             
        try{
            
            HDAnalyzer analyzer = new HDAnalyzerImpl();
            // 500 MB retained size threshold
            Response<HeapProblem> eatResponse =  analyzer.getProblems(iSnapshot, 524288000L);
            heapProblem = eatResponse.getResult();
            
            // Get problems
            List<Problem> problems = (heapProblem !=null)?heapProblem.getLeakProblems():null;
            
            // With no problem list, no hd-eat-problem.json is written. An empty list is still
            // written, as "[]".
            if(problems == null) {
                return heapProblem;
            }
            
            String jsonProblems = new Gson().toJson(problems);
            InputStream is = new ByteArrayInputStream(jsonProblems.getBytes(StandardCharsets.UTF_8));
            
            StoreMan storeMan = StoreMan.getInstance(request);
            // Remote storage uses the S3 EAT folder; otherwise the local EAT folder is used. The
            // same choice is made for the error file.
            String jsonFilePath = (storeMan.isRemoteStorage())?hdMetaData.getS3EATFolderPath():hdMetaData.getLocalEATFolderPath();
            // The file name is appended directly, so the EAT folder path is expected to end with a
            // separator.
            jsonFilePath += "hd-eat-problem.json";
            storeMan.create(jsonFilePath, is);
            
        }catch(Exception e){
           
            s_logger.error("Failed to write EAT problems to storage - "+ExceptionUtil.getDetails(e));
        }
        
        return heapProblem;
    }
    /**
     * Write error information about file
     * @param messasge Error message
     * @param hdMetaData hdMetaData object.
     * @param request  servlet request to determine storage type.
     */
    public void writeEatErrorFile(String messasge,HDMetaData hdMetaData,HttpServletRequest request){
        
        try {
        	StoreMan storeMan = StoreMan.getInstance(request);
            String errorFilePath =(storeMan.isRemoteStorage())?hdMetaData.getS3EATFolderPath():hdMetaData.getLocalEATFolderPath();
            errorFilePath +="hd-eat-error.txt";
            // The error file holds one line: the response message.
            List<String> content = new ArrayList<>(1);
            content.add(messasge);
            storeMan.create(errorFilePath, content);
            
        } catch (Exception e) {
            s_logger.error("Failed to write hd-eat-error.txt file - "+ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * This method is used to build JSON response for REST API.
     * @param iSnapshot Snapshot object
     * @param eatResponse eatResponse object.
     * @param heapProblem heapProblem object.
     * @param request servlet request.
     * @param metadata hdMetaData object.
     */
    private void buildAPIJSONResponse(ISnapshot iSnapshot, EATResponse eatResponse, HeapProblem heapProblem,HttpServletRequest request, HDMetaData metadata){
        
        try{
            
            // Set problems
            if(heapProblem!=null){
                // Without a HeapProblem, the problems field of the response is left untouched.
                eatResponse.setProblems(heapProblem.getLeakProblems());
            }
            
            // Get overview and set 
            HeapDetails overview = getOverview(iSnapshot, Boolean.TRUE);
            eatResponse.setOverview(overview);
            
            // Unreachable objects
            UnreachableObject unreachableObject = getUnreachableObjects(iSnapshot, Boolean.TRUE);
            eatResponse.setUnreachableObjects(unreachableObject);
            
            // Leak suspect
            LeakSuspect leakSuspect = getLeakSuspect(iSnapshot, Boolean.TRUE, request, metadata);
            eatResponse.setLeakSuspects(leakSuspect);
            
            // Histogram
            List<HistogramByGroup> histograms = getHistogramsByGroup(iSnapshot, Boolean.TRUE);
            eatResponse.setHistograms(histograms);
            
            // GC Roots
            List<GCRootData> gcRoot = getGCRoots(iSnapshot, Boolean.TRUE);
            eatResponse.setGcRoots(gcRoot);
            
            // Dominator tree by group
            List<DominatorTreeByGroup> dominatorTree = getDominatorTreeByGroup(iSnapshot, Boolean.TRUE);
            eatResponse.setDominatorTrees(dominatorTree);
        }catch(Exception e){
            s_logger.error("Failed to build Troubleshoot Report (EAT) API response - "+ExceptionUtil.getDetails(e));
        } finally {
            // The snapshot is disposed here once all sections are read, even when one of them
            // failed.
            EATApplication application = new EATApplication();
            application.disposeSnapshot(iSnapshot);
        }
    }
    
    /**
     * This method is used to get heap overview from EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest isAPIRequest object
     * @return HeapDetails returns HeapDetails object.
     */
    private HeapDetails getOverview(ISnapshot iSnapshot, boolean isAPIRequest){
        
        // Starts as an empty object so that an exception yields an empty overview rather than
        // null.
        HeapDetails overview = new HeapDetails();
        
        try {
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<HeapDetails> overviewData = (Response) hdGetReportDataServlet.getOverview(iSnapshot, isAPIRequest);
            overview = overviewData.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get overview - "+ExceptionUtil.getDetails(e));
        }
        
        return overview;
    }
    
    /**
     * This method is used to get all unreachable data from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest isAPIRequest boolean object
     * @return UnreachableObject returns unreachableObject object.
     */
    private UnreachableObject getUnreachableObjects(ISnapshot iSnapshot, boolean isAPIRequest){
        
        UnreachableObject unreachableObject = new UnreachableObject();
        
        try{
            // First page of 10 rows, ordered by the "objects" column in descending order.
            DataTableRequest dataTableRequest = new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(Boolean.TRUE);
            dataTableRequest.setColumn("objects");
            dataTableRequest.setOrder(Order.DESC);
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<UnreachableObject> unreachableObjectData = (Response) hdGetReportDataServlet.getUnreachableObjects(iSnapshot, isAPIRequest, dataTableRequest);
            unreachableObject = unreachableObjectData.getResult();
            
        }catch(Exception e){
            s_logger.error("API: Failed to get data for unreachable objects - "+ExceptionUtil.getDetails(e));
        }
        
        // An empty UnreachableObject on exception. This may be null if the servlet response holds
        // no result.
        return unreachableObject;
        
    }
    
    /**
     * This method is used to get top consumers from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest isAPIRequest boolean object.
     * @return TopConsumer refernces to TopConsumer object.
     */
    private TopConsumer getTopConsumer(ISnapshot iSnapshot, boolean isAPIRequest){
        
        TopConsumer topConsumer = new TopConsumer();
        
        try{
            // First page of 10 rows. No sort column or order is set.
            DataTableRequest dataTableReuqest= new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<TopConsumer> topConsumerData = (Response) hdGetReportDataServlet.getTopConsumer(iSnapshot, isAPIRequest, dataTableReuqest);
            topConsumer = topConsumerData.getResult();
        }catch(Exception e){
            s_logger.error("API: Failed to get top consumer - "+ExceptionUtil.getDetails(e));
        }
        
        return topConsumer;
        
    }
    
    /**
     * This method is used to get leak suspects from EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest isAPIRequest boolean object.
     * @param request servlet request.
     * @param metadata metadata object.
     * @return LeakSuspect leakSuspect object.
     */
    private LeakSuspect getLeakSuspect(ISnapshot iSnapshot, boolean isAPIRequest, HttpServletRequest request, HDMetaData metadata){
        
        LeakSuspect leakSuspect = new LeakSuspect();
        
        try {
            
            StoreMan storeMan = StoreMan.getInstance(request);
            // Leak suspect output is rooted at the S3 storage root for remote storage, otherwise
            // at the local storage root.
            String storagePath = (storeMan.isRemoteStorage())?metadata.getS3StorageRootPath():metadata.getLocalStorageRootPath();           
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<LeakSuspect> leakSuspectData = (Response) hdGetReportDataServlet.getLeakSuspect(iSnapshot, isAPIRequest, request, storagePath);
            leakSuspect = leakSuspectData.getResult();
            
        } catch (Exception e) {
            
            s_logger.info("API: Failed to get leak suspect - "+ExceptionUtil.getDetails(e));
        }
        
        return leakSuspect;
    }
    
    /**
     * This method is used to get histogram data from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest isAPIRequest boolean object.
     * @return List<HistogramByGroup> returns histograms reference.
     */
    private List<HistogramByGroup> getHistogramsByGroup(ISnapshot iSnapshot, boolean isAPIRequest){
        
        List<HistogramByGroup> histograms = new ArrayList<>();
        
        try{
            // Create DataTableRequest object and set the required pagination details.
            DataTableRequest dataTableReuqest= new DataTableRequest();
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setRootNode(Boolean.TRUE);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.DESC);
            
            // Produces one HistogramByGroup per HistogramGroupType, in enum order. Each entry has
            // exactly one group's list set.
            for(HistogramGroupType group : HistogramGroupType.values()){
            
                // Create HistogramByGroup object.
                HistogramByGroup groupByHistogram = new HistogramByGroup();
                
                // Set group
                dataTableReuqest.setGroupBy(group.name());
                
                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
                Response<HistogramData> histoResponse = (Response) hdGetReportDataServlet.getHistogram(iSnapshot, Boolean.TRUE, dataTableReuqest);
                List<HistogramData> histogramData = histoResponse.getResults();
                
                // Set histogram data to the respective reference
                switch (group) {
                    case BY_CLASS:{
                        groupByHistogram.setGroupByClass(histogramData);
                        break;
                    } case BY_CLASSLOADER:{
                        groupByHistogram.setGroupByClassloader(histogramData);
                        break;
                    } case BY_SUPERCLASS:{
                        groupByHistogram.setGroupBySuperClass(histogramData);
                        break;
                    } case BY_PACKAGE:{
                        groupByHistogram.setGroupByPackage(histogramData);
                        break;
                    } default:
                        break;
                }
                
                // Add Histogram data to the list
                histograms.add(groupByHistogram);
            }
            
        }catch(Exception e){
        
            s_logger.error("API: Failed to get the histograms by group - "+ExceptionUtil.getDetails(e));
        }
        
        return histograms;
    }
    
    /**
     * This method is used to get top level GC root references from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest for object.
     * @return List<GCRootData> references to the list of GCRootDatalist.
     */
    private List<GCRootData> getGCRoots(ISnapshot iSnapshot, boolean isAPIRequest){
     
        List<GCRootData> gcRoots = new ArrayList<>();
        
        try {

            // Create DataTableRequest object and set the required pagination details.
            DataTableRequest dataTableReuqest= new DataTableRequest();
            // Top 10 GC roots of type "root" by retained size, in descending order.
            dataTableReuqest.setPageSize(10);
            dataTableReuqest.setPageNumber(1);
            dataTableReuqest.setType("root");
            dataTableReuqest.setRootNode(Boolean.TRUE);
            dataTableReuqest.setColumn("retainedSize");
            dataTableReuqest.setOrder(Order.DESC);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<GCRootData> gcRootData = (Response) hdGetReportDataServlet.getGCRoots(iSnapshot, isAPIRequest, dataTableReuqest);
            gcRoots = gcRootData.getResults();
            
        }catch (Exception e) {
            s_logger.error("API: Failed to get the GC roots - "+ExceptionUtil.getDetails(e));
        }
        
        return gcRoots;
        
    }
    
    /**
     * This method is used to get Dominator data tree by group from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest for object.
     * @return List<DominatorTreeByGroup> reference to the DominatorTreeByGroup object.
     */
    private List<DominatorTreeByGroup> getDominatorTreeByGroup(ISnapshot iSnapshot, boolean isAPIRequest) {
        
        List<DominatorTreeByGroup> dominatorTree = new ArrayList<>();
        
        try {
            
            // Create DataTableRequest object and set the required pagination details.
            DataTableRequest dataTableRequest= new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            dataTableRequest.setRootNode(Boolean.TRUE);
            dataTableRequest.setColumn("retainedSize");
            dataTableRequest.setOrder(Order.DESC);
            
            // One DominatorTreeByGroup per Grouping value, in enum order. Each entry carries the
            // list for its own grouping only.
            for(Grouping group : Grouping.values()){
                
                // Initialize DominatorTreeByGroup object.
                DominatorTreeByGroup dominatorTreeByGroup = new DominatorTreeByGroup();
                
                // Set grouping to the data request
                dataTableRequest.setGroupBy(group.name());
                
                HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
                Response<? extends DominatorTreeData> dominatorTreeResponse = (Response) hdGetReportDataServlet.getDominatorTree(iSnapshot, isAPIRequest, dataTableRequest);     
                List<DominatorTreeData> items = (List<DominatorTreeData>)dominatorTreeResponse.getResults();
                
                // Set dominator tree data to the respective reference.
                switch(group) {
                    case NONE:{
                        dominatorTreeByGroup.setGroupByNone(items);
                        break;
                    } case BY_CLASS:{
                        dominatorTreeByGroup.setGroupByClass(items);
                        break;
                    }case BY_CLASSLOADER:{
                        dominatorTreeByGroup.setGroupByClassloader(items);
                        break;
                    }case BY_PACKAGE:{
                        dominatorTreeByGroup.setGroupByPackage(items);
                        break;
                    } default:
                        break;
                }
               
                // Set DominatorTreeByGroup object to the list
                dominatorTree.add(dominatorTreeByGroup);
            }
            
        }catch (Exception e) {
            s_logger.error("API: Failed to get the dominator tree by group - "+ExceptionUtil.getDetails(e));
        }
        
        return dominatorTree;
    }
    
    /**
     * This method is used to get the duplicate classes from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest for object.
     * @return List<ClassItem> reference to the ClassItem array list
     */
    private List<ClassItem> getDuplicateClasses(ISnapshot iSnapshot, boolean isAPIRequest){
        
        List<ClassItem> duplicateClasses = new ArrayList<>();
        
        try {
            
            // Page 1 with 10 rows. The three remaining pagination arguments are passed as null.
            PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, null, null);
            HDAnalyzer analyzer = new HDAnalyzerImpl();
            // Goes straight to the analyzer instead of through HDGetReportDataServlet.
            Response<ClassItem> duplicateClassResponse = analyzer.getDuplicateClasses(iSnapshot, paginationRequest);
            duplicateClasses = duplicateClassResponse.getResults();
            
        } catch (Exception e) {
            
            s_logger.error("API: Failed to get duplicate classes - "+ExceptionUtil.getDetails(e));
        }
        
        return duplicateClasses;
    }

    /**
     * This method is used get the class loader report from the EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest for object.
     * @return ClassLoader returns ClassLoader reference.
     */
    private com.elnoza.model.classloaders.ClassLoader getClassLoaders(ISnapshot iSnapshot, boolean isAPIRequest){
        
        com.elnoza.model.classloaders.ClassLoader classLoader = new com.elnoza.model.classloaders.ClassLoader();
        
        try {
            
            // Create DataTableRequest object and set the required pagination details.
            DataTableRequest dataTableRequest= new DataTableRequest();
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);
            // Requests the "class" type view of class loaders, first page of 10 rows.
            dataTableRequest.setType("class");
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<com.elnoza.model.classloaders.ClassLoader> classLoaderResponse = (Response) hdGetReportDataServlet.getClassloader(iSnapshot, isAPIRequest, dataTableRequest);
            classLoader = classLoaderResponse.getResult();
        } catch (Exception e) {
            s_logger.error("API: Failed to get class loaders - "+ExceptionUtil.getDetails(e));
        }
        
        return classLoader;
    }
    
    /**
     * This method is used to get the DirectByteBuffer from the EAT parser.
     * @param iSnapshot Snapshot object.
     * @param isAPIRequest for object.
     * @return DirectByteBuffer reference to the DirectByteBuffer object.
     */
    private DirectByteBuffer getDirectByteBuffer(ISnapshot iSnapshot, boolean isAPIRequest){
        
        DirectByteBuffer directByteBuffer = new DirectByteBuffer();
        
        try{
            // Create DataTableRequest object and set the required pagination details.
            DataTableRequest dataTableRequest= new DataTableRequest();
            // First page of 10 rows. No sort column or order is set.
            dataTableRequest.setPageSize(10);
            dataTableRequest.setPageNumber(1);

            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<DirectByteBuffer> dbbResponse = (Response) hdGetReportDataServlet.getDirectByteBuffer(iSnapshot, isAPIRequest, dataTableRequest);
            directByteBuffer = dbbResponse.getResult();
            
        }catch(Exception e){
            s_logger.error("API: Failed to get direct byte buffer - "+ExceptionUtil.getDetails(e));
        }
        
        return directByteBuffer;
        
    }
    
    /**
     * This method is used to get system properties reference from EAT parser.
     * @param iSnapshot Snapshot object
     * @param isAPIRequest for object.
     * @return SystemProperties reference to the SystemProperties object.
     */
    private SystemProperties getSystemProperties(ISnapshot iSnapshot, boolean isAPIRequest){
        
        // An empty SystemProperties is returned when the servlet call throws.
        SystemProperties sysProperties = new SystemProperties();
        
        try {
            
            HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
            Response<SystemProperties> sysResponse = (Response) hdGetReportDataServlet.getSystemProperties(iSnapshot, isAPIRequest);
            sysProperties = sysResponse.getResult();

        } catch (Exception e) {
            s_logger.error("API: Failed to get system properties - "+ExceptionUtil.getDetails(e));
        }
        
        return sysProperties;
    }
      
}
