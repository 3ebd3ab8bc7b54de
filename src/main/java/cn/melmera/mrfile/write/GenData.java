/*
 * Feeds a semicolon-separated log file into MRWriter as one hour batch. It reads the storage root
 * from mrserver.conf, calls Init, and takes the batch hour from the first line. Each remaining
 * line then goes to WriteMR, and CommitHourBatch is called at the end. Init must succeed before
 * BeginHourBatch, and BeginHourBatch must run before any WriteMR, because the writer's paths
 * depend on the top path and the batch date.
 */
package cn.melmera.mrfile.write;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 *生成试验数据Test数据,原根据MR原始文件 ,来生产模拟数据
 */
public class GenData {

    public static void main(String[] arg) {
        MRWriter writer = new MRWriter();
        if (arg.length == 0) {
            System.out.println("需要指定输入的log文件，java cn.melmera.mrfile.write.GenData 文件名");
            return;
        }
        //加载配置文件
        Properties prop = new Properties();
        // The config file is resolved against the working directory, so the program has to be
        // started from the folder that holds mrserver.conf.
        File propfile = new File("." + File.separator + "mrserver.conf");
        try {
            FileInputStream fis = new FileInputStream(propfile);
            prop.load(fis);
            fis.close();
            String mrpath = prop.getProperty("mrpath");
            // Server number 2 is fixed here, so all output lands under mrpath/2.
            if (!writer.Init(2, mrpath)) {
                System.out.println("初始化MR存储目录失败：" + mrpath);
                return;
            }
            System.out.println("初始化MR存储目录成功," + mrpath);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        System.out.println("Begin" + new Date());

        try {
            FileReader f = new FileReader(arg[0]);
            BufferedReader bf = new BufferedReader(f);
            //读入第一行,获取开始时间
            String line = bf.readLine();
            // The first line only provides the batch hour from field 1 and is not written as a
            // record. With pattern "yyyy-MM-dd HH", parsing reads only the date and hour, so a
            // value such as "2009-04-22 09:15:00" gives 09:00.
            String[] linebuf = line.split(";");
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH");
            Date filefirstdate;
            
            filefirstdate = format1.parse(linebuf[1]);
            
             System.out.println("Begin hour batch " + filefirstdate);
            //开始 HourBatch
            writer.BeginHourBatch(filefirstdate);
            int nCount = 0;
            // ready() is used to detect the end of the file, so the loop stops once the reader
            // reports no buffered or available input.
            while (bf.ready()) {
                String line1 = bf.readLine();
                if (line1.length() > 200) {
                    System.out.println("lenth>200 = " + line1.length());
                }
                String[] linebuf1 = line1.split(";");
                // WriteMR returns false on bad input, but the result is ignored here, so a
                // rejected line is skipped silently.
                writer.WriteMR(linebuf1, line1);
                nCount++;
                if (nCount % 10000 == 0) {
                    System.out.println("已处理" + nCount);
                    // The garbage collector is requested every 10000 lines, at the same point the
                    // progress count is printed.
                    System.gc();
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
