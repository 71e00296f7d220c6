/*
 * Holds one contact history entry as received in a payload and turns it into the local History
 * entity. toHistory resolves the customer through CustomerService by remote id, converts the
 * nested user and voice record, copies the dates and task ids it has, and then works out the track
 * state in a fixed order in which later steps overwrite earlier ones. The nested changes object
 * drives the lost, deal and willing deal states. Every converted entry is marked as synced.
 */
package cn.obrotec.sa.dto.contact;

import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dto.base.UserDTO;
import cn.obrotec.sa.dto.contact.history.HistoryChangeDTO;
import cn.obrotec.sa.dto.contact.history.VoiceRecordDTO;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.StringUtil;

import java.util.Date;

public class HistoryDTO {
    private String id;
    private CustomerDTO customer;
    private UserDTO user;
    private VoiceRecordDTO voiceRecord;
    private String description;
    private String reason;
    private Date retouchOn;
    private Date shopVisitOn;
    private Date contactOn;
    private String retouchTaskId;
    private String shopVisitTaskId;
    private HistoryChangeDTO changes;
    private String consultant;
    private String trackState;

    /**
     * The track state can be set several times; later steps override earlier ones. The order is:
     * the payload trackState, then lost, deal, willing deal, and finally changes.trackStatus,
     * which wins over all of them.
     */
    public History toHistory() {
        History history = new History();
        // The payload id becomes the history's remote id, not its local id.
        history.setRemoteId(this.getId());

        if (getCustomer() != null) {
            // The customer is looked up among locally stored customers by the payload customer's
            // id rather than built from the payload.
            history.setCustomer(CustomerService.getInstance().getByRemoteIdOwn(this.getCustomer().getId()));
        }

        if (getUser() != null) {
            // The user goes through UserDTO.toUser, so profile name and phone win over the
            // top-level ones.
            history.setUser(this.getUser().toUser());
        }

        // A voice record whose name fails StringUtil.isNotEmpty is left out.
        if (getVoiceRecord() != null && StringUtil.isNotEmpty(this.getVoiceRecord().getName())) {
            history.setVoiceRecord(this.getVoiceRecord().toVoiceRecord());
        }

        // Description and reason are copied even when null, unlike the dates and task ids below.
        history.setDescription(this.getDescription());
        history.setReason(this.getReason());

        // Null dates and task ids are skipped, leaving History's own values in place.
        if (this.getRetouchOn() != null) {
            history.setRetouchOn(this.getRetouchOn());
        }

        if (this.getShopVisitOn() != null) {
            history.setShopVisitOn(this.getShopVisitOn());
        }


        if (this.getRetouchTaskId() != null) {
            history.setRetouchTaskId(this.getRetouchTaskId());
        }

        if (this.getShopVisitTaskId() != null) {
            // The shop visit task id is stored under the arrive task id field.
            history.setArriveTaskId(this.getShopVisitTaskId());
        }

        // An empty payload track state is skipped, so "" never overwrites the state.
        if (this.getTrackState() != null && !"".equals(this.getTrackState())) {
            history.setTrackState(this.getTrackState());
        }

        // contactOn is copied with no null check.
        history.setContactOn(this.getContactOn());

        // 设置其他修改的属性
        if (this.getChanges() != null) {
            // Only a lost flag that is true sets the state to "申请战败"; false or absent leaves it.
            if (Boolean.TRUE.equals(this.getChanges().getIsLost())) {
                // Since the check passed, this stores true.
                history.setIsLost(this.getChanges().getIsLost());
                history.setLoseReason(this.getChanges().getLoseReason());
                history.setTrackState("申请战败");
            }

            // As with the lost flag, only an isDeal that is true records the deal.
            if (Boolean.TRUE.equals(this.getChanges().getIsDeal())) {
                history.setDealType(this.getChanges().getDealType());

                // A non-numeric price such as "abc" makes parseDouble throw NumberFormatException,
                // which propagates out of toHistory.
                if (StringUtil.isNotEmpty(this.getChanges().getDealPrice())) {
                    // A price such as "1200.0" or "1200.5" is stored in whole yuan, 1200.
                    history.setDealPrice((int) Double.parseDouble(this.getChanges().getDealPrice()));
                } else {
                    // A missing or empty price is stored as 0.
                    history.setDealPrice(0);
                }

                history.setTrackState("已续保");
                // An expiry date is set only for deals.
                history.setExpireOn(this.getChanges().getExpireOn());
            }

            // If both isDeal and isWillingDeal are true, this step runs later, so the state ends
            // as "意向成交" rather than "已续保".
            if (Boolean.TRUE.equals(this.getChanges().getIsWillingDeal())) {
                history.setIsWillingDeal(this.getChanges().getIsWillingDeal());
                history.setTrackState("意向成交");
            }

            // Unlike the payload track state, an empty string here is not filtered and still
            // overrides every earlier state.
            if (this.getChanges().getTrackStatus() != null) {
                history.setTrackState(this.getChanges().getTrackStatus());
            }
        }


        // Every history produced here is flagged as synced, whatever the state of the input.
        history.setIsSync(true);
        return history;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CustomerDTO getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerDTO customer) {
        this.customer = customer;
    }

    public UserDTO getUser() {
        return user;
    }

    public void setUser(UserDTO user) {
        this.user = user;
    }

    public VoiceRecordDTO getVoiceRecord() {
        return voiceRecord;
    }

    public void setVoiceRecord(VoiceRecordDTO voiceRecord) {
        this.voiceRecord = voiceRecord;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getRetouchOn() {
        return retouchOn;
    }

    public void setRetouchOn(Date retouchOn) {
        this.retouchOn = retouchOn;
    }

    public Date getShopVisitOn() {
        return shopVisitOn;
    }

    public void setShopVisitOn(Date shopVisitOn) {
        this.shopVisitOn = shopVisitOn;
    }

    public Date getContactOn() {
        return contactOn;
    }

    public void setContactOn(Date contactOn) {
        this.contactOn = contactOn;
    }

    public String getRetouchTaskId() {
        return retouchTaskId;
    }

    public void setRetouchTaskId(String retouchTaskId) {
        this.retouchTaskId = retouchTaskId;
    }

    public String getShopVisitTaskId() {
        return shopVisitTaskId;
    }

    public void setShopVisitTaskId(String shopVisitTaskId) {
        this.shopVisitTaskId = shopVisitTaskId;
    }

    public HistoryChangeDTO getChanges() {
        return changes;
    }

    public void setChanges(HistoryChangeDTO changes) {
        this.changes = changes;
    }

    public String getConsultant() {
        return consultant;
    }

    public void setConsultant(String consultant) {
        this.consultant = consultant;
    }

    public String getTrackState() {
        return trackState;
    }

    public void setTrackState(String trackState) {
        this.trackState = trackState;
    }
}
