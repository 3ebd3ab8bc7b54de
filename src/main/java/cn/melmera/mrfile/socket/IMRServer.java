/*
 * Backend that MRCommServer gives to each connection task: MR queries, snapshot create, list,
 * delete and query, and log access, every method but isClosed writing to a PrintWriter; isClosed
 * lets the listener turn new connections away.
 */
package cn.melmera.mrfile.socket;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

public interface IMRServer {
	boolean isClosed();
	
	Vector<String> QueryMr(QueryCondition condition, PrintWriter out, boolean bQueryCount);
	
	boolean makeSnapshot(String snapshotName, Date begDate, Date endDate, int[] lacci, PrintWriter out);
	
	Vector<String> listSnapshot(PrintWriter out);
	
	boolean deleteSnapshot(String snapshotName, PrintWriter out);
	
	String querySnapshot(String strSnapshot, PrintWriter out);
	
	Vector<String> getLog(int timeFrom, int timeTo, int maxCount, PrintWriter out);
	
	Vector<String> listLogFile(PrintWriter out);
	
	void deleteLogFile(String filename, PrintWriter out);
}
