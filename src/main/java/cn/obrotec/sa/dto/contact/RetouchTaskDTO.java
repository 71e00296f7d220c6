package cn.obrotec.sa.dto.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.dto.lead.CustomerDTO;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Date;

/**
 * Holds a retouch task as received in a payload and converts it into the local RetouchTask entity.
 * toRetouchTask converts the nested customer, keeps that customer's remote id beside it, copies
 * the scheduling fields, stores the task config array as one JSON array string and binds the task
 * to the user currently logged in. A customer must be present, because it is dereferenced with no
 * null check.
 */
public class RetouchTaskDTO {
    private String id;
    private CustomerDTO customer;
    /**
     * A boxed Integer, so an absent count stays null and is passed through as null.
     */
    private Integer historyCount;
    private Date scheduleDate;
    private String reason;
    private String status;
    private String source;
    /**
     * A primitive int, so an absent index becomes 0.
     */
    private int taskIndex;
    private String[] taskConfig;

    public RetouchTask toRetouchTask() {
        RetouchTask retouchTask = new RetouchTask();
        // 缓存CustomerId
        retouchTask.setCustomer(this.getCustomer().toCustomer());

        // The customer's remote id is stored separately, beside the converted customer.
        retouchTask.setRemoteCustomerId(this.getCustomer().getId());

        retouchTask.setHistoryCount(this.getHistoryCount());
        // The payload id is used as the task's id directly, not as a remote id.
        retouchTask.setId(this.getId());
        retouchTask.setReason(this.getReason());
        retouchTask.setScheduleDate(this.getScheduleDate());
        retouchTask.setSource(this.getSource());
        retouchTask.setStatus(this.getStatus());
        retouchTask.setTaskIndex(this.getTaskIndex());

        // Config {"a","b"} becomes the text ["a","b"]; a null or empty array leaves the task
        // config unset.
        if (this.getTaskConfig() != null && this.getTaskConfig().length > 0) {
            JsonArray array = new JsonArray();
            for (String config : this.getTaskConfig()) {
                array.add(new JsonPrimitive(config));
            }
            retouchTask.setTaskConfig(array.toString());
        }

        // The payload has no user field, so the owner is read from App at the moment of
        // conversion.
        retouchTask.setUser(App.getCurrentUser()); // 绑定当前登录用户
        return retouchTask;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(Integer historyCount) {
        this.historyCount = historyCount;
    }

    public CustomerDTO getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerDTO customer) {
        this.customer = customer;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String[] getTaskConfig() {
        return taskConfig;
    }

    public void setTaskConfig(String[] taskConfig) {
        this.taskConfig = taskConfig;
    }

    public int getTaskIndex() {
        return taskIndex;
    }

    public void setTaskIndex(int taskIndex) {
        this.taskIndex = taskIndex;
    }
}
