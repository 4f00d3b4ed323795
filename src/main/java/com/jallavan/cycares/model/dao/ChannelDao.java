/*
 * Static data-access helpers that map Channel objects to rows of the "channel" table through
 * DbHelper. Reads build a raw SELECT, optionally limited to followed rows and to a row count, and
 * copy each cursor row into a new Channel. Writes put Channel fields into ContentValues.
 * saveChannels wipes the table and reinserts the list inside a transaction opened on the database
 * returned by DbHelper.getDatabase(context). The update, follow, clear and existence methods each
 * issue a single statement keyed by id.
 */
package com.jallavan.cycares.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jallavan.cycares.common.DbHelper;
import com.jallavan.cycares.model.Channel;

import java.util.ArrayList;
import java.util.List;

public final class ChannelDao {

	/**
	 * 表名
	 */
	private static final String TABLE = "channel";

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

	/**
	 * Private constructor: the class exposes only static methods.
	 */
	private ChannelDao() {
		super();

	}

	/**
	 * Returns up to limit channels, followed or not, in the same order as the two-argument form.
	 */
	public static List<Channel> queryChannels(int limit) {
		return queryChannels(false,limit);
	}

	/**
	 * When isFollow is true, only rows with is_follow = 1 are returned. Rows come back highest
	 * order_num first, with ties broken by higher id. If the cursor is null or has no rows, an
	 * empty list is returned.
	 */
	public static List<Channel> queryChannels(final boolean isFollow,int limit) {
		List<Channel> channels = new ArrayList<Channel>();
		String sql;
		if(isFollow){
			 sql = String.format("SELECT * FROM %s WHERE %s=%s order by %s desc,%s desc",
					 TABLE, COLUMN_IS_FOLLOW, "1", COLUMN_ORDER_NUM,COLUMN_ID);
		}else{
			sql = String.format("SELECT * FROM %s order by %s desc,%s desc",
					TABLE, COLUMN_ORDER_NUM, COLUMN_ID);
		}
		// Only -1 skips the clause; any other value, including 0, is appended as given. For
		// example, limit 10 adds " LIMIT 10".
		if (limit != -1) {
			sql += " LIMIT " + limit;
		}
		Cursor cursor = DbHelper.rawQuery(sql, null);
		if (cursor != null) {
			// Column indexes are looked up once before the loop, so each row is read by position.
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
	public static List<Channel> queryChannels(final boolean isFollow) {
		return queryChannels(isFollow,-1);
	}

	/**
	 * A null list returns before any transaction starts. An empty list opens and commits a
	 * transaction without deleting anything, so the existing rows stay.
	 */
	public static void saveChannels(Context context, List<Channel> channels) {

		ContentValues contentValues = new ContentValues();

		if (channels == null) {
			return;
		}
		DbHelper.getDatabase(context).beginTransaction();
		// The clear runs inside the transaction, so the delete and the inserts commit together.
		if (channels != null && channels.size() > 0) {
			clearChannels();
		}
		for (Channel channel : channels) {
			// The single ContentValues is reused, and clearing it keeps the previous channel's
			// fields out of the next insert.
			contentValues.clear();
			contentValues.put(COLUMN_ID, channel.getId());
			contentValues.put(COLUMN_NAME, channel.getName());
			contentValues.put(COLUMN_CREATE_TIME, channel.getCreateTime());
			contentValues.put(COLUMN_IS_DELETE, channel.getIsDelete());
			contentValues.put(COLUMN_IS_FOLLOW, channel.getIsFollow());
			contentValues.put(COLUMN_NAME_EN, channel.getNameEn());
			contentValues.put(COLUMN_ORDER_NUM, channel.getOrderNum());
			contentValues.put(COLUMN_PIC, channel.getPic());
			contentValues.put(COLUMN_POST_COUNT, channel.getCount());
			DbHelper.insert(TABLE, contentValues);
		}
		// Marking success before endTransaction is what commits the delete and the inserts;
		// without it they are rolled back.
		DbHelper.getDatabase(context).setTransactionSuccessful();
		DbHelper.getDatabase(context).endTransaction();
	}

	/**
	 * Writes every field except id onto the row whose id matches; the id is concatenated into the
	 * where clause. Returns whatever DbHelper.update reports.
	 */
	public static boolean updateChannel(Channel channel) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_NAME, channel.getName());
		contentValues.put(COLUMN_CREATE_TIME, channel.getCreateTime());
		contentValues.put(COLUMN_IS_DELETE, channel.getIsDelete());
		contentValues.put(COLUMN_IS_FOLLOW, channel.getIsFollow());
		contentValues.put(COLUMN_POST_COUNT, channel.getCount());
		contentValues.put(COLUMN_NAME_EN, channel.getNameEn());
		contentValues.put(COLUMN_ORDER_NUM, channel.getOrderNum());
		contentValues.put(COLUMN_PIC, channel.getPic());
		return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
				+ channel.getId());
	}

	/**
	 * Stores is_follow as 1 or 0 on the row with this id and leaves the other columns untouched.
	 */
	public static boolean updateFollow(final int channelId, final boolean isFollow) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_IS_FOLLOW, isFollow ? 1 : 0);
		return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
				+ channelId);
	}

	/**
	 * The where clause "1=1" matches every row, so the whole table is emptied.
	 */
	public static boolean clearChannels() {
		return DbHelper.delete(TABLE, "1=1");
	}

	/**
	 * True when a row with this id exists. LIMIT 1 stops at the first match, and a null cursor
	 * gives false.
	 */
	public static boolean hasChannel(int id) {
		boolean result = false;
		String sql = String.format("SELECT * FROM %s WHERE %s=%d LIMIT 1",
				TABLE, COLUMN_ID, id);
		Cursor cursor = DbHelper.rawQuery(sql,null);
		if (cursor != null) {
			result = cursor.moveToNext();
			cursor.close();
		}
		return result;
	}

}
