/*
 * Hosts two task lists, retouch and arrive, behind a RadioGroup, with a count badge for each list
 * floating over the tab bar. initView finds the group and the badges and gives each badge to its
 * list fragment. It then hands both fragments to a FragmentTabAdapter tied to the stored activity
 * and the frame container. A global layout listener repositions the badges after every layout, so
 * only the checked tab's badge shows. Instances must come from newInstance, because the activity
 * reference is set only there.
 */
package cn.obrotec.sa.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.adapter.FragmentTabAdapter;
import cn.obrotec.sa.util.XLog;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends StateFragment {

    private RadioGroup radioGroup;

    private FragmentActivity fragmentActivity;

    private TextView textViewRetouchTaskCount;

    private TextView textViewArriveTaskCount;

    private ArriveTaskListFragment arriveTaskListFragment;

    private RetouchTaskListFragment retouchTaskListFragment;

    private FragmentTabAdapter fragmentTabAdapter;

    /**
     * The activity is kept in a field rather than in arguments. A TaskFragment made with the plain
     * constructor has none, and initView then finishes the hosting activity instead of building
     * the tabs.
     */
    public static TaskFragment newInstance(FragmentActivity fragmentActivity) {
        TaskFragment f = new TaskFragment();
        f.setFragmentActivity(fragmentActivity);
        return f;
    }

    @Override
    protected int getContentView() {
        return R.layout.task_fragment;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_task_fragment);
        textViewRetouchTaskCount = (TextView) view.findViewById(R.id.text_view_retouch_task_fragment_count);
        textViewArriveTaskCount = (TextView) view.findViewById(R.id.text_view_arrive_task_fragment_count);

        // The listener is never removed, so the badges are recomputed on every layout pass. Only
        // after layout does the group have a width to position them against.
        radioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshTextViewCount();
            }
        });

        List<Fragment> fragments = new ArrayList<Fragment>();

        // Each list fragment is given its own badge TextView at creation.
        arriveTaskListFragment = ArriveTaskListFragment.newInstance(textViewArriveTaskCount);

        retouchTaskListFragment = RetouchTaskListFragment.newInstance(textViewRetouchTaskCount);

        // The adapter receives the fragments in this order: retouch first, then arrive.
        fragments.add(retouchTaskListFragment);
        fragments.add(arriveTaskListFragment);

        if (null == fragmentActivity) {
            XLog.d("【TaskFragment.getActivity().finish()】");
            getActivity().finish();
        } else {
            fragmentTabAdapter = new FragmentTabAdapter(fragmentActivity, fragments, R.id.frame_layout_task_fragment, radioGroup);
        }
    }

    public ArriveTaskListFragment getArriveTaskListFragment() {
        return arriveTaskListFragment;
    }

    public RetouchTaskListFragment getRetouchTaskListFragment() {
        return retouchTaskListFragment;
    }

    public FragmentTabAdapter getFragmentTabAdapter() {
        return fragmentTabAdapter;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public FragmentActivity getFragmentActivity() {
        return fragmentActivity;
    }

    public void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;

    }

    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    /**
     * Builds fresh WRAP_CONTENT FrameLayout params and sets a left margin from the group width.
     * With a width of 1080, the retouch badge gets 540 - 216 = 324 and the arrive badge 1080 - 216
     * = 864. Integer division applies, so an odd width such as 1081 gives 1080 for the first term
     * of the arrive margin.
     */
    public void refreshTextViewCount() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only the checked tab's badge is shown and the other is set to GONE; with no button
        // checked, the id is -1 and neither badge changes.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_task_fragment_retouch:
                params.leftMargin = radioGroup.getWidth() / 2 - radioGroup.getWidth() / 5;
                if (params.leftMargin != ((FrameLayout.LayoutParams) textViewRetouchTaskCount.getLayoutParams()).leftMargin) textViewRetouchTaskCount.setLayoutParams(params);
                textViewRetouchTaskCount.setVisibility(View.VISIBLE);
                textViewArriveTaskCount.setVisibility(View.GONE);
                break;

            case R.id.radio_button_task_fragment_arrive:
                params.leftMargin = radioGroup.getWidth() / 2 * 2 - radioGroup.getWidth() / 5;
                if (params.leftMargin != ((FrameLayout.LayoutParams) textViewArriveTaskCount.getLayoutParams()).leftMargin) textViewArriveTaskCount.setLayoutParams(params);
                textViewArriveTaskCount.setVisibility(View.VISIBLE);
                textViewRetouchTaskCount.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }
}
