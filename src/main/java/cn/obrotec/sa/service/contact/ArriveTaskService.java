/*
 * Stores the visit tasks of the current user in the local database and refreshes them from server
 * DTOs. sync turns each DTO into a local task and links it to a local Customer. The customer is
 * found by remote id, or reused from earlier in the same batch, or else created and saved through
 * CustomerService. It then replaces all of this user's tasks. Most queries filter on
 * App.getCurrentUser(), which must be set before they are called.
 */
package cn.obrotec.sa.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dao.ArriveTaskDao;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dto.contact.ArriveTaskDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.DateUtil;
import cn.obrotec.sa.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *@~chinese 到访任务信息
 */
public class ArriveTaskService {
	private static ArriveTaskService instance;
	private ArriveTaskDao arriveTaskDao;
	private DaoSession mDaoSession;
	
	private ArriveTaskService() {
	}
	
	public static ArriveTaskService getInstance() {
		if(instance == null) {
			instance = new ArriveTaskService();
			instance.mDaoSession = App.getDaoSession();
			instance.arriveTaskDao = instance.mDaoSession.getArriveTaskDao();
		}
		return instance;
	}
	
	// 加载一个数据
	public ArriveTask load(String id) {
		return arriveTaskDao.load(id);
	}

	// 加载所有数据
	public List<ArriveTask> loadAll() {
		return arriveTaskDao.loadAll();
	}

	// 查询数据
	public List<ArriveTask> query(String where, String... params) {
		return arriveTaskDao.queryRaw(where, params);
	}

	// 插入数据
	public long save(ArriveTask arriveTask) {
		return arriveTaskDao.insertOrReplace(arriveTask);
	}

	public void saveLists(final List<ArriveTask> list) {
		if (list == null || list.isEmpty())
			return;
		arriveTaskDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					ArriveTask entity = list.get(i);
					arriveTaskDao.insertOrReplace(entity);
				}
			}
		});
	}

	// 删除数据
	public void deleteAll() {
		arriveTaskDao.deleteAll();
	}
	
	public void delete(String id) {
		arriveTaskDao.deleteByKey(id);;
	}

	public void delete(ArriveTask arriveTask) {
		arriveTaskDao.delete(arriveTask);
	}

	/**
	 * pageNo is passed to offset() as it is, so it is the number of rows skipped; for example
	 * pageNo 20 with pageSize 10 gives the 21st to 30th newest tasks by ScheduleDate.
	 */
	public Page<ArriveTask> listOwn(int pageNo,int pageSize){
		Page<ArriveTask> page=new Page<ArriveTask>();
		List<ArriveTask> list=arriveTaskDao.queryBuilder().where(
				ArriveTaskDao.Properties.UserId.eq(App.getCurrentUser().getId()))
				 .orderDesc(
						ArriveTaskDao.Properties.ScheduleDate)
				 .offset(pageNo)
				 .limit(pageSize)
				.list();
		page.setData(list);
		
		// The total comes from a second count query with the same user filter, so it counts all of
		// the user's tasks and not only the current page.
		page.setTotal(arriveTaskDao.queryBuilder().where(ArriveTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())).count());
		return page;
	}

	public void deleteOwn() {
		// Bulk delete in SQL; entities already loaded into the session are not detached and can
		// still be held in its cache.
		arriveTaskDao.queryBuilder().where(ArriveTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())).buildDelete().executeDeleteWithoutDetachingEntities();
	}
	
	public long countBeforeTodayOwn() {
		// Counts the user's tasks whose ScheduleDate is at or before DateUtil.getTomorrowZero().
		return arriveTaskDao.queryBuilder().where(ArriveTaskDao.Properties.UserId.eq(App.getCurrentUser().getId()),ArriveTaskDao.Properties.ScheduleDate.le(DateUtil.getTomorrowZero())).count();
	}
	
	/**
	 * 将服务器返回的DTO列表同步到本地表中
	 * @param dto
	 */
	public void sync(List<ArriveTaskDTO> dto){
		try {
			List<ArriveTask> itemsNew = new ArrayList<ArriveTask>();
			List<Customer> customerNewList = new ArrayList<Customer>();
			Map<String,Customer> customerNewMap = new HashMap<String, Customer>();
			if(dto!=null && dto.size()>0){
				for(ArriveTaskDTO item : dto){
					// A DTO with no customer, or with a null or empty customer id, is dropped and
					// does not become a task.
					if(item.getCustomer()!=null && item.getCustomer().getId()!=null && !"".equals(item.getCustomer().getId())){
						ArriveTask arriveTask=item.toArriveTask();
						itemsNew.add(arriveTask);
						//判断是否已存在
						Customer customer=CustomerService.getInstance().getByRemoteIdOwn(item.getCustomer().getId());
						//不存在则新增
						if(customer==null){
							// Reuses a customer created earlier in this same batch, so two tasks
							// that share a new remote customer id (for example c1) produce only
							// one new Customer.
							customer=customerNewMap.get(arriveTask.getRemoteCustomerId());
						}
						if(customer==null){
							customer=item.getCustomer().toCustomer();
							// A new customer with no consultant is assigned to the current user by
							// id and name.
							if(StringUtil.isEmpty(customer.getConsultantId())){
								customer.setConsultantId(App.getCurrentUser().getId());
								customer.setConsultant(App.getCurrentUser().getName());
							}
							customerNewList.add(customer);
							customerNewMap.put(customer.getRemoteId(), customer);
						}
						// A customer created in this loop has not been saved yet, so its key may
						// still be empty here.
						arriveTask.setCustomer(customer);
					}
				}
				//保存新增的客户
				if(customerNewList!=null && customerNewList.size()>0){
					CustomerService.getInstance().saveLists(customerNewList);
				}
				//保存到访任务
				for(ArriveTask a:itemsNew){
					if(a.getCustomerId()==null){
						a.setCustomer(customerNewMap.get(a.getRemoteCustomerId()));
					}
				}
				// The user's old tasks are deleted before the new set is written, so the local
				// table ends up with exactly the tasks in the DTO list.
				getInstance().deleteOwn();
				getInstance().saveLists(itemsNew);
			}else if(dto!=null && dto.size()==0){
				//若清空了所有数据，那么同步到本地则将本地也清空
				getInstance().deleteOwn();
			}
			
		} catch (Exception e) {
			// The caller reports the failed sync.
			throw e;
		}
		
	}

	/**
	 * Removes every task linked to this local customer key, whichever user owns it.
	 */
	public void deleteByCustomerId(Long customerId) {
		arriveTaskDao.queryBuilder().where(ArriveTaskDao.Properties.CustomerId.eq(customerId)).buildDelete().executeDeleteWithoutDetachingEntities();
	}
	
}
