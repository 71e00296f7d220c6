/*
 * Builds and immediately shows an alert dialog in which the user picks at most one loss reason
 * from a grid of check boxes and may type details, then hands both to a SaveListener. The
 * constructor starts an asynchronous remote query for the reasons. On success the list is cached
 * through LoseReasonService; on failure the cached list is loaded instead, and either way the grid
 * is built afterwards. Selection state lives in checkedFlags, lastPosition and loseReason, which
 * the adapter and the item-click listener share. Both buttons set the Dialog's private mShowing
 * flag by reflection, so a failed save can keep the dialog on screen.
 */
package cn.obrotec.sa.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.LoseReason;
import cn.obrotec.sa.dto.base.LoseReasonDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.LoseReasonRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.LoseReasonService;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LoseReasonDialog {
    private List<LoseReason> loseReasonList;
    private Context context;
    private GridAdapter gridAdapter;
    /**
     * One flag per reason, index-aligned with loseReasonList; the GridAdapter constructor appends
     * a false entry for each reason, and getView draws the check state from here.
     */
    private List<Boolean> checkedFlags = new ArrayList<>();
    /**
     * Index of the last tapped item, or -1 before any tap; changeState clears the flag at this
     * index so no more than one item stays checked.
     */
    private int lastPosition = -1;
    /**
     * Name of the currently checked reason, or empty when none is checked; passed to
     * SaveListener.save and reset by the cancel button.
     */
    private String loseReason = "";
    private EditText editText;

    /**
     * The dialog is shown before the remote query returns, so it can appear with an empty grid
     * that is filled in later by initLoseResonCheckBoxList.
     */
    public LoseReasonDialog(Context context, final SaveListener saveListener) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Kept final so the query callbacks can later find the grid inside this same view.
        final View view = LayoutInflater.from(context).inflate(R.layout.lose_reason_dialog, null);

        editText = (EditText) view.findViewById(R.id.edit_text_lose_reason_dialog);
        editText.setHint("可输入详细说明");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LoseReasonRemoteService.getInstance().queryAll(
                new AsyncCallBack<Response<String>>() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        // The response data is a JSON string parsed into a DTO list; a null or
                        // empty result returns early, leaving loseReasonList unset, the cache
                        // untouched and no grid built.
                        List<LoseReasonDTO> loseReasonDTOList = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<List<LoseReasonDTO>>() {
                        }.getType());
                        if (loseReasonDTOList == null || loseReasonDTOList.size() <= 0) {
                            return;
                        }
                        loseReasonList = new ArrayList<>();

                        for (LoseReasonDTO loseReasonDTO : loseReasonDTOList) {
                            loseReasonList.add(loseReasonDTO.toLoseReason());
                        }
                        // Caching the fresh list lets a later failed query fall back to it in
                        // onFailure.
                        LoseReasonService.getInstance().saveLists(loseReasonList);
                        initLoseResonCheckBoxList(view);

                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // If nothing was cached yet, loadAll gives nothing usable and
                        // initLoseResonCheckBoxList returns without building a grid.
                        loseReasonList = LoseReasonService.getInstance().loadAll();
                        initLoseResonCheckBoxList(view);
                    }
                });

        //确定按钮的OnClickListener
        DialogInterface.OnClickListener newOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                try {
                    //di是AlertDialog，通过父类Dialog设置是否关闭
                    Field field = di.getClass().getSuperclass().getDeclaredField(
                            "mShowing");
                    field.setAccessible(true);
                    //参数为true时关闭对话框，false时不关闭对话框
                    if (saveListener.save(editText, loseReason)) {
                        field.set(di, true);
                    } else {
                        field.set(di, false);
                    }
                } catch (Exception e) {

                }

            }
        };

        //cancel按钮的OnClickListener
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            //清空已选的战败原因并关闭对话框
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    loseReason = "";
                    Field field = dialog.getClass().getSuperclass().getDeclaredField(
                            "mShowing");
                    field.setAccessible(true);
                    // Setting the flag back to true matters after a rejected save has left it
                    // false; otherwise cancel could not close the dialog.
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    loseReason = "";
                }
            }
        };

        //builder相关属性
        builder.setTitle("战败原因")
                .setView(view)
                .setPositiveButton("确定", newOkListener)
                .setNegativeButton("取消", cancelListener)
                .create()
                .show();

    }

    /**
     * Runs only from the query callbacks. The null or empty check guards the GridAdapter
     * constructor and getCount, which both read loseReasonList.size().
     */
    private void initLoseResonCheckBoxList(View view) {

        if (loseReasonList == null || loseReasonList.size() == 0) {
            return;
        }

        GridView gridViewCheckBoxList = (GridView) view.findViewById(R.id.grid_view_lose_reason_dialog_check_box_list);

        gridAdapter = new GridAdapter(context, false);
        gridViewCheckBoxList.setAdapter(gridAdapter);
        gridViewCheckBoxList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // changeState must run first so the flag read on the next line is the new
                        // state. Example: tapping item 2 once sets its flag and loseReason to its
                        // name; tapping it again clears both.
                        gridAdapter.changeState(position);
                        // A tap that unchecks the item leaves no reason chosen.
                        loseReason = checkedFlags.get(position) ? loseReasonList.get(position).getName() : "";
                    }
                });

    }

    /**
     * Single-choice grid. The check state lives in checkedFlags, one flag per reason, and views are
     * redrawn from it, not from the CheckBox.
     */
    public class GridAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        private List<CheckBox> checkBoxList = new ArrayList<>();

        /**
         * Seeds checkedFlags with one false per reason, so the list must already be loaded when
         * the adapter is built.
         */
        public GridAdapter(Context c, boolean isMulti) {
            mContext = c;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < loseReasonList.size(); i++) {
                checkedFlags.add(false);
            }
        }

        /**
         * getView adds the holder's CheckBox on every call, so a recycled box can appear in this
         * list more than once.
         */
        public List<CheckBox> getCheckBoxList() {
            return checkBoxList;
        }

        @Override
        public int getCount() {
            return loseReasonList.size();
        }

        @Override
        public Object getItem(int position) {
            return loseReasonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * View-holder pattern: a new row is inflated and tagged once, and recycled rows reuse the
         * tag. The checked state is set from checkedFlags on every call because a recycled box
         * still shows its previous row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lose_reason_gird_item, null);
                holder = new GridHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box_lose_reason_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (GridHolder) convertView.getTag();
            }
            if (checkedFlags.get(position)) {

                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            String info = loseReasonList.get(position).getName();
            if (null != info) {
                holder.checkBox.setText(info);
            }
            checkBoxList.add(holder.checkBox);
            return convertView;
        }

        private class GridHolder {
            public CheckBox checkBox;
        }

        /**
         * The old state is read before lastPosition is cleared, so a second tap on the same item
         * unchecks it. Example: item 1 is checked and item 3 is tapped, so isChecked is false,
         * flag 1 becomes false, flag 3 becomes true and lastPosition becomes 3. Tapping 3 again
         * reads true, clears flag 3 and then sets it to false.
         */
        public void changeState(int position) {
            boolean isChecked = checkedFlags.get(position);
            if (lastPosition != -1)
                checkedFlags.set(lastPosition, false);
            checkedFlags.set(position, !isChecked);
            lastPosition = position;
            notifyDataSetChanged();
        }

    }

    /**
     * Returning true lets the dialog close; returning false keeps it open, as the OK listener
     * writes the result into mShowing.
     */
    public interface SaveListener {
        public boolean save(EditText editText, String loseReason);
    }

}
