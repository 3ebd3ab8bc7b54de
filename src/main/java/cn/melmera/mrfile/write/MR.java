/*
 * Packs one semicolon-separated MR line into a fixed 58-byte big-endian record and unpacks it
 * again. setMR stores the numeric fields plus the second within the hour. getMR rebuilds the time
 * by adding that second to the hour the caller passes. Both work on the array that getBuffer
 * returns.
 */
package cn.melmera.mrfile.write;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 单条MR记录,定长58字节:
 * 字段0(32位) 小时内秒数(16位) LAC(16位) CI(16位) 字段4-27(各16位有符号)
 */
public class MR {
	/** 记录长度 */
	public static final int MR_LENGTH = 58;
	/** 一行MR的字段数 */
	private static final int FIELD_COUNT = 28;

	private byte[] m_buffer = new byte[MR_LENGTH];
	private ByteBuffer m_data = ByteBuffer.wrap(m_buffer);
	private SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** 记录本身的缓冲区,读写mr.dat用 */
	public byte[] getBuffer() {
		return m_buffer;
	}

	/**
	 * 把一行MR(按;分隔的字段)打包到缓冲区
	 * 
	 * @param fields
	 *            分隔的字段
	 * @param mrdate
	 *            字段1解析出的MR时间
	 * @return 字段不足或不是数字时返回false
	 */
	public boolean setMR(String[] fields, Date mrdate) {
		if (fields.length < FIELD_COUNT) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(mrdate);
		try {
			m_data.putInt(0, Integer.parseInt(fields[0]));
			// Only minute and second are kept, so 09:15:30 becomes 15*60+30 = 930, and the largest
			// value is 3599.
			m_data.putShort(4, (short) (cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)));
			// 40120 does not fit a signed short and is stored as a negative value; getMR masks it
			// with 0xffff to print 40120 again.
			m_data.putShort(6, (short) Integer.parseInt(fields[2]));
			m_data.putShort(8, (short) Integer.parseInt(fields[3]));
			for (int i = 4; i < FIELD_COUNT; i++) {
				// Field i sits at offset 2*i+2, so fields 4 to 27 fill bytes 10 to 57.
				m_data.putShort(2 * i + 2, Short.parseShort(fields[i]));
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * 把缓冲区还原为一行MR
	 * 
	 * @param hourDate
	 *            记录所在目录的小时
	 * @return 按;分隔的MR
	 */
	public String getMR(Date hourDate) {
		StringBuilder sb = new StringBuilder();
		sb.append(m_data.getInt(0)).append(';');
		sb.append(m_format.format(new Date(hourDate.getTime() + (m_data.getShort(4) & 0xffff) * 1000L))).append(';');
		sb.append(m_data.getShort(6) & 0xffff).append(';');
		sb.append(m_data.getShort(8) & 0xffff);
		for (int i = 4; i < FIELD_COUNT; i++) {
			sb.append(';').append(m_data.getShort(2 * i + 2));
		}
		return sb.toString();
	}
}
