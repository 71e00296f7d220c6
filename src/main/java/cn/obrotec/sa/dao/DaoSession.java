/*
 * Builds one instance of each entity DAO for a single unit of work over the master's database. For
 * every DAO class it clones the master's DaoConfig and gives the clone a new identity scope of the
 * requested type, so sessions do not share entity caches. Each DAO is then registered under its
 * entity class for the base session's generic operations, and the getters return those same
 * instances for the session's lifetime.
 */
package cn.obrotec.sa.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity over the master's database and identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Created once in the constructor and never replaced, so repeated getter calls return the same
     * DAO and its identity scope.
     */
    private final CustomerDao customerDao;
    private final HistoryDao historyDao;
    private final ArriveTaskDao arriveTaskDao;
    private final RetouchTaskDao retouchTaskDao;
    private final InsuranceDao insuranceDao;
    private final InsuranceCompanyDao insuranceCompanyDao;
    private final JobGroupDao jobGroupDao;
    private final LoseReasonDao loseReasonDao;
    private final TrackStatusDao trackStatusDao;
    private final UserDao userDao;
    private final VoiceRecordDao voiceRecordDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session holds the database handle that the generic entity operations run
        // against.
        super(db);

        // Every DAO receives this session; HistoryDao keeps it and attaches it to loaded History
        // objects.
        customerDao = new CustomerDao(config(daoConfigMap, CustomerDao.class, type), this);
        historyDao = new HistoryDao(config(daoConfigMap, HistoryDao.class, type), this);
        arriveTaskDao = new ArriveTaskDao(config(daoConfigMap, ArriveTaskDao.class, type), this);
        retouchTaskDao = new RetouchTaskDao(config(daoConfigMap, RetouchTaskDao.class, type), this);
        insuranceDao = new InsuranceDao(config(daoConfigMap, InsuranceDao.class, type), this);
        insuranceCompanyDao = new InsuranceCompanyDao(config(daoConfigMap, InsuranceCompanyDao.class, type), this);
        jobGroupDao = new JobGroupDao(config(daoConfigMap, JobGroupDao.class, type), this);
        loseReasonDao = new LoseReasonDao(config(daoConfigMap, LoseReasonDao.class, type), this);
        trackStatusDao = new TrackStatusDao(config(daoConfigMap, TrackStatusDao.class, type), this);
        userDao = new UserDao(config(daoConfigMap, UserDao.class, type), this);
        voiceRecordDao = new VoiceRecordDao(config(daoConfigMap, VoiceRecordDao.class, type), this);

        // Maps each entity class to its DAO, so the base session can route an entity to the right
        // DAO by its class.
        registerDao(Customer.class, customerDao);
        registerDao(History.class, historyDao);
        registerDao(ArriveTask.class, arriveTaskDao);
        registerDao(RetouchTask.class, retouchTaskDao);
        registerDao(Insurance.class, insuranceDao);
        registerDao(InsuranceCompany.class, insuranceCompanyDao);
        registerDao(JobGroup.class, jobGroupDao);
        registerDao(LoseReason.class, loseReasonDao);
        registerDao(TrackStatus.class, trackStatusDao);
        registerDao(User.class, userDao);
        registerDao(VoiceRecord.class, voiceRecordDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps the master's shared config untouched. If daoClass was never registered in
        // DaoMaster, get returns null and this line throws NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // Gives this clone its own identity scope of the requested type, independent of other
        // sessions.
        config.initIdentityScope(type);
        return config;
    }

    /**
     * Each getter returns the DAO built in the constructor; none creates a new one.
     */
    public CustomerDao getCustomerDao() {
        return customerDao;
    }

    public HistoryDao getHistoryDao() {
        return historyDao;
    }

    public ArriveTaskDao getArriveTaskDao() {
        return arriveTaskDao;
    }

    public RetouchTaskDao getRetouchTaskDao() {
        return retouchTaskDao;
    }

    public InsuranceDao getInsuranceDao() {
        return insuranceDao;
    }

    public InsuranceCompanyDao getInsuranceCompanyDao() {
        return insuranceCompanyDao;
    }

    public JobGroupDao getJobGroupDao() {
        return jobGroupDao;
    }

    public LoseReasonDao getLoseReasonDao() {
        return loseReasonDao;
    }

    public TrackStatusDao getTrackStatusDao() {
        return trackStatusDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public VoiceRecordDao getVoiceRecordDao() {
        return voiceRecordDao;
    }

}
