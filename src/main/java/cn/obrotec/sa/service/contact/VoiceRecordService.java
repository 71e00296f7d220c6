/*
 * Wraps the greenDAO VoiceRecordDao in a lazily created singleton that stores voice records keyed
 * by a name string and picks out those not yet synced.
 */
package cn.obrotec.sa.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dao.VoiceRecordDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class VoiceRecordService {
    private static VoiceRecordService instance;
    private DaoSession mDaoSession;
    private VoiceRecordDao voiceRecordDao;

    private VoiceRecordService() {
    }

    /**
     * The DaoSession and DAO are fetched only on the first call, and later calls reuse them.
     */
    public static VoiceRecordService getInstance() {
        if (instance == null) {
            instance = new VoiceRecordService();
            instance.mDaoSession = App.getDaoSession();
            instance.voiceRecordDao = instance.mDaoSession.getVoiceRecordDao();
        }
        return instance;
    }

    /**
     * The primary key is the name string, so load and delete(String) both find records by name.
     */
    public VoiceRecord load(String name) {
        return voiceRecordDao.load(name);
    }

    public List<VoiceRecord> loadAll() {
        return voiceRecordDao.loadAll();
    }

    public List<VoiceRecord> query(String where, String... params) {
        return voiceRecordDao.queryRaw(where, params);
    }

    public long save(VoiceRecord voiceRecord) {
        return voiceRecordDao.insertOrReplace(voiceRecord);
    }

    /**
     * All records are inserted or replaced inside one transaction; null or empty lists return at
     * once.
     */
    public void saveLists(final List<VoiceRecord> list) {
        if (list == null || list.isEmpty()) return;
        voiceRecordDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    VoiceRecord voiceRecord = list.get(i);
                    voiceRecordDao.insertOrReplace(voiceRecord);
                }
            }
        });
    }

    public void deleteAll() {
        voiceRecordDao.deleteAll();
    }

    public void delete(String name) {
        voiceRecordDao.deleteByKey(name);
    }

    public void delete(VoiceRecord voiceRecord) {
        voiceRecordDao.delete(voiceRecord);
    }

    /**
     * A record counts as unsynced when IsSync is false or was never set; the isNull branch is
     * needed because eq(false) does not match SQL NULL.
     */
    public List<VoiceRecord> listUnSync() {
        QueryBuilder<VoiceRecord> qb = voiceRecordDao.queryBuilder();
        qb.where(qb.or(VoiceRecordDao.Properties.IsSync.isNull(), VoiceRecordDao.Properties.IsSync.eq(false)));
        return qb.list();
    }
}
