/*
 * Caches the merchant list in the SQLite table t_merchant_list, turning rows into MerchantItem
 * through fieldData2Data and back into columns through getContentValues. Each public operation
 * wraps its work in DBBase open and close around the inherited mSqliteDB handle. Single-row
 * lookups match on terminalId, which holds the company id, while deletes of an item use the
 * lowercase primary key id. getRowByLimit adds paging and ordering that fetchData lacks, and
 * deleteAll also resets the table's AUTOINCREMENT counter so that ids restart.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.MerchantItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表的缓存
 *
 */
public class DBMerchantList extends DBBase {
	/**
	 * Tag passed to LogControl so that errors from this table can be told apart from those of
	 * other tables.
	 */
	private final String mModuleName = "DB_MerchantList";
	public DBMerchantList(Context context) {
		super(context);
	}
	/**
	 * 获得数据表中的总行数
	 */
	public int getCount(){
		// Counts by fetching all rows and reading the cursor's count, and stays 0 if no cursor
		// comes back.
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
	 * 按照商家ID让DB返回一条数据对象
	 * @return DB的MerchantItem的实例
	 */
	public MerchantItem getOne( long companyId ){
		// The company id is stored in terminalId: companyId 57 gives the clause terminalId=57.
		String where = "terminalId" + "=" + companyId;
		return getOneByWhere(where);
	}
	/**
	 * 按照where条件，让DB返回一条数据对象
	 * @param where 查询条件
	 * @return DB的MerchantItem的实例
	 */
	public MerchantItem getOneByWhere(String where){
		// Stays null when nothing matches or the query throws, so callers must check for null.
		MerchantItem data = null;
		Cursor cursor = null;
		super.open();
		try{
			cursor = fetchData(where);
			// The cursor already sits on the first row, and with several matches only that row is
			// returned.
			if (cursor != null && cursor.getCount() > 0) {
				data = fieldData2Data(cursor);
			}
		} catch(Exception e){
			LogControl.e("getOneByWhere(): Exception error. where=" + where +
					" err=" + e.getMessage(), mModuleName);
		}
		// Runs after the catch too, because the catch does not rethrow, and it closes the cursor
		// before the connection.
		closeCursor(cursor);
		super.close();
		return data;
	}
	/**
	 * 让DB返回全部的数据，返回MerchantItem的List集合
	 * @return MerchantItem的List集合
	 */
	public List<MerchantItem> getRow(){
		List<MerchantItem> list = new ArrayList<MerchantItem>();
		Cursor cursor = null;
		super.open();
		try{
			cursor = fetchData(null);
			if (cursor != null && cursor.getCount() > 0) {
				// Reads the current row and then advances until the cursor is past the last row,
				// so 5 rows give 5 items. After an exception, the items read so far are still
				// returned.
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
	 * 让DB返回limit范围内、指定排序的List集合的数据
	 * @param limit 范围
	 * @param order 排序条件
	 * @return 查询到的符合条件的List集合
	 */
	public List<MerchantItem> getRowByLimit(String limit, String order){
		List<MerchantItem> list = new ArrayList<MerchantItem>();
		Cursor cursor = null;
		super.open();
		try{
			// order and limit are passed straight to the query. order is an ORDER BY body such as
			// "distance ASC". limit "20" returns 20 rows, and "40,20" skips 40 rows and returns
			// the next 20. A null for either means no ordering or no limit.
			cursor = mSqliteDB.query("t_merchant_list",
					MerchantItem.fields, null, null, null, null, order, limit);
			// Positions the cursor on the first row, as fetchData does, before the loop starts
			// reading.
			cursor.moveToFirst();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.isAfterLast() == false) {
					list.add(fieldData2Data(cursor));
					cursor.moveToNext();
				}
			}
		} catch(Exception e ){
			LogControl.e("getRowByLimit(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(cursor);
		super.close();
		return list;
	}
	/**
	 * 向DB中插入一个MerchantItem实例的数据
	 * @param data 需要向DB中插入的MerchantItem实例
	 * @return true插入成功，false插入失败
	 */
	public boolean insert(MerchantItem data){
		boolean bRet = false;
		super.open();
		// savaData also stores the new row id back into data.
		bRet = savaData(data);
		super.close();
		return bRet;
	}
	/**
	 * 向DB中插入一个MerchantItem实例的List集合的数据
	 * @param data 需要向DB中插入的MerchantItem的List集合
	 */
	public synchronized void insertList(List<MerchantItem> data){
		try{
			super.open();
			// One transaction covers every insert. An exception that escapes the loop skips
			// setTransactionSuccessful, so endTransaction rolls all of them back. A failed insert
			// returns -1 without throwing and does not stop the batch.
			mSqliteDB.beginTransaction();
			for(MerchantItem item : data){
				savaData(item);
			}
			mSqliteDB.setTransactionSuccessful();
		}catch(Exception e){
			LogControl.e("insertList(): Exception"+e.getMessage(), mModuleName);
		}finally{
			// Placed in finally so the transaction is ended on both paths before the connection
			// closes.
			mSqliteDB.endTransaction();
			super.close();
		}
	}
	/**
	 * 更新一个MerchantItem实例的数据
	 * @param data 需要更新的MerchantItem的实例
	 * @return true更新成功，false更新失败
	 */
	public boolean update( MerchantItem data ){
		boolean bRet = false;
		// Matches on terminalId, so every row for that company gets the same values.
		String where = "terminalId" + "=" + data.getCompanyId();
		ContentValues cv = this.getContentValues(data);
		// The primary key here is lowercase id. Removing the null that getContentValues put keeps
		// each row's existing id.
		cv.remove( "id" );
		super.open();
		// True only if at least one row changed.
		bRet = updateData( cv, where );
		super.close();
		return bRet;
	}
	/**
	 * 按照商家ID删除数据库对象
	 * @param companyId 要删除数据对象的商家ID
	 * @return true删除成功，false删除失败
	 */
	public boolean delete( long companyId ){
		boolean bRet = false;
		super.open();
		// Removes every row for this company id and returns true if any row was deleted.
		String where = "terminalId" + "=" + companyId;
		bRet = deleteData(where);
		super.close();
		return bRet;
	}
	/**
	 * 删除一个MerchantItem对象对应的数据
	 * @param data 要删除的MerchantItem对象
	 * @return true删除成功，false删除失败
	 */
	public boolean delete( MerchantItem data ){
		boolean bRet = false;
		super.open();
		// Deletes by primary key, the id that savaData or fieldData2Data set on the item.
		bRet = deleteData("id"+"="+data.getId());
		super.close();
		return bRet;
	}
	/**
	 * 删除DB中的所有数据
	 */
	public void deleteAll(){
		super.open();
		mSqliteDB.delete( "t_merchant_list", null, null );
		// Setting seq to 0 in sqlite_sequence makes the AUTOINCREMENT key restart, so the next
		// insert gets id 1 instead of continuing from the old maximum.
		mSqliteDB.execSQL("UPDATE sqlite_sequence set seq=0 where name = 't_merchant_list'");
		super.close();
	}
	/**
	 * 删除DB中的多个MerchantItem对象对应的数据
	 * @param data 要删除的MerchantItem对象的List
	 */
	public void deleteList(List<MerchantItem> data){
		try{
			super.open();
			mSqliteDB.beginTransaction();
			for(MerchantItem item : data){
				// Same single-transaction pattern as insertList: an escaping exception rolls back
				// every delete.
				deleteData("id"+"="+item.getId());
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
		// Always null, so rows come back in SQLite's own order. Use getRowByLimit when order
		// matters.
		String orderBy = null;
		// An empty string becomes null, which query treats as no filter.
		if(StringUtils.isEmpty(where)){
			where = null;
		}
		Cursor myCursor =
				mSqliteDB.query("t_merchant_list",
						MerchantItem.fields, where, null, null, null, orderBy);
		// Callers rely on this positioning and check getCount before reading.
		myCursor.moveToFirst();
		return myCursor;
	}
	/**
	 * 向DB中插入一条数据
	 * @param data 要插入的数据对象（MerchantItem的实例）
	 * @return true插入成功，false插入失败
	 */
	private boolean savaData( MerchantItem data ) {
		// insert returns the new row id, or -1 on failure.
		long ret = mSqliteDB.insert("t_merchant_list", null,
				getContentValues(data));
		if( ret > -1 ){
			// The id is narrowed to int before it is stored on data.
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
		// update returns the number of changed rows, so 0 means nothing matched.
		return mSqliteDB.update("t_merchant_list", cv, where, null) > 0;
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
		return mSqliteDB.delete("t_merchant_list", where, null) > 0;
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
	 * 从Cursor中读取一条数据为一个MerchantItem对象的实例
	 * @param cursor 待读取的Cursor
	 * @return MerchantItem的实例
	 */
	private MerchantItem fieldData2Data(Cursor cursor) {
		MerchantItem data = new MerchantItem();
		// Columns are looked up by name, so each one must be among the MerchantItem.fields columns
		// that fetchData requests.
		data.setId(cursor.getLong( cursor.getColumnIndex( "id" ) ));
		data.setCompanyId(cursor.getLong( cursor.getColumnIndex( "terminalId" ) ));
		data.setCompanyName(cursor.getString( cursor.getColumnIndex( "terminalName" ) ));
		data.setLogo(cursor.getString( cursor.getColumnIndex( "terminalLogo" ) ));
		data.setLongitude(cursor.getString( cursor.getColumnIndex( "longitude" ) ));
		data.setLatitude(cursor.getString( cursor.getColumnIndex( "latitude" ) ));
		data.setPraiseNum(cursor.getInt( cursor.getColumnIndex( "praiseNum" ) ));
		// The flags are read back through the FromDb setters that pair with the isSmsfalg2Db and
		// isCoufalg2Db getters used when writing, so the two sides must stay consistent for a row
		// to survive a round trip.
		data.setSmsfalgFromDb(cursor.getInt( cursor.getColumnIndex( "falg_sms" ) ));
		data.setCoufalgFromDb(cursor.getInt( cursor.getColumnIndex( "falg_cou" ) ));
		data.setDistance(cursor.getLong( cursor.getColumnIndex( "distance" ) ));
		data.setSummary(cursor.getString( cursor.getColumnIndex( "summary" ) ));
		return data;
	}
	/**
	 * 把一个MerchantItem的实例保存为ContentValues的实例
	 * @param data 待转换的MerchantItem实例
	 * @return 对应的ContentValues实例
	 */
	private ContentValues getContentValues( MerchantItem data ){
		ContentValues cv = new ContentValues();
		// A null id lets SQLite assign the next AUTOINCREMENT value on insert. update removes this
		// entry.
		cv.putNull("id");
		cv.put("terminalId", data.getCompanyId());
		cv.put("terminalName", data.getCompanyName());
		cv.put("terminalLogo", data.getLogo());
		cv.put("longitude", data.getLongitude());
		cv.put("latitude", data.getLatitude());
		cv.put("praiseNum", data.getPraiseNum());
		cv.put("falg_sms", data.isSmsfalg2Db());
		cv.put("falg_cou", data.isCoufalg2Db());
		cv.put("distance", data.getDistance());
		cv.put("summary", data.getSummary());
		return cv;
	}
	/**
	 * 把一个MerchantItem的实例转换为MerchantBase的实例
	 * @param item 待转换的MerchantItem实例
	 * @return 对应的MerchantBase实例
	 */
	public MerchantBase item2base( MerchantItem item ){
		MerchantBase base = new MerchantBase();
		// Copies eight fields. id, distance and summary are not carried to the base.
		base.setCompanyId(item.getCompanyId());
		base.setCompanyName(item.getCompanyName());
		base.setLogo(item.getLogo());
		base.setLongitude(item.getLongitude());
		base.setLatitude(item.getLatitude());
		base.setPraiseNum(item.getPraiseNum());
		// The flags pass through the same 2Db and FromDb pair that the database round trip uses.
		base.setSmsfalgFromDb(item.isSmsfalg2Db());
		base.setCoufalgFromDb(item.isCoufalg2Db());
		return base;
	}
}
