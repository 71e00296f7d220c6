/*
 * Holds the four values of a voice record and turns them into a VoiceRecord entity through
 * toVoiceRecord; the other members are plain getters and setters.
 */
package cn.obrotec.sa.dto.contact.history;

import cn.obrotec.sa.dao.VoiceRecord;

public class VoiceRecordDTO {
    private Integer duration;
    private String name;
    private Boolean isUploaded;
    private String playurl;

    /**
     * Builds a new VoiceRecord each call, copying playurl into playUrl and passing nulls through
     * unchanged, and always sets isSync to true whatever the DTO holds.
     */
    public VoiceRecord toVoiceRecord() {
        VoiceRecord voiceRecord = new VoiceRecord();
        voiceRecord.setName(this.getName());
        voiceRecord.setDuration(this.getDuration());
        voiceRecord.setIsUploaded(this.getIsUploaded());
        voiceRecord.setPlayUrl(this.getPlayurl());
        voiceRecord.setIsSync(true);
        return voiceRecord;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(Boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public String getPlayurl() {
        return playurl;
    }

    public void setPlayurl(String playurl) {
        this.playurl = playurl;
    }
}
