/*
 * Shows one customer's contact history in a list and plays the voice recording attached to a
 * history item in an inline player. initData loads the customer and its local histories.
 * showHistoryInfo then either shows the local rows or also starts a remote fetch whose
 * LoadCallback merges each returned item into the local user, voice record and history stores
 * before rebuilding the adapter from the store. One MediaPlayer created in initData is shared by
 * item clicks, the control and close buttons, the seek bar listener and a one-second timer that
 * posts progress to a main-thread Handler. onDestroy cancels the timer and releases the player.
 */
package cn.obrotec.sa.ui.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dto.contact.HistoryDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.HistoryRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.UserService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.HistoryListAdapter;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

public class HistoryListFragment extends StateFragment implements XListView.IXListViewListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    public static String HISTORY_RECORD_LIST_FRAGMENT_ACTION_UI_REFRESH = "history_record_list_fragment_action_ui_refresh";

    /**
     * Set only by newInstance; keys the local customer lookup and every local history query.
     */
    private Long customerId;

    @InjectView(R.id.list_view_history_list_fragment_history)
    private XListView listView;

    /**
     * Footer created lazily by showResultView and removed by dismissResultView, so null means no
     * footer is attached to the list.
     */
    private TextView textViewFoot;

    @InjectView(R.id.image_view_history_list_fragment_player_control)
    public ImageView imageViewPlayerControl;

    @InjectView(R.id.relative_layout_history_list_fragment_player)
    public RelativeLayout relativeLayoutPlayer;

    @InjectView(R.id.seek_bar_history_list_fragment)
    private SeekBar seekBar;

    private Customer customer;

    /**
     * Reassigned, not mutated, on each reload; item clicks index into it by position.
     */
    private List<History> historyList = new ArrayList<>();

    /**
     * Returns the live list rather than a copy.
     */
    public List<History> getItems() {
        return this.historyList;
    }

    public static HistoryListFragment newInstance(long customerId) {
        HistoryListFragment h = new HistoryListFragment();
        h.customerId = customerId;
        return h;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentView() {
        return R.layout.history_list_fragment;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Posted so the loading view is swapped in after the current message finishes; dismissing
        // first keeps a second loading view from stacking on one already shown. Only a remote load
        // dismisses it again, so it is shown only when showHistoryInfo starts one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingView();
                if (customer != null && customer.getRemoteId() != null && App.getCurrentUser().getId().equals(customer.getConsultantId())) {
                    showLoadingView();
                }
            }
        });

        // Runs synchronously before the posted runnable above executes, so customer is already
        // loaded when that runnable checks it.
        initAllData();

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        // All player callbacks go to this fragment; the player is created before the timer starts,
        // and timerTask skips its work while mediaPlayer is null.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Zero delay, then every 1000 ms on the Timer's own thread; the task only sends a message,
        // so the seek bar is touched on the main thread.
        timer.schedule(timerTask, 0, 1000);
        //整个item点击播放
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Three cases: a non-empty play URL opens the player and streams it; isUploaded
                // false shows "cannot play yet"; uploaded with a null URL shows "file missing". A
                // null isUploaded, or an uploaded record with an empty but non-null URL, leaves
                // the click with no effect.
                History history = historyList.get(position);
                if (history.getVoiceRecord() != null) {


                    if (StringUtil.isNotEmpty(history.getVoiceRecord().getPlayUrl())) {
                        relativeLayoutPlayer.setVisibility(View.VISIBLE);
                        playUrl(history.getVoiceRecord().getPlayUrl());
                    } else if (history.getVoiceRecord().getIsUploaded() != null
                            && !history.getVoiceRecord().getIsUploaded()) {
                        UIUtil.toastLong("录音暂不能播放");
                    } else if (history.getVoiceRecord().getIsUploaded() != null
                            && history.getVoiceRecord().getIsUploaded()
                            && history.getVoiceRecord().getPlayUrl() == null) {
                        UIUtil.toastLong("录音文件不存在");
                    }
                }
            }
        });
    }

    private void initAllData() {
        // If customer turns out null below, this list stays loaded but no adapter is set and no
        // request is made.
        historyList = new ArrayList<>();
        historyList = HistoryService.getInstance().listByCustomerId(customerId);
        customer = CustomerService.getInstance().load(customerId);
        if (customer == null) {
            UIUtil.toastLong("数据加载失败");
        } else {
            showHistoryInfo(customer, TYPE_INIT);
        }
    }

    /**
     * Resumes the shared player; a no-op once releaseMidaPlayer has nulled it.
     */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * reset() must come before setDataSource(), because the player accepts a new source only in
     * the idle state; prepareAsync() returns at once and onPrepared starts the stream once it is
     * ready, or onError reports a failure.
     */
    private void playUrl(String url) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            UIUtil.toastLong("录音播放失败，请检查网络是否连接好");
            return;
        }
        // The icon flips to pause as soon as preparation is queued, before onPrepared actually
        // starts playback.
        imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_pause);
    }

    public void pause() {
        mediaPlayer.pause();
        imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_play);
    }

    public boolean isPlay() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Shared by playback controls, the timer task and the progress handler; null after
     * releaseMidaPlayer.
     */
    private MediaPlayer mediaPlayer;

    /**
     * A stopped player must be prepared again; playUrl's reset() returns it to idle on the next
     * item click.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * One background thread for the fragment's lifetime; cancelled in onDestroy and cannot be
     * scheduled again afterwards.
     */
    private Timer timer = new Timer();

    /**
     * When the current user is not the customer's consultant, only a toast appears and no adapter
     * or request is made. Otherwise the local rows are shown at once. A customer with a remote id
     * then fetches remote data with the given type. One without a remote id gets an adapter over a
     * freshly queried local list instead.
     */
    private void showHistoryInfo(Customer customer, int type) {
        if (!App.getCurrentUser().getId().equals(customer.getConsultantId())) {
            UIUtil.toastLong("非本人客户,不显示商谈");
        } else {
            listView.setAdapter(new HistoryListAdapter(getActivity(), historyList));
            if (customer.getRemoteId() != null) {
                loadData(type);
            } else {
                listView.setAdapter(new HistoryListAdapter(getActivity(), HistoryService.getInstance().listByCustomerId(customerId)));
            }
        }
    }

    /**
     * Reloads without the loading view; an empty result leaves the list as it is, and a failure
     * falls back to the local rows.
     */
    public void syncData() {
        loadData(TYPE_SYNC);
    }

    /**
     * Only TYPE_INIT shows the loading view, posted to the main thread. customer must already be
     * loaded, since its remote id is read here. The numeric request arguments are passed as they
     * stand.
     */
    private void loadData(final int type) {
        if (type == TYPE_INIT) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissResultView();
                    showLoadingView();
                }
            });
        }
        HistoryRemoteService.getInstance().view(0, 2000, 1, customer.getRemoteId(), new LoadCallback(type));
    }

    /**
     * Carries the request type so results can tell the initial load, which shows footers, from the
     * other reloads.
     */
    class LoadCallback extends AsyncCallBack<Response<Page<HistoryDTO>>> {
        private int type;

        public LoadCallback(int type) {
            this.type = type;
        }

        @Override
        public void onSuccess(Response<Page<HistoryDTO>> response) {
            super.onSuccess(response);
            dismissLoadingView();
            // Ends the refresh before the result shows, so the footer set below stays.
            onRefreshComplete();
            // response.getData() is dereferenced without a check. A null or empty item list
            // changes nothing except for TYPE_INIT, which shows a "no data" footer with retry.
            if (response.getData().getData() != null && response.getData().getData().size() > 0) {
                for (HistoryDTO historyDTO : response.getData().getData()) {
                    // Users are saved only when missing locally; an existing local user is not
                    // updated.
                    if (historyDTO.getUser() != null && historyDTO.getUser().getId() != null && UserService.getInstance().load(historyDTO.getUser().getId()) == null) {
                        UserService.getInstance().save(historyDTO.getUser().toUser());
                    }
                    // Any exception while converting or saving the voice record is swallowed, so
                    // the history below is still saved.
                    try {
                        if (historyDTO.getVoiceRecord() != null) {
                            VoiceRecord voiceRecord = historyDTO.getVoiceRecord().toVoiceRecord();
                            if (voiceRecord.getName() != null) {
                                // Voice records are matched by name. When a local one exists, the
                                // remote copy is saved over it but keeps the local isSync flag.
                                VoiceRecord voiceRecordLocal = VoiceRecordService.getInstance().load(voiceRecord.getName());
                                if (voiceRecordLocal == null) {
                                    VoiceRecordService.getInstance().save(voiceRecord);
                                } else {
                                    voiceRecord.setIsSync(voiceRecordLocal.getIsSync());
                                    VoiceRecordService.getInstance().save(voiceRecord);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    History history = historyDTO.toHistory();
                    history.setCustomer(customer);
                    // Copies the local row's id onto the converted history, matching rows by
                    // remote id, before saving.
                    History historyLocal = HistoryService.getInstance().getByRemoteId(history.getRemoteId());
                    if (historyLocal != null) {
                        history.setId(historyLocal.getId());
                    }
                    HistoryService.getInstance().save(history);
                }
                historyList = new ArrayList<>();
                // Reread from the store after every save, so local rows for this customer that the
                // server did not return still appear. An empty reread keeps the previous adapter.
                historyList = HistoryService.getInstance().listByCustomerId(customerId);
                if (historyList != null && historyList.size() > 0) {
                    listView.setAdapter(new HistoryListAdapter(App.getApp(), historyList));
                }
            } else if (type == TYPE_INIT) {
                showResultView(RESULT_NODATA, "无数据", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(TYPE_INIT);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            dismissLoadingView();
            onRefreshComplete();
            try {
                Response response = new Gson().fromJson(strMsg, Response.class);
                UIUtil.toastLong(response.getMessage());
            } catch (Exception e) {
                UIUtil.toastLong("请检查网络连接");
            }
            if (type == TYPE_INIT) {
                showResultView(RESULT_ERROR, "数据异常", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData(TYPE_INIT);
                    }
                });
            } else {
                // For non-initial loads a failure falls back to whatever is stored locally.
                historyList = new ArrayList<>();
                historyList = HistoryService.getInstance().listByCustomerId(customerId);
                if (historyList != null && historyList.size() > 0) {
                    listView.setAdapter(new HistoryListAdapter(App.getApp(), historyList));
                }
            }
        }
    }


    /**
     * Nulling the field after release makes the timer task and play/stop skip the player.
     */
    public void releaseMidaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_view_history_list_fragment_player_control:
                // Toggles on the player's current state and sets the matching icon.
                if (isPlay()) {
                    pause();
                    imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_play);
                } else {
                    play();
                    imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_pause);
                }
                break;
            // Hides the player and stops it; playing again needs an item click, which prepares a
            // new source.
            case R.id.image_view_history_list_fragment_player_close:
                relativeLayoutPlayer.setVisibility(View.GONE);
                stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Neither this nor onLoadMore shows the loading view or an empty-result footer, because
        // only TYPE_INIT does.
        loadData(TYPE_RELOAD);
    }

    @Override
    public void onLoadMore() {
        loadData(TYPE_NEXT);
    }

    /**
     * Also removes the result footer, so onSuccess calls it before any footer is shown.
     */
    private void onRefreshComplete() {
        listView.stopRefresh();
        listView.stopLoadMore();
        UIUtil.dismissLoadingDialog();
        dismissResultView();
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts as soon as preparation finishes, so an item click alone begins playback.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        imageViewPlayerControl.setBackgroundResource(R.drawable.customer_info_screen_play);
        // Resets the icon and bar so the next tap on the control starts again from zero.
        seekBar.setProgress(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        // i is the buffered percentage reported by the player.
        seekBar.setSecondaryProgress(i);
    }

    /**
     * A stream that fails to prepare or play; returning false lets onCompletion reset the controls.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        UIUtil.toastLong("录音播放失败，请检查网络是否连接好");
        return false;
    }

    /**
     * Skips the update while the user is pressing the seek bar, so a drag in progress is not
     * overwritten by playback position.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying() && !seekBar.isPressed()) {
                handleProgress.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Maps the position in ms onto the bar's scale: max 100, position 30000, duration 120000 gives
     * 100*30000/120000 = 25. The duration > 0 guard avoids dividing by zero before the duration is
     * known.
     */
    private Handler handleProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                long pos = seekBar.getMax() * position / duration;
                seekBar.setProgress((int) pos);
            }
        }
    };

    /**
     * Converts bar progress to ms as the bar moves and seeks only when the touch is released.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also fires for the handler's own setProgress calls, but only onStopTrackingTouch
            // seeks. With bar 50 of 100 and duration 120000, progress becomes 50*120000/100 =
            // 60000 ms.
            this.progress = progress * mediaPlayer.getDuration()
                    / seekBar.getMax();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mediaPlayer.seekTo(progress);
        }
    }


    /**
     * Reuses a single footer view. Both result kinds use the same reload drawable and differ only
     * by text and click action.
     */
    @Override
    public void showResultView(int result, String text, View.OnClickListener l) {
        if (textViewFoot == null) {
            textViewFoot = new TextView(getActivity());
            listView.addFooterView(textViewFoot);
        }
        textViewFoot.setOnClickListener(l);
        textViewFoot.setText(text);
        textViewFoot.setGravity(Gravity.CENTER);
        if (result == RESULT_NODATA) {
            textViewFoot.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        } else if (result == RESULT_ERROR) {
            textViewFoot.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        }
    }

    @Override
    public void dismissResultView() {
        // Nulling lets the next showResultView add a fresh footer.
        if (textViewFoot != null) {
            listView.removeFooterView(textViewFoot);
            textViewFoot = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        historyList = new ArrayList<History>();
        // The timer is cancelled and pending progress messages are dropped before the player is
        // released, so no update reaches a released player.
        timer.cancel();
        handleProgress.removeMessages(0);
        releaseMidaPlayer();
    }

}
