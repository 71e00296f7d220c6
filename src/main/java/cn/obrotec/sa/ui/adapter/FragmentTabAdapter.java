package cn.obrotec.sa.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows one of several fragments in a container, following a RadioGroup: the n-th radio button
 * shows the n-th fragment. The first fragment is shown at once; the others are added on first use
 * and hidden, not removed, when another tab is checked.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

    private FragmentActivity activity;
    private List<Fragment> fragments;
    private int containerId;
    private int currentTab;

    public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int containerId,
            RadioGroup radioGroup) {
        this.activity = activity;
        this.fragments = fragments;
        this.containerId = containerId;
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragments.get(0)).commit();
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                if (group.getChildAt(i).getId() == checkedId) {
                    showTab(index);
                    return;
                }
                index++;
            }
        }
    }

    private void showTab(int index) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                if (!fragment.isAdded()) {
                    ft.add(containerId, fragment);
                }
                ft.show(fragment);
            } else if (fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
        ft.commit();
        currentTab = index;
    }

    /** Index of the fragment shown, 0 at the start. */
    public int getCurrentTab() {
        return currentTab;
    }
}
