/*
 * Parses and analyzes a heap dump on a separate worker thread, while the calling thread polls
 * every 300 ms for stats, an error or the time limit. invoke runs the local file first. On any
 * failure it rejects .phd files, or converts the file as an Android dump to Java HPROF and
 * analyzes the converted copy. The worker hands its heap, stats and error to the poller through
 * volatile fields. The claimed flag decides which thread closes the heap when the poller gives up.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.entity.Pair;
import com.renvalor.heaphero.entity.AndroidConvPosition;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerInvoker extends Thread {
	
	public static final Logger s_logger = LogManager.getLogger(SuperPowerInvoker.class);
	/**
	 * The first three factors multiply as int (10,485,760, within int range), and only the final
	 * 1024l widens to long, giving 10,737,418,240 bytes.
	 */
	public static final long LARGE_FILE_SIZE = 10*1024*1024*1024l; // 10 GB
	public static final String ANDROID_CONV = "-convJava.hprof";
	
	public String filePath;
	/**
	 * Written by the worker and read by the polling thread. hs is assigned only after analysis
	 * completes, so a non-null hs means heap is already set.
	 */
	public volatile HeapStats hs;
	public volatile Throwable error;
	public volatile Heap heap;
	// Taken once by the worker when it ends or by the poller when it gives up; the later one closes the heap.
	private final AtomicBoolean claimed = new AtomicBoolean();
	
	/**
	 * Any Throwable from the first attempt leads to the fallback, including the poller's timeout.
	 * A path containing .phd or .PHD gets a user-facing rejection. Every other file is retried as
	 * an Android dump, and the original Throwable is rethrown if that retry returns null.
	 */
	public static Pair<Heap, HeapStats> invoke(HDMetaData md) throws Throwable {
		try {
			SuperPowerInvoker spi = new SuperPowerInvoker(md.getLocalFilePath());
			spi.start();
			return sleepTillExecutionOrExit(spi);
		} catch (final Throwable t) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(t));
			if(md.getLocalFilePath().contains(".phd") || md.getLocalFilePath().contains(".PHD"))
				throw new IllegalArgumentException("It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.");
			else {
				// give it one more shot for android!
				md.getHdFilesRemoteStatus().setAndroidConvPosition(AndroidConvPosition.STARTED);
				Pair<Heap, HeapStats> haResult = invokeAndroidHeapDump(md);
				if(haResult != null)
					return haResult;
				throw t;
			}
		}
	}

	/**
	 * Converts android heap dump to java heap dump and then invoke.
	 * Returns null if the conversion or the analysis fails.
	 * @param md - heap dump metadata
	 */
	public static Pair<Heap, HeapStats> invokeAndroidHeapDump(HDMetaData md) {
		String androidFilePath = md.getLocalFilePath();
		// The converted file sits beside the input, e.g. /data/dump.hprof becomes
		// /data/dump.hprof-convJava.hprof.
		String javaFilePath = generateJavaFilepath(androidFilePath);
		try{
			s_logger.info("Converting android dump to Java HPROF heap dump...");
			String args[] = new String[]{androidFilePath, javaFilePath};
			HprofConv.main(args);
			s_logger.info("Sucessfully converted android dump to Java HPROF heap dump!");
			// COMPLETED is set before analysis runs, so an analysis failure later in this try
			// overwrites it with FAILED in the catch, which also deletes the converted file.
			md.getHdFilesRemoteStatus().setAndroidConvPosition(AndroidConvPosition.COMPLETED);
			md.setAndroidDump(Boolean.TRUE);
			SuperPowerInvoker spi = new SuperPowerInvoker(javaFilePath);
			spi.start();
			return sleepTillExecutionOrExit(spi);
		} catch(Throwable t) {
			md.getHdFilesRemoteStatus().setAndroidConvPosition(AndroidConvPosition.FAILED);
			s_logger.error("Failed in invokeAndroidHeapDump: " + ExceptionUtil.getDetails(t));
			FileUtil.delete(javaFilePath);
			return null;
		}
	}
	
	public static String generateJavaFilepath(String androidFilePath) {
		return androidFilePath+ANDROID_CONV;
	}
	
	private static String getAndroidConvFileName(HDMetaData md) {
		return md.getHDFileName()+ANDROID_CONV;
	}
	
	private static String generateJavaFilepath(HDMetaData md, String androidConvFileName) {
		return md.getLocalEATFolderPath()+ androidConvFileName;
	}

	/**
	 * Both products fit in int: 14,400,000 ms and 600,000 ms. TOTAL_WAIT_TIME is fixed once, when
	 * the class loads.
	 */
	public static final long EE_WAIT_TIME = 4*60*60*1000; //four hours for EE
	public static final long PE_WAIT_TIME = 10*60*1000; // 10 minutes for PE
	public static final long TOTAL_WAIT_TIME = AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? EE_WAIT_TIME : PE_WAIT_TIME; 
	public static Pair<Heap, HeapStats> sleepTillExecutionOrExit(SuperPowerInvoker spi) throws Throwable {
		long startTime, currentWaitTime;
		startTime = System.currentTimeMillis();
		currentWaitTime = System.currentTimeMillis() - startTime;
		// The first check sees an elapsed time of 0, so at least one sleep and check always
		// happens, and the loop can run past the limit by up to one 300 ms sleep.
		while(TOTAL_WAIT_TIME >= currentWaitTime) {
			Thread.sleep(300);
			if(spi.error != null) {
				throw spi.error;
			} else if(spi.hs != null) {
				return new Pair<Heap, HeapStats>(spi.heap, spi.hs);
			}
			currentWaitTime = System.currentTimeMillis() - startTime;
		}
		// The worker sets claimed when its run ends. If it already has, the poller is the later
		// party and closes the heap here. If the poller takes the flag first, the worker finds it
		// taken when it ends and closes the heap itself.
		if (!spi.claimed.compareAndSet(false, true)) {
			closeHeap(spi.heap);
		}
		spi.interrupt(); //interrupt if you're stuck!
		s_logger.info("Max wait time has elapsed. Will not process request any more. Waited for (ms)" + TOTAL_WAIT_TIME);
		throw new IllegalStateException(UserErrorUtil.INCREASE_XMX);
	}
	
	public static void setMinReportedPercent(File f, Flags flags) {
	}
	
	//constructor
	public SuperPowerInvoker(String filePath) {
		this.filePath = filePath;
	}
	
	public void runNoExceptionHandling(Flags flagsSent) throws Throwable {
		
		// Files over 10 GB raise minReportedPercent to 1.0 on the Flags object, which the
		// pointer-size retry in run reuses.
		File f = new File(filePath);
		if(f.length()>LARGE_FILE_SIZE)
			flagsSent.minReportedPercent = 1.0; //raise the reporting threshold if file is large
		
		// heap is stored before analysis starts, so the claim logic can close it even if analysis
		// never finishes.
		heap = Main.readDump(f, flagsSent);
		try {
			HeapStats stats = Main.analyzeDump(heap, flagsSent);
			stats.flags = flagsSent;
			hs = stats;
		} catch (Throwable t) {
			closeHeap(heap);
			heap = null;
			throw t;
		}
	}
	
	public static void cleanupResources(Pair<Heap, HeapStats> haResult) {
		try {
			// Replaces the static primitive-array class table with a new eight-slot array before
			// closing the heap. Close failures are logged, not thrown.
			JClass.PRIMITIVE_ARR_CLASSES = new JClass[8]; //reset so that JClass can be reused
			Heap heap = haResult.el0;
			if (heap != null) {
				heap.close();
				s_logger.info("SuperPower heap closed successfully");
			}
		} catch (Exception t1) {
			s_logger.error("Failed to close the SuperPower heap: " + ExceptionUtil.getDetails(t1));
		}
	}

	private static void closeHeap(Heap h) {
		if (h == null)
			return;
		try {
			h.close();
		} catch (Exception e) {
			s_logger.error("Failed to close the SuperPower heap: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void run() {
		Flags flags = new Flags("2.0", true);
		try {
			runNoExceptionHandling(flags);
		} catch (RuntimeException re) {
			// check for 64 bit file - with -hprof_pointer_size 8 command line flag
			if(re.getMessage() != null && re.getMessage().contains("with -hprof_pointer_size 8 command line flag")) {
				try {
					flags.hprofPointerSize = 8;
					runNoExceptionHandling(flags);
				}catch(final Throwable t) {
					this.error = t; //set the savedException for throwing
				}
			}else
				this.error = re; //set the savedException for throwing
		} catch (final Throwable t2) {
			this.error = t2; //set the savedException for throwing
		}
		if (!claimed.compareAndSet(false, true)) {
			closeHeap(heap);
		}
	}
 }
