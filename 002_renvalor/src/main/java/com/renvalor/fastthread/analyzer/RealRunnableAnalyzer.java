package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.List;

/**
 * RUNNABLE threads that are really running, not parked in a native read, accept or poll that the
 * JVM reports as RUNNABLE. Threads with Java frames are app threads; RUNNABLE threads without
 * frames are the JVM's own.
 */
public class RealRunnableAnalyzer extends BaseFastThreadAnalyzer {

	/**
	 * Methods in which a RUNNABLE thread only waits for input.
	 */
	public static final String[] IDLE_METHODS = { "java.net.SocketInputStream.socketRead",
			"java.net.PlainSocketImpl.socketAccept", "java.net.DualStackPlainSocketImpl.accept0",
			"sun.nio.ch.EPoll.wait", "sun.nio.ch.EPollArrayWrapper.epollWait", "sun.nio.ch.KQueue.poll",
			"sun.nio.ch.KQueueArrayWrapper.kevent0", "sun.nio.ch.WindowsSelectorImpl$SubSelector.poll0",
			"sun.nio.ch.Net.poll", "sun.nio.ch.Net.accept", "sun.nio.ch.ServerSocketChannelImpl.accept0",
			"sun.nio.ch.SocketDispatcher.read0", "sun.nio.ch.NioSocketImpl.", "java.io.FileInputStream.readBytes",
			"java.lang.ref.Reference.waitForReferencePendingList", "java.lang.ProcessHandleImpl.waitForProcessExit0",
			"java.lang.ProcessImpl.waitForProcessExit", "sun.misc.Signal.", "jdk.internal.misc.Signal." };

	private List<FThread> realRunnableJVMThreads = new ArrayList<FThread>();
	private List<SameTypeThreads> cpuConsumingMethods;

	@Override
	protected Object doAnalyze(ThreadDump threadDump) {
		List<FThread> appThreads = new ArrayList<FThread>();
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getState() != ThreadState.RUNNABLE) continue;
			if (thread.getStackTrace() == null || thread.getStackTrace().getFrames().isEmpty()) {
				realRunnableJVMThreads.add(thread);
			} else if (!isIdle(thread.getCurrentMethodName())) {
				appThreads.add(thread);
			}
		}
		cpuConsumingMethods = group(appThreads, thread -> thread.getCurrentMethodName());
		return appThreads;
	}

	public static boolean isIdle(String method) {
		if (method == null) return Boolean.FALSE;
		for (String idleMethod : IDLE_METHODS) {
			if (method.startsWith(idleMethod)) return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}

	public List<SameTypeThreads> getCPUConsumingMethods() {
		return cpuConsumingMethods;
	}
}
