/*
 * Holds one time window as start and end Dates built from millisecond values.
 */
package cn.melmera.mrfile.socket;

import java.util.Date;

public class TimeSpan{
 public  Date FromTime;
 public  Date EndTime;
 
 public TimeSpan(long timeFrom,long timeEnd)
 {
	 FromTime=new Date(timeFrom);
	 EndTime=new Date(timeEnd);
 }
}
