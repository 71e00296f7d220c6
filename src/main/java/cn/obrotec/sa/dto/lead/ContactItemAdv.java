/*
 * Pairs a ContactBookUtil.ContactItem with a nullable isChecked flag, set either through the
 * two-argument constructor or through the setters after the empty constructor.
 */
package cn.obrotec.sa.dto.lead;

import cn.obrotec.sa.util.ContactBookUtil;

public class ContactItemAdv {
    private Boolean isChecked;
    private ContactBookUtil.ContactItem contactItem;

    public ContactItemAdv(Boolean isChecked, ContactBookUtil.ContactItem contactItem) {
        this.isChecked = isChecked;
        this.contactItem = contactItem;
    }

    /**
     * Leaves both fields null until the setters are called.
     */
    public ContactItemAdv() {

    }

    public Boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(Boolean isChecked) {
        this.isChecked = isChecked;
    }

    public ContactBookUtil.ContactItem getContactItem() {
        return contactItem;
    }

    public void setContactItem(ContactBookUtil.ContactItem contactItem) {
        this.contactItem = contactItem;
    }
}
