package cn.melmera.mrfile.write;

import java.io.PrintStream;
import java.util.logging.Logger;

/**
 * MR存储相关全局静态变量
 */
public class Consts {
	/**
	 * MR_INDEX MR_time 抽样时间
	 * MR_rxlev_sub_up 上行主集电平
	 * MR_rxlev_sub_down 下行主集电平
	 * MR_rxqual_sub_up 上行主集质量
	 * MR_rxqual_sub_down 下行主集质量
	 * MR_power_level 功率等级
	 * MR_ms_power_level MS功率等级
	 */
	public enum MR_INDEX {
		/**
		 * These names double as index file names (name + ".idx") and as the header text in those
		 * files, so renaming a constant changes which file is read.
		 */
		MR_time,MR_rxlev_sub_up, MR_rxlev_sub_down, MR_rxqual_sub_up, MR_rxqual_sub_down, MR_power_level, MR_ms_power_level,MR_ta,MR_path_balance
	}
	
	//====+调试用,记录日志时用来替代logger
	public static Logger log = null;
	//=== 调试用,输出MR相关信息 ---
	public static PrintStream mrlog = null;

	/**
	 * 测试主方法
	 * @param args
	 */
	public static void main(String[] args) {
		MR_INDEX mri=MR_INDEX.MR_time;	
		System.out.print(mri);
	}
}
