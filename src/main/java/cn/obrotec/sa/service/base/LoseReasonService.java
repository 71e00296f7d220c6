/*
 * Keeps the lose reason table in the local database through a single lazily built instance. Every
 * method passes straight to the DAO from the application's DaoSession: load by key, load all, raw
 * query, insert-or-replace, batch save and delete.
 */
package cn.obrotec.sa.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.LoseReason;
import cn.obrotec.sa.dao.LoseReasonDao;

import java.util.List;

/**
 * 
 *@~chinese 丢单原因信息
 */
public class LoseReasonService {
	private static LoseReasonService instance;
	private LoseReasonDao loseReasonDao;
	private DaoSession mDaoSession;
	
	private LoseReasonService() {
	}
	
	/**
	 * The instance and its DAO are set up together on the first call, so every later caller shares
	 * the same DAO.
	 */
	public static LoseReasonService getInstance() {
		if(instance == null) {
			instance = new LoseReasonService();
			instance.mDaoSession = App.getDaoSession();
			instance.loseReasonDao = instance.mDaoSession.getLoseReasonDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public LoseReason load(String id) {
		return loseReasonDao.load(id);
	}

	// 加载所有数据
	public List<LoseReason> loadAll() {
		return loseReasonDao.loadAll();
	}

	// 查询数据
	public List<LoseReason> query(String where, String... params) {
		// Each value in params binds to one ? placeholder in the where clause, in order.
		return loseReasonDao.queryRaw(where, params);
	}

	// 插入数据
	public long save(LoseReason loseReason) {
		// An entity whose key is already in the table replaces the stored row instead of failing.
		return loseReasonDao.insertOrReplace(loseReason);
	}

	/**
	 * Stops early on a null or empty list, so no transaction is opened; otherwise the whole list
	 * is saved inside a single transaction.
	 */
	public void saveLists(final List<LoseReason> list) {
		if (list == null || list.isEmpty())
			return;
		loseReasonDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					LoseReason entity = list.get(i);
					loseReasonDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		loseReasonDao.deleteAll();
	}
	
	public void delete(String id) {
		loseReasonDao.deleteByKey(id);;
	}

	public void delete(LoseReason loseReason) {
		loseReasonDao.delete(loseReason);
	}
	
}
