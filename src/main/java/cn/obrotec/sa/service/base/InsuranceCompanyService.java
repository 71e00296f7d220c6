/*
 * Keeps the insurance company table in the local greenDAO database through one shared instance
 * built on first use from the application's DaoSession. Reads are limited to rows of the current
 * user, and writes use insert-or-replace so that a row with an existing key is overwritten.
 */
package cn.obrotec.sa.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.InsuranceCompany;
import cn.obrotec.sa.dao.InsuranceCompanyDao;

import java.util.List;

/**
 * 
 *@~chinese 保险公司信息
 */
public class InsuranceCompanyService {
	/**
	 * Lazily created on the first getInstance() call and reused by every later call.
	 */
	private static InsuranceCompanyService instance;
	private InsuranceCompanyDao insuranceCompanyDao;
	private DaoSession mDaoSession;
	
	private InsuranceCompanyService() {
	}
	
	/**
	 * The first call needs App.getDaoSession() to be ready; the DAO taken from it is kept for the
	 * life of the instance.
	 */
	public static InsuranceCompanyService getInstance() {
		if(instance == null) {
			instance = new InsuranceCompanyService();
			instance.mDaoSession = App.getDaoSession();
			instance.insuranceCompanyDao = instance.mDaoSession.getInsuranceCompanyDao();
		}
		return instance;
	}
	
	/**
	 * @~chinese 查询自己的
	 */
	public List<InsuranceCompany> loadOwn() {
		// App.getCurrentUser() must be set, because its id is read at every call and only rows
		// with that UserId are returned.
		return insuranceCompanyDao.queryBuilder()
				.where(
						 InsuranceCompanyDao.Properties.UserId.eq(App.getCurrentUser().getId())
						)
				.list();
	}
	
	// 插入数据
	public long save(InsuranceCompany insuranceCompany) {
		// Returns the row id reported by insertOrReplace.
		return insuranceCompanyDao.insertOrReplace(insuranceCompany);
	}

	public void saveList(final List<InsuranceCompany> list) {
		if (list == null || list.isEmpty())
			return;
		// runInTx wraps every write in one transaction, so a failure part way through the list
		// rolls all of them back.
		insuranceCompanyDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					InsuranceCompany entity = list.get(i);
					insuranceCompanyDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		insuranceCompanyDao.deleteAll();
	}
	
	public void delete(String id) {
		insuranceCompanyDao.deleteByKey(id);;
	}

	public void delete(InsuranceCompany insuranceCompany) {
		insuranceCompanyDao.delete(insuranceCompany);
	}
	
}
