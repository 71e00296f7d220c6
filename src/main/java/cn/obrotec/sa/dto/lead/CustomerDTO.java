/*
 * Holds customer data with an array of owned cars and converts it into a Customer entity through
 * toCustomer. The identifier lives in two fields: set_id fills both id and _id, while getId falls
 * back to _id when id is null. toCustomer copies plain fields directly, takes all car and
 * insurance details from the first ownCars entry only, writes that car's type list as a JSON array
 * string, and derives month numbers from the insurance dates with Calendar. The result is marked
 * as synced and tied to App.getCurrentUser().
 */
package cn.obrotec.sa.dto.lead;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;
import java.util.Date;

public class CustomerDTO {
    private OwnCarsDTO[] ownCars;
    private String name;
    private String age;
    private String phone;
    private String sex;
    private String id;
    /**
     * Typed Object, so get_id and getId rely on its toString(); set_id stores a String into it.
     */
    private Object _id;
    private String consultant_id;
    private String consultant;
    private String status;
    private Date createdOn;
    private Date modifiedOn;
    private Integer historyCount;
    private String job;

    private Date latestContactOn;//最新联系时间

    /**
     * Throws NullPointerException when _id was never set.
     */
    public String get_id() {
        return _id.toString();
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    /**
     * Writes the same value into both _id and id, so a later getId returns it unless setId
     * replaces id.
     */
    public void set_id(String _id) {
        this._id = _id;
        id = _id;
    }


    /**
     * Prefers id; when it is null, returns _id.toString(), which throws NullPointerException if
     * both are null.
     */
    public String getId() {
        return id == null ? _id.toString() : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * remoteId comes from getId, so a DTO with neither id nor _id set fails here with
     * NullPointerException before any field is copied.
     */
    public Customer toCustomer() {
        Customer customer = new Customer();
        customer.setRemoteId(this.getId());
        customer.setName(this.getName());
        customer.setAge(this.getAge());
        customer.setPhone(this.getPhone());
        customer.setSex(this.getSex());
        customer.setJob(this.getJob());
        customer.setConsultantId(this.getConsultant_id());
        customer.setConsultant(this.getConsultant());
        // A null or empty ownCars array leaves the car fields unset.
        if (this.getOwnCars() != null && this.getOwnCars().length > 0) {
            // Each car type becomes a JSON string element, e.g. types A and B give ["A","B"]; a
            // null or empty list leaves carType unset, while the other car fields are still
            // copied.
            if (this.getOwnCars()[0].getCarType() != null && this.getOwnCars()[0].getCarType().length > 0) {
                JsonArray array = new JsonArray();
                for (String carType : this.getOwnCars()[0].getCarType()) {
                    array.add(new JsonPrimitive(carType));
                }
                customer.setCarType(array.toString());
            }
            customer.setCarNumber(this.getOwnCars()[0].getCarNo());
            customer.setInsurancePreEndOn(this.getOwnCars()[0].getPreExpireOn());

            Calendar cal = Calendar.getInstance();
            // A missing preExpireOn or latestExpireOn leaves its month unset.
            if (this.getOwnCars()[0].getPreExpireOn() != null) {
                cal.setTime(this.getOwnCars()[0].getPreExpireOn());
                // Calendar.MONTH is zero-based, so a March date stores 2; the month is read in the
                // device's default time zone.
                customer.setInsurancePreEndOnMonth(cal.get(Calendar.MONTH));
            }
            customer.setInsuranceEndOn(this.getOwnCars()[0].getLatestExpireOn());

            cal = Calendar.getInstance();
            if (this.getOwnCars()[0].getLatestExpireOn() != null) {
                cal.setTime(this.getOwnCars()[0].getLatestExpireOn());
                // Same zero-based month as above, taken from the latest expiry date.
                customer.setInsuranceEndOnMonth(cal.get(Calendar.MONTH));
            }

            customer.setInsuranceCompany(this.getOwnCars()[0].getLatestBuyFrom());
            customer.setInsurancePrice(this.getOwnCars()[0].getBuyPrice());
        }
        // The DTO's status becomes the customer's latest track state, and latestContactOn below
        // becomes its latest track date.
        customer.setLatestTrackState(this.getStatus());
        customer.setCreatedOn(this.getCreatedOn());
        customer.setModifiedOn(this.getModifiedOn());
        customer.setHistoryCount(this.getHistoryCount());
        customer.setLatestTrackDate(this.getLatestContactOn());
        // The consultant id is stored a second time, as the user id.
        customer.setUserId(this.getConsultant_id());

        // Marks the record as already synced and attaches the current app user, which is null when
        // no one is logged in.
        customer.setIsSync(true);
        customer.setUser(App.getCurrentUser());
        return customer;
    }

    public OwnCarsDTO[] getOwnCars() {
        return ownCars;
    }

    public void setOwnCars(OwnCarsDTO[] ownCarsDTO) {
        this.ownCars = ownCarsDTO;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public Integer getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(Integer historyCount) {
        this.historyCount = historyCount;
    }


    public Date getLatestContactOn() {
        return latestContactOn;
    }

    public void setLatestContactOn(Date latestContactOn) {
        this.latestContactOn = latestContactOn;
    }
}
