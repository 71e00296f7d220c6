package cn.obrotec.sa.dao;

/**
 * Entity for one track status of the dictionary; mapped to table TRACK_STATUS.
 */
public class TrackStatus {

    private String id;
    private String name;

    public TrackStatus() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
