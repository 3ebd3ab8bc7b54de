/*
 * Answers measurement-record queries over a directory tree laid out as machine/day/hour/lac/ci,
 * where each cell directory holds an mr.dat file of fixed-length records and per-column .idx index
 * files. Query walks every machine directory and every hour of each requested time span. It picks
 * cell directories either by listing them or from packed lac/ci values, classifies each hour
 * against the span, and hands each cell to doOneQuery. doOneQuery either adds to a per-cell count
 * or appends decoded record strings to one shared result vector. Filtering intersects index
 * position sets for the time bounds, then evaluates the user expression in RPN form against the
 * indexes, building missing index files from mr.dat under a class-wide lock.
 */
package cn.melmera.mrfile.server;

import cn.melmera.mrfile.common;
import cn.melmera.mrfile.socket.Condition;
import cn.melmera.mrfile.socket.ExpressionParser;
import cn.melmera.mrfile.socket.QueryCondition;
import cn.melmera.mrfile.write.Consts.MR_INDEX;
import cn.melmera.mrfile.write.Indexer;
import cn.melmera.mrfile.write.MR;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

public class MRQueryTool {
	/**
	 * Record decoder whose buffer both readMR overloads fill and then decode; every call on this
	 * instance shares it.
	 */
	private MR mr = new MR();

	/**
	 * Flushes so the client sees the failure line at once, and also logs it as a warning.
	 */
	private void printFailure(PrintWriter pw, String str) {
		pw.print("failure= " + str + "\n");
		pw.flush();
		common.queryLogger.warn("failure = " + str);
	}

	/**
	 * Flushed per line so progress reaches the client during long directory scans.
	 */
	private void printStatus(PrintWriter pw, String str) {
		pw.print("status= " + str + "\n");
		pw.flush();
	}

	/**
	 * Returns null on a non-directory root, a date parse failure or a span longer than 24*365
	 * hours. Otherwise it returns record strings, or, when bQueryCount is set, one "lac,ci,count"
	 * line per cell, summed over machines, hours and spans.
	 */
	Vector<String> Query(String mrPath,
			QueryCondition queryCondition,
			PrintWriter statusStream, boolean bQueryCount) {
		printStatus(statusStream, "Query start execute ");
		File file = new File(mrPath);
		if (file.isDirectory() == false) {
			printFailure(statusStream, "server path error" + mrPath + " ");
			return null;
		}
		SimpleDateFormat fYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat fYYYYMMDDHH = new SimpleDateFormat("yyyy-MM-dd HH");
		SimpleDateFormat fHH = new SimpleDateFormat("HH");

		Vector<String> ret = new Vector<String>();
		// Keyed by lac<<16|ci and shared by every doOneQuery call, so counts accumulate across
		// hours, spans and machines.
		HashMap<Integer, Integer> cellCountMap = new HashMap<Integer, Integer>();

		File[] machinedir = file.listFiles();

		for (int m = 0; m < machinedir.length; m++) {
			if (!machinedir[m].isDirectory()) {
				continue;
			}
			for (int i = 0; i < queryCondition.TimeSpanCount; i++) {
				Date timeBegin = queryCondition.TimeSpanArray[i].FromTime;
				Date timeEnd = queryCondition.TimeSpanArray[i].EndTime;
				Date beginNoMS = null;
				Date endNoMS = null;
				try {
					// Formatting and reparsing at hour precision drops minutes and seconds, so the
					// walk starts on an hour boundary: a span from 08:32:20 to 10:05 visits the
					// 08, 09 and 10 hour directories.
					beginNoMS = fYYYYMMDDHH.parse(fYYYYMMDDHH.format(timeBegin));
					endNoMS = fYYYYMMDDHH.parse(fYYYYMMDDHH.format(timeEnd));
				} catch (ParseException e) {
					printFailure(statusStream, "server parse date error ");
					return null;
				}

				Date date = new Date(beginNoMS.getTime());
				int hours = 0;
				while (date.getTime() <= endNoMS.getTime()) {
					// The counter restarts for each span and machine, so the cap limits one span,
					// not the whole query.
					if (++hours > 24 * 365) {
						printFailure(statusStream, "can't query more than one year " + mrPath);
						return null;
					}
					String day = fYYYYMMDD.format(date);
					String hour = fHH.format(date);

					// A null or empty lacci list means every cell: lac and ci directories are
					// discovered by listing the hour directory.
					if (queryCondition.lacci == null || queryCondition.lacci.length == 0) {
						File hourDir = new File(machinedir[m].getPath() + File.separator + day
								+ File.separator + hour);
						if (!hourDir.isDirectory()) {
							// The date must advance here because continue skips the increment at
							// the bottom of the loop; without it the loop never ends.
							date.setTime(date.getTime() + 3600 * 1000);
							continue;
						}
						File[] lacDir = hourDir.listFiles();
						for (int l = 0; l < lacDir.length; l++) {
							if (!lacDir[l].isDirectory()) {
								continue;
							}
							File[] ciDir = lacDir[l].listFiles();
							for (int c = 0; c < ciDir.length; c++) {
								if (!ciDir[c].isDirectory()) {
									continue;
								}
								CellDirInfo info = new CellDirInfo();
								// Directory names must parse as integers; a non-numeric lac or ci
								// name throws NumberFormatException out of Query.
								info.nLac = Integer.parseInt(lacDir[l].getName());
								info.nCI = Integer.parseInt(ciDir[c].getName());
								// This is the same Date object the loop mutates; it is safe only
								// because doOneQuery consumes info before the hour advances.
								info.timeHour = date;
								info.dir = ciDir[c].getPath();
								// Style compares the unrounded span bounds with this hour's start,
								// deciding which time conditions the cell query needs.
								info.style = getTimeStyle(timeBegin, timeEnd, date);
								common.queryLogger.debug("dir:" + info.dir);
								doOneQuery(info, timeBegin, timeEnd, queryCondition.strCond,
										queryCondition.maxCount, statusStream, bQueryCount,
										cellCountMap, ret);
							}
						}

					} else {
						for (int lc : queryCondition.lacci) {// for every lac,
																// ci
																// combination
							int lac = (lc >> 16) & 0x0000FFFF;
							int ci = (lc) & 0x0000FFFF;

							String cidir = machinedir[m].getPath() + File.separator + day
									+ File.separator
									+ hour + File.separator + lac + File.separator + ci;
							File fcheck = new File(cidir);
							// A requested cell with no directory in this hour is skipped silently.
							if (fcheck.isDirectory()) {
								CellDirInfo info = new CellDirInfo();
								info.nLac = lac;
								info.nCI = ci;
								info.timeHour = date;
								info.dir = cidir;
								info.style = getTimeStyle(timeBegin, timeEnd, date);
								common.queryLogger.debug("dir:" + info.dir);

								doOneQuery(info, timeBegin, timeEnd, queryCondition.strCond,
										queryCondition.maxCount, statusStream, bQueryCount,
										cellCountMap,
										ret);
							}
						}
					}

					date.setTime(date.getTime() + 3600 * 1000);
				} // for every hour in the span

			} // for every timespan
		}
		if (bQueryCount) {
			for (Integer lacci_id : cellCountMap.keySet()) {
				// Unpacks the key with the same 16-bit layout doOneQuery used to build it.
				String s = ((lacci_id >> 16) & 0x0000FFFF) + "," + (lacci_id & 0x0000FFFF) + ","
						+ cellCountMap.get(lacci_id);
				ret.add(s);
			}
		}
		return ret;
	}

	public void doOneQuery(CellDirInfo info, Date timeBegin, Date timeEnd,
			String conditions, int maxCount,
			PrintWriter statusStream, boolean bQueryCount,
			HashMap<Integer, Integer> cellCountMap, Vector<String> ret) {

		if (info == null) {
			return;
		}

		File file = new File(info.dir);
		if (!file.isDirectory()) {
			return;
		}

		if (bQueryCount) {
			// Same packing as queryCondition.lacci, so Query can unpack the key into lac and ci.
			int nlacci = (info.nLac << 16) | info.nCI;
			int nMrCount = this.getCellMRCount(info, timeBegin, timeEnd, conditions, maxCount,
					statusStream);
			Integer oldValue = cellCountMap.get(nlacci);
			if (oldValue == null) {
				cellCountMap.put(nlacci, nMrCount);
			} else {
				cellCountMap.put(nlacci, oldValue + nMrCount);
			}
		} else {
			// A false result, from reaching maxCount or finding nothing, ends only this cell;
			// Query keeps scanning later cells.
			if (!getCellMR(ret, info, timeBegin, timeEnd, conditions, maxCount, statusStream)) {
				return;
			}
		}

	}

	public final int getBetweenTime(Date dA, Date dB)
	{
		// Whole hours between the two dates, truncated before the absolute value: a gap of 1h59m
		// gives 1.
		int result = (int) Math.abs((dA.getTime() - dB.getTime()) / 3600000);
		return result;
	}

	// 返回这一个cell文件夹内容的MR总数,有初步的条件过滤功能
	private int getCellMRCount(CellDirInfo info, Date timeBegin, Date timeEnd, String conditions,
			int maxCount, PrintWriter statusStream) {
		// Any exception here yields a count of 0 for the cell instead of failing the query.
		try {

			TreeSet<Integer> pos_result = null;

			// For a whole hour with no filter, the count comes from the file size: a file of
			// 10*MR_LENGTH bytes holds 10 records.
			if (info.style == CellDirInfo.TIME_STYLE.ALL
					&& (conditions == null || conditions.equals(""))) { // 直接读取mr.dat

				File f = new File(info.dir + File.separator + "mr.dat");
				if (f.isFile()) {
					return (int) (f.length() / MR.MR_LENGTH);
				} else {
					return 0;
				}

			} else { // 查询索引来确定只读取一部分

				File indexfile = new File(info.dir + File.separator + "mr.writing");
				// mr.writing marks a cell still being written, so it counts as empty rather than
				// reading inconsistent data.
				if (indexfile.isFile()) { // 如果正在写入的过程发生不一致
					return 0;
				}

				// Locking on the class, not the instance, keeps queries in different instances
				// from building the same index at once; an existing .idx file is taken to mean the
				// build finished.
				synchronized (MRQueryTool.class) { // 并发查询时只由一个查询建立索引
					indexfile = new File(info.dir + File.separator + "MR_path_balance" + ".idx"); // 检查索引是否完整
					if (!indexfile.isFile()) { // 不完整
						printStatus(statusStream, "building index");
						BuildIndex(info.dir, info.timeHour);
						printStatus(statusStream, "building ok");
					}
				}

				Vector<Condition> vc = new Vector<Condition>();
				addTimeCondition(vc, info.style, timeBegin, timeEnd);

				// The first condition seeds pos_result with a copy, and each later one narrows it
				// by intersection.
				for (Condition cond : vc) 			//逐一进行条件查询
				{
					Indexer index = new Indexer(cond.colid);
					TreeSet<Integer> one_index_pos = new TreeSet<Integer>();
					index.ReadFromFile(info.dir, cond.value, cond.comp, one_index_pos);
					if (pos_result == null) {
						pos_result = new TreeSet<Integer>(one_index_pos);
					} else {
						pos_result.retainAll(one_index_pos);
					}
				}
				
				// No time condition or no matching position means nothing in this cell qualifies.
				if( pos_result == null || pos_result.size() == 0)
				{
					return 0;
				}
				else
				{
					try {
						// doConditionQuery narrows pos_result in place, so its size afterwards is
						// the filtered count.
						if(!doConditionQuery(conditions, pos_result,  info))
							return 0;
					} catch (Exception e)
					{
						common.queryLogger.debug("doConditionQuery> query failed.");
						return 0;
					}
					
					return pos_result.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	
	/**
	 * Evaluates the filter expression against this cell's indexes and intersects pos_result with
	 * the outcome in place. It returns true with no change for null or empty conditions, and false
	 * if parsing or an index read fails.
	 */
	public boolean doConditionQuery(String conditions, TreeSet<Integer> pos_result, CellDirInfo info)
	{
		boolean bResult = true;
		
		 // Field names in expressions are matched in lower case; an unknown name maps to a null
		 // column.
		 HashMap<String, MR_INDEX> mapNametoIndex = new HashMap<String,MR_INDEX>();
		 mapNametoIndex.put("rxlev_up_pc",MR_INDEX.MR_rxlev_sub_up);
		 mapNametoIndex.put("rxlev_down_pc",MR_INDEX.MR_rxlev_sub_down);
		 mapNametoIndex.put("rxqual_sub_up",MR_INDEX.MR_rxqual_sub_up);
		 mapNametoIndex.put("rxqual_sub_down",MR_INDEX.MR_rxqual_sub_down);
		 mapNametoIndex.put("bts_power",MR_INDEX.MR_power_level);
		 mapNametoIndex.put("ms_power",MR_INDEX.MR_ms_power_level);
		 mapNametoIndex.put("timing_advance",MR_INDEX.MR_ta);
		 mapNametoIndex.put("path_balance",MR_INDEX.MR_path_balance);
		 
		if ( !(conditions == null || conditions.equals("")))
		{
			  ExpressionParser expParser  = new ExpressionParser();
			  expParser.strRawExpression = conditions;
			  bResult = expParser.convertToRPN();
			  if(!bResult)
			  {
				  common.queryLogger.debug("RPN: parse failed.");
				  return false;
			  }
			  String sourceStr = expParser.getRPN();
			  
			  common.queryLogger.debug("RPN: " + sourceStr);

			  // getRPN yields comma-separated tokens in name, value, operator order, for example
			  // "ms_power,5,>=,timing_advance,3,<=,&&".
			  String[] sourceFields = sourceStr.split(",");			  
			  
			  // evaluate the RPN expression; operands are names/values, results are position sets
			  Stack stack = new Stack();
			  for(int i=0;i<sourceFields.length;i++)
			  {
				 String tmpStrField = sourceFields[i];
				 if(tmpStrField.equals("")||tmpStrField==null)
				 {
					 continue;
				 }
				 
				 // Names and numbers are pushed as strings, so the stack mixes strings and
				 // position sets.
				 if(!ExpressionParser.isOperator(tmpStrField) && !ExpressionParser.isLogicOperator(tmpStrField))
				 {
					 stack.push(tmpStrField);
				 }
				 else if(ExpressionParser.isOperator(tmpStrField) && !ExpressionParser.isLogicOperator(tmpStrField))
				 {
					 // A comparison pops the value first, then the field name, and replaces both
					 // with the positions that index returns.
					 if( (stack.size()) >= 2)
					 {
						Condition cond = new Condition();
						 
						cond.comp = tmpStrField;
						// The value must be an integer; NumberFormatException reaches the callers,
						// which treat it as a failed query.
						cond.value = Integer.parseInt((String) stack.pop());
						cond.colid = mapNametoIndex.get(((String)stack.pop()).toLowerCase());	//convert it to ALL_LOWER_CASE
							
						Indexer index = new Indexer(cond.colid);
						TreeSet<Integer> one_index_pos = new TreeSet<Integer>();
						bResult = index.ReadFromFile(info.dir, cond.value, cond.comp, one_index_pos);
						
						if(!bResult)		//index lookup failed, return false;
						{
							 return false;
						}
						
						stack.push(one_index_pos);
					 }
				 }
				 else if(!ExpressionParser.isOperator(tmpStrField) && ExpressionParser.isLogicOperator(tmpStrField))
				 {
					 										
					 // A logical operator combines the two topmost sets: && intersects them, ||
					 // unions them into the left set, which is pushed back.
					 TreeSet<Integer> robject = (TreeSet<Integer>) stack.pop();
					 TreeSet<Integer> lobject = (TreeSet<Integer>) stack.pop();	
					 
					 if(tmpStrField.equals("&&"))
					 {
						 lobject.retainAll(robject);
					 }
					 else if(tmpStrField.equals("||"))
					 {
						 lobject.addAll(robject);
					 }	

					 stack.push(lobject);
				 }
				 
	 		 }
			  // The last set left on top is the whole expression's result; with the example above
			  // it holds positions meeting both comparisons.
			  pos_result.retainAll( (TreeSet<Integer>)stack.pop());			  
			return bResult;											 																	
		} 
		else
		{
			return true;
		}
	}

	/*****
	 * BuildIndex - 读取mr.dat,为各列建立索引文件
	 */
	private static void BuildIndex(String path, Date hourDate) {
		// Reads mr.dat record by record, decodes each to a semicolon-separated string, and feeds
		// selected integer fields plus the record time to one Indexer per MR_INDEX column, then
		// writes them all. If the file cannot be opened, nothing is written.
		HashMap<MR_INDEX, Indexer> indexs = new HashMap<MR_INDEX, Indexer>();
		String mrname = path + File.separator + "mr.dat";
		MR mr = new MR();
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(mrname));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {

			indexs = new HashMap<MR_INDEX, Indexer>();
			// Every MR_INDEX constant gets an indexer, so the PutIndex loop below finds one for
			// each column.
			for (MR_INDEX enindex : MR_INDEX.values()) {
				Indexer index = new Indexer(enindex);
				indexs.put(enindex, index);
			}

			int pos = 0;// file offset just past the current record
			while (-1 != f.read(mr.getBuffer())) {
				String s = mr.getMR(hourDate);
				String[] fields = s.split(";");
				HashMap<MR_INDEX, Integer> mapIndexValue = new HashMap<MR_INDEX, Integer>();
				// Field positions follow the string layout MR.getMR produces; field 1 is the
				// timestamp parsed below.
				mapIndexValue.put(MR_INDEX.MR_rxlev_sub_up, Integer.parseInt(fields[9]));
				mapIndexValue.put(MR_INDEX.MR_rxlev_sub_down, Integer.parseInt(fields[17]));
				mapIndexValue.put(MR_INDEX.MR_rxqual_sub_up, Integer.parseInt(fields[11]));
				mapIndexValue.put(MR_INDEX.MR_rxqual_sub_down, Integer.parseInt(fields[20]));
				mapIndexValue.put(MR_INDEX.MR_power_level, Integer.parseInt(fields[12]));
				mapIndexValue.put(MR_INDEX.MR_ms_power_level, Integer.parseInt(fields[13]));
				mapIndexValue.put(MR_INDEX.MR_ta, Integer.parseInt(fields[14]));
				mapIndexValue.put(MR_INDEX.MR_path_balance, Integer.parseInt(fields[21]));

				SimpleDateFormat mrformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date mrdate = null;
				try {
					mrdate = mrformat.parse(fields[1]);
				} catch (Exception e) {
					// A record with a bad timestamp is skipped, but pos still advances so later
					// offsets stay aligned with the file.
					e.printStackTrace();
					pos += MR.MR_LENGTH;
					continue;
				}
				// Incremented before PutIndex, so stored positions are end offsets: the first
				// record is stored as MR_LENGTH, and readers seek back pos - MR_LENGTH.
				pos += MR.MR_LENGTH;
				// Seconds since the epoch, matching the values addTimeCondition builds by dividing
				// milliseconds by 1000.
				mapIndexValue.put(MR_INDEX.MR_time, (int) (mrdate.getTime() / 1000));

				for (MR_INDEX enindex : MR_INDEX.values()) {
					Integer value = mapIndexValue.get(enindex);
					Indexer index = indexs.get(enindex);
					index.PutIndex(value, pos);
				}

			}

			// Files are written only after the whole scan; an exception during the scan skips
			// writing, so a later query retries the build.
			for (Indexer index : indexs.values()) {
				index.WriteToFile(path);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/***************************************************************************
	 * getCellMR - 读取这一个cell文件夹内的MR到ret中,有初步的条件过滤功能
	 * 
	 * ret : 存放结果的容器 info: 该cell的路径等信息(包含了时间的正确范围信息) timeBegin,timeEnd
	 * : 时间的原始范围 直接读取时如果结果数达到maxCount就会提前结束(返回false)
	 * 
	 */
	private boolean getCellMR(Vector<String> ret,
			CellDirInfo info, Date timeBegin, Date timeEnd,
			String conditions, int maxCount, PrintWriter statusStream) {

		// Reports how many results are gathered so far before each cell.
		printStatus(statusStream, "found " + ret.size() + ", searching " + info.dir);

		TreeSet<Integer> pos_result = null;
		boolean bResult = true;
		// A whole hour with no filter streams the entire file; false means maxCount was reached.
		if (info.style == CellDirInfo.TIME_STYLE.ALL
				&& (conditions == null || conditions.equals(""))) { // 直接读取mr.dat

			return readMR(info.dir + File.separator + "mr.dat", info.timeHour, ret, maxCount);

		} else { // 查询索引来确定只读取一部分

			File indexfile = new File(info.dir + File.separator + "mr.writing");
			// A cell still being written contributes nothing.
			if (indexfile.isFile()) { // 如果正在写入的过程发生不一致
				return false;
			}

			synchronized (MRQueryTool.class) { // 并发查询时只由一个查询建立索引
				// This index file's presence decides whether the cell needs an index build.
				indexfile = new File(info.dir + File.separator + "MR_ms_power_level" + ".idx");
				if (!indexfile.isFile()) { // 不完整
					printStatus(statusStream, "building index");
					BuildIndex(info.dir, info.timeHour);
					printStatus(statusStream, "building ok");
				}
			}

			Vector<Condition> vc = new Vector<Condition>();
			addTimeCondition(vc, info.style, timeBegin, timeEnd);

			for (Condition cond : vc) {
				Indexer index = new Indexer(cond.colid);
				TreeSet<Integer> one_index_pos = new TreeSet<Integer>();
				index.ReadFromFile(info.dir, cond.value, cond.comp, one_index_pos);
				if (pos_result == null) {
					pos_result = new TreeSet<Integer>(one_index_pos);
				} else {
					pos_result.retainAll(one_index_pos);
				}
			}
			
			// No positions left means nothing to read for this cell.
			if( pos_result == null || pos_result.size() == 0)
			{
				return false;
			}
			else
			{
				try {
					if(!doConditionQuery(conditions, pos_result,  info))
						return false;
				} catch (Exception e)
				{
					common.queryLogger.debug("doConditionQuery> query failed.");
					return false;
				}
				
					// Reads only the records whose end offsets passed every time and expression
					// filter.
					bResult = readMR(info.dir + File.separator + "mr.dat", info.timeHour, ret, maxCount, pos_result);
				}
		}
		return true;
	}

	/******
	 * readMR - 读取全部文件
	 */
	private boolean readMR(String filename, Date hourDate, Vector<String> ret, int maxCount) {

		// An unopenable file counts as an empty cell, so true lets the scan go on.
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filename));
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		try {

			while (-1 != f.read(mr.getBuffer())) {
				// The check runs after the next record is read: with maxCount 100, the 101st read
				// stops the scan, leaving exactly 100 results and returning false.
				if (ret.size() >= maxCount) { // 数据太多,提前结束
					return false;
				}
				// Record times are decoded relative to the hour directory's date.
				String s = mr.getMR(hourDate);

				ret.add(s);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;

	}

	/******
	 * readMR - 读取部分文件
	 */
	private boolean readMR(String filename, Date hourDate, Vector<String> ret, int maxCount,
			TreeSet<Integer> pos_result) {

		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(filename, "r");
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		try {

			// TreeSet iterates in ascending order, so seeks move forward through the file.
			for (int pos : pos_result) {
				if (ret.size() >= maxCount) { // 数据太多,提前结束
					return false;
				}

				// Index positions are end offsets, so stepping back one record length reaches its
				// start.
				f.seek(pos - MR.MR_LENGTH);
				if (-1 != f.read(mr.getBuffer())) {
					String s = mr.getMR(hourDate);
					ret.add(s);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/***
	 * addTimeCondition - 确定查询的时间范围
	 */
	private void addTimeCondition(Vector<Condition> vc, CellDirInfo.TIME_STYLE style,
			Date timeBegin, Date timeEnd) {

		// Time bounds are in seconds: MID_PART adds both bounds, PREV_PART only the end, NEXT_PART
		// only the begin, and ALL a >=0 bound that lets the time index return every position with
		// a non-negative time.
		if (style == CellDirInfo.TIME_STYLE.MID_PART) {
			Condition cond = new Condition();
			cond.colid = MR_INDEX.MR_time;
			cond.comp = ">=";
			cond.value = (int) (timeBegin.getTime() / 1000);
			vc.add(cond);

			cond = new Condition();
			cond.colid = MR_INDEX.MR_time;
			cond.comp = "<=";
			cond.value = (int) (timeEnd.getTime() / 1000);
			vc.add(cond);

		} else if (style == CellDirInfo.TIME_STYLE.PREV_PART) {
			Condition cond = new Condition();
			cond.colid = MR_INDEX.MR_time;
			cond.comp = "<=";
			cond.value = (int) (timeEnd.getTime() / 1000);
			vc.add(cond);
		} else if (style == CellDirInfo.TIME_STYLE.NEXT_PART) {
			Condition cond = new Condition();
			cond.colid = MR_INDEX.MR_time;
			cond.comp = ">=";
			cond.value = (int) (timeBegin.getTime() / 1000);
			vc.add(cond);
		} else if (style == CellDirInfo.TIME_STYLE.ALL) {
			Condition cond = new Condition();
			cond.colid = MR_INDEX.MR_time;
			cond.comp = ">=";
			cond.value = 0;
			vc.add(cond);
		}
	}

	/**
	 * Span 08:32–10:05 gives NEXT_PART for the 08:00 hour, ALL for 09:00 and PREV_PART for 10:00,
	 * since 10:05 lies under an hour past it. Span 08:32–08:50 gives MID_PART, because its end
	 * falls within the hour starting before the begin.
	 */
	private CellDirInfo.TIME_STYLE getTimeStyle(Date timeBegin, Date timeEnd, Date date) {
		if (date.getTime() < timeBegin.getTime()) { // 最简单的情况,最左边的那小时文件
			if ((timeEnd.getTime() - (date.getTime())) < 3600 * 1000) {
				return CellDirInfo.TIME_STYLE.MID_PART; // 如果终止点和当前的date在同一个小时内,使用之间那一部分
			} else {
				return CellDirInfo.TIME_STYLE.NEXT_PART; // 不同小时,只考虑起点即可
			}
		} else if (timeEnd.getTime() == timeBegin.getTime() && timeBegin.getTime() == date.getTime()) { // 刚好是极端的同一点
			return CellDirInfo.TIME_STYLE.ALL; // 特殊处理,需要考虑整个hour
		} else { // 一般情况的右边的hour
			if ((timeEnd.getTime() - (date.getTime())) < 3600 * 1000) {
				return CellDirInfo.TIME_STYLE.PREV_PART; // 同一个小时只考虑右边界
			} else { // 不同小时,都没有显式条件可以利用,整个hour的mr扫一遍
				return CellDirInfo.TIME_STYLE.ALL;
			}
		}
	}

	/**
	 * Prints the whole-hour gap between two fixed timestamps; if parsing fails, both stay null.
	 */
	public static void main(String[] args) {

		MRQueryTool qtool = new MRQueryTool();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dA = null, dB = null;
		try {
			dA = sdf.parse("2009-05-01 08:32:20");
			dB = sdf.parse("2009-05-02 18:23:10");
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		System.out.println(qtool.getBetweenTime(dA, dB));
	}
}
