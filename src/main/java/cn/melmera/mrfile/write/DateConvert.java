/*
 * Converts a date and time given as two command-line arguments into seconds since the Unix epoch
 * and prints the result.
 */
package cn.melmera.mrfile.write;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 根据时间转换
 */
public class DateConvert {
    public static void main(String[] arg) {
        System.out.println("转换时间到从1970年1月1日0时的秒数,时间格式 yyyy-MM-dd HH:mm:ss");
        // The date and time are separate arguments because the space between them splits them, so
        // both are needed to rebuild the "yyyy-MM-dd HH:mm:ss" string.
        if (arg.length < 2) {
            System.out.println("请带上时间参数,格式yyyy-MM-dd HH:mm:ss");
            return;
        }
        //=== 时间处理
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format1.parse(arg[0] + " " + arg[1]);
            System.out.println(arg[0] + " " + arg[1] + " 距1970年1月1日0时秒数 = " + (date.getTime()) / 1000);
        } catch (Exception e) {
            System.out.println("发生错误，原因：" + e.getMessage());
        }
    }
}
