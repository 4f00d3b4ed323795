/*
 * Binds a list of orders to rows showing the product photo, title, three prices, a status label
 * and two action buttons, and turns button taps into OrderActionListener callbacks carrying the
 * row position. getView reuses inflated rows through an OrderViewHolder kept in the row tag. It
 * resets status and button styling to defaults, then lets the order's status code pick the label,
 * colours and which buttons stay visible. Each button keeps its row position in its tag, and
 * onClick reads it back with the view id to choose between the cancel and refund callbacks. page
 * and pageSize hold paging state for callers, and page also decides isEmpty.
 */
package com.jallavan.cycares.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Order;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Order list adapter.
 */
public class OrderAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Backing list, kept as the reference the caller passed. addItems appends to it in place, so
     * it must be mutable; setItems swaps it whole.
     */
    private List<Order> items;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    private ImageLoadingListener displayListener;
    /**
     * Current page, starting at 1. nextPage advances it, and isEmpty treats page 1 as the first
     * load.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Receives cancel and refund taps; while it is null, onClick ignores button taps.
     */
    private OrderActionListener actionListener;

    /**
     * Keeps the given list itself rather than a copy. Builds one inflater, takes the shared
     * ImageLoader instance and creates one loading listener reused by every row.
     */
    public OrderAdapter(Context context, List<Order> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        imageLoader = ImageLoader.getInstance();

        // Shared by every row. Each callback casts the target view to ImageView, so this listener
        // may only be passed with ImageView targets. onLoadingStarted sets CENTER and
        // onLoadingComplete switches to CENTER_CROP.
        displayListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
    }

    /**
     * Replaces the list and redraws. page is left as it is, so callers reset it themselves when
     * reloading.
     */
    public void setItems(List<Order> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Order> getItems() {
        return items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Advances and returns the new page number, e.g. 1 becomes 2. It is synchronized so two
     * concurrent callers get distinct numbers.
     */
    public synchronized int nextPage() {
        page++;
        return page;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses the position as the id, so ids shift when rows are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;
        // A null convertView means there is no row to recycle. Inflate one and cache its child
        // views in a holder stored as the tag, so later binds skip findViewById.
        if (convertView == null) {
            holder = new OrderViewHolder();
            convertView = inflater.inflate(R.layout.listitem_order, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.img_order_head);
            holder.title = (TextView) convertView.findViewById(R.id.tv_oreder_product_title);
            holder.pftPrice = (TextView) convertView.findViewById(R.id.tv_product_pft_price);
            holder.marketPrice = (TextView) convertView.findViewById(R.id.tv_product_market_price);
            holder.bargainMoney = (TextView) convertView.findViewById(R.id.tv_product_bargain_money);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_product_ok_pay);
            holder.cancelButton = (TextView) convertView.findViewById(R.id.tv_product_order_cancel);
            holder.applyButton = (TextView) convertView.findViewById(R.id.tv_product_apply_money);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        Order order = items.get(position);
        // Loads the square variant of the product picture into the recycled photo view.
        imageLoader.displayImage(ImageUrlUtils.squareImageUrl(order.getProduct().getPic()), holder.photo, displayListener);
        holder.title.setText(order.getProduct().getTitle());
        holder.pftPrice.setText(String.valueOf(order.getProduct().getAmount()));
        holder.marketPrice.setText(String.valueOf(order.getProduct().getMarketAmount()));
        // Draws the market price struck through beside the sale price.
        holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.bargainMoney.setText(String.valueOf(order.getProduct().getBargainMoney()));
        //正常状态
        holder.statusView.setTextColor(context.getResources().getColor(R.color.common_gray_text));
        holder.cancelButton.setVisibility(View.VISIBLE);
        holder.applyButton.setVisibility(View.VISIBLE);
        holder.applyButton.setBackgroundResource(R.drawable.common_tv_rounds_shape);
        holder.applyButton.setTextColor(context.getResources().getColor(R.color.common_gray_text));
        holder.applyButton.setText("支付");
        String statusString;
        //状态：0：未支付；1：已支付；2：已退款；3：已取消；4：退款处理中；5：退款不通过；6:退款处理中;
        switch (order.getStatus()) {
            case 0:
                statusString = "未支付";
                holder.statusView.setTextColor(Color.parseColor("#39CB69"));
                holder.cancelButton.setText("取消订单");
                holder.applyButton.setText("支付");
                holder.applyButton.setBackgroundColor(Color.parseColor("#ED6942"));
                holder.applyButton.setTextColor(Color.parseColor("#ffffff"));
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.applyButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                statusString = "已支付";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setText("申请退款");
                holder.applyButton.setVisibility(View.GONE);
                break;
            case 2:
                statusString = "已退款";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setVisibility(View.GONE);
                break;
            case 3:
                statusString = "已取消";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setVisibility(View.GONE);
                break;
            case 4:
                statusString = "退款处理中";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setVisibility(View.GONE);
                break;
            case 5:
                statusString = "退款不通过";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setVisibility(View.GONE);
                break;
            case 6:
                statusString = "退款处理中";
                holder.cancelButton.setVisibility(View.GONE);
                holder.applyButton.setVisibility(View.GONE);
                break;
            default:
                statusString = "";
                break;
        }
        holder.statusView.setText(statusString);


        // The adapter itself handles taps. The tag written next tells onClick which row was
        // tapped, and it is rewritten on every bind because recycled buttons carry an older
        // position.
        holder.cancelButton.setOnClickListener(this);
        holder.applyButton.setOnClickListener(this);

        holder.cancelButton.setTag(position);
        holder.applyButton.setTag(position);

        return convertView;
    }

    /**
     * Reports empty only after the first page, e.g. page 1 with no orders returns false. An
     * AdapterView therefore does not show its empty view before any paging has happened.
     */
    @Override
    public boolean isEmpty() {
        return page > 1 && getCount() == 0;
    }

    /**
     * Appends in place to the current list, which must support addAll.
     */
    public void addItems(List<Order> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setActionListener(OrderActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer position set in getView and dispatches by view id. Taps on other
        // ids, or with no listener set, do nothing.
        int position = (int) v.getTag();
        int id = v.getId();
        if (actionListener != null) {
            if (id == R.id.tv_product_order_cancel) {
                //Cancel this order.
                actionListener.onCancelOrder(position);
            } else if (id == R.id.tv_product_apply_money) {
                //Apply button clicked.
                actionListener.onApplyRefund(position);
            }
        }
    }

    /**
     * Callback for the row buttons; the index is the row's position in the adapter's list when it
     * was bound.
     */
    public interface OrderActionListener {
        /**
         * Called when the apply button of an item is clicked.
         *
         * @param index index of item in list view
         */
        public void onApplyRefund(int index);

        /**
         * Cancel this order.
         *
         * @param index index of item in list view
         */
        public void onCancelOrder(int index);
    }

    /**
     * Child views of one inflated row, kept in the row tag so recycled rows can be rebound.
     */
    private final class OrderViewHolder {
        ImageView photo;
        TextView title;
        TextView pftPrice;
        TextView marketPrice;
        TextView bargainMoney;
        TextView statusView;
        TextView cancelButton;
        TextView applyButton;
    }
}
