/*
 * Holds one page of comment results: a list of CommentInfoDTO items plus bravoTotal and
 * commentTotal, kept as separate Integer fields that nothing here checks against the list's size.
 */
package cn.obrotec.sa.dto.lead;

import java.util.List;

public class CommentPage {
    private Integer bravoTotal;
    private Integer commentTotal;
    private List<CommentInfoDTO> data;

    public Integer getBravoTotal() {
        return bravoTotal;
    }

    public void setBravoTotal(Integer bravoTotal) {
        this.bravoTotal = bravoTotal;
    }

    public Integer getCommentTotal() {
        return commentTotal;
    }

    public void setCommentTotal(Integer commentTotal) {
        this.commentTotal = commentTotal;
    }

    public List<CommentInfoDTO> getData() {
        return data;
    }

    /**
     * The list reference is stored and returned as is.
     */
    public void setData(List<CommentInfoDTO> data) {
        this.data = data;
    }
}
