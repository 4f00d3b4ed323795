/*
 * Static helpers that read and write Country rows in the "country" table through DbHelper,
 * covering the id, name, order_num and is_delete columns. queryCountries reads every row, and
 * saveCountries replaces the table contents inside one transaction. Single-row updates, a full
 * clear and an existence check each run one statement keyed by id.
 */
package com.jallavan.cycares.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jallavan.cycares.common.DbHelper;
import com.jallavan.cycares.model.Country;

import java.util.ArrayList;
import java.util.List;

public final class CountryDao {

    /**
     * 表名
     */
    private static final String TABLE = "country";

    /**
     * 关键字
     */
    private static final String COLUMN_ID = "id";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_ORDER_NUM = "order_num";

    private static final String COLUMN_IS_DELETE = "is_delete";



    private CountryDao() {
        super();

    }

    /**
     * Returns all countries sorted by order_num descending. There is no tie-breaker, so rows with
     * equal order_num come back in whatever order the database gives. A null cursor yields an
     * empty list.
     */
    public static List<Country> queryCountries() {
        List<Country> countryList = new ArrayList<Country>();
        String sql = String.format("SELECT * FROM %s order by %s desc", TABLE,
                COLUMN_ORDER_NUM);
        Cursor cursor = DbHelper.rawQuery(sql, null);
        if (cursor != null) {
            // Indexes are resolved once so the loop reads each row by position.
            int idIndex = cursor.getColumnIndex(COLUMN_ID);
            int nameIndex = cursor.getColumnIndex(COLUMN_NAME);
            int orderNumIndex = cursor.getColumnIndex(COLUMN_ORDER_NUM);
            int deleteIndex = cursor.getColumnIndex(COLUMN_IS_DELETE);
            while (cursor.moveToNext()) {
                Country model = new Country();
                model.setId(cursor.getInt(idIndex));
                model.setName(cursor.getString(nameIndex));
                model.setOrderNum(cursor.getInt(orderNumIndex));
                model.setIsDelete(cursor.getInt(deleteIndex));
                countryList.add(model);
            }
            cursor.close();
        }
        return countryList;
    }


    /**
     * A null list returns immediately. A non-empty list clears the table and inserts every entry
     * in one transaction. An empty list changes nothing.
     */
    public static void saveCountries(Context context, List<Country> countries) {

        ContentValues contentValues = new ContentValues();

        if (countries == null) {
            return;
        }
        DbHelper.getDatabase(context).beginTransaction();
        if (countries != null && countries.size() > 0) {
            clearCountries();
        }
        for (Country entity : countries) {
            // The reused ContentValues is cleared so values from the previous country do not carry
            // over.
            contentValues.clear();
            contentValues.put(COLUMN_ID, entity.getId());
            contentValues.put(COLUMN_NAME, entity.getName());
            contentValues.put(COLUMN_IS_DELETE, entity.getIsDelete());
            contentValues.put(COLUMN_ORDER_NUM, entity.getOrderNum());

            DbHelper.insert(TABLE, contentValues);
        }
        // The transaction commits only because it is marked successful before it is ended.
        DbHelper.getDatabase(context).setTransactionSuccessful();
        DbHelper.getDatabase(context).endTransaction();
    }

    /**
     * Updates name, is_delete and order_num on the row whose id matches the country's id.
     */
    public static boolean updateCountry(Country country) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME, country.getName());
        contentValues.put(COLUMN_IS_DELETE, country.getIsDelete()); contentValues.put(COLUMN_ORDER_NUM, country.getOrderNum());
        return DbHelper.update(TABLE, contentValues, COLUMN_ID + "="
                + country.getId());
    }


    /**
     * "1=1" deletes every row.
     */
    public static boolean clearCountries() {
        return DbHelper.delete(TABLE, "1=1");
    }

    /**
     * True if at least one row has this id; a null cursor gives false.
     */
    public static boolean hasCountry(int id) {
        boolean result = false;
        String sql = String.format("SELECT * FROM %s WHERE %s=%d LIMIT 1",
                TABLE, COLUMN_ID, id);
        Cursor cursor = DbHelper.rawQuery(sql, null);
        if (cursor != null) {
            result = cursor.moveToNext();
            cursor.close();
        }
        return result;
    }

}
