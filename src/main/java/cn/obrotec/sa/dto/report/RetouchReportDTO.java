/*
 * Holds three retouch report values, a not-count and a not-rate as Float and a plan count as
 * Integer, behind plain getters and setters.
 */
package cn.obrotec.sa.dto.report;

public class RetouchReportDTO {
    /**
     * Stored as Float, unlike retouchPlanCount, which is Integer.
     */
    private Float retouchNotCount;
    private Float retouchNotRate;
    private Integer retouchPlanCount;

    public Float getRetouchNotCount() {
        return retouchNotCount;
    }

    public void setRetouchNotCount(Float retouchNotCount) {
        this.retouchNotCount = retouchNotCount;
    }

    public Float getRetouchNotRate() {
        return retouchNotRate;
    }

    public void setRetouchNotRate(Float retouchNotRate) {
        this.retouchNotRate = retouchNotRate;
    }

    public Integer getRetouchPlanCount() {
        return retouchPlanCount;
    }

    public void setRetouchPlanCount(Integer retouchPlanCount) {
        this.retouchPlanCount = retouchPlanCount;
    }
}
