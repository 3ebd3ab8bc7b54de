/*
 * Holds process-wide settings as static fields and loads them from mrserver.conf in the working
 * directory. Call init before reading the fields; until then they keep their defaults
 * (MAX_QUERY_COUNT 5, the rest null or zero). init also creates the log directory and configures
 * log4j, returning false on any failure.
 */
package cn.melmera.mrfile;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 存储服务器所需的通用信息：如全局变量、公共函数
 */
public final class common {

    public static String mrpath;
    public static int nPort;
    public static int nKeepDays;       // MR日志文件的保留天数
    public static String logpath;
    public static int MAX_QUERY_COUNT = 5;  // 一次查询获取的最大数量
    public static Logger queryLogger = Logger.getLogger("query");
    

    /**
     * 功 能：初始化-配置信息-mrserver.conf内容
     *
     * @return boolean
     */
    public static boolean init() {

        // 读入配置文件内容
        Properties prop = new Properties();
        File propfile = new File(".".concat(File.separator).concat(
                "mrserver.conf"));
        try {
            FileInputStream fis = new FileInputStream(propfile);
            prop.load(fis);
            fis.close();
            mrpath = prop.getProperty("mrpath");
            // Integer.parseInt throws on a missing or non-numeric value, so an absent port,
            // keepdays or MAX_QUERY_COUNT key sends init to the catch and makes it return false.
            nPort = Integer.parseInt(prop.getProperty("port"));
            nKeepDays = Integer.parseInt(prop.getProperty("keepdays"));
            logpath = prop.getProperty("logpath");
            MAX_QUERY_COUNT=Integer.parseInt(prop.getProperty("MAX_QUERY_COUNT"));
            
            // The log directory is made before log4j is configured, so it exists by the time
            // logging is set up.
            File dirlog=new File(logpath);
            if(dirlog.isDirectory()==false)
            {
            	dirlog.mkdir();
            }
            PropertyConfigurator.configure("./log4j.properties");
            return true;
        } catch (Exception e) {
            System.out.println("Config file init failed. Cause:"
                    + e.getMessage());
            return false;
        }
    }

    public static void main(String[] args) {
    }

}
