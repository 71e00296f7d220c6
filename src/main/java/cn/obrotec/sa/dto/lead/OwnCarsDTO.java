/*
 * Holds one car a customer owns, as read from the server: its type as a string array, plate
 * number, previous and latest insurance expiry dates, latest insurer and price. It has only
 * getters.
 */
package cn.obrotec.sa.dto.lead;

import java.util.Date;

/**
 * One car a customer owns, with its insurance dates, insurer and price.
 */
public class OwnCarsDTO {
    private String[] carType;
    private String carNo;
    private Date preExpireOn;
    private Date latestExpireOn;
    private String latestBuyFrom;
    /**
     * Integer rather than int, so an absent price is null, not 0.
     */
    private Integer buyPrice;

    public String[] getCarType() {
        return carType;
    }

    public String getCarNo() {
        return carNo;
    }

    public Date getPreExpireOn() {
        return preExpireOn;
    }

    public Date getLatestExpireOn() {
        return latestExpireOn;
    }

    public String getLatestBuyFrom() {
        return latestBuyFrom;
    }

    public Integer getBuyPrice() {
        return buyPrice;
    }
}
