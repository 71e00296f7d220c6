package cn.obrotec.sa.service.system;

import android.database.Cursor;
import android.provider.CallLog;

import cn.obrotec.sa.App;

public class CallService {
	
	/**
	 * 获取手机通话时间(上次通话时间)
	 * @param phone
	 * @return 秒
	 */
	public static int getDuration(String phone){
		// Stays 0 when the cursor is null, no call row matches, or the latest call is neither
		// outgoing nor incoming, so missed calls report 0.
		int sum = 0;
		String call = "number=?";
		Cursor cursor = App.getApp().getContentResolver().query(
				CallLog.Calls.CONTENT_URI, 
				new String[] { CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.DATE },
				call, new String[] { String.valueOf(phone) }, CallLog.Calls._ID+" desc limit 1");
		if(cursor != null){
			// Only the first row is read; the sort clause's limit 1 leaves just the newest
			// matching call.
			if (cursor.moveToFirst()) {
				 int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				 int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
				 switch (type) {
				 	case CallLog.Calls.OUTGOING_TYPE:
				 		sum += duration;
				 		break;
				 	case CallLog.Calls.INCOMING_TYPE:
				 		sum += duration;
				 		break;
			    }
			}
			cursor.close();
		}
		return sum;
	}
}
