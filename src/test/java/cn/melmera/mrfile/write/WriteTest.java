/*
 * Tests the writing side without a server. It checks the MR round trip from line to 58-byte record
 * and back, the epoch seconds that DateConvert prints, and MRWriter's hour batches followed by
 * DeleteHistMR. The last test writes two hours of two cells each, marks one old cell with a
 * snapshot file, and checks which cells survive.
 */
package cn.melmera.mrfile.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 一行MR: 28个字段, 字段9为上行电平, 字段21为路径平衡(可为负) */
	private static String line(String time, int lac, int ci) {
		return "7;" + time + ";" + lac + ";" + ci + ";1;0;0;0;0;38;37;4;12;31;5;0;0;36;35;0;3;-2;0;0;0;0;0;65";
	}

	@Test
	public void mrLineComesBackFromItsRecordAndBadLinesAreRefused() throws Exception {
		String mrline = line("2009-04-22 09:15:30", 40120, 5276);
		MR mr = new MR();
		assertTrue(mr.setMR(mrline.split(";"), format.parse("2009-04-22 09:15:30")));
		assertEquals(58, mr.getBuffer().length);
		// Given hour 09:00, getMR adds back the 930 seconds stored for 09:15:30 and prints the
		// same line.
		assertEquals(mrline, mr.getMR(format.parse("2009-04-22 09:00:00")));

		// Five fields are fewer than the 28 required; in the next line, x in field 9 fails
		// parseShort.
		assertFalse(mr.setMR("7;2009-04-22 09:15:30;40120;5276;1".split(";"), format.parse("2009-04-22 09:15:30")));
		assertFalse(mr.setMR(mrline.replace(";38;", ";x;").split(";"), format.parse("2009-04-22 09:15:30")));
	}

	@Test
	public void dateConvertPrintsEpochSeconds() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// DateConvert prints to System.out, so the output is captured here and System.out is
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			DateConvert.main(new String[] { "2009-04-22", "09:00:00" });
		} finally {
			System.setOut(out);
		}
		long epoch = LocalDateTime.of(2009, 4, 22, 9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		assertTrue(printed.toString(), printed.toString().contains(" = " + epoch));
	}

	@Test
	public void deleteHistMRDropsOlderDaysButKeepsSnapshotCells() throws Exception {
		Consts.mrlog = null;
		MRWriter writer = new MRWriter();
		assertTrue(writer.Init(2, tmp.getRoot().getPath()));
		String[] hours = { "2009-04-21 09", "2009-04-22 10" };
		for (String hour : hours) {
			writer.BeginHourBatch(format.parse(hour + ":00:00"));
			for (int ci = 5276; ci <= 5277; ci++) {
				String mrline = line(hour + ":30:00", 40120, ci);
				assertTrue(writer.WriteMR(mrline.split(";"), mrline));
			}
			writer.CommitHourBatch();
		}
		File top = new File(tmp.getRoot(), "2");
		assertTrue(new File(top, "2009-04-21/09/40120/5276/keep.snapshot").createNewFile());

		// With a cut-off of 2009-04-22 08:00, the 04-21 hour is older and is removed, except the
		// cell holding keep.snapshot; the 04-22 10 hour is newer and stays whole.
		assertTrue(writer.DeleteHistMR(format.parse("2009-04-22 08:00:00")));
		assertTrue(new File(top, "2009-04-21/09/40120/5276/mr.dat").isFile());
		assertFalse(new File(top, "2009-04-21/09/40120/5277").exists());
		assertTrue(new File(top, "2009-04-22/10/40120/5276/mr.dat").isFile());
		assertTrue(new File(top, "2009-04-22/10/40120/5277/mr.dat").isFile());
		assertEquals(1, top.list((dir, name) -> name.endsWith("mrlog.txt")).length);
	}
}
