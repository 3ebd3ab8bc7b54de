/*
 * Serves three requests over a root directory, looking one level down into its subdirectories:
 * getLog collects timestamped lines within a time window, listLogFile lists log file names, and
 * deleteLogFile removes one file. A log file qualifies when its name is 24 characters long and
 * contains mrlog.txt. A bad root path is reported as a failure= line on the caller's PrintWriter
 * and yields null.
 */
package cn.melmera.mrfile.server;

import cn.melmera.mrfile.write.Consts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * 存储服务器-MR日志工具类：按时间查询日志、列出日志文件、删除日志文件
 */
public class MRLogTool {

    /**
     * 功 能：回馈失败原因
     *
     * @param pw 输出流
     * @param s 失败原因
     */
    private static void printFailure(PrintWriter pw, String s) {
        // The status line is flushed at once, so the client sees it before the caller gets null.
        pw.print("failure= " + s + "\n");
        pw.flush();
        Consts.log.warning(new Date() + "failure =" + s);
    }

    public static Vector<String> getLog(String mrPath, int timeFrom, int timeTo, int maxCount, PrintWriter statusStream) {
    	// Times arrive in seconds; the long literal 1000l makes the product long, so 2000000000
    	// seconds becomes 2000000000000 ms without int overflow.
    	long tFrom = timeFrom * 1000l;
        long tTo = timeTo * 1000l;
    	Vector<String> ret = new Vector<String> ();
        File file = new File(mrPath);
        if (!file.isDirectory()) {
            printFailure(statusStream, "server path error" + mrPath + " ");
            return null;
        } 
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd-HHmmss");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File[] machinedir = file.listFiles();
        for (int m = 0; m < machinedir.length; m++) {
        	if (machinedir[m].isDirectory()) {
        		File[] loglist = machinedir[m].listFiles();
        		for (int i = 0; i < loglist.length; i++) {
        			if (loglist[i].isFile()&&(-1!=loglist[i].getName().indexOf("mrlog.txt")) && 24 == loglist[i].getName().length()) {
        				Date timeFromFile = null;
        				try {
							// parse(String) reads only the leading yyyyMMdd-HHmmss of the name as
							// the file's start time and ignores the trailing text.
							timeFromFile = format1.parse(loglist[i].getName());
						} catch (ParseException e) {
							Consts.log.warning(loglist[i].getName() + "不是mrlog文件");
							continue;
						}
        				// The last-modified time stands in as the file's end time.
        				Date timeToFile = new Date(loglist[i].lastModified());
        				// 文件的起始时间或最后修改时间落在查询范围内
        				if ((tFrom <= timeFromFile.getTime() && tTo >= timeFromFile.getTime())
        						|| (tFrom <= timeToFile.getTime() && tTo >= timeToFile.getTime())) {
        					// try-with-resources closes the reader. An error stops only this file,
        					// and the lines already collected are kept.
        					try (BufferedReader bf = new BufferedReader(new FileReader(loglist[i]))) {
								String s;
								while ((s = bf.readLine()) != null) {
									// 只保留查询时间范围内的日志行
									Date d = format2.parse(s, new ParsePosition(0));
									if (d == null || d.getTime() < tFrom || d.getTime() > tTo)
										continue;
									// Once maxCount lines are held, this file stops being read.
									// Later files still open but break at their first in-range
									// line, so the result never exceeds maxCount.
									if (ret.size() >= maxCount)
										break;
									else 
										ret.add(s);
								}
							} catch (Exception e) {
								Consts.log.warning(e.getMessage());
							}
        				}
        				
        			}
        		}
        	}
        }
    	// When nothing matches, the result is an empty Vector, not null.
    	return ret;
    }

    public static Vector<String> listLogFile(String mrPath, PrintWriter statusStream) {
    	Vector<String> ret = new Vector<String> ();
        File file = new File(mrPath);
        if (!file.isDirectory()) {
            printFailure(statusStream, "server path error" + mrPath + " ");
            return null;
        } 
        File[] machinedir = file.listFiles();
        for (int m = 0; m < machinedir.length; m++) {
        	if (machinedir[m].isDirectory()) {
        		File[] loglist = machinedir[m].listFiles();
        		for (int i = 0; i < loglist.length; i++) {
        			if (loglist[i].isFile()&&(-1!=loglist[i].getName().indexOf("mrlog.txt")) && 24 == loglist[i].getName().length()) {
        					// Entries are relative to mrPath, as subdirectory plus name, which is
        					// the form deleteLogFile takes.
        					ret.add(machinedir[m].getName() + File.separator + loglist[i].getName());
        			}
        		}
        	}
        }
    	return ret;
    }
    
	public static void deleteLogFile(String mrPath, String fileName, PrintWriter pw) {
		File file = new File(mrPath + File.separator + fileName);
		try {
			// Canonical paths resolve .. and links, so a name like ../x lands outside the base and
			// is refused. The appended separator stops a sibling such as base2 from passing the
			// prefix test.
			String basePath = new File(mrPath).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				Consts.log.warning(new Date() + "failure =" + "invalid log file name " + fileName);
				return;
			}
		} catch (IOException e) {
			Consts.log.warning(e.getMessage());
			return;
		}
		file.delete();
	}
}
