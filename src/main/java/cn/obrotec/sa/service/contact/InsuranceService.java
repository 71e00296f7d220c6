/*
 * Keeps insurance policies in the local database through a lazily built shared instance holding
 * the DAO from App.getDaoSession(). Policies are looked up by key, by customer or by remote id,
 * and saved with insert-or-replace one at a time or in a transaction. loadAll differs from the
 * other methods in that it builds fixed in-memory sample records and never reads the DAO.
 */
package cn.obrotec.sa.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dao.InsuranceDao;
import cn.obrotec.sa.dto.contact.InsuranceDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 *@~chinese 保单信息
 */
public class InsuranceService {
	private static InsuranceService instance;
	private InsuranceDao insuranceDao;
	private DaoSession mDaoSession;

	private InsuranceService() {
	}

	/**
	 * The DAO is bound once on the first call and is shared by every caller after that.
	 */
	public static InsuranceService getInstance() {
		if (instance == null) {
			instance = new InsuranceService();
			instance.mDaoSession = App.getDaoSession();
			instance.insuranceDao = instance.mDaoSession.getInsuranceDao();
		}
		return instance;
	}

	// 加载一个数据
	public Insurance load(Long id) {
		return insuranceDao.load(id);
	}

	/**
	 * Returns the customer's policies ordered by InsuranceEndOn, latest end date first.
	 */
	public List<Insurance> listByCustomerId(long customerId) {
		return insuranceDao.queryBuilder()
				.where(InsuranceDao.Properties.CustomerId.eq(customerId))
				.orderDesc(InsuranceDao.Properties.InsuranceEndOn).list();
	}

	// 返回演示数据，不读取数据库
	public List<Insurance> loadAll() {
		// Nothing is read from insuranceDao; the returned list always holds ten entries.
		List<Insurance> insuranceList = new ArrayList<Insurance>();
		Insurance insurance = new Insurance();
		for (int i = 0; i < 10; i++) {
			insurance.setInsuranceCompany("小马保险公司" + i);
			insurance.setPremium("100000" + i);
			insurance.setInsuranceEndOn(new Date(1427567494436L));
			insuranceList.add(insurance);
		}

		return insuranceList;
	}

	// 查询数据
	public List<Insurance> query(String where, String... params) {
		return insuranceDao.queryRaw(where, params);
	}

	// 插入数据
	public long save(Insurance insurance) {
		// Returns the row id from insertOrReplace, and an existing key is overwritten.
		return insuranceDao.insertOrReplace(insurance);
	}

	/**
	 * Skips null or empty input; otherwise it writes all entries in one transaction, so a failure
	 * rolls back the whole batch.
	 */
	public void saveLists(final List<Insurance> list) {
		if (list == null || list.isEmpty())
			return;
		insuranceDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					Insurance entity = list.get(i);
					insuranceDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		insuranceDao.deleteAll();
	}

	public void delete(Long id) {
		insuranceDao.deleteByKey(id);
		;
	}

	public void delete(Insurance insurance) {
		insuranceDao.delete(insurance);
	}

	/**
	 * Removes only the current user's policies; App.getCurrentUser() must be set before this is called.
	 */
	public void deleteOwn() {
		// A bulk SQL delete, so Insurance objects already cached in the session stay attached.
		insuranceDao
				.queryBuilder()
				.where(InsuranceDao.Properties.UserId.eq(App.getCurrentUser()
						.getId())).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}

	public void sync(List<InsuranceDTO> list) {
	}

	public Insurance getByRemoteId(String remoteId) {
		// When several policies share a remote id, the one with the latest InsuranceEndOn is
		// returned; with no match the result is null.
		List<Insurance> list = insuranceDao.queryBuilder()
				.where(InsuranceDao.Properties.RemoteId.eq(remoteId))
				.orderDesc(InsuranceDao.Properties.InsuranceEndOn).list();
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

}
