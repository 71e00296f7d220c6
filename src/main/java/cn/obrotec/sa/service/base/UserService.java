/*
 * Lazily builds one shared instance that takes the user DAO from the app's DAO session, then hands
 * single-row loads and inserts to that DAO.
 */
package cn.obrotec.sa.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dao.UserDao;

/**
 * 
 *@~chinese 用户信息
 */
public class UserService {
	private static UserService instance;
	private UserDao userDao;
	private DaoSession mDaoSession;
	
	private UserService() {
	}
	
	public static UserService getInstance() {
		if(instance == null) {
			instance = new UserService();
			instance.mDaoSession = App.getDaoSession();
			instance.userDao = instance.mDaoSession.getUserDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public User load(String id) {
		return userDao.load(id);
	}

	// 插入数据
	public long save(User user) {
		// insertOrReplace overwrites a row with the same key instead of failing, and returns that
		// row's id.
		return userDao.insertOrReplace(user);
	}
	
}
