/*
 * Serves one accepted client connection as a line-based text protocol: run reads request lines
 * until the client closes, picks a handler by the keyword the line contains, and each handler
 * reads its fields, calls the shared IMRServer instance and writes the reply. Replies start with
 * "ok=" on success or "failure= " with a reason, and list-style replies send a count, one line per
 * item and a closing "_END_" line. MR query parsing is handed to QueryCondition, while the other
 * handlers that take arguments split the line themselves. The socket is closed when the loop ends
 * or reading fails.
 */
package cn.melmera.mrfile.socket;

import cn.melmera.mrfile.common;
import cn.melmera.mrfile.write.Consts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class MRServerSocket implements Runnable {

	private Socket socket;
	private  IMRServer instance;
	/**
	 * Maps textual measurement names to Consts.MR_INDEX entries; each constructor call fills a new
	 * map, so every connection holds its own copy.
	 */
	private HashMap<String,Consts.MR_INDEX> mapNametoIndex=new HashMap<String,Consts.MR_INDEX>();

	public MRServerSocket(Socket socket,IMRServer instance) {
		super();
		this.socket = socket;
		this.instance=instance;
		
		mapNametoIndex.put("rxlev_up_pc",Consts.MR_INDEX.MR_rxlev_sub_up);
		mapNametoIndex.put("rxlev_down_pc",Consts.MR_INDEX.MR_rxlev_sub_down);
		mapNametoIndex.put("rxqual_sub_up",Consts.MR_INDEX.MR_rxqual_sub_up);
		mapNametoIndex.put("rxqual_sub_down",Consts.MR_INDEX.MR_rxqual_sub_down);
		mapNametoIndex.put("bts_power",Consts.MR_INDEX.MR_power_level);
		mapNametoIndex.put("ms_power",Consts.MR_INDEX.MR_ms_power_level);
		mapNametoIndex.put("timing_advance",Consts.MR_INDEX.MR_ta);
		mapNametoIndex.put("path_balance",Consts.MR_INDEX.MR_path_balance);
	}

	/**
	 * 获取一个Socket的PrintWriter
	 * 
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	private PrintWriter getWriter(Socket socket) throws IOException {
		OutputStream socketOut = socket.getOutputStream();
		// Autoflush is on, so each println reaches the socket at once; print calls still need an
		// explicit flush.
		return new PrintWriter(socketOut, true);
	}

	/**
	 * 获取一个Socket的BufferedReader
	 * 
	 * @param socket
	 * @return
	 * @throws IOException
	 */
	private BufferedReader getReader(Socket socket) throws IOException {
		InputStream socketIn = socket.getInputStream();
		// InputStreamReader without a charset decodes request bytes with the platform default
		// charset.
		return new BufferedReader(new InputStreamReader(socketIn));
	}
	
	private void printFailure(PrintWriter pw, String reason) {
		// print does not trigger PrintWriter autoflush, hence the flush that follows; the reason
		// is also logged as a warning.
		pw.print("failure= " +reason + "\n");
		pw.flush();
		common.queryLogger.warn("failure = " + reason);
	}

	private void processMrQuery(PrintWriter pw,String query,boolean bQueryCount){
		// Turning every '=' into ',' lets QueryCondition split the whole request on commas, e.g.
		// "querymr=timeSpanCount=1" becomes "querymr,timeSpanCount,1".
		query= query.replace('=',',');
		// The comma right after "condition" keeps "conditionCount," from matching; only the first
		// "condition," is used, and 10 is the length of that marker.
		int conditionPos=query.indexOf("condition,");
		if(conditionPos!=-1)
		{
			String queryPrefix=query.substring(0, conditionPos);
			String queryBack=query.substring(conditionPos+10);
			// Every comma after the marker, whether it came from '=' or was already in the
			// request, becomes '=', so the whole condition tail stays one field when split on
			// commas.
			queryBack=queryBack.replace(",", "=");
			query=queryPrefix+"condition,"+queryBack;
		}//条件部分之后的逗号重新还原为=号，使条件保持为一个字段
		QueryCondition queryCondition=new QueryCondition();
		// An empty string means the parse succeeded; anything else is the message sent back to the
		// client.
		String errorStr=queryCondition.parseQuery(query,bQueryCount);
		if(!errorStr.equals("") )
		{
			printFailure(pw, errorStr);
			return ;
		}
		try
		{				
			long startTime=System.currentTimeMillis();
			
			// The instance also receives the writer, so it may write to the client itself; the
			// timing covers only this call.
			Vector<String> result=instance.QueryMr(queryCondition,pw,bQueryCount);
			long costTime=System.currentTimeMillis()-startTime;
			
			// A null result is only logged; no reply line is written to the client for this
			// request.
			if(result==null){
				common.queryLogger.error("Matches null.");
				return ;
			}
			
			common.queryLogger.info("Matches "+result.size()+" records. Cost(ms):"+costTime);
			
			// Reply layout is "ok=<count>," then one record per line, then "_END_" so the client
			// knows where the list stops.
			pw.println("ok="+result.size()+",");
			
			for(int i=0;i<result.size();i++){
				pw.println(result.get(i));	  
			}
			pw.println("_END_");
			pw.flush();	
		}catch (Exception e) {		
			String msg=" Query error, Cause : "+ e.getMessage();
			printFailure(pw, msg);
			return;
		}
		return ;
	}
	public void run() {
		BufferedReader br = null;
		PrintWriter pw = null;

		try {
			common.queryLogger.info("New connection accepted " + socket.getInetAddress() + ":" + socket.getPort());
			br = getReader(socket);
			pw = getWriter(socket);
			String query=null;

			// readLine returns null once the client closes its side, which ends the loop. Dispatch
			// checks substrings, not prefixes, in a fixed order, so the first keyword found
			// anywhere in the line wins; "querymrCount=" does not contain "querymr=" and so
			// reaches its own branch, and "listSnapshot" and "listLogFile" need no '='.
			while ((query = br.readLine()) != null) {
				common.queryLogger.info("From " + socket.getInetAddress() + ":" + socket.getPort() + " - " + query);
				////
				//解析请求命令
				////
				if (-1!=query.indexOf("querymr="))
					processMrQuery(pw,query,false);
				else if (-1!=query.indexOf("makeSnapshot="))
					makeSnapshot(pw,query);
				else if (-1!=query.indexOf("listSnapshot"))
					listSnapshot(pw,query);
				else if (-1!=query.indexOf("deleteSnapshot="))
					deleteSnapshot(pw,query);
				else if (-1!=query.indexOf("querySnapshot="))
					querySnapshot(pw,query);
				else if (-1!=query.indexOf("queryLog="))
					queryLog(pw,query);
				else if (-1!=query.indexOf("listLogFile"))
					listLogFile(pw,query);
				else if (-1!=query.indexOf("deleteLogFile="))
					deleteLogFile(pw,query);
				else if (-1!=query.indexOf("querymrCount="))
				    processMrQuery(pw,query,true);
				else
					printFailure(pw, "not suport this command");
			}

		} catch (IOException e) {
			// An IOException while reading or writing ends only this connection; it is logged as a
			// disconnection and the socket is closed in finally.
			common.queryLogger.info("Disconnection " + socket.getInetAddress() + ":" + socket.getPort() + " Cause:"
					+ e.getMessage());
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void deleteLogFile(PrintWriter pw, String query) {
		// After replacing '=' with ',', field 0 is the command and field 1 is the file name;
		// further fields are ignored.
		query= query.replace('=',',');	
		String[] sa=query.split(",");
		String curstr=null;
		int nCol=0;		
		try{
			// A request with no name makes sa[1] throw, which the catch below turns into a failure
			// reply.
			curstr=sa[nCol++];//命令
			curstr=sa[nCol++];//请求名称			
			//提取参数，以备使用
			String fileName=curstr;
		
			instance.deleteLogFile(fileName ,pw);
			// The success line is written only after the instance call returns without throwing.
			pw.println("ok="+fileName+" deleted");	
			pw.flush();

		}catch (Exception e) {
			String msg="deleteLogFile error,Cause :"+e.getMessage();
			printFailure(pw, msg);
			Consts.log.warning(msg);
			e.printStackTrace();
		}		
	}

	private void listLogFile(PrintWriter pw, String query) {
		
		try{			
			// A null result ends the request with no reply; otherwise the reply uses the same
			// count, lines and "_END_" layout as MR queries.
			Vector<String> result=instance.listLogFile(pw);
			if(result==null)
			{
				return;
			}
			pw.println("ok="+result.size()+",");
			
			for(int i=0;i<result.size();i++){
				pw.println(result.get(i));	  
			}
			pw.println("_END_");
			pw.flush();	

		}catch (Exception e) {
			String msg="listLogFile error,Cause :"+e.getMessage();
			printFailure(pw, msg);
			Consts.log.warning(msg);
			e.printStackTrace();
		}		
	}
	private void queryLog(PrintWriter pw, String query) {
		// Expected fields are queryLog, timeFrom, n, timeTo, n, maxCount, n; keywords match
		// ignoring case, and a missing or non-numeric field throws into the catch below.
		query= query.replace('=',',');
		String[] sa=query.split(",");
		String curstr=null;
		int nCol=0;
		
		try{
			curstr=sa[nCol++];//命令
			curstr=sa[nCol++];//timeFrom
			if(!curstr.equalsIgnoreCase("timeFrom"))
			{
				printFailure(pw, "Must start with 'timeFrom'");
				return;
			}
			curstr=sa[nCol++];
			int timeFrom=Integer.parseInt(curstr);
			curstr=sa[nCol++];
			if(!curstr.equalsIgnoreCase("timeTo"))
			{
				printFailure(pw, "'timeTo' must be after 'timeFrom'");
				return;
			}
			curstr=sa[nCol++];
			int timeTo=Integer.parseInt(curstr);
			// Equal bounds are rejected too, e.g. timeFrom 100 with timeTo 100 gives a failure.
			if(timeTo<=timeFrom)
			{
				printFailure(pw, "'timeTo' should more than 'timeFrom'");
				return;
			}
			curstr=sa[nCol++];
			if(!curstr.equalsIgnoreCase("maxCount"))
			{
				printFailure(pw, " 'maxCount' must be after 'timeTo'");
				return;
			}
			curstr=sa[nCol++];
			int maxCount=Integer.parseInt(curstr);
			
			Vector<String> result=instance.getLog(timeFrom,timeTo,maxCount,pw);
			if(result==null)
			{
				return;
			}
			pw.println("ok="+result.size()+",");
			
			for(int i=0;i<result.size();i++){		
				// Each line is encoded with the platform default charset and those bytes are then
				// decoded as GBK before sending.
				pw.println(new String(result.get(i).getBytes(),"GBK"));	  
			}
			pw.println("_END_");
			pw.flush();
		}catch (Exception e) {
			String msg="Parse Log error,Cause :"+e.getMessage();
			printFailure(pw, msg);
			Consts.log.warning(msg);
			e.printStackTrace();
		}
	}
	private void querySnapshot(PrintWriter pw, String request) {
		request= request.replace('=',',');
		String[] sa=request.split(",");
		String curstr=null;
		int nCol=0;
		
		try{
			curstr=sa[nCol++];//命令
			curstr=sa[nCol++];//请求名称			
			//提取参数，以备使用
			String snapshotName=curstr;			
			// The inner try separates failures of the instance call ("process error") from
			// failures while reading fields ("parse error") in the outer catch.
			try{	
				
				String ret= instance.querySnapshot(snapshotName,pw);
							
				// The returned text is appended directly after the snapshot name with no
				// separator.
				String msg="ok="+snapshotName+ret;
				pw.println(msg);
				Consts.log.info(msg);
				
			}catch (Exception e) {
				printFailure(pw,"querySnapshot, process error, Cause:"+e.getMessage());
				e.printStackTrace();
			}
			
		}catch (Exception e) {
			// sa[nCol++] has already advanced nCol when the access throws, so nCol-1 is the field
			// that failed; if it is past the end, e.g. "querySnapshot" with no name gives one
			// field and nCol-1 = 1, the generic message is used.
			if(nCol-1<sa.length)
				printFailure(pw,"querySnapshot, parse error:"+sa[nCol-1]+"Cause:"+e.getMessage());
			else
				printFailure(pw,"querySnapshot, parse error, Cause:"+e.getMessage());
			e.printStackTrace();
		}	
	}
	private void deleteSnapshot(PrintWriter pw, String request) {
		
		request= request.replace('=',',');
		String[] sa=request.split(",");
		String curstr=null;
		int nCol=0;
		
		try{
			curstr=sa[nCol++];//命令
			curstr=sa[nCol++];//请求名称			
			//提取参数，以备使用
			
			String snapshotName=curstr;
			
			try{	
				//处理
				if(this.instance.deleteSnapshot(snapshotName,pw))
				{				
					String msg="ok= deleteSnapshot "+snapshotName+" succeed";
					pw.println(msg);
					Consts.log.info(msg);
				}
				
			}catch (Exception e) {
				printFailure(pw,"deleteSnapshot, process error, Cause:"+e.getMessage());
				e.printStackTrace();
			}
			
		}catch (Exception e) {
			if(nCol-1<sa.length)
				printFailure(pw,"deleteSnapshot, parse error:"+sa[nCol-1]+"Cause:"+e.getMessage());
			else
				printFailure(pw,"deleteSnapshot, parse error, Cause:"+e.getMessage());
			e.printStackTrace();
		}			
	}
	private void listSnapshot(PrintWriter pw, String request) {
		
		try{		
			Vector<String> ret=this.instance.listSnapshot(pw);
			// Null and an empty list both reply "ok=0"; otherwise one line
			// "ok=<count>,name1,name2,..." is sent, with no "_END_".
			if(ret==null||ret.size()==0)
			{
				String msg="ok=0";
				pw.println(msg);
				Consts.log.info(msg);				
			}
			else
			{
				String msg="ok="+ret.size();
				for(String name:ret)
					msg+=","+name;		
				
				pw.println(msg);
				Consts.log.info(msg);
			}			
			
		}catch (Exception e) {
			printFailure(pw,"makeSnapshot, process error, Cause:"+e.getMessage());
			e.printStackTrace();
		}			
	}
	private void makeSnapshot(PrintWriter pw, String request) {
		request= request.replace('=',',');
		String[] sa=request.split(",");
		String curstr=null;
		int nCol=0;
		
		try{
			//顺序为: 命令,快照名称,开始时间,结束时间,基站个数,lac,ci,lac,ci...
			
			curstr=sa[nCol++];//命令
			curstr=sa[nCol++];//请求名称			
			//提取参数，以备使用
			
			String snapshotName=curstr;
			
			// Start and end times are integer seconds; they are turned into milliseconds when the
			// Dates are built.
			curstr=sa[nCol++];
			int startTime=Integer.parseInt(curstr);
			curstr=sa[nCol++];
			int endTime=Integer.parseInt(curstr);
			
			curstr=sa[nCol++];
			int lacciCount=Integer.parseInt(curstr);
			// Each station takes two fields, so at most (remaining fields)/2 stations fit; e.g. 9
			// fields with nCol at 5 leave 4, so a count of 3 is rejected before the loop reads
			// past the end.
			if(lacciCount<0||lacciCount>(sa.length-nCol)/2)
				throw new IllegalArgumentException("lacciCount does not match the lacci fields");
			
			int[] lacci=new int[lacciCount];
			for(int i=0;i<lacciCount;i++)
			{
				curstr=sa[nCol++];
				int lac=Integer.parseInt(curstr);
				curstr=sa[nCol++];
				int ci=Integer.parseInt(curstr);
				// lac is shifted into the upper 16 bits and OR-ed with ci, e.g. lac 3 and ci 5
				// give 196608 + 5 = 196613.
				lacci[i]=(lac<<16|ci);
			}
			
			try{	
				//处理
				boolean ret=this.instance.makeSnapshot(snapshotName,
						new Date(startTime*1000L),
						new Date(endTime*1000L),
						lacci,pw);
				// As in deleteSnapshot, a false result produces no reply line here.
				if(ret)
				{				
					String msg="ok= makeSnapshot "+snapshotName+" succeed";
					pw.println(msg);
					Consts.log.info(msg);
				}
				
			}catch (Exception e) {
				printFailure(pw,"makeSnapshot, process error, Cause:"+e.getMessage());
				e.printStackTrace();
			}
			
		}catch (Exception e) {
			// Same field-index rule as in querySnapshot: nCol-1 names the failing field when that
			// field exists.
			if(nCol-1<sa.length)
				printFailure(pw,"makeSnapshot, parse error:"+sa[nCol-1]+"Cause:"+e.getMessage());
			else
				printFailure(pw,"makeSnapshot, parse error, Cause:"+e.getMessage());
			e.printStackTrace();
		}			
	}
}
