/*
 * Builds an index in memory that maps each integer key to the record positions that hold it, then
 * stores it in one binary file named after the indexed field. The file has a 32-byte header, a
 * sorted table of 12-byte entries (key, byte offset into the position area, position count), and
 * then all positions grouped by key. ReadFromFile scans the table, keeps the entries that match a
 * comparison, and reads their positions into a sorted set. A flag at byte 20 is 0 while the file
 * is being written and 1 once writing has finished, and reads are refused while it is 0.
 */
package cn.melmera.mrfile.write;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * MR索引器,使用HashMap,本类实现索引的读写
 */
public class Indexer {

    protected String m_strFileName;
    protected Consts.MR_INDEX m_indexType;
    /**
     * Positions for each key are kept in the order PutIndex added them, and duplicates are kept.
     */
    protected HashMap<Integer, Vector<Integer>> m_mapKeytoPosList = new HashMap<Integer, Vector<Integer>>();

    /**
     * 构造函数,指定索引字段名
     * @param indexType
     */
    public Indexer(Consts.MR_INDEX indexType) {
        m_strFileName = indexType.toString() + ".idx";
        m_indexType = indexType;
    }

    /**
     * 添加索引,先加入HashMap中
     * @param nKey
     * @param nPos
     */
    public void PutIndex(int nKey, int nPos) {
        Integer key = new Integer(nKey);
        //根据键获得相应的值
        Vector<Integer> posVector = m_mapKeytoPosList.get(key);
        if (posVector == null) {
            posVector = new Vector<Integer>();
            m_mapKeytoPosList.put(key, posVector);
        }
        posVector.add(new Integer(nPos));
    }

    /**
     * 把索引写入指定目录下的文件
     * @param strPath
     * @return
     */
    public boolean WriteToFile(String strPath) {
        try {
            RandomAccessFile file = new RandomAccessFile(strPath + File.separator + m_strFileName, "rw");

            // Every MR_INDEX name is at most 18 characters, so the name fits before the seek to
            // byte 20.
            file.writeBytes(m_indexType.toString());	//索引名称
            file.seek(20);	//20 file header length
            file.writeInt(0);	//file open flag 20
            file.writeInt(-1);	//point to detail block data over  24
            file.writeInt(m_mapKeytoPosList.size());	//key count   28
            //对键进行排序,方便查询
            Vector<Integer> tosortKey = new Vector<Integer>(m_mapKeytoPosList.keySet());
            java.util.Collections.sort(tosortKey);

            // offset is in bytes from the start of the position area. For example, keys 3 (2
            // positions) and 7 (5 positions) get offsets 0 and 8.
            int offset = 0;
            for (Integer key : tosortKey) {
                file.writeInt(key);
                file.writeInt(offset);
                file.writeInt(m_mapKeytoPosList.get(key).size());
                offset += m_mapKeytoPosList.get(key).size() * 4;
            }
            // Positions must be written in the same sorted key order as the table so that each
            // stored offset points at its key's group.
            for (Integer key : tosortKey) {
                List<Integer> listPos = m_mapKeytoPosList.get(key);
                for (Integer pos : listPos) {
                    file.writeInt(pos);
                }
            }

            // The completion flag is set to 1 only after all data is written, so a run that fails
            // partway leaves 0 behind, and ReadFromFile rejects that file.
            file.seek(20);
            file.writeInt(1);

            file.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 用键和比较符来获取查询到的记录
     * @param strPath
     * @param value
     * @param op
     * @param posresult 查询相关的索引,但是一个索引里包括的是一条记录的位置,一个条件可能有多个索引,之后在整个记录进行查询 
     * @return
     */
    public boolean ReadFromFile(String strPath, int value, String op, TreeSet<Integer> posresult) {
        try {
            RandomAccessFile file = new RandomAccessFile(strPath + File.separator + m_strFileName, "r");
            file.seek(20);
            // Only the flag is checked, not the stored name or length. A missing file throws and
            // gives false through the outer catch.
            int nOk = file.readInt();
            if (nOk == 0) {
                file.close();
                System.out.println("Index file not closed," + strPath + File.separator + m_strFileName);
                return false;
            }
            try {
                file.seek(28);
                int nIndexCount = file.readInt();
                Vector<OffsetAndPos> indexPos = new Vector<OffsetAndPos>();
                for (int i = 0; i < nIndexCount; i++) {
                    int nKey = file.readInt();
                    OffsetAndPos offpos = new OffsetAndPos();
                    offpos.nOffset = file.readInt();
                    offpos.nPosCount = file.readInt();
                    // Because keys were written in sorted order, "=" can match at most one entry
                    // and can stop scanning. For any other operator every entry is checked. An
                    // operator that is not recognised matches nothing and still returns true with
                    // no positions added.
                    if (op.equals("=")) {
                        if (nKey == value) {
                            indexPos.add(offpos);
                            break;
                        }
                    } else if (op.equals(">")) {
                        if (nKey > value) {
                            indexPos.add(offpos);
                        }
                    } else if (op.equals("<")) {
                        if (nKey < value) {
                            indexPos.add(offpos);
                        }
                    } else if (op.equals(">=")) {
                        if (nKey >= value) {
                            indexPos.add(offpos);
                        }
                    } else if (op.equals("<=")) {
                        if (nKey <= value) {
                            indexPos.add(offpos);
                        }
                    } else if (op.equals("!=")) {
                        if (nKey != value) {
                            indexPos.add(offpos);
                        }
                    }
                }
                for (OffsetAndPos offpos : indexPos) {
                    // The position area starts after the 32-byte header plus 12 bytes per table
                    // entry. For example, with 2 keys and an offset of 8, the read starts at 32 +
                    // 24 + 8 = 64.
                    file.seek(32 + 12 * nIndexCount + offpos.nOffset);
                    for (int j = 0; j < offpos.nPosCount; j++) {
                        // posresult is a TreeSet, so positions that several matching keys share
                        // appear once and come out in ascending order.
                        posresult.add(new Integer(file.readInt()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                file.close();
                return false;
            }
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    class OffsetAndPos {
        /** 偏移量 */
        public int nOffset = 0;
        /** 位置数量 */
        public int nPosCount = 0;
    }

}
