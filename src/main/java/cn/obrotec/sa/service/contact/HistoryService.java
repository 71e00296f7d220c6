/*
 * Keeps the contact follow-up history in the local database under Long keys, through a lazily
 * built shared instance holding the DAO. Besides basic CRUD it answers per-customer queries
 * ordered by ContactOn, looks up rows by remote id, and lists rows not yet marked as synced.
 * Deletes by user or customer run as bulk SQL deletes.
 */
package cn.obrotec.sa.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.HistoryDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * 
 *@~chinese 跟进历史信息
 */
public class HistoryService {
	private static HistoryService instance;
	private HistoryDao historyDao;
	private DaoSession mDaoSession;
	
	private HistoryService() {
	}
	
	/**
	 * The first call reads App.getDaoSession(), so the session must exist by then; later calls
	 * return the same instance.
	 */
	public static HistoryService getInstance() {
		if(instance == null) {
			instance = new HistoryService();
			instance.mDaoSession = App.getDaoSession();
			instance.historyDao = instance.mDaoSession.getHistoryDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public History load(Long id) {
		return historyDao.load(id);
	}

	// 加载所有数据
	public List<History> loadAll() {
		return historyDao.loadAll();
	}

	// 查询数据
	public List<History> query(String where, String... params) {
		return historyDao.queryRaw(where, params);
	}

	/**
	 * Ignores a null or empty list; otherwise inserts or replaces each row inside a single
	 * transaction.
	 */
	public void saveLists(final List<History> list) {
		if (list == null || list.isEmpty())
			return;
		historyDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					History entity = list.get(i);
					historyDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		historyDao.deleteAll();
	}
	
	public void delete(Long id) {
		historyDao.deleteByKey(id);;
	}

	public void delete(History history) {
		historyDao.delete(history);
	}
	
	/**
	 * Newest contact first, because it sorts on ContactOn in descending order.
	 */
	public List<History> listByCustomerId(Long customerId){
		return historyDao.queryBuilder().where(HistoryDao.Properties.CustomerId.eq(customerId))
				.orderDesc(HistoryDao.Properties.ContactOn)
				.list();
	}
	
	public long save(History history){
		return historyDao.insertOrReplace(history);
	}

	public void deleteByUser() {
		// Uses the current user's id, so App.getCurrentUser() must not be null; loaded entities
		// stay attached to the session.
		historyDao.queryBuilder().where(HistoryDao.Properties.UserId.eq(App.getCurrentUser().getId())).buildDelete().executeDeleteWithoutDetachingEntities();
	}
	
	public void deleteByCustomerId(Long customerId) {
		historyDao.queryBuilder().where(HistoryDao.Properties.CustomerId.eq(customerId)).buildDelete().executeDeleteWithoutDetachingEntities();;
	}

	public History getByRemoteId(String remoteId) {
		// If several rows share the remote id, the first returned by the query is used; with no
		// match the result is null.
		List<History> list= historyDao.queryBuilder().where(HistoryDao.Properties.RemoteId.eq(remoteId)).list();
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}

	public List<History> listUnSync() {
		QueryBuilder<History> qb = historyDao.queryBuilder();
		// A row counts as unsynced when IsSync is false or was never set (null).
		qb.where(qb.or(HistoryDao.Properties.IsSync.isNull(),HistoryDao.Properties.IsSync.eq(false)));
		return qb.list();
	}

	public History getFirstByCustomerId(Long customerId) {
		// Sorts ascending on ContactOn, so the earliest contact is returned, or null when the
		// customer has no history.
		List<History> list = historyDao.queryBuilder().where(HistoryDao.Properties.CustomerId.eq(customerId)).orderAsc(HistoryDao.Properties.ContactOn).list();
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}

}
