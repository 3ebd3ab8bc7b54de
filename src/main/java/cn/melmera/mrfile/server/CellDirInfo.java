/*
 * Plain holder pairing two int identifiers with a directory, an hour timestamp and a coverage
 * style.
 */
package cn.melmera.mrfile.server;

import java.util.Date;

/**
 * 存储指定小区数据的目录信息：目录名称、该目录内数据的时间范围
 */
class CellDirInfo {

    int nLac;
    int nCI;
    String dir;            // 所在目录
    TIME_STYLE style;      // 目录内数据覆盖的时间段
    Date timeHour;

    public enum TIME_STYLE {
        ALL, PREV_PART, NEXT_PART, MID_PART
    };

}
