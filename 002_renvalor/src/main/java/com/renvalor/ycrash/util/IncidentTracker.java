/*
 * Keeps three counters, IC, DC and JC, and stores them in incident-tracker.txt inside the RCA
 * storage directory as three base64-encoded "NAME=value" lines. getIC reads that file. If the read
 * or parse fails, it rebuilds the counters from the month's calendar incidents, deletes the file
 * and rewrites it through setIC. setIC writes the lines in the same IC, DC, JC order that getIC
 * reads.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentTracker {
	private static final Logger s_logger = LogManager.getLogger(IncidentTracker.class);
    
    private int IC;
    private int DC;
    private int JC;
   
    /**
     * Leaves all three counters at zero; getIC returns this when the storage folder does not
     * exist.
     */
    public IncidentTracker(){
    	
    }
    
	public IncidentTracker(int iC, int dC, int jC) {
		this.IC = iC;
		this.DC = dC;
		this.JC = jC;
	}

	public int getIC() {
		return IC;
	}

	public void setIC(int iC) {
		IC = iC;
	}

	public int getDC() {
		return DC;
	}

	public void setDC(int dC) {
		DC = dC;
	}

	public int getJC() {
		return JC;
	}

	public void setJC(int jC) {
		JC = jC;
	}

	/**
	 * Uses dir when StringUtil considers it valid, otherwise the request's computed RCA directory;
	 * any exception outside the inner recovery logs and returns the counters parsed so far.
	 */
	public static IncidentTracker getIC(HttpServletRequest request, String dir) {
		int IC = 0;
		int DC = 0;
		int JC = 0;
		Org org = CloudUtil.getOrg(request);
		try {
			StoreMan storeMan = new StoreMan(org);
			StorageHandler storage = storeMan.getStorageHandler();
			String storageDir = StringUtil.isValid(dir) ? dir : storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
			String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
			if(!storage.doesFolderExist(storageDir)) {
				return new IncidentTracker();
			} else {
				try {
					// Get the current IC
					s_logger.info("Reading from Storage Path: "+ storagePath);
					List<String> content = storeMan.read(storagePath);
					s_logger.info("Content: "+content);
					// Each line decodes to "NAME=value" and the part after "=" is parsed; for
					// example, a decoded "IC=7" gives 7.
					String decodedIC = CodecUtil.base64Decode(content.get(0));
					IC = Integer.parseInt(decodedIC.split("=")[1]);
					
					// A one-line file leaves DC and JC at zero; with more lines, both the second
					// and third lines must be present and well formed, or the resulting exception
					// sends control to the rebuild below.
					if (content.size() > 1) {
						String decodedDC = CodecUtil.base64Decode(content.get(1));
						DC = Integer.parseInt(decodedDC.split("=")[1]);
						
						String decodedJC = CodecUtil.base64Decode(content.get(2));
						JC = Integer.parseInt(decodedJC.split("=")[1]);
					}						
				} catch (Exception e) {
					s_logger.error("Failed to read the incident-tracker file: " + ExceptionUtil.getDetails(e));
					// Get input fields
					String[] tokens;
					try {
						// The separator is used as a regex; if it is not a valid pattern on its
						// own (a lone backslash, for example), doubling it escapes it.
						tokens = storageDir.split(storeMan.separator());
					} catch (PatternSyntaxException exe) {
						tokens = storageDir.split(storeMan.separator() + storeMan.separator());
					}
					// The directory must end in two numeric segments, which become the YearMonth;
					// anything else throws to the outer catch.
					YearMonth ym = new YearMonth(Integer.parseInt(tokens[tokens.length - 2]),
							Integer.parseInt(tokens[tokens.length - 1]));

					String ou = storeMan.defaultOU(CloudUtil.getOrg(request));
					s_logger.info("Input fields: " + org + ":" + ou + ":" + ym);
					Map<String, List<Incident>> incidents = DashboardCalendarBuilder.process(org, ou,
							ym, "", "calendar");
					// If the first incident of an entry has notes, its stored counters are taken
					// as they are and the scan stops for all entries.
					for (Map.Entry<String, List<Incident>> incident : incidents.entrySet()) {
						 if (incident.getValue().get(0).getNotes() != null) {
							IC = incident.getValue().get(0).getNotes().getIC();
							JC = incident.getValue().get(0).getNotes().getJC();
							DC = incident.getValue().get(0).getNotes().getDC();
							break;
						}
						 
						 List<String> files = new ArrayList<String>();
						 
						 // For each incident: GC and thread-dump files add one to IC and JC, the
						 // first file under an "hd" folder adds one to both, and every device log
						 // adds one to DC, with only the first also adding one to IC. For example,
						 // one GC file plus two device logs gives IC+2, JC+1 and DC+2.
						 for (Incident inc : incident.getValue()) {
							storeMan.getStorageHandler().listFilesRecursively(inc.getStoragePath(), files);
							int currentDeviceCount = 0;
							int hd=0;
							for (String file : files) {
								if (file.contains(YCrashDataType.GC.fileName())) {								
									IC++;
									JC++;
								} else if (file.contains(YCrashDataType.THREAD_DUMP.fileName())) {
									IC++;
									JC++;
								} else if ((hd == 0) && file.contains(storeMan.separator()+"hd"+storeMan.separator())) {
									IC++;
									JC++;
									hd++;
								} else if (YCrashDataType.isDeviceLogs(file)) {
									DC++;
									if (currentDeviceCount == 0) {
										IC++;
										currentDeviceCount++;
									}									
								}

							}
						}
					}
					// The old file is removed before setIC writes the rebuilt counters; setIC
					// recomputes the directory from the request, not from dir.
					storeMan.delete(storagePath);
					s_logger.error("Total incidents count: " +IC);
					// Set IC count to file(incident-tracker.txt)
					IncidentTracker.setIC(IC, DC, JC, request);
					return new IncidentTracker(IC, DC, JC);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the IC: " + ExceptionUtil.getDetails(e));
		}
		return new IncidentTracker(IC, DC, JC);
	}
	
	// Set IC count to file(incident-tracker.txt)
	public static void setIC(int incidentCount, int deviceCount, int jvmCount, HttpServletRequest request) {
		// Writes the three encoded lines to the RCA directory computed from the request.
		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = new StoreMan(org);
		String storageDir = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
		String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
		
		storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC="+incidentCount), 
				CodecUtil.base64Encode("DC="+deviceCount), CodecUtil.base64Encode("JC="+jvmCount)));
		
	}
}
