package cn.obrotec.sa.dao;

/**
 * Entity for one lose reason of the dictionary; mapped to table LOSE_REASON.
 */
public class LoseReason {

    private String id;
    private String name;

    public LoseReason() {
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
