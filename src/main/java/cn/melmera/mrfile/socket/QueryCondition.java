/*
 * Parses an MR query, with '=' already turned into ',', into public fields: time windows, a record
 * limit, packed station ids and an optional condition string. parseQuery reads the fields strictly
 * in order with one index, checks each keyword ignoring case and each count against its range, and
 * returns an empty string on success or a message on the first error. Fields are filled as parsing
 * proceeds, so after an error some may already hold values.
 */
package cn.melmera.mrfile.socket;

import cn.melmera.mrfile.common;

public class QueryCondition{
  public  int QueryID;              //查询编号
  public  int TimeSpanCount;      //时间片个数
  public  TimeSpan[]TimeSpanArray;       //时间片数组
  public  int maxCount;           //返回记录最多条数
  public  int lacciCount;        //基站个数
  public  int[] lacci;             //基站信息
  public  int conditionCount;      //过滤条件个数
  public  String strCond;  //过滤条件字符串
 
public String parseQuery(String queryStr,boolean bQueryCount)
{
	String resultStr="";
	// Fewer than two fields is rejected before any index is read.
	String[]queryFields=queryStr.split(",");
	if(queryFields.length<2)
	{
		resultStr="query string error.";
		return resultStr;
	}
	

	int nCol=0;
	///querymr	
	///timeSpanCount=1(最小0,最大500)
	///{timeSpan=1575000=1575500}
	///maxCount=1000
	///lacciCount=3 (最小为1，最大为250)
	///lacci=40120=527640
	///lacci=40120=527640
	///lacci=40120=527640
	///conditionCount=2 (最小0，最大为30)
	///{
	///condition=json string
	///}
	//命令 时间片个数 时间片
	String curstr=queryFields[nCol++];
	// Field 0, the command, is skipped without a check.
	curstr=queryFields[nCol++];
	if(!curstr.equalsIgnoreCase("timeSpanCount"))
	{
		resultStr="must start with 'timeSpanCount'";
		return resultStr;
	}
    try{	
    	////////////
    	//时间片信息
    	////////////
    	curstr=queryFields[nCol++];
    	TimeSpanCount=Integer.parseInt(curstr);
    	if(TimeSpanCount<0||TimeSpanCount>500)
    	{
    		resultStr="timeSpanCount must between 0 and 500.";
    		return resultStr;
    	}
    	curstr=queryFields[nCol++];
    	// Only one "timeSpan" keyword is read; all 2×TimeSpanCount numbers follow it directly, and
    	// the keyword is still required when the count is 0.
    	if(!curstr.equalsIgnoreCase("timeSpan"))
    	{
    		resultStr="'timeSpan' must be after 'timeSpanCount'";
    		return resultStr;
    	}
    	TimeSpanArray=new TimeSpan[TimeSpanCount];
    	for(int i=0;i<TimeSpanCount;i++)
    	{
    		curstr=queryFields[nCol++];
    		// Times arrive in seconds and are stored in milliseconds; equal from and end values
    		// are accepted.
    		long timeFrom=1000L*Long.parseLong(curstr);
			curstr=queryFields[nCol++];
			long timeEnd=1000L*Long.parseLong(curstr);
			if(timeEnd<timeFrom)
			{
				resultStr="timeEnd must greater than or equal to timeEnd.";
 		    	return resultStr;
			}
			TimeSpan timeSpan=new TimeSpan(timeFrom,timeEnd);
			TimeSpanArray[i]=timeSpan;
    	}
    	//最大条数
    	if(!bQueryCount)
    	{
    	    curstr=queryFields[nCol++];
    	    if(!curstr.equalsIgnoreCase("maxCount"))
    	    {
    		    resultStr="'maxCount' must be after 'timeSpan'.";
    		    return resultStr;
    	    }
    	    curstr=queryFields[nCol++];
    	    maxCount=Integer.parseInt(curstr);
    	}
    	else
    	{
    	   if(curstr.equalsIgnoreCase("maxCount"))
   	       {
    	       	resultStr="'maxCount' not allo.";
    	       	return resultStr;
   	       }
       	   // Count queries read no maxCount field and use a fixed limit of 1000000.
       	   maxCount=1000000;
    	}
	 
    	////////////////
    	//基站信息
    	/////////////////
    	curstr=queryFields[nCol++];
    	if(!curstr.equalsIgnoreCase("lacciCount"))
    	{
    		resultStr="'lacciCount' must be after 'maxCount'";
    		return resultStr;
    	}
    	curstr=queryFields[nCol++];
    	lacciCount=Integer.parseInt(curstr);
    	// Accepted range is 1 to 250; zero stations is rejected.
    	if(lacciCount<=0||lacciCount>250)
    	{
    		resultStr="lacciCount must between 0 and 250.";
    		return resultStr;
    	}
    	curstr=queryFields[nCol++];
    	if(!curstr.equalsIgnoreCase("lacci"))
    	{
    		resultStr="'lacci=' must be after 'lacciCount'.";
    		return resultStr;
    	}
    	lacci=new int[lacciCount];
    	for(int j=0;j<lacciCount;j++)
    	{
    		curstr=queryFields[nCol++];
    		int lac=Integer.parseInt(curstr);
    		curstr=queryFields[nCol++];
    		int ci=Integer.parseInt(curstr);
    		// Packed as in makeSnapshot: lac in the upper 16 bits OR-ed with ci.
    		lacci[j]=(lac<<16|ci);
    	}
    	
    	////////////
    	//过滤条件
    	///////////
    	curstr=queryFields[nCol++];
    	if(!curstr.equalsIgnoreCase("conditionCount"))
    	{
    		resultStr="'conditionCount' must be after 'lacci'.";
    		return resultStr;
    	}
    	curstr=queryFields[nCol++];
    	conditionCount=Integer.parseInt(curstr);
    	if(conditionCount<0||conditionCount>30)
    	{
    		resultStr="conditionCount must between 0 and 30.";
    		return resultStr;
    	}
    	
    	// With a count of 0 no condition field is read and strCond keeps its previous value, null
    	// on a new object.
    	if(conditionCount>0)
    	{
    		curstr=queryFields[nCol++];
	    	if(!curstr.equalsIgnoreCase("condition"))
	    	{
	    		resultStr="'condition=' must be after 'conditionCount'.";
	    		return resultStr;
	    	}
	    	//keep the the left contents as json string or csv 
	    	strCond=queryFields[nCol];
	    	if(strCond.length()<2)
	    	{
	    		resultStr="condition field has some error.pls check it.";
	    		return resultStr;
	    	}
    	}
    }catch(Exception e){
    	// Number format errors and reads past the last field, such as a count larger than the
    	// fields present, all land here with one generic message.
    	resultStr="parse query string error.pls check it.";
    	common.queryLogger.error("QueryCondition > parse error. Cause:"+e.getMessage());
    	return resultStr;
    }
    
	return resultStr;
}
}
