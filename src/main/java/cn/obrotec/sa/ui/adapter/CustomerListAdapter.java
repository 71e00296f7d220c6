/*
 * Base adapter for customer lists that sorts its items either by pinyin with letter headers or by
 * creation date, depending on the sort string. The constructor and refreshList(list, sort) both
 * store sort and re-sort items in place before binding. Subclasses read letterTag by position when
 * they draw headers. getPositionForSection maps a letter to the first row of its group.
 */
package cn.obrotec.sa.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.ui.view.SideBar;
import cn.obrotec.sa.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public abstract class CustomerListAdapter<T extends ViewHolder> extends HolderAdapter<Customer, T> {

	protected List<String> letterTag = new ArrayList<String>();
	protected String sort;

	public CustomerListAdapter(Context context, List<Customer> list, String sort) {
		super(context, list);
		this.sort = sort;
		sort();
	}

	public void refreshList(List<Customer> list, String sort) {
		super.refreshList(list);
		this.sort = sort;
		sort();
	}

	/**
	 * Only the exact string "按字母" selects letter sorting; null or any other value sorts by
	 * creation date.
	 */
	private void sort() {
		if (sort != null && sort.equals("按字母")) {
			sortLetter();
		} else {
			sortCreateDate();
		}
	}

	private void sortCreateDate() {
		if (items != null && items.size() > 0) {
			Collections.sort(items, new CreateDateComparator());
		}
	}

	private void sortLetter() {
		if (items != null && items.size() > 0) {
			letterTag = new ArrayList<String>(items.size());
			Collections.sort(items, new PinyinComparator());
			for (Customer c : items) {
				try {
					// Only the first character of the name is converted. Letters outside
					// SideBar.LETTERS collapse into "#", so every tag has a sidebar entry.
					String firstPinYin = StringUtil.getFirstPinYin(c.getName().substring(0, 1));
					if (!SideBar.LETTERS.contains(firstPinYin)) {
						firstPinYin = "#";
					}
					if (letterTag.contains(firstPinYin)) {
						letterTag.add(null);
					} else {
						letterTag.add(firstPinYin);
					}
				} catch (Exception e) {
					letterTag.add(null);
				}
			}
		}
	}

	public class PinyinComparator implements Comparator<Customer> {

		@Override
		public int compare(Customer c1, Customer c2) {
			String str1, str2;
			try {
				str1 = StringUtil.getFirstPinYin(c1.getName());
				str2 = StringUtil.getFirstPinYin(c2.getName());
			} catch (Exception e) {
				// A name that can't be read (none) sorts after the others, and equal to another such.
				return c1.getName() == null ? (c2.getName() == null ? 0 : 1) : -1;
			}
			// Here "@" results sort after the others and "#" results sort before them; equal
			// results are equal.
			if (str1.equals(str2)) {
				return 0;
			} else if (str1.equals("@") || str2.equals("#")) {
				return 1;
			} else if (str1.equals("#") || str2.equals("@")) {
				return -1;
			} else {
				return str1.compareTo(str2);
			}
		}
	}

	public class CreateDateComparator implements Comparator<Customer> {

		@Override
		public int compare(Customer o1, Customer o2) {
			// Sorts newest first. A null createdOn pushes that customer to the end, so days 1,
			// null, 3 sort as 3, 1, null; two null dates are equal.
			return o1.getCreatedOn() == null ? (o2.getCreatedOn() == null ? 0 : 1) : o2.getCreatedOn() == null ? -1 : -o1.getCreatedOn().compareTo(o2.getCreatedOn());
		}

	}

	/**
	 * Returns the index of the first row whose tag equals section, or -1 when no tag matches or
	 * letterTag is empty.
	 */
	public int getPositionForSection(String section) {
		if (letterTag != null && letterTag.size() > 0) {
			for (int i = 0; i < letterTag.size(); i++) {
				if (section.equals(letterTag.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

}
