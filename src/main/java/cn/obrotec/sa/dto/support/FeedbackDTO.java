/*
 * Holds one feedback message: text content, time, icon, image URL, a type string and the isOpinion
 * flag. Content has a getter only; the other fields have getters and setters.
 */
package cn.obrotec.sa.dto.support;

import java.util.Date;

/**
 * One feedback message, text or image; isOpinion marks the user's own messages.
 */
public class FeedbackDTO {
    private String content;
    private Date createdOn;
    private String icon;
    private String image;
    /**
     * Boolean, so it may be null as well as true or false.
     */
    private Boolean isOpinion;
    /**
     * Free text, not checked against any set of values here.
     */
    private String type;

    public String getContent() {
        return content;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean getIsOpinion() {
        return isOpinion;
    }

    public void setIsOpinion(Boolean isOpinion) {
        this.isOpinion = isOpinion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
