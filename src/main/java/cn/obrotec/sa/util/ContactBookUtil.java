/*
 * Reads the device address book through the contacts content provider, sorted by display name with
 * localized collation. getList walks the phone rows and keeps named entries with a usable number
 * as ContactItem pairs. getPhoneList walks the contacts and looks up one number per contact with a
 * second query. Both methods close their cursors before returning.
 */
package cn.obrotec.sa.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取电话本
 */
public class ContactBookUtil {

    /**
     * 得到手机通讯录联系人信息*
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            "sort_key"
    };


    /**
     * A contact with several numbers yields one ContactItem per number, because each row of the
     * phone table holds one number.
     */
    public static List<ContactItem> getList(Context context) {
        List<ContactItem> list = new ArrayList<>();
        // 获取手机联系人
        Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONES_PROJECTION, null, null, "display_name COLLATE LOCALIZED ASC");
        for (int i = 0; i < phoneCursor.getCount(); i++) {
            phoneCursor.moveToPosition(i);
            String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // Spaces are stripped before StringUtil.phoneNumber runs. Its result is checked for
            // null below, and an entry is kept only when the number is longer than five characters
            // and the name is not empty, so a five-digit number is dropped.
            String contactPhone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "");
            contactPhone = StringUtil.phoneNumber(contactPhone);

            //有的通讯录名字为 空或者 手机号 为空，无效
            if (null != contactPhone && contactPhone.length() > 5 && StringUtil.isNotEmpty(contactName)) {
                ContactItem contactItem = new ContactItem(contactName, contactPhone);
                list.add(contactItem);
            }
        }
        phoneCursor.close();
        return list;
    }

    /**
     * Returns one entry per contact, in the same name order. A contact without a number gets a
     * null entry, so the list can hold nulls.
     */
    public static List<String> getPhoneList(Context context) {
        List<String> temp = new ArrayList<>();
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                null, null, "display_name COLLATE LOCALIZED ASC");
        if (c.moveToFirst()) {
            do {
                String contactId = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts._ID));

                String contactPhone = null;

                int isContactPhone = c
                        .getInt(c
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // HAS_PHONE_NUMBER is checked first to skip the extra query for contacts without
                // numbers; only the first matching number is taken.
                if (isContactPhone > 0) {
                    Cursor phones = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                    + contactId, null, null);
                    if (phones.moveToFirst()) {
                        contactPhone = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();
                }

                temp.add(contactPhone);
            } while (c.moveToNext());
        }
        c.close();
        return temp;
    }

    /**
     * A plain name and phone pair; the no-argument constructor leaves both fields null.
     */
    public static class ContactItem {
        private String name;
        private String phone;

        public ContactItem() {

        }

        public ContactItem(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
