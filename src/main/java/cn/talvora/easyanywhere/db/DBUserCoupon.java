/*
 * Keeps the user's coupons in the SQLite table t_user_coupon. fieldData2Data maps each row to a
 * UserCouponItem, and getContentValues maps an item back to columns. Every public method runs its
 * query between super.open() and super.close() on the mSqliteDB handle inherited from DBBase, and
 * the private helpers need that handle open. fetchData passes no ORDER BY, so rows arrive in
 * whatever order SQLite returns them. deleteExpired drops rows whose insert_dt is older than a
 * given number of days, and item2base copies the shared fields into a CouponBase.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.CouponBase;
import cn.talvora.easyanywhere.model.UserCouponItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUserCoupon extends DBBase {
	private final String mModuleName = "DB_User_Coupon";

	public DBUserCoupon(Context context) {
		super(context);
	}

	/**
	 * Runs the unfiltered query and returns its row count; Math.max keeps the result at zero or
	 * above.
	 */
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

	public UserCouponItem getOne(long couponId) {

		// couponId is appended as a number. If several rows share it, the first one returned by
		// the unordered query is used.
		String where = "couponId=" + couponId;
		return getOneByWhere(where);
	}

	/**
	 * Returns null when nothing matches or the query throws; the cursor and database are closed
	 * after the catch in both cases.
	 */
	public UserCouponItem getOneByWhere(String where) {
		Cursor cursor = null;
		UserCouponItem item = null;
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

	public List<UserCouponItem> getRow() {
		List<UserCouponItem> lists = new ArrayList<UserCouponItem>();
		Cursor cursor = null;
		super.open();
		try {
			cursor = fetchData(null);
			// Reads from the first row, which fetchData has already selected, until isAfterLast.
			// If an exception interrupts the loop, the rows collected so far are still returned.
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

	public boolean insert(UserCouponItem item) {
		super.open();

		boolean result = savaData(item);

		super.close();
		return result;
	}

	/**
	 * synchronized serialises batch inserts on this instance. A thrown exception means
	 * setTransactionSuccessful never runs, so endTransaction discards the whole batch. An insert
	 * that returns -1 throws nothing, so the rest still commit.
	 */
	public synchronized void insertList(List<UserCouponItem> items) {
		try {
			super.open();
			mSqliteDB.beginTransaction();
			Iterator<UserCouponItem> i = items.iterator();
			UserCouponItem item = null;
			while (i.hasNext()) {
				item = i.next();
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

	public boolean update(UserCouponItem item) {

		// Every row with this couponId gets the new values; returns true when at least one row
		// changed.
		String where = "couponId=" + item.getCouponId();

		ContentValues args = getContentValues(item);
		// Removes the null ID from the values, so the row's stored ID stays unchanged.
		args.remove("ID");
		super.open();
		boolean result = updateData(args, where);
		super.close();

		return result;

	}

	public boolean delete(long couponId) {
		super.open();
		// Deletes by couponId, while delete(UserCouponItem) deletes by the row ID.
		String where = "couponId=" + couponId;
		boolean result = deleteData(where);
		super.close();
		return result;
	}

	public boolean delete(UserCouponItem item) {
		super.open();
		boolean result = deleteData("ID="
				+ item.getId());
		super.close();
		return result;
	}

	public void deleteAll() {
		super.open();
		// A null where clause empties t_user_coupon.
		mSqliteDB.delete("t_user_coupon", null, null);
		super.close();

	}

	/**
	 * 
	 * @param day
	 *            指定时间之前数据
	 */
	public synchronized void deleteExpired(int day) {
		// TODO 待完善
		long millis = System.currentTimeMillis() / 1000;

		// // 单位一天有24小时，每小时有3600秒，每秒钟有1000毫秒
		long time = millis - 24 * 3600 * day;

		// The cutoff is in seconds. With day=30 it is now minus 2592000, and rows whose insert_dt
		// is smaller than that are deleted.
		String where = "insert_dt<" + time;

		super.open();

		mSqliteDB.delete("t_user_coupon",
				where, null);

		super.close();
	}

	/**
	 * The caller must have opened the database. An empty filter is turned into null so the query
	 * has no WHERE clause. moveToFirst positions the cursor on the first row for callers.
	 */
	public Cursor fetchData(String where) {
		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		Cursor cursor = mSqliteDB.query("t_user_coupon",
				UserCouponItem.fields, where, null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	// ////////////////////
	//
	// private ///
	//
	// ////////////////////
	private boolean savaData(UserCouponItem item) {

		ContentValues args = getContentValues(item);

		long result = mSqliteDB.insert("t_user_coupon", null, args);

		// insert returns -1 on failure; otherwise the returned row ID is written back into item.
		if (result > -1) {
			item.setId(result);
		}
		return result > -1;

	}

	private boolean updateData(ContentValues args, String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}
		return mSqliteDB.update("t_user_coupon", args, where, null) > 0;

	}

	private boolean deleteData(String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		return mSqliteDB.delete("t_user_coupon", where, null) > 0;

	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reads the cursor's current row, including the printyxdate and vip columns that the history
	 * table does not have.
	 */
	private UserCouponItem fieldData2Data(Cursor cursor) {
		UserCouponItem item = new UserCouponItem();

		item.setId(cursor.getLong(cursor.getColumnIndex("ID")));
		item.setCouponId(cursor.getLong(cursor
				.getColumnIndex("couponId")));
		item.setCouponName(cursor.getString(cursor
				.getColumnIndex("couponName")));
		item.setCouponImg(cursor.getString(cursor
				.getColumnIndex("couponImage")));
		item.setRule(cursor.getString(cursor
				.getColumnIndex("couponRule")));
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
		item.setCouponUseType(cursor.getInt(cursor
				.getColumnIndex("couponUseType")));
		item.setPrintyxdate(cursor.getString(cursor
				.getColumnIndex("printyxdate")));
		item.setVip(cursor.getInt(cursor
				.getColumnIndex("vip")));

		return item;
	}

	private ContentValues getContentValues(UserCouponItem item) {
		ContentValues args = new ContentValues();
		// ID is put as null; update strips it before writing.
		args.putNull("ID");
		args.put("couponId", item.getCouponId());
		args.put("couponName", item.getCouponName());
		args.put("couponImage", item.getCouponImg());
		args.put("couponRule", item.getRule());
		args.put("praise", item.getPraise());

		args.put("favorite", item.isFavorite2Db());
		args.put("insert_dt", item.getInsertDt());

		args.put("expired", Long.valueOf(item.isExpired2Db()));

		args.put("merchantId", item.getMerchantId());
		args.put("merchantName", item.getMerchantName());

		args.put("longitude", item.getLongitude());
		args.put("latitude", item.getLatitude());

		args.put("snCode", item.getSnCode());
		args.put("snExpire", item.getSnExpire());

		args.put("couponUseType", item.getCouponUseType2Db());
		args.put("printyxdate", item.getPrintyxdate());
		args.put("vip", item.getVip());

		return args;
	}

	/**
	 * Only couponId, couponName, couponImg and praise are copied into the CouponBase.
	 */
	public CouponBase item2base(UserCouponItem item) {
		CouponBase base = new CouponBase();
		base.setCouponId(item.getCouponId());
		base.setCouponName(item.getCouponName());
		base.setCouponImg(item.getCouponImg());
		base.setPraise(item.getPraise());
		return base;
	}
}
