package cn.obrotec.sa.dto.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.InsuranceCompany;

/**
 * One insurance company of the dictionary; the name stands in for a missing id.
 */
public class InsuranceCompanyDTO {
    private String _id;
    private String name;

    public InsuranceCompany toInsuranceCompany() {
        InsuranceCompany insuranceCompany = new InsuranceCompany();
        insuranceCompany.setId(_id == null ? name : _id);
        insuranceCompany.setName(name);
        // 绑定当前登录用户
        insuranceCompany.setUserId(App.getCurrentUser().getId());
        return insuranceCompany;
    }
}
