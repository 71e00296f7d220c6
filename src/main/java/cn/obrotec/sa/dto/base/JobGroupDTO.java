package cn.obrotec.sa.dto.base;

import cn.obrotec.sa.dao.JobGroup;

/**
 * One job group of the dictionary; the name stands in for a missing id.
 */
public class JobGroupDTO {
    private String _id;
    private String name;

    public String getName() {
        return name;
    }

    public JobGroup toJobGroup() {
        JobGroup jobGroup = new JobGroup();
        jobGroup.setId(_id == null ? name : _id);
        jobGroup.setName(name);
        return jobGroup;
    }
}
