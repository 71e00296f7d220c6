package cn.obrotec.sa.dto.lead;

import java.util.Date;

/**
 * One comment a superior left on a contact history.
 */
public class CommentDTO {
    private String comment;
    private Date createdOn;
    private String icon;

    public String getComment() {
        return comment;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getIcon() {
        return icon;
    }
}
