package cn.obrotec.sa.dto.base;

/**
 * Profile of a user: display name, phone and avatar URL.
 */
public class ProfileDTO {
    private String name;
    private String phone;
    private String image;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getImage() {
        return image;
    }
}
