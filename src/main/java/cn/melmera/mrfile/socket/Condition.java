/*
 * Plain holder pairing a comparison string and an integer value with a Consts.MR_INDEX entry.
 */
package cn.melmera.mrfile.socket;

import cn.melmera.mrfile.write.Consts;

public class Condition {
	public String comp;
	public int value;
	public Consts.MR_INDEX colid;
}
