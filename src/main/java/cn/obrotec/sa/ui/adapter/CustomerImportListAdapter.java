/*
 * Shows phone contacts as checkable rows for import, sorted by first pinyin, with a letter header
 * on the first contact of each letter. sortLetter runs after the constructor and after every
 * refreshList, and it sorts items in place, so a position passed to onBindViewHolder indexes both
 * items and letterTag. The checkbox only reflects each item's isChecked flag; nothing here writes
 * it back.
 */
package cn.obrotec.sa.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.obrotec.sa.dto.lead.ContactItemAdv;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomerImportListAdapter extends HolderAdapter<ContactItemAdv, CustomerImportListAdapter.Holder> {

	/**
	 * After sortLetter this holds one entry per item: the item's first letter if it is the first
	 * item with that letter, otherwise null.
	 */
	protected List<String> letterTag = new ArrayList<String>();

	public CustomerImportListAdapter(Context context, List<ContactItemAdv> list) {
		super(context, list);
		sortLetter();
	}

	@Override
	public void refreshList(List<ContactItemAdv> list) {
		super.refreshList(list);
		sortLetter();
	}

	/**
	 * A null or empty list returns at once and keeps the previous letterTag. Sorted names whose
	 * pinyin starts A, A, B give ["A", null, "B"]. An item whose lookup throws gets null, which
	 * keeps letterTag the same length as items.
	 */
	private void sortLetter() {
		if (items != null && items.size() > 0) {
			letterTag = new ArrayList<String>(items.size());
			Collections.sort(items, new PinyinComparator());
			for (ContactItemAdv ci : items) {
				try {
					String firstPinYin = StringUtil.getFirstPinYin(ci.getContactItem().getName()).substring(0, 1);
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

	@Override
	protected Holder onCreateViewHolder(ViewGroup parent, int viewtype) {
		return new Holder(this.inflater.inflate(R.layout.customer_import_list_item, null));
	}

	@Override
	protected void onBindViewHolder(Holder holder, int position) {
		final ContactItemAdv item = getItem(position);
		if (letterTag.get(position) != null) {
			holder.textViewLetter.setText(letterTag.get(position));
			holder.textViewLetter.setVisibility(View.VISIBLE);
		} else {
			holder.textViewLetter.setVisibility(View.GONE);
		}
		holder.textViewName.setText(item.getContactItem().getName());
		holder.textViewPhone.setText(item.getContactItem().getPhone());
		holder.checkBox.setChecked(item.getIsChecked());
	}

	public static class Holder extends ViewHolder {
		public TextView textViewLetter;
		public TextView textViewName;
		public TextView textViewPhone;
		public CheckBox checkBox;

		public Holder(View view) {
			super(view);
			textViewLetter = (TextView) view.findViewById(R.id.text_view_customer_import_list_item_letter);
			textViewName = (TextView) view.findViewById(R.id.text_view_customer_import_list_item_name);
			textViewPhone = (TextView) view.findViewById(R.id.text_view_customer_import_list_item_phone);
			checkBox = (CheckBox) view.findViewById(R.id.check_box_customer_import_list_item_select);
		}
	}

	public class PinyinComparator implements Comparator<ContactItemAdv> {

		@Override
		public int compare(ContactItemAdv c1, ContactItemAdv c2) {
			String str1, str2;
			try {
				str1 = StringUtil.getFirstPinYin(c1.getContactItem().getName());
				str2 = StringUtil.getFirstPinYin(c2.getContactItem().getName());
			} catch (Exception e) {
				// A contact whose name can't be read (none) sorts first, and equal to another such.
				return c1.getContactItem().getName() == null ? (c2.getContactItem().getName() == null ? 0 : -1) : 1;
			}
			// "@" results sort ahead of everything and "#" results sort after everything; other
			// strings compare lexicographically, and equal results are equal.
			if (str1.equals(str2)) {
				return 0;
			} else if (str1.equals("@") || str2.equals("#")) {
				return -1;
			} else if (str1.equals("#") || str2.equals("@")) {
				return 1;
			} else {
				return str1.compareTo(str2);
			}
		}
	}

}
