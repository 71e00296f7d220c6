/*
 * Activity form for writing one contact record (History) for a customer, either by editing a
 * stored record or by creating a new one, with a reason taken from the launching intent. initData
 * checks the intent extras and builds the History. setInfo fills the header and starts an async
 * load of track-status names. The per-reason init methods, setOption and setOptionForHidtory then
 * gray panels according to the customer's latest state, the record's own track state and whether
 * the current user is the customer's consultant. onClick edits the shared history object through
 * date pickers, a single-choice list, the insurance renewal dialog and the lose-reason dialog,
 * keeping at most one outcome state at a time. Saving stores the record locally as unsynced, then
 * syncHistory adds or edits it remotely and syncCustomer refreshes the stored customer before the
 * screen closes.
 */
package cn.obrotec.sa.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dao.InsuranceCompany;
import cn.obrotec.sa.dao.LoseReason;
import cn.obrotec.sa.dao.OwnCars;
import cn.obrotec.sa.dao.TrackStatus;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dto.base.InsuranceCompanyDTO;
import cn.obrotec.sa.dto.base.TrackStatusDTO;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.InsuranceCompanyRemoteService;
import cn.obrotec.sa.remote.service.base.QiniuRemoteService;
import cn.obrotec.sa.remote.service.base.TrackStateRemoteService;
import cn.obrotec.sa.remote.service.contact.HistoryRemoteService;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.InsuranceCompanyService;
import cn.obrotec.sa.service.base.TrackStateService;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.InsuranceService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.dialog.LoseReasonDialog;
import cn.obrotec.sa.ui.view.AutoAjustSizeTextView;
import cn.obrotec.sa.util.DateUtil;
import cn.obrotec.sa.util.ImageUtil;
import cn.obrotec.sa.util.NetUtil;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 填写联系记录
 */
public class HistoryFormScreen extends Screen {
    
    private TextView textViewName;
    
    private TextView textViewPhone;
    
    private TextView textViewCarType;
    
    private TextView textViewHistoryQuantity;
    
    private TextView textViewLastHistory;
    
    private ImageView imageViewArrive;
    
    private ImageView imageViewOut;
    
    private ImageView imageViewIn;
    
    private ImageView imageViewRemark;
    
    private EditText editTextContent;
    
    private TextView textViewRetouchTaskDate;
    
    private TextView textViewArriveTaskDate;
    
    private TextView textViewTrackState;
    
    private TextView textViewWilling;
    
    private TextView textViewDealInsurance;
    
    private AutoAjustSizeTextView textViewLoseReason;
    
    /**
     * Placeholder background for the lose-reason panel: shown while no reason is chosen, hidden
     * once textViewLoseReason shows one, and it is the view whose background gets grayed or
     * ungrayed.
     */
    private TextView textViewLoseReasonBg;
    
    private Button buttonSave;
    
    /**
     * These three fields and textViewInsuranceCarInfo are bound to the renewal dialog's views each
     * time that dialog is built, not to the screen layout, so they are null until the dialog is
     * first opened.
     */
    private TextView textViewInsuranceBuyFrom;
    
    private TextView textViewInsuranceExpireOn;
    
    private EditText editTextInsurancePremium;
    
    /**
     * Names offered by the track-status chooser. The array is empty until the remote query in
     * setInfo or its local fallback finishes, so opening the chooser earlier shows no items.
     */
    private String[] trackStatus = new String[0];
    
    private final int RESULT_CODE_DEAL = 1;
    
    /**
     * The record being edited; every panel writes its choice straight into this object, and the
     * save button persists it.
     */
    private History history;
    
    /**
     * Replaced in initData by midnight of the current day; date pickers refuse only dates before
     * it, so any time today is accepted.
     */
    private Date todayZero = new Date();
    
    /**
     * Tells syncCustomer what to do after refreshing the customer: BEFORE continues to
     * syncHistory, AFTER ends the save flow and closes the screen.
     */
    private final int CUSTOMER_SYNC_BEFORE = 1;
    
    private final int CUSTOMER_SYNC_AFTER = 2;
    
    /**
     * Filled by the renewal dialog from the server or, when that fails, from local storage; read
     * only when the company popup is first built.
     */
    private List<InsuranceCompany> insuranceCompanyList;
    
    /**
     * Created on the first open and reused afterwards, so its item list and width are fixed at
     * that time.
     */
    private PopupWindow popupWindowInsuranceBuyFrom;
    
    private View viewPopup;
    
    private ListView listViewPopupWindownGroup;
    
    private List<String> listPopupWindowGroups;
    
    /**
     * TrackStatus objects behind trackStatus; the success path appends to this list, while the
     * failure path replaces it with the locally stored statuses.
     */
    List<TrackStatus> status = new ArrayList<TrackStatus>();
    
    /**
     * Choice pending in the track-status dialog: set when an item is tapped, applied on confirm,
     * cleared on cancel, by recoverTrackStatus or by the remark layout, and copied into history at
     * save time if the label shows it.
     */
    private String trackStatusNameChoose;
    
    private List<OwnCars> carsList;
    
    private List<LoseReason> loseReasonList;
    
    private TextView textViewInsuranceCarInfo;
    
    /**
     * Set only when a new record is created from key_customer_id; for an edited record it stays
     * null, and initDialogData looks up insurance records by it.
     */
    Long customerId;
    
    /**
     * Raw intent reason value. It stays as launched even when the user switches the record's
     * label, and it decides the result on close and the back-button behaviour.
     */
    private String reason;
    
    /**
     * Set in initData, possibly replaced later by that method's remote query, and reassigned in
     * setInfo from history; whichever assignment runs last is what setOption, the onClick locks
     * and the renewal dialog read.
     */
    public Customer customer;
    
    /**
     * Binds the screen layout's views; the renewal dialog's fields are bound separately when that
     * dialog is built.
     */
    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.history_form_screen);
        buttonSave = (Button) findViewById(R.id.button_history_form_screen_save);
        textViewName = (TextView) findViewById(R.id.text_view_history_form_screen_name);
        textViewPhone = (TextView) findViewById(R.id.text_view_history_form_screen_phone);
        textViewCarType = (TextView) findViewById(R.id.text_view_history_form_screen_car_type);
        textViewHistoryQuantity = (TextView) findViewById(R.id.text_view_history_form_screen_history_quantity);
        textViewLastHistory = (TextView) findViewById(R.id.text_view_history_form_screen_last_history);
        imageViewArrive = (ImageView) findViewById(R.id.image_view_history_form_screen_arrive);
        imageViewOut = (ImageView) findViewById(R.id.image_view_history_form_screen_out);
        imageViewIn = (ImageView) findViewById(R.id.image_view_history_form_screen_in);
        imageViewRemark = (ImageView) findViewById(R.id.image_view_history_form_screen_remark);
        editTextContent = (EditText) findViewById(R.id.edit_text_history_form_screen_content);
        textViewRetouchTaskDate = (TextView) findViewById(R.id.text_view_history_form_screen_retouch_task_date);
        textViewArriveTaskDate = (TextView) findViewById(R.id.text_view_history_form_screen_arrive_task_date);
        textViewTrackState = (TextView) findViewById(R.id.text_view_history_form_screen_track_status);
        textViewWilling = (TextView) findViewById(R.id.text_view_history_form_screen_willing);
        textViewDealInsurance = (TextView) findViewById(R.id.text_view_history_form_screen_deal_insurance);
        textViewLoseReason = (AutoAjustSizeTextView) findViewById(R.id.text_view_history_form_screen_lose_reason);
        textViewLoseReasonBg = (TextView) findViewById(R.id.text_view_history_form_screen_lose_reason_bg);
    }
    
    /**
     * Checks the launch intent and prepares history. The reason must be one of four known values;
     * then either an existing record is loaded by key_id or a new one is built for
     * key_customer_id. Any failure shows a toast and finishes the screen, and setInfo fills the
     * views only after history exists.
     */
    @Override
    protected void initData() {
        super.initData();
        // Midnight of today, used by every date picker: a date at nine in the morning today is not
        // before midnight and is accepted, while any time yesterday is refused.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        todayZero = c.getTime();
        reason = getIntent().getStringExtra("key_reason");
        // A missing or unknown reason ends the screen before any view is filled.
        if (reason == null) {
            UIUtil.toastLong("参数传递失败");
            finish();
        } else if (!reason.equals("value_reason_arrive") && !reason.equals("value_reason_in") && !reason.equals("value_reason_out") && !reason.equals("value_reason_manual")) {
            UIUtil.toastLong("参数错误");
            finish();
        } else {
            // A key_id of 0 means there is no stored record, so the default routes to creating a
            // new one.
            Long historyId = getIntent().getLongExtra("key_id", 0L);
            if (historyId != 0L) {
                history = HistoryService.getInstance().load(historyId);
                if (history == null) {
                    UIUtil.toastLong("数据获取失败");
                    finish();
                    return;
                }
                // A stored record shows its content, so a save without retyping keeps it.
                editTextContent.setText(history.getDescription());
                // An edited record may carry a voice recording still to upload; this runs only in
                // the edit path.
                uploadVoiceRecord();
            } else {
                history = new History();
                customerId = getIntent().getLongExtra("key_customer_id", 0L);
                if (customerId == 0L) {
                    UIUtil.toastLong("数据获取失败");
                    finish();
                    return;
                }
                customer = CustomerService.getInstance().load(customerId);
                if (customer == null) {
                    UIUtil.toastLong("数据获取失败");
                    finish();
                    return;
                }
                // When the local car number or car type is missing, the server copy is fetched
                // asynchronously. Its result replaces only the customer field, not the customer
                // attached to history below, and it may arrive after setInfo has already run. A
                // customer not yet on the server has no copy there to fetch.
                if (customer != null && customer.getRemoteId() != null && (customer.getCarNumber() == null || customer.getCarType() == null)) {
                    CustomerRemoteService.getInstance().queryById(customer.getRemoteId(), new AsyncCallBack<Response<CustomerDTO>>() {
                        
                        @Override
                        public void onSuccess(Response<CustomerDTO> response) {
                            super.onSuccess(response);
                            customer = response.getData().toCustomer();
                        }
                        
                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                        }
                    });
                }
                // New records start with the current user as author, the current time as contact
                // time, and the customer's remote id and phone copied in.
                history.setCustomer(customer);
                history.setRemoteCustomerId(customer.getRemoteId());
                history.setUser(App.getCurrentUser());
                history.setUserPhone(App.getCurrentUser().getPhone());
                history.setContactOn(new Date());
                history.setCustomerPhone(customer.getPhone());
            }
            // Only the manual and arrive values assign a label here; for the in and out values the
            // record keeps its loaded label or whatever a new History holds.
            if (reason.equals("value_reason_manual")) {
                history.setReason("备注");
            } else if (reason.equals("value_reason_arrive")) {
                history.setReason("到店");
                // An arrival record must name an arrive task, and that task must belong to the
                // same customer; the customer ids are compared through intValue().
                String arriveTaskId = getIntent().getStringExtra("key_arrive_task_id");
                if (arriveTaskId == null || "".equals(arriveTaskId)) {
                    UIUtil.toastLong("到店任务id传递失败");
                    finish();
                    return;
                }
                ArriveTask arriveTask = ArriveTaskService.getInstance().load(arriveTaskId);
                if (arriveTask == null || arriveTask.getCustomerId().intValue() != history.getCustomerId().intValue()) {
                    UIUtil.toastLong("到店任务id传递失败");
                    finish();
                }
                history.setArriveTaskId(arriveTaskId);
            }
            setInfo();
        }
    }
    
    /**
     * Ends the analytics page opened in onResume; the two calls must stay paired under the same
     * page name.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HistoryFormScreen");
        MobclickAgent.onPause(HistoryFormScreen.this);
    };
    
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HistoryFormScreen");
        MobclickAgent.onResume(HistoryFormScreen.this);
    };
    
    /**
     * Fills the customer header, starts the async track-status load, then applies the layout for
     * the record's label followed by setOption, so customer-level grays land on top of the reason
     * layout.
     */
    private void setInfo() {
        customer = history.getCustomer();
        // Names longer than 12 characters are cut to 11 plus an ellipsis: a 13-character name
        // shows its first 11 characters and "...", while a name of exactly 12 characters is shown
        // in full.
        if (customer.getName() != null && customer.getName().length() > 12) {
            textViewName.setText(customer.getName().substring(0, 11) + "...");
        } else {
            textViewName.setText(customer.getName());
        }
        textViewPhone.setText(customer.getPhone());
        if (customer.getCarType() != null) {
            try {
                // Car type is stored as a JSON string array and its last element is shown, so
                // ["a","b","c"] displays "c". A parse error or an empty array is swallowed and
                // leaves the label unchanged.
                String[] carTypes = new Gson().fromJson(customer.getCarType(), String[].class);
                textViewCarType.setText(StringUtil.stringFilter(carTypes[carTypes.length - 1]));
            } catch (Exception e) {
            }
        }
        // A formatting error falls back to "--"; a null date leaves the label as laid out.
        if (customer.getLatestTrackDate() != null) {
            try {
                textViewLastHistory.setText("上次商谈:" + DateUtil.richFormat(customer.getLatestTrackDate()));
            } catch (Exception e) {
                textViewLastHistory.setText("--");
            }
        }
        // A null count is shown as 0.
        if (customer.getHistoryCount() != null) {
            textViewHistoryQuantity.setText("商谈:" + customer.getHistoryCount() + "次");
        } else {
            textViewHistoryQuantity.setText("商谈:" + 0 + "次");
        }
        // On success each status is stored locally and appended to status; on failure the locally
        // stored list replaces status. Either way trackStatus is rebuilt from status for the
        // chooser.
        TrackStateRemoteService.getInstance().queryAll(new AsyncCallBack<Response<String>>() {
            
            @Override
            public void onSuccess(Response<String> response) {
                super.onSuccess(response);
                List<TrackStatusDTO> list = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<List<TrackStatusDTO>>() {}.getType());
                if (list != null && list.size() > 0) {
                    for (TrackStatusDTO item : list) {
                        TrackStateService.getInstance().save(item.toTrackStatus());
                        status.add(item.toTrackStatus());
                    }
                }
                List<String> trackList = new ArrayList<String>();
                for (TrackStatus trackStatus : status) {
                    trackList.add(trackStatus.getName());
                }
                trackStatus = trackList.toArray(new String[0]);
            }
            
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                List<String> list = new ArrayList<String>();
                status = TrackStateService.getInstance().loadAll();
                for (TrackStatus trackStatus : status) {
                    list.add(trackStatus.getName());
                }
                trackStatus = list.toArray(new String[0]);
            }
        });
        // The label picks the layout: remark hides the call icons and clears outcomes, while
        // arrive, in and out gray and disable the two other reason icons. An unknown label gets no
        // reason layout.
        if (history.getReason().equals("备注")) {
            initReasonManualRemark();
        } else if (history.getReason().equals("到店")) {
            initReasonArrive();
        } else if (history.getReason().equals("来电")) {
            initReasonIn();
        } else if (history.getReason().equals("去电")) {
            initReasonOut();
        }
        setOption();
    }
    
    /**
     * Grays outcome panels from the customer's latest track state, regardless of this record. 意向成交
     * grays only willing; 已续保 grays all four outcomes; 申请战败 or 已战败 gray willing, track and lose.
     * Graying is visual only; onClick applies the matching locks with its own checks.
     */
    private void setOption() {
        if ("意向成交".equals(customer.getLatestTrackState())) {
            ImageUtil.gray(textViewWilling.getBackground());
        } else if ("已续保".equals(customer.getLatestTrackState())) {
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        } else if ("申请战败".equals(customer.getLatestTrackState()) || "已战败".equals(customer.getLatestTrackState())) {
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        }
        // A customer with no consultant is not grayed here, yet the onClick checks compare the
        // current user's id against a null consultant id and so ignore that customer's panels.
        if (customer.getConsultantId() != null && !customer.getConsultantId().equals(App.getCurrentUser().getId())) {
            ImageUtil.gray(textViewRetouchTaskDate.getBackground());
            ImageUtil.gray(textViewArriveTaskDate.getBackground());
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
            ImageUtil.gray(imageViewArrive.getDrawable());
            ImageUtil.gray(imageViewArrive.getDrawable());
        }
    }
    
    /**
     * Grays the panels that conflict with the record's own track state so only one outcome is
     * active. 意向成交 leaves willing active, 已续保 leaves deal active, and 申请战败 or 已战败 gray all four.
     * Any other non-empty state, such as a plain track status, leaves only the track panel active.
     * With no state, everything is reset and setOption re-applies the customer-level grays.
     */
    private void setOptionForHidtory() {
        if ("意向成交".equals(history.getTrackState())) {
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        } else if ("已续保".equals(history.getTrackState())) {
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        } else if ("申请战败".equals(history.getTrackState()) || "已战败".equals(history.getTrackState())) {
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        } else if (history.getTrackState() == null || "".equals(history.getTrackState())) {
            // The recover helpers clear the state, the pending choice and the deal fields before
            // the colour filters are removed, so labels and history agree.
            recoverTrackStatus();
            recoverDeal();
            recoverWill();
            textViewLoseReasonBg.setVisibility(View.VISIBLE);
            textViewLoseReasonBg.setBackgroundResource(R.drawable.contact_lose_big);
            textViewTrackState.getBackground().setColorFilter(null);
            textViewDealInsurance.getBackground().setColorFilter(null);
            textViewWilling.getBackground().setColorFilter(null);
            textViewLoseReasonBg.getBackground().setColorFilter(null);
            setOption();
        } else {
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        }
    }
    
    /**
     * Handles taps on all screen controls. Outcome and date panels act only when the current user
     * is the customer's consultant, and they return silently for customer states that lock them. A
     * record labelled 备注 refuses every outcome with a toast.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_button_history_form_screen_back:
                onBackPressed();
                break;
            case R.id.button_history_form_screen_save:
                // An arrival record needs at least one of: content, a retouch date, a visit date,
                // a track state or a lose reason. A remark needs content or one of the two dates.
                // Call records may be saved empty.
                if ("到店".equals(history.getReason()) && StringUtil.isEmpty(editTextContent.getText().toString()) && history.getRetouchOn() == null && history.getShopVisitOn() == null && (history.getTrackState() == null || "".equals(history.getTrackState())) && history.getLoseReason() == null) {
                    UIUtil.toastCenter("请输入商谈内容");
                } else if ("备注".equals(history.getReason()) && StringUtil.isEmpty(editTextContent.getText().toString()) && history.getRetouchOn() == null && history.getShopVisitOn() == null) {
                    UIUtil.toastCenter("备注内容不能为空");
                } else {
                    // Disabling save blocks a second submit while the sync runs, and the sync
                    // callbacks that end the flow re-enable it. The record is stored locally as
                    // unsynced first, so it survives a failed upload.
                    buttonSave.setEnabled(false);
                    history.setDescription(editTextContent.getText().toString());
                    // A chooser selection overrides the record's state at save time once confirmed,
                    // that is while the label shows it; one left with back does not.
                    if (trackStatusNameChoose != null && !"".equals(trackStatusNameChoose) && trackStatusNameChoose.equals(textViewTrackState.getText().toString())) {
                        history.setTrackState(trackStatusNameChoose);
                    }
                    history.setIsSync(false);
                    HistoryService.getInstance().save(history);
                    UIUtil.showLoadingDialog(this);
                    syncHistory();
                }
                break;
            // Switching to an outgoing or incoming call only relabels the record; the layout is
            // not redone, unlike for the remark and arrive icons below.
            case R.id.image_view_history_form_screen_out:
                if (!history.getReason().equals("去电")) {
                    history.setReason("去电");
                }
                break;
            case R.id.image_view_history_form_screen_in:
                if (!history.getReason().equals("来电")) {
                    history.setReason("来电");
                }
                break;
            case R.id.image_view_history_form_screen_remark:
                if (!history.getReason().equals("备注")) {
                    history.setReason("备注");
                    initReasonManualRemark();
                }
                break;
            case R.id.image_view_history_form_screen_arrive:
                // Only the customer's consultant may switch a record to arrival; the switch
                // restores the outcome panels through initReasonManualArrive.
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    if (!history.getReason().equals("到店")) {
                        history.setReason("到店");
                        initReasonManualArrive();
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_retouch_task:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    // An empty label means no date has been set, so the picker opens directly.
                    // Otherwise the user chooses between clearing the date from history and the
                    // label, or picking again; the arrive-task panel below works the same way.
                    if (textViewRetouchTaskDate.getText().toString().equals("")) {
                        showRetouchTaskDate();
                    } else {
                        UIUtil.confirm(this, "提示", null, "取消选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                history.setRetouchOn(null);
                                textViewRetouchTaskDate.setText("");
                                textViewRetouchTaskDate.setBackgroundResource(R.drawable.contact_out_big);
                            }
                        }, "重新选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showRetouchTaskDate();
                            }
                        });
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_arrive_task:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    if (textViewArriveTaskDate.getText().toString().equals("")) {
                        showArriveTaskDate();
                    } else {
                        UIUtil.confirm(this, "提示", null, "取消选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                textViewArriveTaskDate.setText("");
                                textViewArriveTaskDate.setBackgroundResource(R.drawable.contact_arrive_big);
                                history.setShopVisitOn(null);
                            }
                        }, "重新选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showArriveTaskDate();
                            }
                        });
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_track_status:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                
                    // Customer states 已续保, 申请战败 and 已战败 lock the track panel without any feedback.
                    if ("已续保".equals(customer.getLatestTrackState()) || "申请战败".equals(customer.getLatestTrackState()) || "已战败".equals(customer.getLatestTrackState())) {
                        return;
                    }
                    
                    if (history.getReason().equals("备注")) {
                        UIUtil.toastLong("当前类型为\"备注\",不能选择跟踪状态");
                    } else if ((!"".equals(history.getTrackState())) && (history.getTrackState() != null) && !"已续保".equals(history.getTrackState()) && !"意向成交".equals(history.getTrackState()) && !"申请战败".equals(history.getTrackState()) || ("".equals(history.getTrackState())) || (history.getTrackState() == null)) {
                        if ((textViewTrackState.getText().toString() == null || "".equals(textViewTrackState.getText().toString()))) {
                            selecteTrackStatus();
                        } else {
                            UIUtil.confirm(this, "提示", null, "取消选择", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling clears the state and the pending choice, then
                                    // re-evaluates the grays; with no state left, all outcomes are
                                    // ungrayed.
                                    recoverTrackStatus();
                                    setOptionForHidtory();
                                }
                            }, "重新选择", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selecteTrackStatus();
                                }
                            });
                        }
                    } else {
                        UIUtil.toastShort(HistoryFormScreen.this, "当前状态是" + history.getTrackState() + "，您不能进行此操作");
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_willing:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    
                    // Willing is also locked for customers already at 意向成交, in addition to the
                    // renewal and lost states.
                    if ("已续保".equals(customer.getLatestTrackState()) || "意向成交".equals(customer.getLatestTrackState()) || "申请战败".equals(customer.getLatestTrackState()) || "已战败".equals(customer.getLatestTrackState())) {
                        return;
                    }
                    if (history.getReason().equals("备注")) {
                        UIUtil.toastLong("当前类型为备注，不能选择意向成交");
                    } else if (("".equals(history.getTrackState())) || (history.getTrackState() == null)) {
                        history.setTrackState("意向成交");
                        history.setIsWillingDeal(true);
                        textViewWilling.setText("意向成交");
                        textViewWilling.setBackgroundResource(R.color.white);
                        setOptionForHidtory();
                    } else if ("意向成交".equals(history.getTrackState())) {
                        history.setTrackState(null);
                        history.setIsWillingDeal(false);
                        textViewWilling.setText("");
                        textViewWilling.setBackgroundResource(R.drawable.contact_willing_big);
                        setOptionForHidtory();
                    } else {
                        UIUtil.toastShort(HistoryFormScreen.this, "当前状态是" + history.getTrackState() + "，您不能进行此操作");
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_deal:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    
                    // Deal is allowed with no state or when the record is already 已续保, so an
                    // existing renewal can be cleared or entered again.
                    if ("已续保".equals(customer.getLatestTrackState())) {
                        return;
                    }
                    if (history.getReason().equals("备注")) {
                        UIUtil.toastLong("当前类型为备注，不能选择续保成交");
                    } else if ((!"".equals(history.getTrackState())) && (history.getTrackState() != null) && !"已续保".equals(history.getTrackState())) {
                        UIUtil.toastShort(HistoryFormScreen.this, "当前状态是" + history.getTrackState() + "，您不能进行此操作");
                    } else {
                        if (textViewDealInsurance.getText().toString().equals("")) {
                            showInsuranceRenewalDialog();
                        } else {
                            UIUtil.confirm(this, "提示", null, "取消选择", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    recoverDeal();
                                    setOptionForHidtory();
                                }
                            }, "重新选择", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showInsuranceRenewalDialog();
                                }
                            });
                        }
                    }
                }
                break;
            case R.id.relative_layout_history_form_screen_lose_reason:
                if (App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
                    if ("已续保".equals(customer.getLatestTrackState()) || "申请战败".equals(customer.getLatestTrackState()) || "已战败".equals(customer.getLatestTrackState())) {
                        return;
                    }
                    
                    if (history.getReason().equals("备注")) {
                        UIUtil.toastLong("当前类型为备注，不能选择申请战败");
                    } else if ("".equals(textViewLoseReason.getText().toString()) && (("".equals(history.getTrackState())) || (history.getTrackState() == null))) {
                        showLoseReasonDialog();
                    } else if (!"".equals(textViewLoseReason.getText().toString())) {
                        UIUtil.confirm(this, "提示", null, "取消选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing resets every lose field on history and restores the
                                // placeholder background before the grays are re-evaluated.
                                textViewLoseReason.setText("");
                                textViewLoseReason.setVisibility(View.GONE);
                                history.setTrackState(null);
                                history.setIsLost(false);
                                history.setLoseReason(null);
                                history.setLoseReasonRemark(null);
                                textViewLoseReasonBg.setVisibility(View.VISIBLE);
                                textViewLoseReasonBg.setBackgroundResource(R.drawable.contact_lose_big);
                                setOptionForHidtory();
                            }
                        }, "重新选择", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoseReasonDialog();
                            }
                        });
                    } else if (textViewLoseReason.getText().toString().equals("") && !"".equals(history.getTrackState())) {
                        UIUtil.toastShort(HistoryFormScreen.this, "当前状态是" + history.getTrackState() + "，您不能进行此操作");
                    }
                }
                break;
        }
    }
    
    /**
     * Uploads the record's voice file only on Wi-Fi and only if the file exists under
     * Constants.BASE_PATH. Success marks the VoiceRecord synced and saves it; a failure is
     * ignored, so it stays unsynced.
     */
    private void uploadVoiceRecord() {
        if (NetUtil.isWifi() && history.getVoiceRecord() != null && history.getVoiceRecord().getName() != null) {
            String voicePath = Constants.BASE_PATH + history.getVoiceRecord().getName();
            File file = new File(voicePath);
            if (file.exists()) {
                QiniuRemoteService.getInstance().uploadVoice(history.getVoiceRecord(), new AsyncCallBack<Response<String>>() {
                    
                    @Override
                    public void onSuccess(Response<String> response) {
                        super.onSuccess(response);
                        VoiceRecord voiceRecord = history.getVoiceRecord();
                        voiceRecord.setIsSync(true);
                        VoiceRecordService.getInstance().save(voiceRecord);
                    }
                    
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                    };
                });
            }
        }
    }
    
    /**
     * Incoming-call layout: the arrive and out icons are grayed and disabled, the remark icon is
     * hidden, and every panel is grayed for a user who is not the customer's consultant.
     * initReasonOut and initReasonArrive follow the same pattern for their own icon.
     */
    private void initReasonIn() {
        ImageUtil.gray(imageViewArrive.getDrawable());
        ImageUtil.gray(imageViewOut.getDrawable());
        imageViewArrive.setEnabled(false);
        imageViewOut.setEnabled(false);
        imageViewRemark.setVisibility(View.GONE);
        if (!App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
            setAllGray();
        }
        editTextContent.setHint("请输入商谈内容");
    }
    
    private void initReasonOut() {
        ImageUtil.gray(imageViewIn.getDrawable());
        ImageUtil.gray(imageViewArrive.getDrawable());
        imageViewIn.setEnabled(false);
        imageViewArrive.setEnabled(false);
        imageViewRemark.setVisibility(View.GONE);
        if (!App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
            setAllGray();
        }
        editTextContent.setHint("请输入商谈内容");
    }
    
    /**
     * Besides the common layout, a customer at 已续保 has all four outcome panels grayed here, and
     * setOption repeats this afterwards.
     */
    private void initReasonArrive() {
        ImageUtil.gray(imageViewIn.getDrawable());
        ImageUtil.gray(imageViewOut.getDrawable());
        imageViewIn.setEnabled(false);
        imageViewOut.setEnabled(false);
        imageViewRemark.setVisibility(View.GONE);
        if (!App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
            setAllGray();
        }
        if ("已续保".equals(customer.getLatestTrackState())) {
            ImageUtil.gray(textViewTrackState.getBackground());
            ImageUtil.gray(textViewWilling.getBackground());
            ImageUtil.gray(textViewDealInsurance.getBackground());
            ImageUtil.gray(textViewLoseReasonBg.getBackground());
        }
        editTextContent.setHint("请输入商谈内容");
    }
    
    /**
     * Runs when the user switches to arrival from the remark icon: remark is dimmed, arrive is
     * shown fully, colour filters are removed from the outcomes and setOption re-applies the
     * customer-level grays. Alpha is a 0–1 float from API 11 and a 0–255 int before that, so 0.30f
     * and 80 give about the same dimming (80/255 ≈ 0.31).
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initReasonManualArrive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            imageViewRemark.setAlpha(0.30f);
            imageViewArrive.setAlpha(1.0f);
        } else {
            imageViewRemark.setAlpha(80);
            imageViewArrive.setAlpha(255);
        }
        textViewTrackState.getBackground().setColorFilter(null);
        textViewDealInsurance.getBackground().setColorFilter(null);
        textViewWilling.getBackground().setColorFilter(null);
        textViewLoseReasonBg.getBackground().setColorFilter(null);
        setOption();
        editTextContent.setHint("请输入商谈内容");
    }
    
    /**
     * Remark layout: hides the call icons, dims arrive, and clears and grays every outcome (track
     * state, willing label, deal fields and lose label) because a remark cannot carry an outcome.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initReasonManualRemark() {
        imageViewIn.setVisibility(View.GONE);
        imageViewOut.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            imageViewArrive.setAlpha(0.30f);
            imageViewRemark.setAlpha(1.0f);
        } else {
            imageViewArrive.setAlpha(80);
            imageViewRemark.setAlpha(255);
        }
        history.setTrackState(null);
        trackStatusNameChoose = null;
        textViewTrackState.setText("");
        textViewTrackState.setBackgroundResource(R.drawable.contact_track_status_big);
        ImageUtil.gray(textViewTrackState.getBackground());
        recoverWill();
        ImageUtil.gray(textViewWilling.getBackground());
        recoverDeal();
        ImageUtil.gray(textViewDealInsurance.getBackground());
        textViewLoseReason.setText("");
        textViewLoseReason.setVisibility(View.GONE);
        textViewLoseReasonBg.setVisibility(View.VISIBLE);
        textViewLoseReasonBg.setBackgroundResource(R.drawable.contact_lose_big);
        ImageUtil.gray(textViewLoseReasonBg.getBackground());
        if (!App.getCurrentUser().getId().equals(history.getCustomer().getConsultantId())) {
            setAllGray();
        }
        editTextContent.setHint("备注用于补充记录商谈内容、下次致电或下次到店时间");
    }
    
    /**
     * Grays both date panels and all four outcome panels; used when the current user is not the
     * customer's consultant.
     */
    private void setAllGray() {
        ImageUtil.gray(textViewRetouchTaskDate.getBackground());
        ImageUtil.gray(textViewArriveTaskDate.getBackground());
        ImageUtil.gray(textViewTrackState.getBackground());
        ImageUtil.gray(textViewWilling.getBackground());
        ImageUtil.gray(textViewDealInsurance.getBackground());
        ImageUtil.gray(textViewLoseReasonBg.getBackground());
    }
    
    /**
     * Fetches the customer's server copy and stores it locally, reusing the local row id found by
     * remote id so the save replaces that row instead of adding one. With CUSTOMER_SYNC_BEFORE it
     * continues to syncHistory whatever the outcome. With CUSTOMER_SYNC_AFTER it ends the save
     * flow, and on failure it marks the attached customer unsynced.
     */
    private void syncCustomer(final int syncWhen) {
        CustomerRemoteService.getInstance().queryById(history.getRemoteCustomerId(), new AsyncCallBack<Response<CustomerDTO>>() {
            
            @Override
            public void onSuccess(Response<CustomerDTO> response) {
                super.onSuccess(response);
                Customer customer = response.getData().toCustomer();
                Customer localCustomer = CustomerService.getInstance().getByRemoteIdOwn(customer.getRemoteId());
                if (localCustomer != null) {
                    customer.setId(localCustomer.getId());
                    CustomerService.getInstance().save(customer);
                } else {
                    CustomerService.getInstance().save(customer);
                }
                if (syncWhen == CUSTOMER_SYNC_BEFORE) {
                    syncHistory();
                } else {
                    buttonSave.setEnabled(true);
                    UIUtil.dismissLoadingDialog();
                    // This close rule repeats in every terminal callback. A manually launched
                    // record returns RESULT_OK even if its label was switched. A record labelled
                    // 到店, 来电 or 去电 opens the customer info screen, and anything else returns
                    // RESULT_OK. The screen finishes in all cases.
                    if (reason.equals("value_reason_manual")) {
                        setResult(RESULT_OK);
                    } else if (history.getReason().equals("到店")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("来电")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("去电")) {
                        startCustomerInfoScreenFromCall();
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }
            
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (syncWhen == CUSTOMER_SYNC_BEFORE) {
                    syncHistory();
                } else {
                    history.getCustomer().setIsSync(false);
                    CustomerService.getInstance().save(history.getCustomer());
                    buttonSave.setEnabled(true);
                    UIUtil.dismissLoadingDialog();
                    if (reason.equals("value_reason_manual")) {
                        setResult(RESULT_OK);
                    } else if (history.getReason().equals("到店")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("来电")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("去电")) {
                        startCustomerInfoScreenFromCall();
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }
        });
    }
    
    /**
     * Without a remote id the record is added and the returned id is stored; with one it is
     * edited. Adding requires the customer to have a remote id; otherwise no request is made and
     * the record ends as a failed add does, for the background sync to send later. Success continues to syncCustomer(CUSTOMER_SYNC_AFTER), while failure
     * stores record and customer as unsynced and closes with the same rule as syncCustomer.
     */
    private void syncHistory() {
        if (history.getRemoteId() == null) {
            AsyncCallBack<Response<String>> addCallBack = new AsyncCallBack<Response<String>>() {
                
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    history.setIsSync(true);
                    history.setRemoteId(response.getData());
                    HistoryService.getInstance().save(history);
                    syncCustomer(CUSTOMER_SYNC_AFTER);
                    // After an add, the stored retouch and arrive task ids are removed whether
                    // the add succeeded or failed; the edit path leaves them in place.
                    PreferencesUtil.removeString("sp_retouch_task_id");
                    PreferencesUtil.removeString("sp_arrive_task_id");
                }
                
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    UIUtil.toastLong("保存成功，暂存在手机，稍后自动尝试再次上传");
                    history.setIsSync(false);
                    HistoryService.getInstance().save(history);
                    history.getCustomer().setIsSync(false);
                    CustomerService.getInstance().save(history.getCustomer());
                    buttonSave.setEnabled(true);
                    PreferencesUtil.removeString("sp_retouch_task_id");
                    PreferencesUtil.removeString("sp_arrive_task_id");
                    UIUtil.dismissLoadingDialog();
                    if (reason.equals("value_reason_manual")) {
                        setResult(RESULT_OK);
                    } else if (history.getReason().equals("到店")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("来电")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("去电")) {
                        startCustomerInfoScreenFromCall();
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
            if (history.getCustomer().getRemoteId() != null) {
                HistoryRemoteService.getInstance().add(history, addCallBack);
            } else {
                addCallBack.onFailure(null, 0, null);
            }
        } else {
            HistoryRemoteService.getInstance().edit(history, new AsyncCallBack<Response<String>>() {
                
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    history.setIsSync(true);
                    HistoryService.getInstance().save(history);
                    syncCustomer(CUSTOMER_SYNC_AFTER);
                }
                
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    UIUtil.toastLong("保存成功，暂存在手机，稍后自动尝试再次上传");
                    history.setIsSync(false);
                    HistoryService.getInstance().save(history);
                    history.getCustomer().setIsSync(false);
                    CustomerService.getInstance().save(history.getCustomer());
                    buttonSave.setEnabled(true);
                    UIUtil.dismissLoadingDialog();
                    if (reason.equals("value_reason_manual")) {
                        setResult(RESULT_OK);
                    } else if (history.getReason().equals("到店")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("来电")) {
                        startCustomerInfoScreenFromCall();
                    } else if (history.getReason().equals("去电")) {
                        startCustomerInfoScreenFromCall();
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            });
        }
    }
    
    /**
     * Returning false refuses a date before today. An accepted date is shown as year-month-day and
     * stored as the retouch date; showArriveTaskDate does the same for the shop-visit date.
     */
    private void showRetouchTaskDate() {
        UIUtil.date(this, null, new UIUtil.DateDialogSaveListener() {
            
            @Override
            public boolean save(Date date) {
                if (date.before(todayZero)) {
                    UIUtil.toastLong("不能选择今日之前的日期！");
                    return false;
                } else {
                    textViewRetouchTaskDate.setBackgroundResource(R.color.white);
                    textViewRetouchTaskDate.setText(Constants.SDF_YMD.format(date));
                    history.setRetouchOn(date);
                    return true;
                }
            }
        });
    }
    
    private void showArriveTaskDate() {
        UIUtil.date(this, null, new UIUtil.DateDialogSaveListener() {
            
            @Override
            public boolean save(Date date) {
                if (date.before(todayZero)) {
                    UIUtil.toastLong("不能选择今日之前的日期！");
                    return false;
                } else {
                    textViewArriveTaskDate.setBackgroundResource(R.color.white);
                    textViewArriveTaskDate.setText(Constants.SDF_YMD.format(date));
                    history.setShopVisitOn(date);
                    return true;
                }
            }
        });
    }
    
    /**
     * Constructing an instance shows the renewal dialog at once, and nothing keeps the object. It
     * rebinds the screen's insurance fields to this dialog's views, pre-fills them from customer
     * and loads the company list for the popup. Its buttons write or clear the deal fields on
     * history.
     */
    private class InsuranceRenewalDialog {
        
        public InsuranceRenewalDialog(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.insurance_renewal_dialog, null);
            textViewInsuranceCarInfo = (TextView) view.findViewById(R.id.text_view_insurance_renewal_dialog_car_info);
            textViewInsuranceBuyFrom = (TextView) view.findViewById(R.id.text_view_insurance_renewal_dialog_insurance_company);
            textViewInsuranceExpireOn = (TextView) view.findViewById(R.id.text_view_insurance_renewal_dialog_expire_on);
            editTextInsurancePremium = (EditText) view.findViewById(R.id.edit_text_track_state_insurance_premium);
            // Pre-fill needs the car number and car type. When either is missing locally, it
            // depends on initData's remote query having already replaced customer.
            if (customer != null && customer.getCarNumber() != null && customer.getCarType() != null) {
                initDialogData();
            } else {
                UIUtil.toastCenter("获取云端客户信息不完整");
            }
            // The company list loads asynchronously, falling back to locally stored companies on
            // failure. If the popup is opened before the list arrives, it is built with no entries
            // and stays that way.
            InsuranceCompanyRemoteService.getInstance().queryAll(1, 100, 1, new AsyncCallBack<Response<String>>() {
                
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    Page<InsuranceCompanyDTO> page = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<InsuranceCompanyDTO>>() {}.getType());
                    List<InsuranceCompanyDTO> list = page.getData();
                    if (list != null && list.size() > 0) {
                        insuranceCompanyList = new ArrayList<InsuranceCompany>();
                        for (InsuranceCompanyDTO insuranceCompanyDTO : list) {
                            insuranceCompanyList.add(insuranceCompanyDTO.toInsuranceCompany());
                        }
                        InsuranceCompanyService.getInstance().saveList(insuranceCompanyList);
                    }
                }
                
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    insuranceCompanyList = InsuranceCompanyService.getInstance().loadOwn();
                }
            });
            textViewInsuranceCarInfo.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                }
            });
            textViewInsuranceBuyFrom.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showInsuranceCompanySelectWindow(v);
                }
            });
            textViewInsuranceExpireOn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    UIUtil.date(HistoryFormScreen.this, null, new UIUtil.DateDialogSaveListener() {
                        
                        @Override
                        public boolean save(Date date) {
                            // The expiry date is written to history as soon as it is picked,
                            // before the dialog is confirmed.
                            if (date.before(todayZero)) {
                                UIUtil.toastLong("不能选择今日之前的日期！");
                                return false;
                            } else {
                                textViewInsuranceExpireOn.setText(Constants.SDF_YMD.format(date));
                                history.setExpireOn(date);
                                return true;
                            }
                        }
                    });
                }
            });
            
            DialogInterface.OnClickListener newOkListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String premium = editTextInsurancePremium.getText().toString().trim();
                        if (!premium.matches("[0-9]+")) {
                            UIUtil.toastCenter(StringUtil.isEmpty(premium) ? "请输入保费" : "保费请输入整数");
                            // Setting the dialog's private mShowing flag to false makes the
                            // button's automatic dismissal skip, so the dialog stays open until a
                            // whole-number premium is entered; the other paths set it back to true
                            // so the dialog closes normally.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } else {
                            // The premium is a whole number here; a value such as 12.5 was
                            // refused above, before any deal field is set.
                            history.setIsDeal(true);
                            history.setDealCarNo(customer.getCarNumber());
                            history.setDealType(textViewInsuranceBuyFrom.getText().toString());
                            history.setDealPrice(Integer.parseInt(editTextInsurancePremium.getText().toString().trim()));
                            // Confirming sets the record's state to 已续保 and shows the company
                            // name, then the expiry date on a second line, in the deal panel.
                            history.setTrackState("已续保");
                            textViewDealInsurance.setText(textViewInsuranceBuyFrom.getText().toString() + "\n" + textViewInsuranceExpireOn.getText().toString());
                            textViewDealInsurance.setBackgroundResource(R.color.white);
                            setOptionForHidtory();
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        }
                    } catch (Exception e) {
                        setOptionForHidtory();
                        e.printStackTrace();
                    }
                }
            };
            
            DialogInterface.OnClickListener newCancelListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Cancel clears the deal fields and expiry but not the track state, then
                        // lets the dialog close.
                        history.setIsDeal(false);
                        history.setDealType(null);
                        history.setDealPrice(null);
                        history.setExpireOn(null);
                        textViewDealInsurance.setText("");
                        textViewDealInsurance.setBackgroundResource(R.drawable.contact_deal_big);
                        setOptionForHidtory();
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, true);
                    } catch (Exception e) {
                        setOptionForHidtory();
                        e.printStackTrace();
                    }
                }
            };
            builder.setTitle("选择保险公司").setView(view).setPositiveButton("确定", newOkListener).setNegativeButton("取消", newCancelListener).create().show();
        }
        
        /**
         * Fills the dialog step by step: car number with the last car-type element, the customer's
         * company, an expiry one year after the customer's insurance end date (also stored on
         * history), and the premium of the first insurance record for customerId. Any exception,
         * such as a null end date or no records, stops the remaining steps and keeps the fields
         * already set.
         */
        private void initDialogData() {
            try {
                List<Insurance> list = InsuranceService.getInstance().listByCustomerId(customerId);
                String[] carTypes = new Gson().fromJson(customer.getCarType(), String[].class);
                textViewInsuranceCarInfo.setText(customer.getCarNumber() + " " + carTypes[carTypes.length - 1]);
                textViewInsuranceBuyFrom.setText(customer.getInsuranceCompany());
                Calendar c = Calendar.getInstance();
                c.setTime(customer.getInsuranceEndOn());
                c.add(Calendar.YEAR, 1);
                textViewInsuranceExpireOn.setText(Constants.SDF_YMD.format(c.getTime()));
                history.setExpireOn(c.getTime());
                String price = list.get(0).getPremium();
                editTextInsurancePremium.setText(price);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void showInsuranceRenewalDialog() {
        new InsuranceRenewalDialog(this);
    }
    
    /**
     * A save without a reason is refused. A non-blank remark is stored and shown in parentheses,
     * so reason X with remark Y reads X(Y). Saving marks the record lost with state 申请战败 and swaps
     * the placeholder for the reason label.
     */
    private void showLoseReasonDialog() {
        new LoseReasonDialog(this, new LoseReasonDialog.SaveListener() {
            
            @Override
            public boolean save(EditText editText, String loseReason) {
                if (loseReason == null || "".equals(loseReason)) {
                    UIUtil.toastLong("请选择流失原因");
                    return false;
                }
                history.setLoseReason(loseReason);
                if (!"".equals(StringUtil.stringFilter(editText.getText().toString()))) {
                    history.setLoseReasonRemark(editText.getText().toString());
                    textViewLoseReason.setText(loseReason + "(" + editText.getText().toString() + ")");
                } else {
                    textViewLoseReason.setText(loseReason);
                }
                history.setIsLost(true);
                history.setTrackState("申请战败");
                textViewLoseReasonBg.setVisibility(View.GONE);
                textViewLoseReason.setVisibility(View.VISIBLE);
                textViewLoseReason.setTextSize(14f);
                textViewLoseReason.setPadding(10, 0, 10, 0);
                setOptionForHidtory();
                return true;
            }
        });
    }
    
    /**
     * Clears the record's state, the label and the pending choice, and restores the placeholder
     * background.
     */
    private void recoverTrackStatus() {
        history.setTrackState(null);
        textViewTrackState.setText("");
        trackStatusNameChoose = null;
        textViewTrackState.setBackgroundResource(R.drawable.contact_track_status_big);
    }
    
    /**
     * Tapping an item only records trackStatusNameChoose from trackStatus (nothing is
     * preselected). Confirm copies it to the label and history, and cancel discards it; confirming
     * without a tap changes nothing.
     */
    private void selecteTrackStatus() {
        UIUtil.singleChoice(this, "选择跟踪状态", null, "确认", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (trackStatusNameChoose != null) {
                    textViewTrackState.setTextColor(getResources().getColor(R.color.main));
                    textViewTrackState.setBackgroundResource(R.color.white);
                    textViewTrackState.setText(trackStatusNameChoose);
                    history.setTrackState(trackStatusNameChoose);
                    setOptionForHidtory();
                }
            }
        }, "取消", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackStatusNameChoose = null;
            }
        }, trackStatus, -1, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackStatusNameChoose = trackStatus[which];
            }
        });
    }
    
    /**
     * Resets only the willing label and background; history's state and isWillingDeal are left to
     * the caller.
     */
    private void recoverWill() {
        textViewWilling.setText("");
        textViewWilling.setBackgroundResource(R.drawable.contact_willing_big);
    }
    
    /**
     * Clears the deal fields and also the record's track state, so any outcome state is dropped
     * along with the renewal.
     */
    private void recoverDeal() {
        history.setTrackState(null);
        history.setIsDeal(false);
        history.setDealPrice(null);
        history.setDealType(null);
        history.setExpireOn(null);
        textViewDealInsurance.setText("");
        textViewDealInsurance.setBackgroundResource(R.drawable.contact_deal_big);
    }
    
    /**
     * Sets result code 5, opens the customer info screen for this record's customer, and
     * broadcasts MainScreen's UI-refresh action.
     */
    private void startCustomerInfoScreenFromCall() {
        setResult(MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK);
        Intent intent = new Intent(this, CustomerInfoScreen.class);
        intent.putExtra("key_customer_id", history.getCustomerId());
        startActivityForResult(intent, 0);
        Intent intentRefresh = new Intent();
        intentRefresh.setAction(MainScreen.MAIN_SCREEN_ACTION_UI_REFRESH);
        App.getApp().sendBroadcast(intentRefresh);
    }
    
    /**
     * A screen launched for an incoming or outgoing call also opens the customer info screen when
     * left; every launch then finishes without saving.
     */
    @Override
    public void onBackPressed() {
        if (reason.equals("value_reason_in") || reason.equals("value_reason_out")) {
            startCustomerInfoScreenFromCall();
        }
        finish();
    }
    
    /**
     * The popup and its list are built on first use from insuranceCompanyList, at the width of the
     * tapped view; later calls only show it again. Picking an item writes the name into the
     * company label and closes the popup, and the name reaches history only when the renewal
     * dialog is confirmed.
     */
    private void showInsuranceCompanySelectWindow(View parent) {
        if (popupWindowInsuranceBuyFrom == null) {
            // 初始化布局children
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewPopup = inflater.inflate(R.layout.popwindow, null);
            listViewPopupWindownGroup = (ListView) viewPopup.findViewById(R.id.lv_pop);
            listPopupWindowGroups = new ArrayList<String>();
            if (insuranceCompanyList != null) {
                for (InsuranceCompany item : insuranceCompanyList) {
                    listPopupWindowGroups.add(item.getName());
                }
            } else {
                UIUtil.toastCenter("没有可选的保险公司");
            }
            GroupAdapter adapter = new GroupAdapter(listPopupWindowGroups);
            listViewPopupWindownGroup.setAdapter(adapter);
            popupWindowInsuranceBuyFrom = new PopupWindow(viewPopup, parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // 设置触摸菜单下拉选项后窗口失去焦点
        popupWindowInsuranceBuyFrom.setFocusable(true);
        // 设置点击窗口之外菜单下拉菜单
        popupWindowInsuranceBuyFrom.setOutsideTouchable(true);
        // 设置菜单下拉菜单背景
        popupWindowInsuranceBuyFrom.setBackgroundDrawable(new BitmapDrawable());
        // 菜单在tv的左下侧显示
        popupWindowInsuranceBuyFrom.showAsDropDown(parent, 0, 0);
        // The item listener is attached again on every show; it reads listPopupWindowGroups by
        // position, which is the same list the adapter shows.
        listViewPopupWindownGroup.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
        listViewPopupWindownGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                textViewInsuranceBuyFrom.setText(listPopupWindowGroups.get(position));
                popupWindowInsuranceBuyFrom.dismiss();
            }
        });
    }
    
    /**
     * Adapter over the company names; it keeps a reference to the list it is given, so the popup
     * rows always match listPopupWindowGroups.
     */
    class GroupAdapter extends BaseAdapter {
        
        private List<String> mGroups;
        
        GroupAdapter(List<String> group) {
            mGroups = group;
        }
        
        public int getCount() {
            return mGroups.size();
        }
        
        public Object getItem(int position) {
            return mGroups.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Recycles row views: a new row gets a ViewHolder stored as its tag and a recycled row
         * reuses that holder, so findViewById runs once per row view.
         */
        public View getView(int position, View convertView, ViewGroup viewgroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoryFormScreen.this).inflate(R.layout.customer_fragment_time_scop_list_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvContentItem = (TextView) convertView.findViewById(R.id.text_view_customer_fragment_time_scop_list_item);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvContentItem.setText(mGroups.get(position));
            return convertView;
        }
        
    }
    
    /**
     * Caches the text view of one popup row.
     */
    static class ViewHolder {
        
        TextView tvContentItem;
    }
}
