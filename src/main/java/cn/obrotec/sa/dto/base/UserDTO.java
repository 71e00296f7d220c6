/*
 * Holds a user as received in a payload and converts it into the local User entity. toUser prefers
 * profile fields over the top-level name and phone, copies company data only when present, and
 * stores roles as one JSON array string. The two identifier fields are linked: set_id fills both,
 * and getId falls back to _id when id is unset.
 */
package cn.obrotec.sa.dto.base;

import cn.obrotec.sa.dao.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class UserDTO {
    private String _id;
    private String id;
    private String name;
    private String phone;
    private CompanyDTO company;
    private ProfileDTO profile;
    private String[] roles;
    private String monitorLevel;
    private Date lastActionOn;


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Builds a new User each call; lastActionOn is never copied into it.
     */
    public User toUser() {
        User user = new User();
        user.setId(this.getId());

        // With a profile, the name, phone and image all come from it and the top-level name and
        // phone are ignored; without one, no image is set.
        if (profile != null) {
            user.setPhone(profile.getPhone());
            user.setImage(profile.getImage());
            user.setName(profile.getName());
        } else {
            user.setName(this.getName());
            user.setPhone(this.getPhone());
        }

        if (company != null) {
            user.setCompanyId(company.get_id());
            user.setCompanyName(company.getName());
        }

        user.setMonitorLevel(monitorLevel);

        // Roles {"admin","sales"} are stored as the text ["admin","sales"]; a null or empty array
        // leaves the user's roles unset.
        if (this.getRoles() != null && this.getRoles().length > 0) {
            JsonArray array = new JsonArray();
            for (String role : this.getRoles()) {
                array.add(new JsonPrimitive(role));
            }
            user.setRoles(array.toString());
        }
        return user;
    }

    /**
     * Requires _id to be non-null, since toString is called on it.
     */
    public String get_id() {
        return _id.toString();
    }

    public void set_id(String _id) {
        // Both fields take the same value, so getId returns it unless setId later replaces id.
        this._id = _id;
        this.id = _id;
    }

    public String getId() {
        // At least one of id and _id must be non-null, because _id is dereferenced whenever id is
        // null.
        return this.id == null ? _id.toString() : this.id;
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

    public CompanyDTO getCompany() {
        return company;
    }

    public void setCompany(CompanyDTO company) {
        this.company = company;
    }

    public ProfileDTO getProfile() {
        return profile;
    }

    public void setProfile(ProfileDTO profile) {
        this.profile = profile;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String getMonitorLevel() {
        return monitorLevel;
    }

    public void setMonitorLevel(String monitorLevel) {
        this.monitorLevel = monitorLevel;
    }

    public Date getLastActionOn() {
        return lastActionOn;
    }

    public void setLastActionOn(Date lastActionOn) {
        this.lastActionOn = lastActionOn;
    }
}
