package cn.obrotec.sa.dto.base;

import cn.obrotec.sa.dao.LoseReason;

/**
 * One lose reason of the dictionary; the name stands in for a missing id.
 */
public class LoseReasonDTO {
    private String _id;
    private String name;

    public LoseReason toLoseReason() {
        LoseReason loseReason = new LoseReason();
        loseReason.setId(_id == null ? name : _id);
        loseReason.setName(name);
        return loseReason;
    }
}
