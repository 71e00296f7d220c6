package cn.obrotec.sa.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.HistoryListAdapter;

/**
 * Floating window shown over the phone screen while a customer of the user is on the line. It
 * switches between a full card with the contact histories and a one-line bar. Main thread only.
 */
public class CustomerWindow {

    private static CustomerWindow instance;

    private WindowManager windowManager;

    private View view;

    private Customer customer;

    public static CustomerWindow getInstance() {
        if (instance == null) {
            instance = new CustomerWindow();
        }
        return instance;
    }

    /**
     * Shows the full card for the caller; a number that is no customer of the user shows nothing.
     */
    public void init(String phoneNumber, Integer callType) {
        customer = CustomerService.getInstance().getByPhone(phoneNumber);
        if (customer == null) {
            destroyView();
            return;
        }
        showMax();
    }

    private void showMax() {
        View max = LayoutInflater.from(App.getApp()).inflate(R.layout.customer_window_max, null);
        TextView textViewName = (TextView) max.findViewById(R.id.text_view_customer_window_max_name);
        // Names over 12 characters are cut to 11 plus an ellipsis, as on the customer screen.
        if (customer.getName() != null && customer.getName().length() > 12) {
            textViewName.setText(customer.getName().substring(0, 11) + "...");
        } else {
            textViewName.setText(customer.getName());
        }
        ((TextView) max.findViewById(R.id.text_view_customer_window_max_phone)).setText(customer.getPhone());
        ((TextView) max.findViewById(R.id.text_view_customer_window_max_sex)).setText(customer.getSex());
        // The age view is filled from the job field, as on the customer screen.
        ((TextView) max.findViewById(R.id.text_view_customer_window_max_age)).setText(customer.getJob());
        ((ListView) max.findViewById(R.id.list_view_customer_window_max_history)).setAdapter(
                new HistoryListAdapter(App.getApp(), HistoryService.getInstance().listByCustomerId(customer.getId())));
        max.findViewById(R.id.image_view_customer_window_max_to_min).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMin();
            }
        });
        show(max);
    }

    private void showMin() {
        View min = LayoutInflater.from(App.getApp()).inflate(R.layout.customer_window_min, null);
        ((TextView) min.findViewById(R.id.text_view_customer_window_min_name)).setText(customer.getName());
        ((TextView) min.findViewById(R.id.text_view_customer_window_min_phone)).setText(customer.getPhone());
        min.findViewById(R.id.linear_layout_customer_window_min).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMax();
            }
        });
        min.findViewById(R.id.text_view_customer_window_min_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destroyView();
            }
        });
        show(min);
    }

    private void show(View newView) {
        destroyView();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window takes no focus and lets touches outside it reach the phone screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        windowManager = (WindowManager) App.getApp().getSystemService(Context.WINDOW_SERVICE);
        try {
            windowManager.addView(newView, params);
            view = newView;
        } catch (Exception e) {
        }
    }

    /**
     * Removes whatever is shown; does nothing when nothing is.
     */
    public void destroyView() {
        if (view != null) {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
            }
            view = null;
        }
    }
}
