/*
 * Logs timing and JVM memory figures to a debug log output named DSEXCEL. logDSStartTime should
 * run first, because it stores the start time in one static field shared by all callers and
 * registers the output that the log methods write to. getJVMMemoryInfo supplies the memory text
 * that logInfo and logTotalInfo append.
 */
package com.ixrotor.utils;

import com.ixrotor.common.log.GEZLoggerManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PerformanceTestUtil {
	
	/**
	 * Stays 0 until logDSStartTime runs, and each later call resets it for every caller.
	 */
	public static long excelDsStartTime;
	private static final String DS_EXCEL_LOG_NAME = "DSEXCEL";
	
	public static void logDSStartTime(){
		excelDsStartTime = System.currentTimeMillis();
		try {
			GEZLoggerManager.addLogOutput(DS_EXCEL_LOG_NAME, "", DS_EXCEL_LOG_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public static String getJVMMemoryInfo(){  
        

    	// Locale.ROOT keeps "." as the decimal separator, so Double.parseDouble can read the
    	// formatted text back. The round trip rounds each value to three decimals.
    	DecimalFormat myformat=new DecimalFormat("#.000", DecimalFormatSymbols.getInstance(Locale.ROOT)); 
        
        double maxMemory =  Runtime.getRuntime().maxMemory()/1024.0/1024.0;
        maxMemory = Double.parseDouble(myformat.format(maxMemory));
        
        // Holds the heap in use, allocated minus free, in MiB.
        double totalMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024.0/1024.0;
        totalMemory = Double.parseDouble(myformat.format(totalMemory));
        // Headroom up to the maximum heap, for example 1024.000 − 300.500 = 723.5.
        double userMemory = maxMemory - totalMemory;
        userMemory = Double.parseDouble(myformat.format(userMemory));
        String jvmMemoryInfo = "虚拟机内存总量："+maxMemory+"M，已使用内"+"存："+totalMemory+"M，空闲内存："+userMemory+"M";
        
        return jvmMemoryInfo;
        
        
    }  
    
    public static String getDSTotalTime(){
    	String totalTime = "生成Excel数据集共用时："+(System.currentTimeMillis() - excelDsStartTime)+"毫秒";
    	return totalTime;
    }
    
    /**
     * The caller measures methodTime; this method only adds the memory text.
     */
    public static void logInfo(long methodTime,String logInfo){
    	String info = logInfo+"用时："+methodTime+"毫秒   "+getJVMMemoryInfo();
    	GEZLoggerManager.log(DS_EXCEL_LOG_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, info);
    }
    
    
    public static void logTotalInfo(){
    	String info = getDSTotalTime()+"   "+getJVMMemoryInfo();
    	GEZLoggerManager.log(DS_EXCEL_LOG_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, info);
    }
    
    public static void logNormalInfo(String info){
    	GEZLoggerManager.log(DS_EXCEL_LOG_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, info);
    }
}
