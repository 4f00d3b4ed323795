/*
 * Like DoctorOrderPopup, but each choice also carries a sort key for the server, taken from
 * SORT_KEYS at the tapped row index.
 */
package com.jallavan.cycares.widget;

import android.content.Context;

import com.jallavan.cycares.R;

/**
 * Product order: 0 the default order, 1 by price, 2 newest, 3 most favourited.
 */
public class ProductOrderPopup extends OptionPopup {

    /**
     * Indexed by row position, so it needs one entry per item in product_order_options, in the
     * same order; for example, row 1 gives "amount".
     */
    private static final String[] SORT_KEYS = {"order_num", "amount", "create_time", "favorite_num"};

    private OnOrderSelectedListener listener;

    public ProductOrderPopup(Context context) {
        super(context, context.getResources().getStringArray(R.array.product_order_options));
    }

    public void setOnOrderSelectedListener(OnOrderSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A tap with no listener set only moves the mark.
     */
    @Override
    void onOptionSelected(int index, String name) {
        if (listener != null) {
            listener.onOrderSelected(this, new OrderOption(index, name, SORT_KEYS[index]));
        }
    }

    public interface OnOrderSelectedListener {
        void onOrderSelected(ProductOrderPopup popup, OrderOption option);
    }

    public static class OrderOption {
        private final int id;
        private final String name;
        private final String sortKey;

        OrderOption(int id, String name, String sortKey) {
            this.id = id;
            this.name = name;
            this.sortKey = sortKey;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSortKey() {
            return sortKey;
        }
    }
}
