package cn.obrotec.sa.dto.base;

/**
 * Company a user belongs to.
 */
public class CompanyDTO {
    private String _id;
    private String name;

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }
}
