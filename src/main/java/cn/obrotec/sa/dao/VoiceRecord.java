/*
 * Holds one voice record keyed by its name, with an optional duration, play URL and two flags.
 * VoiceRecordDao stores the Integer as INTEGER and the Booleans as 0 or 1.
 */
package cn.obrotec.sa.dao;

/**
 * Entity for one call recording, keyed by its file name; mapped to table VOICE_RECORD.
 */
public class VoiceRecord {

    private String name;
    /**
     * Nullable; a null duration is stored as NULL.
     */
    private Integer duration;
    /**
     * Has three states: true, false, or null when no value was stored.
     */
    private Boolean isUploaded;
    private String playUrl;
    private Boolean isSync;

    public VoiceRecord() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Boolean getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(Boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public Boolean getIsSync() {
        return isSync;
    }

    public void setIsSync(Boolean isSync) {
        this.isSync = isSync;
    }

}
