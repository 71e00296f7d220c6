package cn.obrotec.sa.dto.lead;

import java.util.Date;
import java.util.List;

/**
 * A commented contact history: the customer, the history text and time, its comments and the
 * names of those who praised it.
 */
public class CommentInfoDTO {
    private String customerName;
    private String customerPhone;
    private String description;
    private Date contactOn;
    private List<CommentDTO> comment;
    private String[] bravo;

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getDescription() {
        return description;
    }

    public Date getContactOn() {
        return contactOn;
    }

    public List<CommentDTO> getComment() {
        return comment;
    }

    public String[] getBravo() {
        return bravo;
    }
}
