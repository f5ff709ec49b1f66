/*
 * Tests the OS-metric parsers in two ways. Live checks run real commands through run and compare
 * the parsed results with facts about this JVM and /proc. Fixed text samples have expected values
 * worked out by hand. Tests that need a command call assumeTrue and are skipped when it cannot
 * run, while the netstat and sysctl tests skip only their live part. The pid of this JVM ties the
 * top and ps output to a row whose command is known to be java with arguments.
 */
package com.renvalor.ycrash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.ycrash.analyzer.AccessLogAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.AccessLogParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.HDSubParser;
import com.renvalor.ycrash.parser.KernelParser;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.PingParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.VMStatParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The OS-metric parsers on the output of the commands run on this machine, and their rules on
 * short texts of the formats the agents send.
 */
public class OSMetricParsersTest {

	/**
	 * Pid of the JVM running these tests, looked up in the top and ps rows.
	 */
	private static final long PID = ProcessHandle.current().pid();

	/**
	 * @return the command's output lines, or null when it cannot run here.
	 */
	public static List<String> run(String... command) {
		// Runs the command directly, without a shell. Stderr is discarded so only stdout is
		// parsed, and stdout is read to the end before waitFor so the child cannot stall on a full
		// pipe. A missing command or any other exception gives null.
		try {
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A nonzero exit gives null even when some output was produced.
			return process.waitFor() == 0 ? output.lines().collect(Collectors.toList()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void topSnapshotsOfThisMachine() {
		// Batch mode with full command lines, 512 columns wide so the java arguments are not cut,
		// two iterations one second apart. The second snapshot covers that interval.
		List<String> lines = run("top", "-bc", "-w", "512", "-n", "2", "-d", "1");
		assumeTrue(lines != null);
		List<TopData> snapshots = TopParserFactory.chooseParser(lines).parse(lines);

		assertEquals(2, snapshots.size());
		TopData top = snapshots.get(1);
		assertTrue(top.getTimestampString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(3, top.getLoadAverages().size());
		// The per-state counts (running, sleeping and so on) must add up to the Tasks/Threads
		// total.
		assertEquals(top.getTotalTasks(), top.getTaskTypesCount().stream().mapToInt(c -> c.getCount()).sum());
		// Eight CPU fields (us, sy, ni, id, wa, hi, si, st) in the first CPU row.
		assertEquals(8, top.getCpuTypesUsages().get(0).size());
		// Strips every non-digit from the MemTotal line, so "MemTotal: 16384000 kB" gives 16384000
		// kB.
		long memTotalKB = Long.parseLong(run("grep", "MemTotal", "/proc/meminfo").get(0).replaceAll("\\D", ""));
		// The parser reports bytes, so kB times 1024. The 1% tolerance allows for top showing
		// memory in rounded units.
		assertEquals(memTotalKB * 1024, top.getMemStats().getTotal(), memTotalKB * 1024 * 0.01);
		TopTask self = top.getTopTasks().stream().filter(t -> t.getPid() == PID).findFirst().get();
		// With -c the command carries its arguments, hence the space.
		assertTrue(self.getCommand().contains("java") && self.getCommand().contains(" "));
		assertTrue(self.getTime().contains(":"));
	}

	@Test
	public void topLineFormats() {
		// The first snapshot is an older layout: Threads instead of Tasks, comma decimals in the
		// load averages, k units and a Swap line. The second is a newer layout with per-CPU %Cpu
		// rows, a GiB Mem line and no Swap line.
		List<String> lines = List.of(
				"top - 10:15:02 up 5 days,  3:02,  1 user,  load average: 0,52, 0,58, 0,59",
				"Threads: 12 total,   2 running,  9 sleeping,   0 stopped,   1 zombie",
				"Cpu(s): 12.5%us,  3.0%sy,  0.0%ni, 84.0%id,  0.5%wa,  0.0%hi,  0.0%si,  0.0%st",
				"Mem:   2048000k total,  1024000k used,  1024000k free,    10240k buffers",
				"Swap:        0k total,        0k used,        0k free,   512000k cached",
				"",
				"  PID USER      PR  NI  VIRT  RES  SHR S %CPU %MEM    TIME+  COMMAND",
				" 4321 app       20   0 2.1g 512m  12m D 99.5 25.0  10:01.50 java -Xmx1g -jar app.jar",
				"top - 10:15:05 up 2:03,  3 users,  load average: 1.00, 2.00, 3.00",
				"%Cpu0  : 50.0 us,  0.0 sy,  0.0 ni, 50.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"%Cpu1  :  0.0 us,100.0 sy,  0.0 ni,  0.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"GiB Mem :      4.0 total,      1.0 free,      2.0 used,      1.0 buff/cache");
		List<TopData> snapshots = TopParserFactory.chooseParser(lines).parse(lines);

		TopData first = snapshots.get(0);
		// The uptime text is kept as written, double space included.
		assertEquals("5 days,  3:02", first.getUpTime());
		// "0,52, 0,58, 0,59" must split into three values despite the comma decimals, and the
		// second is 0.58.
		assertEquals(0.58f, first.getLoadAverages().get(1));
		assertTrue(first.isThreads());
		assertEquals(12, first.getTotalTasks());
		assertEquals(12.5f, first.getCpuTypesUsages().get(0).get(0).getUsage());
		assertEquals(CPUType.us, first.getCpuTypesUsages().get(0).get(0).getCpuType());
		// 1024000k × 1024 = 1,048,576,000 bytes.
		assertEquals(1024000 * 1024d, first.getMemStats().getUsed());
		// Only the Mem line's 10240k buffers count, giving 10,485,760. The Swap line's 512000k
		// cached is not added.
		assertEquals(10240 * 1024d, first.getMemStats().getBuffCache());
		TopTask task = first.getTopTasks().get(0);
		assertEquals(4321L, task.getPid());
		// State letter D maps to uninterruptible sleep.
		assertEquals(TaskType.UNINTERRUPTIBLE_SLEEP, task.getTaskType());
		// Everything from the COMMAND column to the end of the line, spaces kept.
		assertEquals("java -Xmx1g -jar app.jar", task.getCommand());
		assertEquals(99.5f, task.getCpu());

		TopData second = snapshots.get(1);
		assertEquals(3, second.getUsers());
		// Two %Cpu lines give two usage rows.
		assertEquals(2, second.getCpuTypesUsages().size());
		// GiB scale: 4.0 × 1024³ = 4,294,967,296 bytes.
		assertEquals(4d * 1024 * 1024 * 1024, second.getMemStats().getTotal());
		// No Swap line leaves the swap stats null.
		assertNull(second.getSwapStats());
	}

	@Test
	public void psOfThisMachine() {
		List<String> lines = run("ps", "-ef");
		assumeTrue(lines != null);
		// Rows are keyed by pid. This JVM's row and pid 1 must both be present.
		PSTable table = PSParser.parse(lines);
		assertTrue(table.getPSDatas().get(PID).getCommand().contains("java"));
		// " -" shows the JVM's options survive in the command.
		assertTrue(table.getPSDatas().get(PID).getCommand().contains(" -"));
		assertTrue(table.getPSDatas().containsKey(1L));
	}

	@Test
	public void diskUsage() {
		List<String> lines = run("df", "-h");
		assumeTrue(lines != null);
		List<DFData> disks = DiskUsageParserFactory.chooseDiskUsageParser(lines).parse(lines);
		assertFalse(disks.isEmpty());
		// df -h prints sizes with suffixes, so at least the root mount must parse to positive
		// sizes.
		assertTrue(disks.stream().anyMatch(d -> "/".equals(d.getMountedOn()) && d.getRawTotal() > 0 && d.getUsed() > 0));

		// 1K-blocks layout in which a long filesystem name stands alone and its numbers follow on
		// the next line. The parser must join the two lines.
		List<String> text = List.of("Filesystem                1K-blocks    Used Available Use% Mounted on",
				"/dev/mapper/a-very-long-volume-group-name", "                           1024    1000        24  98% /data",
				"tmpfs                            2048       0      2048   0% /run/user/1000");
		disks = DiskUsageParserFactory.chooseDiskUsageParser(text).parse(text);
		assertEquals("/dev/mapper/a-very-long-volume-group-name", disks.get(0).getFileSystem());
		// Used comes from Use% (98), not from the 1000 blocks.
		assertEquals(98f, disks.get(0).getUsed());
		// 1024 one-kilobyte blocks = 1,048,576 bytes.
		assertEquals(1024 * 1024L, disks.get(0).getRawTotal());
		assertEquals("/run/user/1000", disks.get(1).getMountedOn());

		// Human-readable layout: 1.5G = 1.5 × 1024³ = 1,610,612,736 and 4.0K = 4096.
		text = List.of("Filesystem      Size  Used Avail Use% Mounted on", "overlay         1.5G  1.0G  512M  67% /", "none            4.0K     0  4.0K   0% /x");
		disks = DiskUsageParserFactory.chooseDiskUsageParser(text).parse(text);
		assertEquals(1610612736L, disks.get(0).getRawTotal());
		assertEquals(4096L, disks.get(1).getRawTotal());
	}

	@Test
	public void vmstatSeriesAndAverages() {
		// Two samples taken one second apart.
		List<String> lines = run("vmstat", "1", "2");
		assumeTrue(lines != null);
		VMStatData data = VMStatParser.parse(lines);
		assertEquals(2, data.getSamples().size());
		assertTrue(data.getColumns().containsAll(List.of("r", "free", "us", "sy", "id")));

		// The header pair repeats mid-stream. The parser must skip it, leaving three samples.
		List<String> text = List.of("procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
				" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
				" 1  0      0 900000  1000 200000    0    0    5    9   50  100 40  5 55  0  0",
				" 3  0      0 800000  1000 200000    0    0    0    0  200  400 90  8  2  0  0",
				"procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
				" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
				" 5  1      0 700000  1000 200000    0    0    0    0  300  600 70 10 20  0  0");
		VMStatAnalysisResult result = VMStatAnalyzer.analyze(VMStatParser.parse(text));
		// The series keeps all three us values.
		assertEquals(List.of(40L, 90L, 70L), result.getStats().get("us"));
		// The averages leave out the first sample: us is (90+70)/2 = 80, where all three would
		// give 66.7.
		assertEquals(80f, result.getAverages().get("us"));
		// Likewise r is (3+5)/2 = 4.
		assertEquals(4f, result.getAverages().get("r"));
		// Text with no vmstat header gives null.
		assertNull(VMStatParser.parse(List.of("vmstat: command not found")));
	}

	@Test
	public void netstatConnections() {
		List<String> lines = run("netstat", "-an");
		if (lines != null) {
			assertFalse(NetstatParser.parse(lines).getConnections().isEmpty());
		}
		// Mixes tcp, tcp6, udp, a unix socket and a Windows-style TCP row.
		List<String> text = List.of("Active Internet connections (servers and established)",
				"Proto Recv-Q Send-Q Local Address           Foreign Address         State",
				"tcp        0      0 0.0.0.0:8080            0.0.0.0:*               LISTEN",
				"tcp        0      0 10.0.0.2:41000          10.0.0.9:5432           ESTABLISHED",
				"tcp        0      0 10.0.0.2:41002          10.0.0.9:5432           TIME_WAIT",
				"tcp6       0      0 ::ffff:10.0.0.2:8080    ::ffff:10.0.0.7:53000   ESTABLISHED",
				"tcp6       0      0 :::22                   :::*                    LISTEN",
				"udp        0      0 0.0.0.0:68              0.0.0.0:*",
				"Active UNIX domain sockets (servers and established)",
				"unix  2      [ ACC ]     STREAM     LISTENING     12345    /run/a.sock",
				"  TCP    10.0.0.2:49700    10.0.0.9:443    CLOSE_WAIT");
		NetstatAnalysisResult result = NetstatAnalyzer.analyze(NetstatParser.parse(text));
		// tcp ×3, tcp6 ×2 and uppercase TCP ×1 all count as tcp, 6 in all. The unix row is not
		// counted.
		assertEquals(Integer.valueOf(6), result.getProtocols().get("tcp"));
		assertEquals(Integer.valueOf(1), result.getProtocols().get("udp"));
		assertEquals(Integer.valueOf(2), result.getTcpStates().get("LISTEN"));
		assertEquals(Integer.valueOf(2), result.getTcpStates().get("ESTABLISHED"));
		// Foreign addresses without their port, wildcard ones left out, in first-seen order.
		assertEquals(List.of("10.0.0.9", "::ffff:10.0.0.7"), List.copyOf(result.getHosts().keySet()));
		// ESTABLISHED, TIME_WAIT and the Windows CLOSE_WAIT row to 10.0.0.9.
		assertEquals(Integer.valueOf(3), result.getHosts().get("10.0.0.9"));
		assertEquals(Integer.valueOf(1), result.getHostStatescount().get("10.0.0.9").get("TIME_WAIT"));
	}

	@Test
	public void pingTranscripts() {
		// Linux success: the header is the host name, and times keep their unit as written.
		PingData ok = PingParser.parse(List.of("PING google.com (142.250.1.1) 56(84) bytes of data.",
				"64 bytes from 142.250.1.1: icmp_seq=1 ttl=117 time=12.3 ms", "64 bytes from 142.250.1.1: icmp_seq=2 ttl=117 time=11 ms", "",
				"--- google.com ping statistics ---", "2 packets transmitted, 2 received, 0% packet loss, time 1001ms",
				"rtt min/avg/max/mdev = 11.000/11.650/12.300/0.650 ms"));
		assertEquals("google.com", ok.getHeader());
		assertEquals(List.of("12.3 ms", "11 ms"), ok.getTimes());
		assertTrue(ok.getPingErrors().isEmpty());

		// Unreachable: no times, and two errors, the From line and the summary line.
		PingData failed = PingParser.parse(List.of("PING db.local (10.0.0.9) 56(84) bytes of data.",
				"From 10.0.0.2 icmp_seq=1 Destination Host Unreachable", "--- db.local ping statistics ---",
				"3 packets transmitted, 0 received, +3 errors, 100% packet loss, time 2003ms"));
		assertTrue(failed.getTimes().isEmpty());
		assertEquals(2, failed.getPingErrors().size());
		assertTrue(failed.getPingErrors().get(1).contains("100% packet loss"));

		// Windows: "time<1ms" is recorded as "1 ms" and a timeout is an error.
		PingData windows = PingParser.parse(List.of("Pinging example.org [93.184.216.34] with 32 bytes of data:",
				"Reply from 93.184.216.34: bytes=32 time<1ms TTL=56", "Request timed out."));
		assertEquals("example.org", windows.getHeader());
		assertEquals(List.of("1 ms"), windows.getTimes());
		assertEquals(List.of("Request timed out."), windows.getPingErrors());
	}

	@Test
	public void kernelSettings() {
		List<String> lines = run("sysctl", "-a");
		if (lines != null) {
			assertFalse(KernelParser.parse(lines).getParameters().isEmpty());
		}
		// The value after " = " keeps its tabs. A line without "=" does not stop the parse.
		assertEquals("4096	87380	6291456", KernelParser.parse(List.of("net.ipv4.tcp_rmem = 4096	87380	6291456", "sysctl: permission denied"))
				.getParameters().get("net.ipv4.tcp_rmem"));
	}

	/** Output cut short before the flags section yields no flags. */
	@Test
	public void heapSubstituteWithoutFlags() {
		assertTrue(HDSubParser.parse(List.of("GC.heap_info:", "", " garbage-first heap   total 1024K, used 512K")).getFlags().isEmpty());
	}

	@Test
	public void accessLogCounts() {
		// Combined and common log lines plus one unparsable line, which is not counted.
		AccessLogAnalysisResult result = AccessLogAnalyzer.analyze(AccessLogParser.parse(List.of(
				"10.0.0.1 - - [10/Oct/2024:13:55:36 -0700] \"GET /orders?id=1 HTTP/1.1\" 200 2326 \"-\" \"curl/8.0\"",
				"10.0.0.1 - bob [10/Oct/2024:13:55:37 -0700] \"GET /orders?id=2 HTTP/1.1\" 500 -",
				"10.0.0.2 - - [10/Oct/2024:13:55:38 -0700] \"POST /login HTTP/1.1\" 404 12",
				"garbage line")));
		assertEquals(3, result.getTotalRequests());
		// Status 500 and 404 are errors.
		assertEquals(2, result.getErrorRequests());
		// 2326 + 12 = 2338. A "-" size adds nothing.
		assertEquals(2338, result.getTotalBytes());
		// The query string is dropped, so both /orders requests count together.
		assertEquals(Integer.valueOf(2), result.getUrls().get("/orders"));
		assertEquals("10.0.0.1", result.getClients().keySet().iterator().next());
		// No parsable line gives null.
		assertNull(AccessLogParser.parse(List.of("no request here")));
	}
}
