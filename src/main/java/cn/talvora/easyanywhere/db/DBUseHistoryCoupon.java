/*
 * Stores coupon usage history in the SQLite table t_my_user_history_coupon. fieldData2Data
 * converts rows into UsageHistoryCouponItem objects, and getContentValues converts items back into
 * column values. Each public method does its work between super.open() and super.close() on the
 * mSqliteDB handle from DBBase, and the private helpers assume that handle is open. Per-user
 * queries compare userId against an escaped string literal, and results sort by snExpire
 * descending. deleteExpired removes rows by the age of insert_dt, and item2base reduces an item to
 * a CouponBase.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.CouponBase;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;

import java.util.ArrayList;
import java.util.List;

public class DBUseHistoryCoupon extends DBBase {
	private final String mModuleName = "DB_MyUseHistoryCoupon";

	public DBUseHistoryCoupon(Context context) {
		super(context);
	}

	public int getCount() {
		int record = 0;
		super.open();
		Cursor cursor = fetchData(null);
		if (cursor != null) {
			record = Math.max(cursor.getCount(), 0);
		}

		closeCursor(cursor);

		super.close();
		return record;

	}

	public UsageHistoryCouponItem getOne(long couponId, String userID) {

		// sqlEscapeString wraps userID in single quotes and doubles any quote inside it, so a'b
		// becomes 'a''b'. A null userID is concatenated as the text null, and in SQL userId=null
		// matches no row.
		String where = "couponId=" + couponId + " and "
				+ "userId=" + (userID == null ? null : DatabaseUtils.sqlEscapeString(userID));
		return getOneByWhere(where);
	}

	/**
	 * Returns the match with the latest snExpire in the query's ordering. Returns null when
	 * nothing matches or the query throws; the cursor and database are closed either way.
	 */
	public UsageHistoryCouponItem getOneByWhere(String where) {
		Cursor cursor = null;
		UsageHistoryCouponItem item = null;
		super.open();
		try {
			cursor = fetchData(where);
			if (cursor != null && cursor.getCount() > 0) {
				item = fieldData2Data(cursor);
			}
		} catch (Exception e) {
			LogControl.e("getOneByWhere(): Exception error. where=" + where
					+ " err=" + e.getMessage(), mModuleName);
		}
		closeCursor(cursor);
		super.close();
		return item;
	}

	public ArrayList<UsageHistoryCouponItem> getRow(String userID) {

		ArrayList<UsageHistoryCouponItem> lists = new ArrayList<UsageHistoryCouponItem>();
		// Uses the same escaping as getOne, so the user id can contain quotes without breaking the
		// filter.
		String where = "userId=" + (userID == null ? null : DatabaseUtils.sqlEscapeString(userID));
		Cursor cursor = null;
		super.open();
		try {
			cursor = fetchData(where);

			// Reads from the first row, which fetchData has already selected, until isAfterLast.
			// If a row throws, the rows read before it are still returned.
			if (cursor != null && cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					lists.add(fieldData2Data(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}

		closeCursor(cursor);
		super.close();

		return lists;
	}

	public boolean insert(UsageHistoryCouponItem item) {
		super.open();

		boolean result = savaData(item);

		super.close();
		return result;
	}

	/**
	 * An exception skips setTransactionSuccessful, so endTransaction rolls back every insert in
	 * the batch. An insert that returns -1 does not throw, so the other rows still commit.
	 */
	public synchronized void insertList(List<UsageHistoryCouponItem> items) {
		try {
			super.open();
			mSqliteDB.beginTransaction();

			for (UsageHistoryCouponItem item : items) {
				savaData(item);
			}
			mSqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			LogControl.e("insertList(): Exception" + e.getMessage(), mModuleName);
		} finally {
			mSqliteDB.endTransaction();
			super.close();
		}
	}

	public boolean update(UsageHistoryCouponItem item) {

		// Matches by couponId only, so every stored row with that couponId receives these values,
		// including userId.
		String where = "couponId=" + item.getCouponId();

		ContentValues args = getContentValues(item);
		// Removes the null ID that getContentValues adds, so the stored row ID is not overwritten.
		args.remove("ID");
		super.open();
		boolean result = updateData(args, where);
		super.close();

		return result;

	}

	public boolean delete(long snCode) {
		super.open();
		// snCode is appended unquoted, so 123 gives the filter snCode=123.
		String where = "snCode=" + snCode;
		boolean result = deleteData(where);
		super.close();
		return result;
	}

	public boolean delete(UsageHistoryCouponItem item) {
		super.open();
		// Deletes the single row identified by its ID.
		boolean result = deleteData("ID="
				+ item.getId());
		super.close();
		return result;
	}

	public void deleteAll() {
		super.open();
		mSqliteDB.delete("t_my_user_history_coupon", null, null);
		super.close();

	}

	/**
	 * 
	 * @param day
	 *            指定时间之前数据
	 */
	public synchronized void deleteExpired(int day) {
		// Dividing by 1000 gives the current time in seconds.
		long millis = System.currentTimeMillis() / 1000;

		// // 单位一天有24小时，每小时有3600秒，每秒钟有1000毫秒
		long time = millis - 24 * 3600 * day;

		// With day=7 the cutoff is now minus 604800 seconds, and rows whose insert_dt is below it
		// are deleted. day=0 deletes everything inserted before the current second.
		String where = "insert_dt<" + time;

		super.open();

		mSqliteDB.delete(
				"t_my_user_history_coupon",
				where, null);

		super.close();
	}

	/**
	 * The caller must have opened the database. An empty filter becomes null, which means no WHERE
	 * clause. moveToFirst lets callers read the first row without moving the cursor themselves.
	 */
	public Cursor fetchData(String where) {
		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		Cursor cursor = mSqliteDB.query("t_my_user_history_coupon", UsageHistoryCouponItem.fields,
				where, null, null, null, "snExpire DESC ");
		cursor.moveToFirst();
		return cursor;
	}

	// ////////////////////
	//
	// private ///
	//
	// ////////////////////
	private boolean savaData(UsageHistoryCouponItem item) {

		ContentValues args = getContentValues(item);

		long result = mSqliteDB.insert("t_my_user_history_coupon", null, args);

		// A result of -1 means the insert failed; otherwise the new row ID is copied into item.
		if (result > -1) {
			item.setId(result);
		}
		return result > -1;

	}

	private boolean updateData(ContentValues args, String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}
		return mSqliteDB.update("t_my_user_history_coupon", args,
				where, null) > 0;

	}

	private boolean deleteData(String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		return mSqliteDB.delete("t_my_user_history_coupon", where, null) > 0;

	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reads the cursor's current row. The integer columns favorite and expired go through
	 * setFavoriteFromDb and setExpiredFromDb rather than plain setters.
	 */
	private UsageHistoryCouponItem fieldData2Data(Cursor cursor) {
		UsageHistoryCouponItem item = new UsageHistoryCouponItem();

		item.setId(cursor.getLong(cursor.getColumnIndex("ID")));
		item.setCouponId(cursor.getLong(cursor.getColumnIndex("couponId")));
		item.setCouponName(cursor.getString(cursor
				.getColumnIndex("couponName")));
		item.setCouponImg(cursor.getString(cursor
				.getColumnIndex("couponImage")));
		item.setRule(cursor.getString(cursor.getColumnIndex("couponRule")));
		item.setPraise(cursor.getInt(cursor
				.getColumnIndex("praise")));
		item.setFavoriteFromDb(cursor.getInt(cursor
				.getColumnIndex("favorite")));
		item.setInsertDt(cursor.getLong(cursor
				.getColumnIndex("insert_dt")));

		item.setExpiredFromDb(cursor.getInt(cursor
				.getColumnIndex("expired")));

		item.setMerchantId(cursor.getLong(cursor
				.getColumnIndex("merchantId")));
		item.setMerchantName(cursor.getString(cursor
				.getColumnIndex("merchantName")));
		item.setLongitude(cursor.getString(cursor
				.getColumnIndex("longitude")));
		item.setLatitude(cursor.getString(cursor
				.getColumnIndex("latitude")));

		item.setSnCode(cursor.getString(cursor
				.getColumnIndex("snCode")));
		item.setSnExpire(cursor.getString(cursor
				.getColumnIndex("snExpire")));
		
		item.setUserId(cursor.getString(cursor
				.getColumnIndex("userId")));
		
		item.setCouponUseType(cursor.getInt(cursor
				.getColumnIndex("couponUseType")));
		
		item.setSnCodeImage(cursor.getString(cursor.getColumnIndex("snCodeImage")));

		return item;
	}

	private ContentValues getContentValues(UsageHistoryCouponItem item) {
		ContentValues args = new ContentValues();
		// ID is put as null; update strips it and insert passes it through.
		args.putNull("ID");
		args.put("couponId", item.getCouponId());
		args.put("couponName", item.getCouponName());
		args.put("couponImage", item.getCouponImg());
		args.put("couponRule", item.getRule());
		args.put("praise", item.getPraise());

		args.put("favorite", item.isFavorite2Db());
		args.put("insert_dt", item.getInsertDt());

		// The value from isExpired2Db is boxed as a Long before it is stored.
		args.put("expired", Long.valueOf(item.isExpired2Db()));

		args.put("merchantId", item.getMerchantId());
		args.put("merchantName",
				item.getMerchantName());

		args.put("longitude", item.getLongitude());
		args.put("latitude", item.getLatitude());

		args.put("snCode", item.getSnCode());
		args.put("snExpire", item.getSnExpire());
		
		args.put("userId", item.getUserId());
		
		args.put("couponUseType", item.getCouponUseType2Db());
		
		args.put("snCodeImage", item.getSnCodeImage());

		return args;
	}

	/**
	 * Copies only couponId, couponName, couponImg and praise; this method sets nothing else on the
	 * CouponBase.
	 */
	public CouponBase item2base(UsageHistoryCouponItem item) {
		CouponBase base = new CouponBase();
		base.setCouponId(item.getCouponId());
		base.setCouponName(item.getCouponName());
		base.setCouponImg(item.getCouponImg());
		base.setPraise(item.getPraise());
		return base;
	}
}
