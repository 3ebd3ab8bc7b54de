/*
 * Runs MR queries on a pool of worker threads and manages snapshots, which are sets of marked
 * directories under the MR data root. main loads the shared settings, calls Init to start the
 * workers, hands this object to MRCommServer, and calls Close when 'q' is read from standard
 * input. QueryMr puts a TaskItem on a shared queue and blocks on that item until a worker sets
 * bStarted and then bDone; the worker runs MRQueryTool.Query and stores its output in the item.
 * makeSnapshot puts an empty marker file in each matching hour/lac/ci directory and appends each
 * newly marked path to a record file, which deleteSnapshot reads back to remove the markers.
 */
package cn.melmera.mrfile.server;

import cn.melmera.mrfile.common;
import cn.melmera.mrfile.socket.IMRServer;
import cn.melmera.mrfile.socket.MRCommServer;
import cn.melmera.mrfile.socket.QueryCondition;
import cn.melmera.mrfile.write.Consts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.logging.Logger;

public class MRServer implements IMRServer {
	/**
	 * Sets the size of both worker arrays; Init replaces it with the configured value.
	 */
	private static int MAX_QUERY_COUNT=5;
	private String mrPath = null;
	private boolean closed = false;
	private static final String snapshotExt = ".snapshot";
	private static final String snapshotFolder = "snapshot";

	@Override
	public boolean isClosed() {
		return closed;
	}
	/**
	 * Sends one "failure= reason" line to the client, flushes it at once, and logs a timestamped
	 * warning.
	 */
	private void printFailure(PrintWriter pw,String reason){
		pw.print("failure= "+reason+"\n");
		pw.flush();
		Consts.log.warning(new Date()+"failure ="+reason);
	}
	private void printStatus(PrintWriter pw,String msg){
		pw.print("status= "+msg+"\n");
		pw.flush();
	}
	/**
	 * Accepts only a name that is its own last path component, so "snap1" passes but "a/snap1" is
	 * rejected because getName gives "snap1".
	 */
	private static boolean isPlainFileName(String name){
		return name != null && name.length() > 0
				&& name.indexOf('\0') < 0
				&& new File(name).getName().equals(name);
	}

	/**
	 * Hands one query from the QueryMr caller to a worker; bStarted and bDone are set and waited
	 * on under this item's own monitor.
	 */
	class TaskItem {
		public QueryCondition queryCondition;
		public PrintWriter statusStream;
		public Vector<String> result;
		public boolean bQueryCount;
		public boolean bStarted = false;	// 已被工作线程取走
		public boolean bDone = false;		// 查询已结束

		public TaskItem(QueryCondition vQueryCondition,
				PrintWriter vStatusStream,
				boolean vbQueryCount) {
			queryCondition = vQueryCondition;
			statusStream = vStatusStream;
			// Stays null if the query throws, and QueryMr then returns null.
			result = null;
			bQueryCount = vbQueryCount;
		}
	};
	/**
	 * LinkedList is not thread-safe, so adds and removes happen only inside
	 * synchronized(m_QueryQueue).
	 */
	private Queue<TaskItem> m_QueryQueue = new LinkedList<TaskItem>();
	private Worker[] workers ;
	private Thread[] workerThreads ;
	class Worker implements Runnable{
		/**
		 * Close sets this flag; the loop checks it only between tasks, so a running query finishes
		 * before the worker exits.
		 */
		public Boolean stop = false;
		@Override
		public void run(){
			try {
				while(!stop){
					TaskItem t = null;
					// This unlocked size check is only a cheap poll; the real check is repeated
					// inside the lock, because another worker may take the last item first.
					if(m_QueryQueue.size()==0) {
						try {
							Thread.sleep(100);
						}catch(InterruptedException ee){
							return;
						}
						continue;
					}
					synchronized(m_QueryQueue){
						if(m_QueryQueue.size()>0){
							t = m_QueryQueue.remove();
						}
					}
					if(t != null){
						try{
							// Each taken task waits 200 ms before it is marked started.
							Thread.sleep(200);
						}catch(InterruptedException ee){
							return;
						}

						// trigger waiting thread
						synchronized(t){
							// Wakes the QueryMr caller from its first wait loop.
							t.bStarted = true;
							t.notify();
						}
						MRQueryTool tool = new MRQueryTool();
						try{
							// The query runs outside any lock, so up to MAX_QUERY_COUNT queries
							// can run at once.
							t.result = tool.Query(mrPath,t.queryCondition,t.statusStream,t.bQueryCount);
						}catch(RuntimeException e){
							// A RuntimeException is reported to the client and the flow still
							// reaches bDone, so the caller does not wait forever.
							printFailure(t.statusStream, "Query error, Cause : " + e.getMessage());
						}
						synchronized(t){
							// bDone is set after result is assigned, under the lock the caller
							// reads in, so the caller sees the stored result.
							t.bDone = true;
							t.notify();
						}
					}
				}
			}finally{
				common.queryLogger.info("Query worker thread exit");
			}
		}
	};
	public boolean Init(){
		mrPath = common.mrpath;
		Consts.log = Logger.getLogger("mrfile");
		MAX_QUERY_COUNT = common.MAX_QUERY_COUNT;
		workers = new Worker[MAX_QUERY_COUNT];
		workerThreads = new Thread[MAX_QUERY_COUNT];
		common.queryLogger.info("Process Capability> " +MAX_QUERY_COUNT);
		File file = new File(mrPath);
		// Returns false before any thread starts, leaving the worker arrays empty.
		if (!file.isDirectory()) {
			return false;
		}
		for(int i = 0; i < MAX_QUERY_COUNT;i++){
			workers[i] = new Worker();
			workerThreads[i] = new Thread(workers[i]);
			workerThreads[i].start();
			common.queryLogger.info("Query-Thread-"+i+" starting...");
		}
		return true;
	}
	/**
	 * Call only after Init returned true, because the worker arrays are filled only then. Every
	 * worker is flagged first and then each is joined, so idle ones stop within about 100 ms and
	 * busy ones finish their current query.
	 */
	public boolean Close(){
		closed = true;
		int i = 0;
		for(i = 0; i < MAX_QUERY_COUNT;i++){
			workers[i].stop = true;
		}

		try{
			for(i = 0;i < MAX_QUERY_COUNT;i++){
				workerThreads[i].join();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean deleteSnapshot(String snapshotName, PrintWriter statusStream) {
		if(!isPlainFileName(snapshotName)){
			statusStream.println("parameter error.");
			return false;
		}
		// Record file layout: mrPath/snapshot/<name>.snapshot.
		String fpath =mrPath+ File.separator +snapshotFolder+
				File.separator +snapshotName+snapshotExt;

		// 将快照记录文件中每个路径下的快照标记文件删除
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fpath))));
			String line;
			while ((line = br.readLine()) != null) {
				// Each record line is a marked directory; its marker file is removed if it exists.
				String tmpfile = line+ File.separator +snapshotName+snapshotExt;
				File fdelete = new File(tmpfile);
				if(fdelete.isFile()){
					fdelete.delete();
				}
			}
		} catch (FileNotFoundException e) {
			statusStream.println(snapshotName+" not found.");
			return false;
		} catch (IOException e) {
			statusStream.println("error when read file.");
			e.printStackTrace();
			return false;
		}finally{
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 删除快照纪录文件
		File fsnapshotFile = new File(fpath);
		fsnapshotFile.delete();
		return true;
	}

	@Override
	public Vector<String> listSnapshot(PrintWriter statusStream){
		String fpath =mrPath+ File.separator +snapshotFolder;
		File f = new File(fpath);

		File[] flist = f.listFiles();
		Vector<String> ret = new Vector<String>();
		if(flist == null){
			return ret;
		}
		for(File fitem: flist){
			// Matches ".snapshot" anywhere in the absolute path and strips it from the name, so
			// "week1.snapshot" is listed as "week1".
			if(fitem.isFile() && fitem.getAbsolutePath().indexOf(snapshotExt) !=-1){
				ret.add(fitem.getName().replace(snapshotExt, ""));
			}
		}
		return ret;
	}

	@Override
	public boolean makeSnapshot(String snapshotName,
								Date timeBegin,
								Date timeEnd,
								int[] lacci,
								PrintWriter statusStream){
		if(snapshotName == null ||
				snapshotName.length() == 0 ||
				!isPlainFileName(snapshotName)){
			statusStream.println("parameter error.");
			return false;
		}

		if(timeBegin==null ||
				timeEnd==null ){
			statusStream.println("parameter error.");
			return false;
		}
		if(	lacci == null ||	lacci.length==0){
			statusStream.println("parameter error.");
			return false;
		}
		// An end equal to the begin is allowed and scans one hour.
		long timeBeginLong =timeBegin.getTime();
		long timeEndLong = timeEnd.getTime();
		if(timeEndLong < timeBeginLong){
			statusStream.println("parameter error.");
			return false;
		}

		final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH");
		final SimpleDateFormat format3 = new SimpleDateFormat("HH");
		Date beginNoMS ;
		Date endNoMS;
		try {
			// Formatting and reparsing cuts the minutes and seconds, so a range from 10:47 to
			// 12:05 covers hours 10, 11 and 12.
			beginNoMS = format2.parse(format2.format(timeBegin));
			endNoMS = format2.parse(format2.format(timeEnd));
		} catch (ParseException e) {
			statusStream.println("date parameter parse error.");
			return false;
		}
		Date dateLoop = new Date(beginNoMS.getTime());
		int hours = 0;
		long endTime = endNoMS.getTime();
		File fmachineDir = new File(mrPath);
		// Each top-level entry under mrPath is treated as one machine directory.
		File[] fmlist = fmachineDir.listFiles();
		for (int i = 0; i < fmlist.length; i++) {
			while (dateLoop.getTime() <= endTime) {
				hours++;
				String day = format1.format(dateLoop);
				String hour = format3.format(dateLoop);
				for(int lc : lacci){
					// Each lacci value packs lac in the high 16 bits and ci in the low 16:
					// 0x12340056 gives lac 4660 and ci 86, written in decimal in the path.
					int lac = (lc>>16) & 0xffff;
					int ci = lc & 0xffff;

					// 按照目录名 在 目录树中 找到LaCc的目录
					String ciDir = fmlist[i].getPath() + File.separator + day + File.separator + hour
							+ File.separator+lac + File.separator + ci;
					File fcheck = new File(ciDir);
					if(fcheck.isDirectory()){
						// 该目录存在，则在该目录下 新建一个 "快照名.snapshot"的空文件
						File snapshotFile = new File(ciDir+File.separator+snapshotName+snapshotExt);
						// An existing marker is skipped, so running the same name again adds no
						// duplicate record lines; markers already made stay in place if a later
						// step returns false.
						if(!snapshotFile.exists()){
							try {
								snapshotFile.createNewFile();
							} catch (IOException e) {
								statusStream.println("snapshot file occur exception when created. path:"+ciDir);
								return false;
							}
							// The CRLF ending lets readLine in deleteSnapshot split the record
							// into one path per line.
							if(!writeToSnapshotFolder(snapshotName,ciDir+"\r\n")){
								statusStream.println("writing content fail. path:"+ciDir);
								return false;
							}
						}

					} //end of if
				}// end of lacci loop

				// Moves forward one hour in milliseconds.
				dateLoop.setTime(dateLoop.getTime() + 60 * 60 * 1000l);
			}
			// reset the date back for the next machine
			dateLoop.setTime(beginNoMS.getTime());
		}
		return true;
	}

	@Override
	public String querySnapshot(String snapshotName,
			PrintWriter pw){
		String result = "";
		if(!isPlainFileName(snapshotName)){
			return result;
		}
		String fpath =mrPath+ File.separator +snapshotFolder+
				File.separator +snapshotName+snapshotExt;
		File fcheck = new File(fpath);
		// Returns the name only when its record file exists, and an empty string otherwise.
		if(fcheck.isFile()){
			result=snapshotName;
		}
		return result;
	}


	public boolean writeToSnapshotFolder(String snapshotName,
			String pathContent){
		if(!isPlainFileName(snapshotName)){
			return false;
		}
		// mkdir creates only this last folder, so mrPath must already exist.
		File f = new File(mrPath+File.separator+snapshotFolder);
		if(!f.exists()){
			f.mkdir();
		}

		String fname =mrPath + File.separator +snapshotFolder+
				File.separator +snapshotName+snapshotExt;

        try {
        	//获取文件输出流
			FileWriter writer = new FileWriter(fname, true);
			//写入文件。
			writer.write(pathContent);
	        writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

        return true;
	}


	public static void main(String[] argv) {
		final String version = "MR Query Server V1.5.2";

		if (!common.init()){
			return;
		}
		common.queryLogger.info(version);
		common.queryLogger.info("MR Query Server Starting ...");

		MRServer instance = new MRServer();
		if (!instance.Init()) {
			common.queryLogger.error("Server launch failed. mrpath error: " + common.mrpath);
			return;
		}
		common.queryLogger.info("mrpath> " + common.mrpath);

		MRCommServer server = new MRCommServer();
		if (!server.Init(common.nPort,instance)) {
			common.queryLogger.error("Server launch failed. Cause: Listening failed at port: " + common.nPort);
			instance.Close();
			return;
		}

		System.out.println("Press q to exit.");

			int c = 0;

			// Reads standard input one byte at a time until 'q' or 'Q'.
			while (c != 'q')
				try {
					if ((c == 'q') || (c == 'Q'))

						break;
					c = System.in.read();
				} catch (IOException ioexception) {
					break;
				}

			// The worker pool is stopped before the socket server is closed.
			instance.Close();
			server.Close();
		common.queryLogger.info("MR Query Server exit.");
	}
	@Override
	public Vector<String> getLog(int timeFrom,int timeTo,int maxCount,PrintWriter pw)
	{
		// Forwards to MRLogTool together with the data root.
		return MRLogTool.getLog(mrPath,timeFrom,timeTo,maxCount,pw);
	}
	@Override
	public void deleteLogFile(String fileName,PrintWriter pw)
	{
		MRLogTool.deleteLogFile(mrPath,fileName,pw);
	}
	@Override
	public Vector<String> listLogFile(PrintWriter pw)
	{
		return MRLogTool.listLogFile(mrPath,pw);
	}

	@Override
	public Vector<String> QueryMr(QueryCondition queryCondition,
			PrintWriter statusStream,
			boolean bQueryCount) {

		TaskItem t = new TaskItem(queryCondition,
				statusStream,
				bQueryCount);
		synchronized(m_QueryQueue){
			// Tells the client how many tasks are ahead of it, for example "Query queuing wait 2
			// tasks end." when two are queued.
			if(m_QueryQueue.size() > 0 ) {
				String msg = "Query queuing wait "+m_QueryQueue.size()+" tasks end. ";
				printStatus(statusStream,msg);
				common.queryLogger.warn(msg);
			}
			m_QueryQueue.add(t);
			m_QueryQueue.notify();//notify other threads
		}

		// first wait: the worker picked the task up; second wait: the query finished
		try {
			synchronized(t){
				// The while loop covers spurious wakeups and a worker that set the flag before
				// this wait began.
				while(!t.bStarted){
					t.wait();
				}
			}
		} catch (InterruptedException e) {
			// After an interrupt the failure is reported and the second wait still runs.
			printFailure(statusStream, "Query interrupted before excute");
		}
		try {
			synchronized(t){
				while(!t.bDone){
					t.wait();
				}
			}
		} catch (InterruptedException e) {
			printFailure(statusStream, "Query interrupted during excute query ");
		}
		// Null when the query threw or the wait was interrupted before a result was stored.
		return t.result;
	}
	}
