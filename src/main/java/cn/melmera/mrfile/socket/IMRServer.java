package cn.melmera.mrfile.socket;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

public interface IMRServer {
	boolean isClosed();
	
	Vector<String> QueryMr(QueryCondition condition, PrintWriter out, boolean bShowLog);
	
	boolean makeSnapshot(String username, Date begDate, Date endDate, int[] citys, PrintWriter out);
	
	Vector<String> listSnapshot(PrintWriter out);
	
	boolean deleteSnapshot(String username, PrintWriter out);
	
	String querySnapshot(String strSnapshot, PrintWriter out);
	
	Vector<String> getLog(int nOffset, int nCount, int logtype, PrintWriter out);
	
	Vector<String> listLogFile(PrintWriter out);
	
	void deleteLogFile(String filename, PrintWriter out);
}
