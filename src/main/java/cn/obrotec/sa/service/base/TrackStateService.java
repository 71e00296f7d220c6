/*
 * Keeps the track status table in the local database. A lazily built shared instance holds the DAO
 * taken from App.getDaoSession(), and each method is a thin wrapper over it for loading, raw
 * queries, insert-or-replace saves and deletes.
 */
package cn.obrotec.sa.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.TrackStatus;
import cn.obrotec.sa.dao.TrackStatusDao;

import java.util.List;

/**
 * 
 *@~chinese 跟踪状态信息
 */
public class TrackStateService {
	private static TrackStateService instance;
	private TrackStatusDao trackStatusDao;
	private DaoSession mDaoSession;
	
	private TrackStateService() {
	}
	
	/**
	 * On the first call the session and DAO are bound, and later calls return that same object
	 * without touching App again.
	 */
	public static TrackStateService getInstance() {
		if(instance == null) {
			instance = new TrackStateService();
			instance.mDaoSession = App.getDaoSession();
			instance.trackStatusDao = instance.mDaoSession.getTrackStatusDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public TrackStatus load(String id) {
		// Looks the row up by its String primary key and returns null when none matches.
		return trackStatusDao.load(id);
	}

	// 加载所有数据
	public List<TrackStatus> loadAll() {
		return trackStatusDao.loadAll();
	}

	// 查询数据
	public List<TrackStatus> query(String where, String... params) {
		// Raw SQL where clause with positional ? parameters taken from params.
		return trackStatusDao.queryRaw(where, params);
	}

	// 插入数据
	public long save(TrackStatus trackStatus) {
		return trackStatusDao.insertOrReplace(trackStatus);
	}

	/**
	 * Does nothing on a null or empty list; otherwise it saves each row inside one transaction, so
	 * either all rows are stored or none are.
	 */
	public void saveLists(final List<TrackStatus> list) {
		if (list == null || list.isEmpty())
			return;
		trackStatusDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					TrackStatus entity = list.get(i);
					trackStatusDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		trackStatusDao.deleteAll();
	}
	
	public void delete(String id) {
		trackStatusDao.deleteByKey(id);;
	}

	public void delete(TrackStatus trackStatus) {
		trackStatusDao.delete(trackStatus);
	}
	
}
