/*
 * Keeps a local "news_channel" table in step with a supplied channel list while preserving each
 * row's follow flag and order. syncNewsChannels upserts each channel, using hasNewsChannel to
 * choose between insertNewsChannel and updateNewsChannel. It then deletes rows whose id is absent
 * from the list, all inside one transaction. Sync updates never touch is_follow or order_num, so
 * values set through updateFollowAndOrder and updateOrder survive later syncs; new rows start
 * unfollowed. Queries return either followed or unfollowed rows, sorted by order_num ascending.
 */
package com.jallavan.cycares.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jallavan.cycares.common.DbHelper;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.helper.Logger;

import java.util.ArrayList;
import java.util.List;

public final class NewsChannelDao {

	/**
	 * 表名
	 */
	private static final String TABLE = "news_channel";

	/**
	 * 关键字
	 */
	private static final String COLUMN_ID = "id";

	private static final String COLUMN_NAME = "name";

	private static final String COLUMN_NAME_EN = "name_en";

	private static final String COLUMN_PIC = "pic";

	/**
	 * 创建时间
	 */
	private static final String COLUMN_CREATE_TIME = "create_time";

	private static final String COLUMN_ORDER_NUM = "order_num";

	private static final String COLUMN_IS_DELETE = "is_delete";

	private static final String COLUMN_IS_FOLLOW = "is_follow";

	private static final String COLUMN_POST_COUNT = "post_count";

	private NewsChannelDao() {
		super();

	}
	/**
	 * Returns only rows whose is_follow equals 1 or 0 according to the flag, lowest order_num
	 * first and with no secondary sort. A null cursor gives an empty list.
	 */
	public static List<Channel> queryNewsChannels(final boolean isFollow,int limit) {
		List<Channel> channels = new ArrayList<Channel>();
		String sql = String.format("SELECT * FROM %s WHERE %s=%s order by %s asc", TABLE, COLUMN_IS_FOLLOW, isFollow ? "1" : "0", COLUMN_ORDER_NUM);
		// Only -1 omits the LIMIT clause; any other value is appended as given.
		if (limit != -1) {
			sql += " LIMIT " + limit;
		}
		Cursor cursor = DbHelper.rawQuery(sql, null);
		if (cursor != null) {
			// Indexes are resolved once before the loop.
			int idIndex = cursor.getColumnIndex(COLUMN_ID);
			int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
			int nameEnIndex = cursor.getColumnIndex(COLUMN_NAME_EN);
			int picIndex = cursor.getColumnIndex(COLUMN_PIC);
			int createTimeIndex = cursor.getColumnIndex(COLUMN_CREATE_TIME);
			int orderNumIndex = cursor.getColumnIndex(COLUMN_ORDER_NUM);
			int deleteIndex = cursor.getColumnIndex(COLUMN_IS_DELETE);
			int followIndex = cursor.getColumnIndex(COLUMN_IS_FOLLOW);
			int postCountIndex = cursor.getColumnIndex(COLUMN_POST_COUNT);
			while (cursor.moveToNext()) {
				Channel channel = new Channel();
				channel.setId(cursor.getInt(idIndex));
				channel.setName(cursor.getString(nameIndex));
				channel.setNameEn(cursor.getString(nameEnIndex));
				channel.setPic(cursor.getString(picIndex));
				channel.setCreateTime(cursor.getLong(createTimeIndex));
				channel.setOrderNum(cursor.getInt(orderNumIndex));
				channel.setIsDelete(cursor.getInt(deleteIndex));
				channel.setIsFollow(cursor.getInt(followIndex));
				channel.setCount(cursor.getInt(postCountIndex));
				channels.add(channel);
			}
			cursor.close();
		}
		return channels;
	}

	/**
	 * Form with no row limit.
	 */
	public static List<Channel> queryNewsChannels(final boolean isFollow) {
		return queryNewsChannels(isFollow, -1);
	}

	/**
	 * The list's ids feed both the upserts and the final delete, so rows missing from the list are
	 * removed in the same transaction.
	 */
	public static void syncNewsChannels(Context context, List<Channel> channels) {

		DbHelper.getDatabase(context).beginTransaction();
		StringBuilder sb=new StringBuilder();
		for (Channel channel : channels) {
			sb.append(channel.getId()).append(",");
			// Existing rows are updated without their follow flag or order. Missing rows are
			// inserted with is_follow 0.
			if (hasNewsChannel(channel.getId())){
				updateNewsChannel(channel);
			} else {
				insertNewsChannel(channel);
			}
		}
		// trailing 0 closes the comma-separated id list
		sb.append("0");

		// For example, ids 3 and 7 build "3,7,0", and every row whose id is not 3, 7 or 0 is
		// deleted. An empty list builds "0" and removes all rows except one with id 0.
		DbHelper.delete(TABLE, " " + COLUMN_ID + " not in("+sb.toString()+")");
		// Logs the same where clause under the tag "db".
		Logger.logDebug("db", " " + COLUMN_ID + " not in("+sb.toString()+")");
		// Marking success commits the upserts and the delete together.
		DbHelper.getDatabase(context).setTransactionSuccessful();
		DbHelper.getDatabase(context).endTransaction();
	}
	/**
	 * Forces is_follow to 0 whatever the Channel holds, but takes order_num from the channel.
	 * Returns true only when DbHelper.insert reports a value above zero.
	 */
	public static boolean insertNewsChannel(Channel channel) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_ID, channel.getId());
		contentValues.put(COLUMN_NAME, channel.getName());
		contentValues.put(COLUMN_CREATE_TIME, channel.getCreateTime());
		contentValues.put(COLUMN_IS_DELETE, channel.getIsDelete());
		contentValues.put(COLUMN_IS_FOLLOW, 0);
		contentValues.put(COLUMN_NAME_EN, channel.getNameEn());
		contentValues.put(COLUMN_ORDER_NUM, channel.getOrderNum());
		contentValues.put(COLUMN_PIC, channel.getPic());
		contentValues.put(COLUMN_POST_COUNT, channel.getCount());
		return DbHelper.insert(TABLE, contentValues)>0l;
	}


	/**
	 * Refreshes the content columns only. is_follow and order_num keep their stored values, which
	 * preserves a user's follow choice and ordering across syncs.
	 */
	private static boolean updateNewsChannel(Channel channel) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME, channel.getName());
		contentValues.put(COLUMN_CREATE_TIME, channel.getCreateTime());
		contentValues.put(COLUMN_IS_DELETE, channel.getIsDelete());
		contentValues.put(COLUMN_POST_COUNT, channel.getCount());
		contentValues.put(COLUMN_NAME_EN, channel.getNameEn());
		contentValues.put(COLUMN_PIC, channel.getPic());
		return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
				+ channel.getId());
	}

	/**
	 * Changes the follow flag and order position of one row in a single update statement.
	 */
	public static boolean updateFollowAndOrder(final int channelId, final boolean isFollow, final int order) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_IS_FOLLOW, isFollow ? 1 : 0);
		contentValues.put(COLUMN_ORDER_NUM, order);
		return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
				+ channelId);
	}

	/**
	 * Changes only order_num for the row with this id.
	 */
	public static boolean updateOrder(final int channelId, final int order) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_ORDER_NUM, order);
		return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
				+ channelId);
	}

	/**
	 * "1=1" matches every row, so the table is emptied.
	 */
	public static boolean clearNewsChannels() {
		return DbHelper.delete(TABLE, "1=1");
	}

	/**
	 * True when a row with this id exists. The int is formatted with %s, which gives the same
	 * digits as %d. A null cursor gives false.
	 */
	public static boolean hasNewsChannel(int id) {
		boolean result = false;
		String sql = String.format("SELECT * FROM %s WHERE %s=%s LIMIT 1",
				TABLE, COLUMN_ID, id);
		Cursor cursor = DbHelper.rawQuery(sql, null);
		if (cursor != null) {
			result = cursor.moveToNext();
			cursor.close();
		}
		return result;
	}
}
