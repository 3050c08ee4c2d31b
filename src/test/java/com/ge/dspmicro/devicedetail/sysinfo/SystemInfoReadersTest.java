/*
 * Exercises the macOS and Windows readers on any host. The commands they run (sysctl, iostat,
 * wmic, typeperf) print the sample file in SYSINFO_SAMPLES that matches the command line. Each
 * test writes the samples it needs and then calls a reader. The folder is emptied before each
 * test, so a sample that is not written makes its command fail. executeShellCommand is also
 * checked on output too large to fit in the pipe buffer.
 */
package com.ge.dspmicro.devicedetail.sysinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.util.Timestamps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * The macOS and Windows readers on sample outputs of their commands, which the scripts in
 * src/test/resources/bin print in place of the real ones.
 */
public class SystemInfoReadersTest {

	/**
	 * SYSINFO_SAMPLES has to be set in the environment; otherwise new File(null) throws
	 * NullPointerException when the class loads.
	 */
	private static final File SAMPLES = new File(System.getenv("SYSINFO_SAMPLES"));

	private static final String TYPEPERF_PROCESSOR = "typeperf \\processor(_total)\\% processor time -sc 1";
	private static final String TYPEPERF_USER = "typeperf \\processor(_total)\\% user time -sc 1";

	@Before
	public void clearSamples() {
		SAMPLES.mkdirs();
		for (File file : SAMPLES.listFiles()) {
			file.delete();
		}
	}

	/** Writes what the command, with these arguments, prints. */
	private static void sample(String commandLine, String output) throws IOException {
		// The file name is the command followed by only the lower-case letters of its arguments.
		// For example, "sysctl -n kern.boottime" becomes "sysctlnkernboottime", and the typeperf
		// processor line becomes "typeperfprocessortotalprocessortimesc".
		String[] parts = commandLine.split(" ", 2);
		Files.write(new File(SAMPLES, parts[0] + parts[1].replaceAll("[^a-z]", "")).toPath(), output.getBytes());
	}

	private static String typeperf(String value) {
		// This reproduces typeperf's CSV layout: a blank line, a header row, one quoted sample row
		// holding the value, and then two status lines.
		return "\r\n\"(PDH-CSV 4.0)\",\"\\\\HOST\\processor(_total)\\% time\"\r\n\"12/17/2026 18:00:00.123\",\"" + value
				+ "\"\r\nExiting, please wait...    \r\nThe command completed successfully.\r\n";
	}

	/**
	 * seq prints about 590 KB. A reader that waited for the process before draining its output
	 * would block once the pipe filled, and the timeout turns that hang into a failure.
	 */
	@Test(timeout = 20000)
	public void readsAnOutputLongerThanThePipeBuffer() throws Exception {
		SystemInfo.SystemCommand seq = new SystemInfo.SystemCommand() {
			@Override
			public ProcessBuilder getProcessBuilder() {
				return new ProcessBuilder("seq", "100000");
			}

			@Override
			public String getCommandString() {
				return "seq 100000";
			}
		};
		String output = SystemInfo.executeShellCommand(seq);
		assertEquals(100000, output.split("\n").length);
		// The output is expected without a trailing newline.
		assertTrue(output.endsWith("\n100000"));
	}

	@Test
	public void macReadsBootTimeCpuUsageAndLoadAverage() throws Exception {
		// sec = 1700000000 gives 1700000000000 ms; the 654321 µs are expected to be dropped.
		sample("sysctl -n kern.boottime", "{ sec = 1700000000, usec = 654321 } Tue Nov 14 22:13:20 2023\n");
		sample("iostat -n 0 -w 1 -c 2", "            cpu    load average\n us sy id   1m   5m   15m\n"
				+ "  7  4 89  2.08 1.97 1.91\n  3  2 95  2.08 1.97 1.91\n");
		sample("sysctl -n vm.loadavg", "{ 2.083 1.97 1.91 }\n");
		SystemInfoMac mac = SystemInfoMac.getInstance();

		assertEquals(1700000000000L, Timestamps.toMillis(mac.getSystemBootTime()));
		// The second sample is read, as user, system and idle.
		assertArrayEquals(new double[] { 3, 2, 95 }, mac.getCpuUsage(), 0);
		assertArrayEquals(new double[] { 2.08, 1.97, 1.91 }, mac.getCpuLoadAverage(), 0);

		// When only the header is present, there is no sample to read, so getCpuUsage gives null
		// and getCpuStatus reports -1 for idle.
		sample("iostat -n 0 -w 1 -c 2", "            cpu    load average\n us sy id   1m   5m   15m\n");
		assertNull(mac.getCpuUsage());
		assertEquals(-1, mac.getCpuStatus().getCpuPercentIdle(), 0);
	}

	@Test
	public void windowsReadsCimBootTimeWithItsMinuteOffset() throws Exception {
		SystemInfoWindows windows = SystemInfoWindows.getInstance();

		// The CIM offset is in minutes. 08:30:15.5 at +330 (5 h 30) gives 03:00:15.5Z. The next
		// sample, 08:22:21.135797 at -420, gives 15:22:21.135Z, with the microseconds cut to
		// milliseconds.
		sample("wmic os get lastbootuptime", "LastBootUpTime  \r\r\n20231201083015.500000+330  \r\r\n\r\r\n");
		assertEquals("2023-12-01T03:00:15.500Z", Timestamps.toString(windows.getSystemBootTime()));

		sample("wmic os get lastbootuptime", "LastBootUpTime  \r\r\n20000726082221.135797-420  \r\r\n\r\r\n");
		assertEquals("2000-07-26T15:22:21.135Z", Timestamps.toString(windows.getSystemBootTime()));

		sample("wmic os get lastbootuptime", "LastBootUpTime\r\n");
		// Without a value line, null is expected.
		assertNull(windows.getSystemBootTime());
	}

	@Test
	public void windowsSplitsProcessorTimeIntoUserSystemAndIdle() throws Exception {
		SystemInfoWindows windows = SystemInfoWindows.getInstance();
		// Processor time 30.004 is expected to count as 30. With user time 20, that gives system
		// 10 and idle 70, inside a tolerance of 1e-9.
		sample(TYPEPERF_PROCESSOR, typeperf("30.004"));
		sample(TYPEPERF_USER, typeperf("20"));
		assertArrayEquals(new double[] { 20, 10, 70 }, windows.getCpuUsage(), 1e-9);

		// Sampled apart, user time can exceed processor time: system is then held at 0.
		sample(TYPEPERF_USER, typeperf("35"));
		assertArrayEquals(new double[] { 35, 0, 70 }, windows.getCpuUsage(), 1e-9);

		// With zero processor time the test expects all 100 to be idle and user 0, even though the
		// user sample still reads 35.
		sample(TYPEPERF_PROCESSOR, typeperf("0.000"));
		assertArrayEquals(new double[] { 0, 0, 100 }, windows.getCpuUsage(), 0);
		// Windows gives no load average.
		assertNull(windows.getCpuLoadAverage());
	}

	/**
	 * A failed counter is reported as -1 while the other figures are kept. Processor time 40
	 * without a user sample gives user and system -1 and idle 60. A failed processor counter makes
	 * getCpuUsage return null and getCpuStatus report -1.
	 */
	@Test
	public void windowsMarksAFailedCounterWithMinusOne() throws Exception {
		SystemInfoWindows windows = SystemInfoWindows.getInstance();
		sample(TYPEPERF_PROCESSOR, typeperf("40"));
		// No % User Time sample: the command fails.
		assertArrayEquals(new double[] { -1, -1, 60 }, windows.getCpuUsage(), 1e-9);

		sample(TYPEPERF_PROCESSOR, "Error: No valid counters.\r\n");
		sample(TYPEPERF_USER, typeperf("20"));
		assertNull(windows.getCpuUsage());
		assertEquals(-1, windows.getCpuStatus().getCpuPercentUser(), 0);
	}
}
