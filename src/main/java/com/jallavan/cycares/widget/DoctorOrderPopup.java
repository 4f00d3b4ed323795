/*
 * Shows the doctor filter choices from a string array through OptionPopup, and reports a tapped
 * row to a single listener as an OrderOption whose id is the row index.
 */
package com.jallavan.cycares.widget;

import android.content.Context;

import com.jallavan.cycares.R;

/**
 * Doctor filter: 0 any, 1 takes visits, 2 comes to China.
 */
public class DoctorOrderPopup extends OptionPopup {

    private OnOrderSelectedListener listener;

    public DoctorOrderPopup(Context context) {
        super(context, context.getResources().getStringArray(R.array.doctor_order_options));
    }

    public void setOnOrderSelectedListener(OnOrderSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, a tap still moves the mark but is otherwise dropped; the id is the
     * position in doctor_order_options, so it depends on that array's order.
     */
    @Override
    void onOptionSelected(int index, String name) {
        if (listener != null) {
            listener.onOrderSelected(this, new OrderOption(index, name));
        }
    }

    public interface OnOrderSelectedListener {
        void onOrderSelected(DoctorOrderPopup popup, OrderOption option);
    }

    public static class OrderOption {
        private final int id;
        private final String name;

        OrderOption(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
