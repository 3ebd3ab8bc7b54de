/*
 * Every test shares one server, started in start and stopped in quit, so all tests see the same
 * data: five MR lines of hour 09 on 2009-04-22, two in cell 40120/5276 and three in 40120/5277.
 * Standard input is replaced by a stream that blocks on the keys queue, and quit uses that queue
 * to deliver 'q'. Each test opens its own connection through ask, and records picks the data lines
 * out of an answer.
 */
package cn.melmera.mrfile.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.melmera.mrfile.write.Consts;
import cn.melmera.mrfile.write.GenData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MRServer.main run on ./mrserver.conf and ./log4j.properties (put by the test in its working directory, target/),
 * over MR loaded by GenData, asked over loopback TCP; 'q' on its standard input ends it.
 */
public class MRServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	// fields 9 (rxlev_up_pc) and 13 (ms_power) vary
	static final String R1 = "1;2009-04-22 09:00:02;40120;5276;1;0;0;0;0;40;44;2;10;30;3;0;0;42;41;0;1;-3;0;0;0;0;0;0";
	static final String R2 = "2;2009-04-22 09:15:30;40120;5276;1;0;0;0;0;38;37;4;12;25;5;0;0;36;35;0;3;2;0;0;0;0;0;0";
	static final String R3 = "3;2009-04-22 09:20:00;40120;5277;1;0;0;0;0;50;49;1;8;31;1;0;0;47;46;0;0;-1;0;0;0;0;0;0";
	static final String R4 = "4;2009-04-22 09:40:11;40120;5277;1;0;0;0;0;45;49;1;8;20;1;0;0;47;46;0;0;-1;0;0;0;0;0;0";
	static final String R5 = "5;2009-04-22 09:59:59;40120;5277;1;0;0;0;0;33;29;6;15;10;7;0;0;28;27;0;5;4;0;0;0;0;0;0";

	/**
	 * Holds the characters the replaced System.in hands to the server, one per read; a read blocks
	 * until quit adds one.
	 */
	static final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();
	static InputStream stdin = System.in;
	static Thread server;
	static int port;
	static String mrpath;
	static long from;
	static String span;

	@BeforeClass
	public static void start() throws Exception {
		mrpath = tmp.newFolder("mrdata").getPath();
		// Binds port 0 to get a free port number, then closes the socket so the server can bind
		// that number itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The server reads both files from the working directory, so they are written there,
		// replacing any earlier copies.
		Files.copy(Paths.get("../log4j.properties"), Paths.get("log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get("mrserver.conf"), Arrays.asList("mrpath=" + mrpath, "port=" + port, "keepdays=3",
				"logpath=" + tmp.newFolder("log"), "MAX_QUERY_COUNT=4"));
		File mrfile = tmp.newFile("mr.txt");
		Files.write(mrfile.toPath(), Arrays.asList("batch;2009-04-22 09", R1, R2, R3, R4, R5));
		Consts.mrlog = null;
		GenData.main(new String[] { mrfile.getPath() });

		// Epoch seconds of 09:00 local time; span, written as start=end, covers the full hour from
		// 09:00 to 10:00.
		from = LocalDateTime.of(2009, 4, 22, 9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		span = from + "=" + (from + 3600);
		System.setIn(new InputStream() {
			@Override
			public int read() {
				try {
					// Blocks the server's read until quit queues 'q'; an interrupt ends the stream
					// with -1.
					return keys.take();
				} catch (InterruptedException e) {
					return -1;
				}
			}
		});
		server = new Thread(() -> MRServer.main(new String[0]));
		server.start();
		// Polls until the server accepts a connection, up to 101 tries 100 ms apart (about ten
		// seconds), then rethrows the last connect failure.
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void quit() throws Exception {
		keys.add((int) 'q');
		server.join(10000);
		System.setIn(stdin);
		assertFalse("q did not end the server", server.isAlive());
	}

	/** Sends the command lines and reads the answers until 'last' (or a failure) ends each one. */
	static List<String> ask(String last, String... commands) throws IOException {
		List<String> answer = new ArrayList<String>();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// If the server stays silent, readLine throws after ten seconds instead of hanging the
			// test.
			s.setSoTimeout(10000);
			PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			for (String command : commands) {
				pw.println(command);
				String line;
				do {
					line = br.readLine();
					answer.add(line);
				} while (line != null && !line.startsWith(last) && !line.startsWith("failure="));
			}
		}
		return answer;
	}

	static List<String> records(List<String> answer) {
		int ok = 0;
		// Throws IndexOutOfBoundsException if no line starts with ok=, for example on a failure
		// answer.
		while (!answer.get(ok).startsWith("ok=")) {
			ok++;
		}
		// Drops the ok= header and the final line (the terminator, such as _END_), leaving only
		// the data lines.
		return answer.subList(ok + 1, answer.size() - 1);
	}

	@Test
	public void genDataStoresRecordsThatQuerymrReadsBack() throws Exception {
		// Cell 5276 holds two records, R1 and R2, at 58 bytes each.
		assertEquals(2 * 58, new File(mrpath, "2/2009-04-22/09/40120/5276/mr.dat").length());
		List<String> answer = ask("_END_", "querymr=timeSpanCount=1,timeSpan=" + span
				+ ",maxCount=10,lacciCount=1,lacci=40120=5276,conditionCount=0");
		assertTrue(answer.toString(), answer.contains("ok=2,"));
		assertEquals(Arrays.asList(R1, R2), records(answer));
	}

	@Test
	public void querymrConditionJoinsComparisonsWithAnd() throws Exception {
		List<String> answer = ask("_END_", "querymr=timeSpanCount=1,timeSpan=" + span
				+ ",maxCount=10,lacciCount=2,lacci=40120=5276=40120=5277,conditionCount=1,condition=rxlev_up_pc>=40&&ms_power<=30");
		assertTrue(answer.toString(), answer.contains("ok=2,"));
		// Only R1 (40, 30) and R4 (45, 20) pass both comparisons; R2 fails with 38, R3 with a
		// power of 31, and R5 with 33.
		assertEquals(Arrays.asList(R1, R4), records(answer));
	}

	@Test
	public void queriesWithoutConditionKeepToTheSpanWithinAnHour() throws Exception {
		String partSpan = (from + 600) + "=" + (from + 2700);	// 09:10:00 to 09:45:00
		List<String> answer = ask("_END_", "querymr=timeSpanCount=1,timeSpan=" + partSpan
				+ ",maxCount=10,lacciCount=2,lacci=40120=5276=40120=5277,conditionCount=0");
		// The range 09:10 to 09:45 leaves out R1 at 09:00:02 and R5 at 09:59:59, although both lie
		// in the same hour directory as the others.
		assertEquals(Arrays.asList(R2, R3, R4), records(answer));
		answer = ask("_END_", "querymrCount=timeSpanCount=1,timeSpan=" + partSpan
				+ ",lacciCount=2,lacci=40120=5276=40120=5277,conditionCount=0");
		// Counts per cell within that range: R2 in 5276, and R3 and R4 in 5277.
		assertTrue(answer.toString(), records(answer).containsAll(Arrays.asList("40120,5276,1", "40120,5277,2")));
	}

	@Test
	public void queriesFromSeveralClientsRunAtOnce() throws Exception {
		Callable<List<String>> client = () -> ask("_END_", "querymr=timeSpanCount=1,timeSpan=" + span
				+ ",maxCount=10,lacciCount=1,lacci=40120=5276,conditionCount=0");
		ExecutorService clients = Executors.newFixedThreadPool(4);
		long start = System.nanoTime();
		try {
			for (Future<List<String>> answer : clients.invokeAll(Collections.nCopies(4, client))) {
				assertTrue(answer.get().toString(), answer.get().contains("ok=2,"));
			}
		} finally {
			clients.shutdownNow();
		}
		// a worker waits 200 ms before each query: one query at a time, four take 800 ms or more
		long ms = (System.nanoTime() - start) / 1000000;
		// The run can finish under 600 ms only if at least two of the four queries overlap in
		// time.
		assertTrue(ms + " ms", ms < 600);
	}

	@Test
	public void querymrCountCountsEachCell() throws Exception {
		List<String> answer = ask("_END_", "querymrCount=timeSpanCount=1,timeSpan=" + span
				+ ",lacciCount=2,lacci=40120=5276=40120=5277,conditionCount=0");
		assertTrue(answer.toString(), answer.contains("ok=2,"));
		// Over the whole hour, cell 5276 has R1 and R2, and cell 5277 has R3, R4 and R5; ok=2
		// matches the two cell lines.
		assertTrue(answer.toString(), records(answer).containsAll(Arrays.asList("40120,5276,2", "40120,5277,3")));
	}

	@Test
	public void snapshotIsMadeListedQueriedAndDeleted() throws Exception {
		String[] times = span.split("=");
		File marker = new File(mrpath, "2/2009-04-22/09/40120/5276/snap1.snapshot");
		// With last set to ok=, ask reads one line per command, so the four lines answer the four
		// commands in order: an empty list, the make, a list holding snap1, and the query.
		assertEquals(Arrays.asList("ok=0", "ok= makeSnapshot snap1 succeed", "ok=1,snap1", "ok=snap1snap1"),
				ask("ok=", "listSnapshot", "makeSnapshot=snap1," + times[0] + "," + times[1] + ",1,40120,5276",
						"listSnapshot", "querySnapshot=snap1"));
		assertTrue(marker.isFile());
		assertEquals(Arrays.asList("ok= deleteSnapshot snap1 succeed", "ok=snap1"),
				ask("ok=", "deleteSnapshot=snap1", "querySnapshot=snap1"));
		// The delete also removes the marker file that makeSnapshot placed in the cell directory.
		assertFalse(marker.exists());
	}

	@Test
	public void mrlogIsQueriedListedAndDeletedOnlyInsideMrpath() throws Exception {
		File mrlog = new File(mrpath, "2").listFiles((dir, n) -> n.endsWith("mrlog.txt"))[0];
		List<String> lines = new ArrayList<String>(Files.readAllLines(mrlog.toPath()));
		// A line with no leading date is inserted as the second line, and queryLog must still
		// answer normally.
		lines.add(1, "not a dated line");
		Files.write(mrlog.toPath(), lines);
		long now = System.currentTimeMillis() / 1000;
		// The window is centred on the current time, not 2009, because the log lines are dated
		// when GenData ran.
		List<String> log = ask("_END_", "queryLog=timeFrom=" + (now - 3600) + ",timeTo=" + (now + 3600) + ",maxCount=10");
		assertTrue(log.toString(), log.contains("ok=3,"));
		assertTrue(log.toString(), log.get(1).endsWith(",2,2009-04-22 09 's MR records begin write"));

		List<String> files = ask("_END_", "listLogFile");
		assertEquals(files.toString(), "ok=1,", files.get(0));
		String name = files.get(1);
		// Log file names are given relative to mrpath, inside directory 2.
		assertTrue(name, name.matches("2/\\d{8}-\\d{6}mrlog\\.txt"));

		File outside = tmp.newFile("outside.txt");
		// A path leading out of mrpath is still answered as deleted, but the outside file stays.
		assertEquals(Arrays.asList("ok=../outside.txt deleted"), ask("ok=", "deleteLogFile=../outside.txt"));
		assertTrue(outside.isFile());
		assertEquals(Arrays.asList("ok=" + name + " deleted"), ask("ok=", "deleteLogFile=" + name));
		assertFalse(new File(mrpath, name).exists());
	}

	@Test
	public void unknownCommandIsRefused() throws Exception {
		// A name that only begins like querymr is still unknown, and the answer is a single
		// failure= line.
		assertEquals(Arrays.asList("failure= not suport this command"), ask("ok=", "querymrs"));
	}

	@Test
	public void burstOfQuickQueriesAllAnswer() throws Exception {
		String[] burst = new String[12];
		// Sends twelve queries, three times the MAX_QUERY_COUNT=4 set in start, on one connection;
		// cell 1/1 holds no data, so every answer should be ok=0,.
		Arrays.fill(burst, "querymr=timeSpanCount=1,timeSpan=" + span + ",maxCount=1,lacciCount=1,lacci=1=1,conditionCount=0");
		List<String> answer = ask("_END_", burst);
		assertEquals(answer.toString(), 12, answer.stream().filter(l -> l.equals("ok=0,")).count());
	}
}
