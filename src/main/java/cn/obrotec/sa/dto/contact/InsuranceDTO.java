/*
 * Holds an insurance policy record as received in a payload and copies it into the local Insurance
 * entity. Most fields map straight across under new names: id becomes the remote id, name and
 * phone become the customer's, buyFrom the insurance company, expireOn the insurance end date and
 * buyPrice the premium. The car type array is stored as one JSON array string.
 */
package cn.obrotec.sa.dto.contact;

import cn.obrotec.sa.dao.Insurance;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class InsuranceDTO {
    private String id;
    private String name;
    private String phone;
    /**
     * An id field for the consultant, copied unchanged through setConsultant_id.
     */
    private String consultant_id;
    private String consultant;
    private String carNo;
    private String[] carType;
    private String vinNumber;
    private String policyNo;
    private String buyFrom;
    /**
     * A primitive int, so a price absent from the payload stays 0 rather than null.
     */
    private int buyPrice;
    private Date expireOn;
    private Date createdOn;

    public Insurance toInsurance() {
        // A new Insurance is built on each call, and nothing is written back to this object.
        Insurance insurance = new Insurance();
        insurance.setRemoteId(this.getId());
        insurance.setCustomerName(this.getName());
        insurance.setCustomerPhone(this.getPhone());
        insurance.setConsultant_id(this.getConsultant_id());
        insurance.setConsultant(this.getConsultant());

        // Types {"SUV","Sedan"} become the text ["SUV","Sedan"]; a null or empty array leaves the
        // car type unset.
        if (this.getCarType() != null && this.getCarType().length > 0) {
            JsonArray array = new JsonArray();
            for (String type : this.getCarType()) {
                array.add(new JsonPrimitive(type));
            }
            insurance.setCarType(array.toString());
        }

        insurance.setCarNo(this.getCarNo());
        insurance.setVinNumber(this.getVinNumber());
        insurance.setPolicyNo(this.getPolicyNo());
        // The payload expiry date is stored as the insurance end date.
        insurance.setInsuranceEndOn(this.getExpireOn());
        insurance.setInsuranceCompany(this.getBuyFrom());
        // Concatenating with "" turns the int into text, so 3500 becomes "3500" and an unset price
        // becomes "0"; the premium is therefore never null.
        insurance.setPremium(this.getBuyPrice() + "");
        insurance.setCreatedOn(this.getCreatedOn());

        return insurance;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getConsultant_id() {
        return consultant_id;
    }

    public void setConsultant_id(String consultant_id) {
        this.consultant_id = consultant_id;
    }

    public String getConsultant() {
        return consultant;
    }

    public void setConsultant(String consultant) {
        this.consultant = consultant;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String[] getCarType() {
        return carType;
    }

    public void setCarType(String[] carType) {
        this.carType = carType;
    }

    public String getVinNumber() {
        return vinNumber;
    }

    public void setVinNumber(String vinNumber) {
        this.vinNumber = vinNumber;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getBuyFrom() {
        return buyFrom;
    }

    public void setBuyFrom(String buyFrom) {
        this.buyFrom = buyFrom;
    }

    public int getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(int buyPrice) {
        this.buyPrice = buyPrice;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }
}
