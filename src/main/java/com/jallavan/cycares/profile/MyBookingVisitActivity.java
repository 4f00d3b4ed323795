/*
 * Lists the user's booked visits in a pull-to-refresh list, one page at a time. Pulling down
 * resets the inner adapter's page to 1, while pulling up keeps it. Both call loadBookings, which
 * sends the adapter's page and page size, then replaces or extends the shared bookings list and
 * notifies the adapter. The adapter reads the activity's bookings and inflater directly and keeps
 * the paging counter itself. That counter also decides when the empty view may appear.
 */
package com.jallavan.cycares.profile;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Appointment;
import com.jallavan.cycares.model.Doctor;
import com.jallavan.cycares.parse.AppointmentParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingVisitActivity extends BaseActivity implements OnRefreshListener2<ListView>{

	// 我预约的就诊
	private PullToRefreshListView listView;
	// 预约就诊集合
	private List<Appointment> bookings;
	/**
	 * Set in onCreate before the adapter is used; getView inflates every row with it.
	 */
	private LayoutInflater inflater;
	private BookingVisitAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_booking_visit);
		
		inflater = getLayoutInflater();
		
		listView = (PullToRefreshListView) this.findViewById(R.id.lv_my_booking_visit);
		
		bookings = new ArrayList<Appointment>();
		
		listView.setEmptyView(inflater.inflate(R.layout.layout_empty_booking_visit, null));
		
		adapter = new BookingVisitAdapter();
		
		listView.setMode(Mode.BOTH);
		
		listView.setOnRefreshListener(this);
		
		listView.setAdapter(adapter);
		
		// Starting in the refreshing state triggers the first load through the refresh listener.
		listView.setRefreshing(true);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // With the page back at 1, the next nextPage() call returns 2, which tells the response
        // handler to clear the list first.
        adapter.setPage(1);
        
        loadBookings();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        
        // The page is not reset, so this request asks for the page that nextPage() advanced to
        // after the last successful load.
        loadBookings();
	}
	
	/**
	 * 
	 * 载入数据
	 */
	private void loadBookings() {
		RequestParams params = new RequestParams();
		params.put("p", adapter.getPage());
		params.put("list_rows", adapter.getPageSize());
		
		ApiClient.get("https://api2.medportal.example/Api/Android/User/bookingVisit", params, new ApiResponseHandler(this, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Called after both success and failure, so the refresh indicator always stops.
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					int code = response.getInt("code");
					if( code == 0 ){
						
						ArrayList<Appointment> appointments= AppointmentParser.parseList(response.getJSONArray("result"));
						
						// nextPage() advances the counter before the comparison. Example: after a
						// pull down the page is 1, nextPage() makes it 2, and the list is cleared
						// and refilled with page 1's items. A pull up then requests p=2,
						// nextPage() makes it 3, and the new items are appended.
						if( adapter.nextPage() == 2 ){
							bookings.clear();
						} else if( appointments.size() == 0 ){
							
						}
						
						bookings.addAll(appointments);
						// bookings is the adapter's data source, so this notification redraws the
						// rows with the new items.
						adapter.notifyDataSetChanged();
					} else {
						// For a non-zero code the server's msg is shown and the current list stays
						// unchanged.
						String msg = response.getString("msg");
						ToastHelper.getInstance(MyBookingVisitActivity.this).showText(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}

	
	
	private class BookingVisitAdapter extends BaseAdapter {

		private int page = 1;
		/**
		 * Default of 4 rows per request, sent as list_rows.
		 */
		private int pageSize = 4;
		
		private ImageLoader imageLoader;
		
		public BookingVisitAdapter(){
			imageLoader = ImageLoader.getInstance();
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
		 * Returns next page number.
		 * @return 下一页
		 */
		public synchronized int nextPage(){
			// Pre-increment advances the counter and returns the new value, so a page of 1 becomes
			// 2 and 2 is returned. Being synchronized keeps two calls from getting the same value.
			return ++page;
		}
		
		@Override
		public int getCount() {
			return bookings.size();
		}

		@Override
		public Object getItem(int position) {
			return bookings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated and its views looked up only once; recycled rows reuse the holder
			// stored in their tag.
			if( convertView == null ){
				holder = new ViewHolder();
				
				convertView = inflater.inflate(R.layout.listitem_booking_visit, null);
				
				holder.avatar = (ImageView) convertView.findViewById(R.id.iv_listitem_booking_visit_doctor_avatar);
				
				holder.doctorName = (TextView) convertView.findViewById(R.id.tv_listitem_booking_visit_doctor_name);
				holder.countryName = (TextView) convertView.findViewById(R.id.tv_listitem_booking_visit_country_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_listitem_booking_visit_time);
				holder.typeView = (TextView) convertView.findViewById(R.id.tv_listitem_booking_visit_type);
				holder.depositView = (TextView) convertView.findViewById(R.id.tv_listitem_booking_visit_deposit);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Appointment appointment = bookings.get(position);
			Doctor doctor = appointment.getDoctor();
			
			holder.doctorName.setText(doctor.getName());
			
			imageLoader.displayImage(ImageUrlUtils.squareImageUrl(doctor.getAvatar()), holder.avatar);
			// The amount is cast to int before formatting, so any fractional part is dropped. The
			// formatted string is then parsed as HTML for display.
			String deposit = String.format(getString(R.string.booking_visit_amount), String.valueOf((int)appointment.getAmount()));
			holder.depositView.setText(Html.fromHtml(deposit));
			
			// The visit time is read as milliseconds since the epoch and shown as year-month-day
			// hour:minute.
			holder.timeView.setText(String.format(getString(R.string.booking_visit_time), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(appointment.getVisitTime()))));
			holder.countryName.setText(doctor.getCountry().getName());
			
			switch (appointment.getType()) {
			case 1:
				holder.typeView.setText(R.string.booking_see_pic_fee);
				break;
			case 2:
				// 语音
				holder.typeView.setText(R.string.booking_voice_fee);
				break;
			case 3:
				// 视频
				holder.typeView.setText(R.string.booking_video_fee);
				break;
			case 4:
				// 资讯
				holder.typeView.setText(R.string.booking_news_fee);
				break;
			}
			
			return convertView;
		}
		
		@Override
		public boolean isEmpty() {
		    // Before any response arrives the page is still 1, so the list does not report itself
		    // empty and the empty view stays hidden during the first load. After a successful load
		    // with no items the page is 2, and the empty view shows.
		    return page > 1 && getCount() == 0;
		}

		private final class ViewHolder {
			ImageView avatar;
			TextView doctorName;
			TextView countryName;
			TextView timeView;
			TextView typeView;
			TextView depositView;
		}
	}
}
