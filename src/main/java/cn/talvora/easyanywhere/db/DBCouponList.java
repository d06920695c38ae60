/*
 * Caches the coupon list in the SQLite table t_coupon_list, turning each row into a CouponItem
 * through fieldData2Data and each CouponItem back into columns through getContentValues. Each
 * public operation calls DBBase open first, then works through the inherited mSqliteDB handle,
 * then calls close, so mSqliteDB is only touched between those two calls. Reads go through
 * fetchData, which hands back a cursor already placed on its first row. Batch inserts and deletes
 * each run inside one transaction, and item2base builds the lighter CouponBase view from a stored
 * item.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.CouponBase;
import cn.talvora.easyanywhere.model.CouponItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠信息列表缓存
 *
 */
public class DBCouponList extends DBBase {
	/**
	 * Tag passed to LogControl so that errors logged from this table can be told apart from those
	 * of other tables.
	 */
	private final String mModuleName = "DB_CouponList";
	public DBCouponList(Context context) {
		super(context);
	}
	/**
	 * 获得数据表中的总行数
	 */
	public int getCount(){
		// Counts by fetching every row with no filter and reading the cursor's row count, and
		// stays 0 if no cursor comes back.
		int count = 0;
		super.open();
		Cursor c = fetchData(null);
		if( c != null ){
			count = Math.max(c.getCount(), 0);
		}
		closeCursor(c);
		super.close();
		return count;
	}
	/**
	 * 按照couponId让DB返回一条数据对象
	 * @return DB的CouponItem的实例
	 */
	public CouponItem getOne( long couponId ){
		// The id is joined straight into the where clause: couponId 1024 gives couponId=1024.
		String where = "couponId" + "=" + couponId;
		return getOneByWhere(where);
	}
	/**
	 * 按照where条件，让DB返回一条数据对象
	 * @param where 查询条件
	 * @return DB的CouponItem的实例
	 */
	public CouponItem getOneByWhere(String where){
		// Stays null when nothing matches or the query throws, so callers must handle a null
		// result.
		CouponItem data = null;
		Cursor cursor = null;
		super.open();
		try{
			cursor = fetchData(where);
			// fetchData has already moved to the first row, so fieldData2Data reads it directly.
			// With several matches, only the first row is returned.
			if (cursor != null && cursor.getCount() > 0) {
				data = fieldData2Data(cursor);
			}
		} catch(Exception e){
			LogControl.e("getOneByWhere(): Exception error. where=" + where +
					" err=" + e.getMessage(), mModuleName);
		}
		// Runs after the catch as well, because the catch does not rethrow, and the cursor is
		// closed before the connection.
		closeCursor(cursor);
		super.close();
		return data;
	}
	/**
	 * 让DB返回全部的数据，返回CouponItem的List集合
	 * @return CouponItem的List集合
	 */
	public List<CouponItem> getRow(){
		List<CouponItem> list = new ArrayList<CouponItem>();
		Cursor cursor = null;
		super.open();
		try{
			cursor = fetchData(null);
			if (cursor != null && cursor.getCount() > 0) {
				// Each pass reads the current row and then advances, stopping once the cursor is
				// past the last row. With 3 rows, 3 items are added. If an exception occurs, the
				// items added so far are still returned.
				while (cursor.isAfterLast() == false) {
					list.add(fieldData2Data(cursor));
					cursor.moveToNext();
				}
			}
		} catch(Exception e ){
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(cursor);
		super.close();
		return list;
	}
	/**
	 * 让DB返回全部的数据，返回CouponBase的ArrayList集合
	 * @return CouponBase的ArrayList集合
	 */
	public ArrayList<CouponBase> getRowWithBase(){
		ArrayList<CouponBase> list = new ArrayList<CouponBase>();
		Cursor cursor = null;
		super.open();
		try{
			cursor = fetchData(null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.isAfterLast() == false) {
					// Each row is read in full as a CouponItem and then cut down by item2base.
					list.add(this.item2base(fieldData2Data(cursor)));
					cursor.moveToNext();
				}
			}
		} catch(Exception e ){
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(cursor);
		super.close();
		return list;
	}
	/**
	 * 向DB中插入一个CouponItem实例的数据
	 * @param data 需要向DB中插入的CouponItem实例
	 * @return true插入成功，false插入失败
	 */
	public boolean insert(CouponItem data){
		boolean bRet = false;
		super.open();
		// savaData also stores the new row ID back into data.
		bRet = savaData(data);
		super.close();
		return bRet;
	}
	/**
	 * 向DB中插入一个CouponItem实例的List集合的数据
	 * @param data 需要向DB中插入的CouponItem的List集合
	 */
	public synchronized void insertList(List<CouponItem> data){
		try{
			super.open();
			// All inserts share one transaction. If an exception leaves the loop,
			// setTransactionSuccessful is skipped and endTransaction rolls every insert back. A
			// failed insert returns -1 rather than throwing, so it does not stop the batch.
			mSqliteDB.beginTransaction();
			for(CouponItem item : data){
				savaData(item);
			}
			mSqliteDB.setTransactionSuccessful();
		}catch(Exception e){
			LogControl.e("insertList(): Exception"+e.getMessage(), mModuleName);
		}finally{
			// Placed in finally so the transaction is ended on both paths before the connection is
			// closed.
			mSqliteDB.endTransaction();
			super.close();
		}
	}
	/**
	 * 更新一个CouponItem实例的数据
	 * @param data 需要更新的CouponItem的实例
	 * @return true更新成功，false更新失败
	 */
	public boolean update( CouponItem data ){
		boolean bRet = false;
		// Matches on couponId, not on the row ID, so every row with that couponId receives the
		// same values.
		String where = "couponId" + "=" + data.getCouponId();
		ContentValues cv = this.getContentValues(data);
		// getContentValues puts ID as null. Removing it leaves each row's existing ID untouched.
		cv.remove( "ID" );
		super.open();
		// True only if at least one row changed. A couponId with no row gives false.
		bRet = updateData( cv, where );
		super.close();
		return bRet;
	}
	/**
	 * 按照couponId删除数据库对象
	 * @param couponId 要删除数据对象的couponId
	 * @return true删除成功，false删除失败
	 */
	public boolean delete( long couponId ){
		boolean bRet = false;
		super.open();
		// Removes every row with this couponId and returns true if at least one was deleted.
		String where = "couponId" + "=" + couponId;
		bRet = deleteData(where);
		super.close();
		return bRet;
	}
	/**
	 * 删除一个CouponItem对象对应的数据
	 * @param data 要删除的CouponItem对象
	 * @return true删除成功，false删除失败
	 */
	public boolean delete( CouponItem data ){
		boolean bRet = false;
		super.open();
		// Deletes by primary key ID, the value savaData stored after an insert or fieldData2Data
		// read from the row.
		bRet = deleteData("ID"+"="+data.getId());
		super.close();
		return bRet;
	}
	/**
	 * 删除DB中的所有数据
	 */
	public void deleteAll(){
		super.open();
		// A null where clause removes all rows. The AUTOINCREMENT counter is left as it is, so new
		// IDs continue above the highest one used before.
		mSqliteDB.delete( "t_coupon_list", null, null );
		super.close();
	}
	/**
	 * 删除DB中的多个CouponItem对象对应的数据
	 * @param data 要删除的CouponItem对象的List
	 */
	public void deleteList(List<CouponItem> data){
		try{
			super.open();
			// Same single-transaction pattern as insertList: an escaping exception rolls back
			// every delete in the batch.
			mSqliteDB.beginTransaction();
			for(CouponItem item : data){
				deleteData("ID"+"="+item.getId());
			}
			mSqliteDB.setTransactionSuccessful();
		}catch(Exception e){
			LogControl.e("deleteList(): Exception"+e.getMessage(), mModuleName);
		}finally{
			mSqliteDB.endTransaction();
			super.close();
		}
	}
	/**
	 * 查询符合where条件的集合
	 * @param where 查询条件
	 * @return 查找到的集合
	 */
	public Cursor fetchData(String where) {
		// Always null, so rows come back in whatever order SQLite chooses.
		String orderBy = null;
		// An empty string becomes null, which query treats as no filter, so the whole table is
		// returned.
		if(StringUtils.isEmpty(where)){
			where = null;
		}
		Cursor myCursor =
				mSqliteDB.query("t_coupon_list",
						CouponItem.fields, where, null, null, null, orderBy
						);
		// Positions the cursor so that callers can read the first row without moving it
		// themselves. Callers check getCount first, because an empty result has no first row.
		myCursor.moveToFirst();
		return myCursor;
	}
	/**
	 * 向DB中插入一条数据
	 * @param data 要插入的数据对象（CouponItem的实例）
	 * @return true插入成功，false插入失败
	 */
	private boolean savaData( CouponItem data ) {
		// insert returns the new row ID, or -1 on failure.
		long ret = mSqliteDB.insert("t_coupon_list", null,
				getContentValues(data)
				);
		if( ret > -1 ){
			// The row ID is narrowed to int before it is stored on data.
			data.setId((int)ret);
		}
		return ret > -1;
	}
	/**
	 * 更新DB中符合where条件的数据
	 * @param cv 需要更新到DB的数据对象
	 * @param where 需要更新对象的查找条件
	 * @return true更新成功，false更新失败
	 */
	private boolean updateData(ContentValues cv, String where) {
		if(StringUtils.isEmpty(where)){
			where = null;
		}
		// update returns the number of rows changed, so 0 means no row matched where.
		return mSqliteDB.update("t_coupon_list", cv, where, null) > 0;
	}
	/**
	 * 删除DB中符合where条件的所有数据
	 * @param where 要删除数据的查询条件
	 * @return true删除成功，false删除失败
	 */
	private boolean deleteData(String where) {
		if(StringUtils.isEmpty(where)){
			where = null;
		}
		return mSqliteDB.delete("t_coupon_list", where, null) > 0;
	}
	/**
	 * 关闭游标
	 * @param cursor 待关闭的游标
	 */
	private void closeCursor( Cursor cursor ){
		if( cursor != null ){
			cursor.close();
		}
	}
	/**
	 * 从Cursor中读取一条数据为一个CouponItem对象的实例
	 * @param cursor 待读取的Cursor
	 * @return CouponItem的实例
	 */
	private CouponItem fieldData2Data(Cursor cursor) {
		CouponItem data = new CouponItem();
		// Columns are looked up by name, so each one must be among the CouponItem.fields columns
		// that fetchData requests.
		data.setId(cursor.getLong( cursor.getColumnIndex( "ID" ) ));
		data.setCouponId(cursor.getLong( cursor.getColumnIndex( "couponId" ) ));
		data.setCouponName(cursor.getString( cursor.getColumnIndex( "couponName" ) ));
		data.setCouponImg(cursor.getString( cursor.getColumnIndex( "couponImage" ) ));
		data.setIndate(cursor.getString( cursor.getColumnIndex( "indate" ) ));
		data.setPraise(cursor.getInt( cursor.getColumnIndex( "praise" ) ));
		data.setCouponUseType(cursor.getInt( cursor.getColumnIndex( "couponUseType" ) ));
		data.setVip(cursor.getInt( cursor.getColumnIndex( "couponUseVip" ) ));
		return data;
	}
	/**
	 * 把一个CouponItem的实例保存为ContentValues的实例
	 * @param data 待转换的CouponItem实例
	 * @return 对应的ContentValues实例
	 */
	private ContentValues getContentValues( CouponItem data ){
		ContentValues cv = new ContentValues();
		// A null ID lets SQLite assign the next AUTOINCREMENT value on insert. update removes this
		// entry again.
		cv.putNull("ID");
		cv.put("couponId", data.getCouponId());
		cv.put("couponName", data.getCouponName());
		cv.put("couponImage", data.getCouponImg());
		cv.put("indate", data.getIndate());
		cv.put("praise", data.getPraise());
		// Stored through the 2Db getter, the same value item2base hands to CouponBase.
		cv.put("couponUseType", data.getCouponUseType2Db() );
		cv.put("couponUseVip", data.getVip() );
		return cv;
	}
	/**
	 * 把一个CouponItem的实例转换为CouponBase的实例
	 * @param item 待转换的CouponItem实例
	 * @return 对应的CouponBase实例
	 */
	public CouponBase item2base( CouponItem item ){
		// Copies six fields. ID and indate are not carried over.
		CouponBase base = new CouponBase();
		base.setCouponId(item.getCouponId());
		base.setCouponName(item.getCouponName());
		base.setCouponImg(item.getCouponImg());
		base.setPraise(item.getPraise());
		base.setCouponUseType(item.getCouponUseType2Db());
		base.setVip(item.getVip());
		return base;
	}
}
