package cn.obrotec.sa.dto.base;

import cn.obrotec.sa.dao.TrackStatus;

/**
 * One track status of the dictionary; the name stands in for a missing id.
 */
public class TrackStatusDTO {
    private String _id;
    private String name;

    public TrackStatus toTrackStatus() {
        TrackStatus trackStatus = new TrackStatus();
        trackStatus.setId(_id == null ? name : _id);
        trackStatus.setName(name);
        return trackStatus;
    }
}
