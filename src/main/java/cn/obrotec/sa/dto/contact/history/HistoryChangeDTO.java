/*
 * Carries eight nullable values for one contact-history change through plain getters and setters:
 * lost, deal and willingness flags, a lose reason, a deal type and price, an expiry date and a
 * track status. Nothing here checks, converts or links the values to each other.
 */
package cn.obrotec.sa.dto.contact.history;

import java.util.Date;

public class HistoryChangeDTO {
    /**
     * Boolean wrappers rather than primitives, so each flag can also be null, meaning unset, and
     * its getter then returns null.
     */
    private Boolean isLost;
    private String loseReason;
    private Boolean isDeal;
    private String dealType;
    /**
     * The price is kept as text; nothing here parses or validates it.
     */
    private String dealPrice;
    /**
     * The setter stores the Date reference as given, so later changes to that Date object show
     * through the getter.
     */
    private Date expireOn;
    private Boolean isWillingDeal;
    private String trackStatus;

    public Boolean getIsLost() {
        return isLost;
    }

    public void setIsLost(Boolean isLost) {
        this.isLost = isLost;
    }

    public String getLoseReason() {
        return loseReason;
    }

    public void setLoseReason(String loseReason) {
        this.loseReason = loseReason;
    }

    public Boolean getIsDeal() {
        return isDeal;
    }

    public void setIsDeal(Boolean isDeal) {
        this.isDeal = isDeal;
    }

    public String getDealType() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType = dealType;
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(String dealPrice) {
        this.dealPrice = dealPrice;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public Boolean getIsWillingDeal() {
        return isWillingDeal;
    }

    public void setIsWillingDeal(Boolean isWillingDeal) {
        this.isWillingDeal = isWillingDeal;
    }

    public String getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(String trackStatus) {
        this.trackStatus = trackStatus;
    }
}
