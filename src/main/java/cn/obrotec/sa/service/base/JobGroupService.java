/*
 * Keeps the job group table in the local database behind a lazily built shared instance that holds
 * its DAO. Callers can load by id, load all rows, run raw queries, insert-or-replace rows one at a
 * time or in a batch, and delete rows.
 */
package cn.obrotec.sa.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.JobGroup;
import cn.obrotec.sa.dao.JobGroupDao;

import java.util.List;

/**
 * 
 *@~chinese 工种信息
 */
public class JobGroupService {
	private static JobGroupService instance;
	private JobGroupDao jobGroupDao;
	private DaoSession mDaoSession;
	
	private JobGroupService() {
	}
	
	/**
	 * The DAO is taken once from App.getDaoSession(), so that session must exist before the first
	 * call.
	 */
	public static JobGroupService getInstance() {
		if(instance == null) {
			instance = new JobGroupService();
			instance.mDaoSession = App.getDaoSession();
			instance.jobGroupDao = instance.mDaoSession.getJobGroupDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public JobGroup load(String id) {
		return jobGroupDao.load(id);
	}

	// 加载所有数据
	public List<JobGroup> loadAll() {
		return jobGroupDao.loadAll();
	}

	// 查询数据
	public List<JobGroup> query(String where, String... params) {
		// where is the SQL clause that follows the select; each ? in it is filled from params, in
		// order.
		return jobGroupDao.queryRaw(where, params);
	}

	// 插入数据
	public long save(JobGroup jobGroup) {
		return jobGroupDao.insertOrReplace(jobGroup);
	}

	/**
	 * A null or empty list is ignored; otherwise all rows are written in one transaction, and rows
	 * whose keys already exist are replaced.
	 */
	public void saveLists(final List<JobGroup> list) {
		if (list == null || list.isEmpty())
			return;
		jobGroupDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					JobGroup entity = list.get(i);
					jobGroupDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		jobGroupDao.deleteAll();
	}
	
	public void delete(String id) {
		// Removes the row with this String key; an id that matches no row deletes nothing.
		jobGroupDao.deleteByKey(id);;
	}

	public void delete(JobGroup jobGroup) {
		jobGroupDao.delete(jobGroup);
	}
	
}
