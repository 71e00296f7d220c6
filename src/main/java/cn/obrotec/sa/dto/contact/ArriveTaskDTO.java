package cn.obrotec.sa.dto.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dto.lead.CustomerDTO;

import java.util.Date;

/**
 * Server-side shop-visit task payload, turned into a local ArriveTask owned by the logged-in user.
 */
public class ArriveTaskDTO {
    private String id;
    private CustomerDTO customer;
    private Date scheduleDate;
    private Integer historyCount;

    /**
     * The customer must not be null; it is dereferenced without a check.
     */
    public ArriveTask toArriveTask() {
        ArriveTask arriveTask = new ArriveTask();
        // 缓存CustomerId
        arriveTask.setCustomer(customer.toCustomer());
        arriveTask.setRemoteCustomerId(customer.getId());
        arriveTask.setHistoryCount(historyCount);
        arriveTask.setId(id);
        arriveTask.setScheduleDate(scheduleDate);
        arriveTask.setUser(App.getCurrentUser()); // 绑定当前登录用户
        return arriveTask;
    }

    public CustomerDTO getCustomer() {
        return customer;
    }
}
