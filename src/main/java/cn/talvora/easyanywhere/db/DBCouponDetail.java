/*
 * Stores coupon details in the t_coupon_detail SQLite table in the same way DBArea handles areas:
 * each public call opens the database, works through fetchData, savaData, updateData or
 * deleteData, and closes any cursor and then the database. fieldData2Data and getContentValues map
 * between cursor columns and CouponDetail fields, and item2base copies some of a detail's fields
 * into a CouponBase. Each row carries an insert_dt value, which deleteExpired compares against the
 * current time in seconds.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.CouponBase;
import cn.talvora.easyanywhere.model.CouponDetail;

import java.util.ArrayList;
import java.util.List;

public class DBCouponDetail extends DBBase {
	private final String mModuleName = "DB_CouponDetail";

	public DBCouponDetail(Context ctx) {
		super(ctx);
	}

	/**
	 * 获取数据条数
	 */
	public int getCount() {
		int iCount = 0;
		super.open();
		Cursor c = fetchData(null);
		if (c != null)
			iCount = Math.max(c.getCount(), 0);
		closeCursor(c);
		super.close();
		return iCount;
	}

	/**
	 * 获取优惠券详细信息
	 */
	public CouponDetail getOne(long couponId) {
		String where = "couponId" + "=" + couponId;
		return getOneByWhere(where);
	}

	/***
	 * 根据Where条件获取某一优惠券详细信息
	 * 
	 * @param where
	 */
	public CouponDetail getOneByWhere(String where) {
		// Unlike DBArea.getOneByWhere, a miss or a failed query returns a blank CouponDetail
		// instead of null, so callers cannot test for null to detect that nothing was found.
		CouponDetail itemData = new CouponDetail();
		Cursor c = null;
		super.open();
		try {
			c = fetchData(where);
			if (c != null && c.getCount() > 0) {
				itemData = fieldData2Data(c);
			}
		} catch (Exception ex) {
			LogControl.e("getOneByWhere(): Exception error. where=" + where + " err=" + ex.getMessage(), mModuleName);
		}
		closeCursor(c);
		super.close();
		return itemData;
	}

	/**
	 * 获得所有详细信息
	 */
	public List<CouponDetail> getRow() {
		List<CouponDetail> couponDetailItemList = new ArrayList<CouponDetail>();
		Cursor c = null;
		super.open();
		try {
			c = fetchData(null);
			if (c != null && c.getCount() > 0) {
				// Walks from the first row that fetchData selected to past the last one,
				// converting each row.
				while (!c.isAfterLast()) {
					CouponDetail couponDetailItem = fieldData2Data(c);
					couponDetailItemList.add(couponDetailItem);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(c);
		super.close();
		return couponDetailItemList;
	}

	/**
	 * 添加优惠券详细信息
	 * 
	 * @param couponDetailItem
	 *            优惠券详细信息
	 * @return 是否添加成功
	 */
	public boolean insert(CouponDetail couponDetailItem) {
		super.open();
		boolean bRet = savaData(couponDetailItem);
		super.close();
		return bRet;
	}

	/**
	 * 批量添加数据
	 * 
	 * @param couponDetailList
	 *            优惠券详细信息集合
	 */
	public synchronized void insertList(List<CouponDetail> couponDetailList) {
		try {
			super.open();
			// One transaction covers the batch. An insert that returns -1 is ignored, but a thrown
			// exception skips setTransactionSuccessful, so endTransaction rolls back every insert.
			mSqliteDB.beginTransaction();
			for (CouponDetail item : couponDetailList) {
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

	/**
	 * 更新词条
	 * 
	 * @param item
	 */
	public boolean update(CouponDetail item) {
		// Matches on the ID key, so the item must have been read or inserted first to carry its
		// id; ID is removed from the values so the key is not overwritten with null.
		String sWhere = "ID" + "=" + item.getId();

		ContentValues cv = getContentValues(item);
		cv.remove("ID");
		super.open();
		boolean bRet = updateData(cv, sWhere);
		super.close();
		return bRet;
	}

	/**
	 * 删除优惠券详细信息
	 * 
	 * @param couponId
	 *            优惠券ID
	 */
	public boolean delete(long couponId) {
		super.open();
		// Deletes every row with this couponId, while delete(CouponDetail) targets a single row by
		// ID.
		String sWhere = "couponId" + "=" + couponId;
		boolean bRet = deleteData(sWhere);
		super.close();
		return bRet;
	}

	/**
	 * 根据ID删除优惠券详细信息
	 * 
	 * @param couponDetailItem
	 */
	public boolean delete(CouponDetail couponDetailItem) {
		super.open();
		boolean bRet = deleteData("ID" + "=" + couponDetailItem.getId());
		super.close();
		return bRet;
	}

	/**
	 * 删除所有优惠券详细信息
	 */
	public void deleteAll() {
		super.open();
		mSqliteDB.delete("t_coupon_detail", null, null);
		super.close();
	}

	/**
	 * 删除超过几天的缓存数据
	 * 
	 * @param days
	 *            超过天数
	 */
	public synchronized void deleteExpired(int days) {
		// The cutoff is in seconds: with days 2 and a current time of 1,000,000 s it is 1,000,000
		// - 172,800 = 827,200, and rows with a smaller insert_dt are removed. 86400 * days is
		// computed as int before widening, so it overflows for days above 24855.
		long lTimeOut = System.currentTimeMillis() / 1000L - 86400 * days;
		String where = "insert_dt" + "<" + lTimeOut;
		super.open();
		mSqliteDB.delete("t_coupon_detail", where, null);
		super.close();
	}

	public Cursor fetchData(String where) {
		String queryWhere = null;
		if (StringUtils.isEmpty(where)) {
			queryWhere = null;
		} else {
			queryWhere = where;
		}

		Cursor c = mSqliteDB.query("t_coupon_detail", CouponDetail.fields, queryWhere, null,
				null, null, null);
		// Moving to the first row lets single-row readers use the cursor at once; an empty result
		// leaves getCount at 0, which callers check first.
		c.moveToFirst();
		return c;
	}

	private boolean savaData(CouponDetail item) {
		ContentValues initialValues = getContentValues(item);
		long nowId;
		nowId = mSqliteDB.insert("t_coupon_detail", null, initialValues);
		// Only a non-negative id from insert is written back to the item, kept as a long.
		if (nowId > -1)
			item.setId(nowId);
		return nowId > -1;
	}

	private boolean updateData(ContentValues cv, String where) {
		String queryWhere = null;
		String[] whereArgs = null;
		if (StringUtils.isEmpty(where)) {
			queryWhere = null;
		} else {
			queryWhere = where;
		}
		// Returns true only when at least one row was changed.
		return mSqliteDB.update("t_coupon_detail", cv, queryWhere, whereArgs) > 0;
	}

	private boolean deleteData(String where) {
		String queryWhere = null;
		String[] whereArgs = null;
		if (StringUtils.isEmpty(where)) {
			queryWhere = null;
		} else {
			queryWhere = where;
		}
		return mSqliteDB.delete("t_coupon_detail", queryWhere, whereArgs) > 0;
	}

	private void closeCursor(Cursor c) {
		if (c != null)
			c.close();
	}

	/**
	 * 将数据库数据转换成Data<br>
	 * 
	 * @param c
	 *            Cursor 数据库数据
	 * @return Data 词条信息
	 */
	private CouponDetail fieldData2Data(Cursor c) {
		CouponDetail itemData = new CouponDetail();

		itemData.setId(c.getLong(c.getColumnIndex("ID")));
		itemData.setCouponId(c.getLong(c.getColumnIndex("couponId")));
		itemData.setCouponName(c.getString(c.getColumnIndex("couponName")));
		itemData.setCouponImg(c.getString(c.getColumnIndex("couponImage")));
		itemData.setRule(c.getString(c.getColumnIndex("couponRule")));
		itemData.setExplain(c.getString(c.getColumnIndex("explain")));
		itemData.setRemark(c.getString(c.getColumnIndex("remark")));
		itemData.setPraise(c.getInt(c.getColumnIndex("praise")));
		// favorite is read through setFavoriteFromDb and written through isFavorite2Db, so both
		// directions use the stored form.
		itemData.setFavoriteFromDb(c.getInt(c.getColumnIndex("favorite")));
		itemData.setInsertDt(c.getLong(c.getColumnIndex("insert_dt")));
		itemData.setCouponUseType(c.getInt(c.getColumnIndex("couponUseType")));
		itemData.setVip(c.getInt(c.getColumnIndex("vip")));
		itemData.setOriginalprice(c.getString(c.getColumnIndex("originalprice")));
		itemData.setSaleprice(c.getString(c.getColumnIndex("saleprice")));

		return itemData;
	}

	/**
	 * 将Data数据处理成ContentValues数据<br>
	 * 
	 * @param item
	 *            CouponDetail 优惠券详细信息
	 * @return ContentValues 词条信息
	 */
	private ContentValues getContentValues(CouponDetail item) {
		ContentValues initialValues = new ContentValues();

		// ID is always null here; insert leaves its value to the database, and update strips it
		// out.
		initialValues.putNull("ID");
		initialValues.put("couponId", item.getCouponId());

		initialValues.put("couponName", item.getCouponName());
		initialValues.put("couponImage", item.getCouponImg());
		initialValues.put("couponRule", item.getRule());
		initialValues.put("explain", item.getExplain());
		initialValues.put("remark", item.getRemark());
		initialValues.put("praise", item.getPraise());
		initialValues.put("favorite", item.isFavorite2Db()); // 是否收藏
		initialValues.put("insert_dt", item.getInsertDt());
		initialValues.put("couponUseType", item.getCouponUseType2Db()); // 折扣券类型
		initialValues.put("vip", item.getVip());
		initialValues.put("originalprice", item.getOriginalprice());
		initialValues.put("saleprice", item.getSaleprice());

		return initialValues;
	}

	/**
	 * 将CouponDetail转换成CouponBase
	 * 
	 * @param item
	 */
	public CouponBase item2base(CouponDetail item) {
		// Copies only the id, name, image, praise, use type and vip; the use type goes through
		// getCouponUseType2Db, the same form that getContentValues stores in the table.
		CouponBase couponbase = new CouponBase();
		couponbase.setCouponId(item.getCouponId());
		couponbase.setCouponName(item.getCouponName());
		couponbase.setCouponImg(item.getCouponImg());
		couponbase.setPraise(item.getPraise());
		couponbase.setCouponUseType(item.getCouponUseType2Db());
		couponbase.setVip(item.getVip());
		return couponbase;

	}
}
