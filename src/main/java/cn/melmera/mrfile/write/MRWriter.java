/*
 * Sorts MR records into per-cell files, one directory for each LAC and CI under the current hour
 * batch, and appends each record's bytes to mr.dat there. BeginHourBatch sets the hour that all
 * paths are built from. WriteMR opens or reuses a buffered stream for each cell, and
 * CommitHourBatch closes every stream, deletes the mr.writing markers and forgets the open files.
 * Every million records, files that have not been written since the previous sweep are closed to
 * limit open handles, and they are reopened in append mode when needed. DeleteHistMR removes day
 * directories older than a given day unless they hold a snapshot marker.
 */
package cn.melmera.mrfile.write;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * MR列表按每个小时写,存储结构: MR存储目录/MR服务器编号/yyyy-MM-dd/HH/LAC/CI/mr.dat
 * 写mr.dat期间,在同目录下放置 mr.writing 标志文件,提交批量时删除
 */
public class MRWriter {
	// 缓冲写文件结构
	class WriterFile {
		/**
		 * dir is the cell directory. f and writer are null after a periodic close, and nPos is
		 * never updated here. lastupdate and lastcheck are compared to decide whether the file was
		 * idle between two sweeps.
		 */
		String dir;
		FileOutputStream f = null;
		public BufferedOutputStream writer = null;
		public int nPos = 0;
		Date lastupdate = new Date();
		Date lastcheck = new Date();

	};

	/** LAC-CI 到写入文件的映射 */
	protected HashMap<Integer, WriterFile> m_mapLACCItoFile = new HashMap<Integer, WriterFile>();

	MR mr = new MR();

	/**MR 存储主目录名*/
	protected String m_strTopPath; 
	/**当前批量时间 */
	protected Date m_curBatchDate;
	/** 批量普通计数器 */
	protected int m_nCounterCurBatch = 0;
	/** 总计数器,用于定期关闭文件写入写 */
	protected long m_nCounterTotal = 0;
	/** MR服务器编号 */
	int nMachineNo = 0;

	/**
	 * 初始化,建立MRWriter相关路径文件
	 * 
	 * @param nMachineNo
	 *            MR服务器编号
	 * @param strMRPath
	 *            MR的输出主目录 存储结构: 存储目录/MR服务器编号/yyyy-mm-dd/HH/LAC/CI/mr.dat文件
	 * @return
	 */
	public boolean Init(int nMachineNo, String strMRPath) {
		this.nMachineNo = nMachineNo;
		// 建立目录
		m_strTopPath = strMRPath + File.separator + nMachineNo;

		File dirFile = new File(m_strTopPath);
		// An existing directory is accepted as it is, so Init can be run again on the same root.
		if (!dirFile.exists() && !dirFile.mkdirs()) {
			System.out.println("创建目录失败:" + m_strTopPath);
			return false;
		}

		// The debug log is shared through Consts, so only the first Init in the process creates
		// it. Later writers, including those with other server numbers, write to that same file.
		if (Consts.mrlog == null) {
			try {
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
				Consts.mrlog = new PrintStream(new File(m_strTopPath + File.separator + format.format(date) + "mrlog.txt"));
			} catch (Exception e) {
				System.out.println("创建Log失败:" + m_strTopPath);
			}
		}
		m_nCounterCurBatch = 0;
		m_nCounterTotal = 0;
		return true;
	}

	/** 关闭MRWriter */
	public void Close() {
		CommitHourBatch();
	}

	/**
	 * 开始每次时间批量读写,更新批量时间
	 * 
	 * @param date
	 *            批量时间
	 * @return
	 */
	public boolean BeginHourBatch(Date date) {
		// Only the date and counter are reset here, and streams left open from a previous batch
		// stay in the map. That is why CommitHourBatch has to come before the next BeginHourBatch.
		m_curBatchDate = date;
		m_nCounterCurBatch = 0;
		// log
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH ");
		String message = format.format(date) + "'s MR records begin write";
		WriteMrLog(message);
		return true;
	}

	/**
	 * 写MR日志
	 * 
	 * @param message
	 */
	private void WriteMrLog(String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Consts.mrlog.println(time + "," + nMachineNo + "," + message);
		Consts.mrlog.flush();
	}

	/**
	 * 写入单条MR
	 * 
	 * @param fields
	 *            分隔的字段
	 * @param strmr
	 *            MR格式(UMR格式)
	 * @return
	 */
	public boolean WriteMR(String[] fields, String strmr) {
		// fields[2] and fields[3] must be integers. A NumberFormatException is not caught here and
		// goes to the caller.
		int lac = Integer.parseInt(fields[2]);
		int ci = Integer.parseInt(fields[3]);
		// 解析MR的时间 2009-4-22 09:00:02
		SimpleDateFormat mrformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date mrdate = null;
		try {
			mrdate = mrformat.parse(fields[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// LacCi MR文件是否打开
		String dir = getMRpath(lac, ci);
		// LAC is shifted into the upper bits and CI fills the lower 16. For example, LAC 1 and CI
		// 2 give 65538. Keys stay distinct while CI is between 0 and 65535.
		int nlacci = (lac << 16) | ci;
		/* 利用LAC-CI,查找MR文件是否打开 */
		WriterFile file = m_mapLACCItoFile.get(nlacci);
		// A null f means the sweep below closed this cell's file. The same WriterFile is reused
		// and mr.dat is reopened with append = true, so earlier records are kept.
		if (file == null || file.f == null) {
			// 若是空文件或关闭,则新建文件写入mr.dat
			File dirFile = new File(dir);
			if (!dirFile.exists() && !dirFile.mkdirs()) {
				System.out.println("创建目录失败:" + dir);
				return false;
			}
			// 打开新建文件
			try {
				if (file == null) {
					file = new WriterFile();
				}
				file.dir = dir;
				file.f = new FileOutputStream(dir + File.separator + "mr.dat", true);
				file.writer = new BufferedOutputStream(file.f);
				// writing block
				FileOutputStream fwriting = new FileOutputStream(dir + File.separator + "mr.writing");
				String strWritingBlock = "Writing";
				fwriting.write(strWritingBlock.getBytes());
				fwriting.close();
				m_mapLACCItoFile.put(nlacci, file);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		try {
			// set key properties
			if (!mr.setMR(fields, mrdate)){
				return false;
			}
			file.lastupdate = new Date();
			file.writer.write(mr.getBuffer());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		m_nCounterCurBatch++;
		m_nCounterTotal++;

		// The sweep runs when the running total reaches 9999, 1009999, 2009999 and so on, once per
		// million records.
		if (9999 == m_nCounterTotal % 1000000) // 定期把文件关闭，否则操作系统受不了
		{
			Iterator<Integer> iter = m_mapLACCItoFile.keySet().iterator();
			while (iter.hasNext()) {
				int nlacci2 = iter.next();
				WriterFile wf = m_mapLACCItoFile.get(nlacci2);
				// A file is closed only if it got no writes since the previous sweep set
				// lastcheck. Its map entry is kept so the next write to it can reopen it.
				if (wf.lastupdate.before(wf.lastcheck)) {
					try {
						if (wf.writer != null) {
							wf.writer.close();
							wf.f.close();
							wf.writer = null;
							wf.f = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("Close MR" + wf.dir);
				}
				wf.lastcheck = new Date();
			}
			return true;
		}

		return true;
	}

	/**
	 * 根据LAC CI返回mr.dat文件夹
	 * 
	 * @param lac
	 * @param ci
	 * @return
	 */
	protected String getMRpath(int lac, int ci) {
		// The directory comes from the batch date, not from the record's own time, so a record
		// parsed as a different hour is still stored under the current batch hour.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat hourformat = new SimpleDateFormat("HH");
		String dir = new StringBuilder(String.valueOf(m_strTopPath)).append(File.separator).append(dateformat.format(m_curBatchDate)).append(File.separator)
				.append(hourformat.format(m_curBatchDate)).append(File.separator).append(lac).append(File.separator).append(ci).toString();
		return dir;
	}

	/**
	 * 提交每次小时批量读写,提交HourBatch
	 * @return
	 */
	public boolean CommitHourBatch() {
		// 本段时间内的MR,
		// 关闭全部本段时间内的文件
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH ");
		String message = format.format(m_curBatchDate) + "MR " + m_nCounterCurBatch + " records," + "begin build index";
		WriteMrLog(message);
		// Close failures are only printed, and the loop goes on to the next file. An IOException
		// skips that file's marker deletion.
		Iterator<WriterFile> iter = m_mapLACCItoFile.values().iterator();
		while (iter.hasNext()) {
			WriterFile file = iter.next();
			try {
				if (file.writer != null)
					file.writer.close();
				if (file.f != null)
					file.f.close();
				File fileToDelete = new File(file.dir + File.separator + "mr.writing");
				fileToDelete.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing the map makes the next batch open new files under its own hour directory.
		m_mapLACCItoFile.clear();

		message = format.format(m_curBatchDate) + "MR index building completed," + m_nCounterCurBatch + " records";
		WriteMrLog(message);

		System.gc();
		return true;
	}

	/**
	 * 根据时间删除历史纪录
	 * 
	 * @param date
	 * @return
	 */
	public boolean DeleteHistMR(Date date) {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
		boolean bOk = true;
		// "yyyy-MM-dd" names sort the same way as their dates, so "2009-04-21" compares less than
		// "2009-04-22" and is deleted, while the given day itself is kept.
		for (File dayDir : new File(m_strTopPath).listFiles()) {
			// yyyy-MM-dd 目录名按字符串比较即按日期比较
			if (dayDir.isDirectory() && dayDir.getName().compareTo(day) < 0) {
				bOk &= DeleteDir(dayDir);
			}
		}
		return bOk;
	}

	/**
	 * 删除目录及其内容,含快照标记(.snapshot)文件的小区目录及其上级目录保留
	 * 
	 * @param dir
	 * @return 有文件或目录删除失败时返回false
	 */
	private boolean DeleteDir(File dir) {
		File[] files = dir.listFiles();
		for (File f : files) {
			// A ".snapshot" file anywhere directly in this directory keeps the whole directory and
			// reports success.
			if (f.getName().endsWith(".snapshot")) {
				return true;
			}
		}
		boolean bOk = true;
		for (File f : files) {
			bOk &= f.isDirectory() ? DeleteDir(f) : f.delete();
		}
		// A directory that still has entries after deletion (for example a kept snapshot
		// subdirectory) is left in place without counting as a failure.
		return bOk && (dir.list().length > 0 || dir.delete());
	}

	// 测试函数
	public static void main(String[] argv) {
		MRWriter writer = new MRWriter();
		if (writer.Init(2, "D:\\abc"))
			System.out.println("初始化MR存储目录成功");

		System.out.println("Begin" + new Date());

		try {
			FileReader f = new FileReader("D:\\数据文件\\MR数据\\2015_20000015_20090422091500.txt");
			BufferedReader bf = new BufferedReader(f);
			/** 2009-4-22 9:0:0 */
			String datestr = "2009-4-22 9:0:0";

			SimpleDateFormat mrformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date mrdate = null;
			try {
				mrdate = mrformat.parse(datestr);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			writer.BeginHourBatch(mrdate);
			int nCount = 0;
			while (bf.ready()) {
				String line = bf.readLine();
				String[] linebuf = line.split(";");
				writer.WriteMR(linebuf, line);
				nCount++;
				if (nCount % 1000 == 0) {
					System.out.println(nCount);
				}
			}
			System.out.println("Commiting" + new Date());
			writer.CommitHourBatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Ok" + new Date());
	}
}
