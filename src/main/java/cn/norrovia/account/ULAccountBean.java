/*
 * One queued row of statistics data: the table's autoincrement id, used for deleting up to it, and
 * the stored text.
 */
package cn.norrovia.account;

/**
 * 统计数据队列中的一行
 */
public class ULAccountBean {

    private final long id;
    private final String upData;

    public ULAccountBean(long id, String upData) {
        this.id = id;
        this.upData = upData;
    }

    public long getId() {
        return id;
    }

    public String getUpData() {
        return upData;
    }
}
