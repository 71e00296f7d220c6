package cn.obrotec.sa.remote;

import java.util.List;

/**
 * One page of a list and the count of all items (JSON keys data and totalCount).
 */
public class Page<T> {
    private List<T> data;
    private long totalCount;

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setTotal(long total) {
        this.totalCount = total;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
