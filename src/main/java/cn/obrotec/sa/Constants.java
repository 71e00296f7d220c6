/*
 * Gathers the app's constant values into nested holder classes, each with a private constructor so
 * none can be instantiated. They cover external-storage paths, a date-aware Gson and shared date
 * formatters, text values stored in database records, the database name, preference file names and
 * keys, extra keys, fragment type codes and broadcast actions. App uses DB_NAME,
 * ACTION_FINISH_MAIN and the token and user keys in Common. The path and Gson fields are computed
 * once, when the class is first loaded.
 */
package cn.obrotec.sa;

import android.annotation.SuppressLint;
import android.os.Environment;

import cn.obrotec.sa.util.DateDeserializerUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date formatters below are built without an explicit locale, so they follow the device
 * default. For example, the weekday name in SDF_YMD_EEEE comes out in the device language.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class Constants {
	// A compile-time false constant, so code guarded by it is dropped at build time.
	public static final boolean ENALBE_DEBUG = false;

	public static final String HTTP_REQUEST_ERROR = "请检查网络连接";

	// Read once at class load from the external storage directory. BASE_PATH already ends in a
	// slash, so LOG_PATH ends in SmartSales//log.
	public static final String BASE_PATH = Environment
			.getExternalStorageDirectory() + "/Smart360/SmartSales/";
	public static final String LOG_PATH = BASE_PATH + "/log";
	public static final String TEMP_PATH = BASE_PATH + "/temp";

	// Dates being read are handled by the registered DateDeserializerUtils adapter. The LONG date
	// style applies only where Gson formats a Date itself.
	public static Gson GSON_SDF = new GsonBuilder().registerTypeAdapter(
			Date.class, new DateDeserializerUtils())
			.setDateFormat(DateFormat.LONG).create();

	// These are shared, non-final static instances, so every caller uses the same formatter
	// object.
	public static SimpleDateFormat SDF_YMD = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat SDF_MD = new SimpleDateFormat("MM-dd");
	public static SimpleDateFormat SDF_HM = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat SDF_YMD_HMS = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat SDF_YMD_EEEE = new SimpleDateFormat(
			"yyyy-MM-dd EEEE");

	// Literal values stored in record fields. Code compares stored strings against these, so
	// changing one no longer matches records that already exist.
	public static final class Db {
		private Db() {
		}

		/**
		 * Customer status, trade-in, test-drive and sex values, each stored as display text.
		 */
		public static final class Customer {
			public static final String CUSTOMER_STATUS_VALUE_NOT = "非客户";
			public static final String CUSTOMER_STATUS_VALUE_VALID = "有效客户";
			public static final String CUSTOMER_STATUS_VALUE_LOSE_APPLY = "申请战败";
			public static final String CUSTOMER_STATUS_VALUE_LOSE = "战败客户";
			public static final String CUSTOMER_STATUS_VALUE_DEAL = "成交客户";

			public static final String CUSTOMER_REPLACE_VALUE_YES = "置换";
			public static final String CUSTOMER_REPLACE_VALUE_NO = "不置换";

			public static final String CUSTOMER_TRY_CAR_VALUE_YES = "试驾";
			public static final String CUSTOMER_TRY_CAR_VALUE_NO = "不试驾";

			public static final String CUSTOMER_SEX_VALUE_MALE = "男";
			public static final String CUSTOMER_SEX_VALUE_FEMALE = "女";

			private Customer() {

			}
		}

		/**
		 * Reasons recorded on contact history entries.
		 */
		public static final class History {
			/** 来电 */
			public static final String HISTORY_REASON_VALUE_IN = "来电";
			/** 去电 */
			public static final String HISTORY_REASON_VALUE_OUT = "去电";
			/** 未接 */
			public static final String HISTORY_REASON_VALUE_MISSED_CALL = "未接";
			/** 备注 */
			public static final String HISTORY_REASON_VALUE_REMARK = "备注";
			/** 到店 */
			public static final String HISTORY_REASON_VALUE_ARRIVE = "到店";
			/** 自建 */
			public static final String HISTORY_REASON_VALUE_SELF = "自建";

			private History() {
			}
		}

		public static final class ArriveTask {
			/**
			 * Source codes are ASCII identifiers, unlike the Chinese status values.
			 */
			public static final String ARRIVE_TASK_SOURCE_CONTACT_HISTORY = "contactHistory";
			/** 导入 */
			public static final String ARRIVE_TASK_SOURCE_IMPORT = "import";
			/** 意向等级 */
			public static final String ARRIVE_TASK_SOURCE_WILLING_LEVEL = "willingLevel";

			private ArriveTask() {
			}
		}

		public static final class RetouchTask {
			/** 待回访 */
			public static final String RETOUCH_TASK_STATUS_NORMAL = "待回访";
			/** 审核中 */
			public static final String RETOUCH_TASK_STATUS_AUDIT = "审核中";
			/** 已驳回 */
			public static final String RETOUCH_TASK_STATUS_REJECT = "已驳回";

			/**
			 * The import value matches ArriveTask's, but the other two sources use different
			 * strings ("assuranceCustomerHistory" and "vipLevel"), so the two task kinds cannot
			 * share source checks.
			 */
			public static final String RETOUCH_TASK_SOURCE_CONTACT_HISTORY = "assuranceCustomerHistory";
			/** 导入 */
			public static final String RETOUCH_TASK_SOURCE_IMPORT = "import";
			public static final String RETOUCH_TASK_SOURCE_WILLING_LEVEL = "vipLevel";

			private RetouchTask() {
			}
		}

	}

	public static final class Http {
		/**
		 * This value is also the suffix of Database.DB_NAME.
		 */
		public static final String VERSION_TYPE = "admin_smart360_cn";
		/**
		 * Requests go to this base address, over https unless the sa.base.url setting names
		 * another scheme.
		 */
		public static final String BASE_URL = System.getProperty("sa.base.url", "https://backend.example");

		private Http() {
		}
	}

	public static final class Database {
		/**
		 * Passed by App.getDaoMaster to UpgradeHelper as the database name.
		 */
		public static final String DB_NAME = "smart360_sa_admin_smart360_cn";

		private Database() {
		}
	}

	public static final class Common {
		/** 呼出 */
		public static final Integer CALL_OUT = 1;
		/** 呼入 */
		public static final Integer CALL_IN = 2;

		public static final String SP_RETOUCH_TASK_ID = "sp_retouch_task_id";
		public static final String SP_ARRIVE_TASK_ID = "sp_arrive_task_id";
		/**
		 * SP_AUTHUSER_TOKEN names a whole preferences file, which logout clears.
		 * SP_AUTHUSER_TOKEN_KEY is the key for the token inside that file.
		 */
		public static final String SP_AUTHUSER_TOKEN = "token";
		public static final String SP_AUTHUSER_TOKEN_KEY = "mtoken";
		/**
		 * Key under which PreferencesUtil stores the current user as JSON, written by App.setUser
		 * and removed by App.logout.
		 */
		public static final String SP_AUTHUSER_INFO_KEY = "sp_authuser_info_key";
		public static final String SP_UMENG_MESSAGE_DEVICE_TOKEN = "sp_umeng_message_device_token";

		public static final String KEY_IMAGE_PATH = "key_image_path";

		private Common() {
		}
	}

	public static final class Base {
		public static final String KEY_JOB_NAME = "key_job_name";

		private Base() {
		}
	}

	public static final class Customer {
		/** 全部 */
		public static final int FRAGMENT_TYPE_ALL = 0;
		/** 有意向 */
		public static final int FRAGMENT_TYPE_WILLING = 1;
		/** 已成交 */
		public static final int FRAGMENT_TYPE_DEAL = 2;
		/** 已战败 */
		public static final int FRAGMENT_TYPE_LOSE = 3;
		/** 已过期 */
		public static final int FRAGMENT_TYPE_EXPIRE = 4;
		/** 非准客户 */
		public static final int FRAGMENT_TYPE_OTHER = 5;

		public static final String KEY_CUSTOMER_ID = "key_customer_id";
		public static final String KEY_CUSTOMER_PHONE = "key_customer_phone";

		/**
		 * The time-scope values 0, 1 and 2 follow the order this month, next month, the month
		 * after.
		 */
		public static final int LIST_TIME_SCOP_TYPE_MONTH = 0;
		public static final int LIST_TIME_SCOP_TYPE_NEXT_MONTH = 1;
		public static final int LIST_TIME_SCOP_TYPE_NEXT_NEXT_MONTH = 2;

		public static final String SORT_LETTER = "按字母";
		public static final String SORT_CREATE_DATE = "按建卡时间";

		private Customer() {
		}
	}

	public static final class Task {
		/** 回访 */
		public static final int FRAGMENT_TYPE_RETOUCH = 1;
		/** 到店 */
		public static final int FRAGMENT_TYPE_ARRIVE = 2;

		private Task() {
		}
	}

	public static final class History {
		/**
		 * These are ASCII tokens, separate from Db.History's stored Chinese reason text.
		 * KEY_CUSTOMER_ID has the same string as Customer.KEY_CUSTOMER_ID.
		 */
		public static final String TYPE_CALL = "type_call";
		public static final String TYPE_MANUAL = "type_manual";
		public static final String TYPE_ARRIVE_TASK = "type_arrive_task";
		public static final String TYPE_RETOUCH_TASK = "type_retouch_task";

		public static final String VALUE_REASON_IN = "value_reason_in";
		public static final String VALUE_REASON_OUT = "value_reason_out";
		public static final String VALUE_REASON_MANUAL = "value_reason_manual";
		public static final String VALUE_REASON_ARRIVE = "value_reason_arrive";
		public static final String VALUE_STATUS_DEAL = "value_status_deal";
		public static final String VALUE_STATUS_LOSE_APPLY = "value_status_lose_apply";
		public static final String VALUE_STATUS_LOSE = "value_status_lose";

		public static final String KEY_REASON = "key_reason";
		public static final String KEY_CUSTOMER_ID = "key_customer_id";
		public static final String KEY_ARRIVE_TASK_ID = "key_arrive_task_id";

		public static final String KEY_ID = "key_id";

		private History() {
		}
	}

	public static final class Service {
		public static final String ACTION_TO_3G_SYNC = "action_to_3g_sync";
		public static final String ACTION_TO_WIFI_SYNC = "action_to_wifi_sync";
		public static final String ACTION_MAIN_SCREEN_SYNC = "action_main_screen_sync";
		public static final String ACTION_SYNC_NOTIFY = "action_sync_notify";
		/**
		 * Broadcast by App.logout to ask the open screens to finish.
		 */
		public static final String ACTION_FINISH_MAIN = "action_finish_main";
		public static final String ACTION_NOTIFY_RETOUCH = "action_notify_retouch";
		public static final String ACTION_NOTIFY_ARRIVE = "action_notify_arrive";

		/**
		 * KEY_STATE carries VALUE_STATE_ERROR or VALUE_STATE_SUCCESS.
		 */
		public static final String KEY_STATE = "key_state";
		public static final String KEY_NOTIFY = "key_notify";

		public static final String VALUE_STATE_ERROR = "value_state_error";
		public static final String VALUE_STATE_SUCCESS = "value_state_success";

		private Service() {
		}
	}

	public static final class Support {
		public static final String FEEDBACK_TYPE_TEXT = "text";
		public static final String FEEDBACK_TYPE_IMAGE = "image";

		public static final String IMAGE_PATH = "image_path";

		private Support() {
		}
	}

	// Blocks instantiation, since only the static members are used.
	private Constants() {
	}
}
