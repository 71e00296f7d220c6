/*
 * Holds four customer report figures: two Integer counts for the consultant, by month and for
 * today, and two Float shop averages for the same two periods. The underscore names carry into the
 * accessor names, and each value may be null.
 */
package cn.obrotec.sa.dto.report;

public class CustomerReportDTO {
    private Integer consultant_month;
    private Integer consultant_today;
    /**
     * Averages are Float while counts are Integer; nothing here computes, rounds or checks them.
     */
    private Float shop_average_month;
    private Float shop_average_today;

    public Float getShop_average_month() {
        return shop_average_month;
    }

    public void setShop_average_month(Float shop_average_month) {
        this.shop_average_month = shop_average_month;
    }

    public Float getShop_average_today() {
        return shop_average_today;
    }

    public void setShop_average_today(Float shop_average_today) {
        this.shop_average_today = shop_average_today;
    }

    public Integer getConsultant_month() {
        return consultant_month;
    }

    public void setConsultant_month(Integer consultant_month) {
        this.consultant_month = consultant_month;
    }

    public Integer getConsultant_today() {
        return consultant_today;
    }

    public void setConsultant_today(Integer consultant_today) {
        this.consultant_today = consultant_today;
    }
}
