/*
 * Reads and writes area rows in the t_area SQLite table through the connection held by DBBase.
 * Each public method opens the database, runs its query, insert, update or delete through the
 * private helpers, closes any cursor, and then closes the database again, so no connection stays
 * open between calls. fieldData2Data turns cursor rows into AreaItem objects and getContentValues
 * turns them back into ContentValues. Where clauses are built by joining column names and values
 * into SQL text. Batch inserts and deletes each run inside a single transaction.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.AreaItem;

import java.util.ArrayList;
import java.util.List;

public class DBArea extends DBBase {
	private final String mModuleName = "DB_Area";

	public DBArea(Context ctx) {
		super(ctx);
	}

	/**
	 * 获取数据条数
	 */
	public int getCount() {
		int iCount = 0;
		super.open();
		// A null where makes fetchData return every row; Math.max keeps the count at 0 or above.
		Cursor c = fetchData(null);
		if (c != null)
			iCount = Math.max(c.getCount(), 0);
		closeCursor(c);
		super.close();
		return iCount;
	}

	/**
	 * 获取数据条数
	 */
	public int getCountByParentId(long parentId) {
		int iCount = 0;
		super.open();
		Cursor c = fetchData("parentId" + "=" + parentId);
		if (c != null)
			iCount = Math.max(c.getCount(), 0);
		closeCursor(c);
		super.close();
		return iCount;
	}
	
	/**
	 * 获取数据条数Level等级
	 */
	public int getCountByLevel(int level) {
		int iCount = 0;
		super.open();
		Cursor c = fetchData("level" + "=" + level);
		if (c != null)
			iCount = Math.max(c.getCount(), 0);
		closeCursor(c);
		super.close();
		return iCount;
	}
	
	/**
	 * 获取地区信息
	 */
	public AreaItem getOne(long areaId) {
		String where = "areaId" + "=" + areaId;
		return getOneByWhere(where);
	}
	
	/**
	 * 查询词条
	 */
	public AreaItem getOne(String aAreaName) {
		AreaItem item = null;
		if (StringUtils.isEmpty(aAreaName))
			item = null;
		else {
			// 江阴等与省同名的地市
			String where = "areaName like '" + aAreaName.replace("'", "''") + "%' and level=3";
			// Doubling each single quote keeps the name inside the SQL string literal, e.g. O'x
			// becomes 'O''x%'. The trailing % turns the lookup into a prefix match limited to
			// level 3, and getOneByWhere returns the first matching row.
			item = getOneByWhere(where);
        }
		return item;
	}

	/***
	 * 根据Where条件获取词条
	 * 
	 * @param where
	 */
	public AreaItem getOneByWhere(String where) {
		// Returns null when nothing matches or the query throws; fetchData has already moved the
		// cursor to the first row, so only that row is converted.
		AreaItem itemData = null;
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
	 * 获得所有词条
	 */
	public List<AreaItem> getRow() {
		List<AreaItem> areaItemList = new ArrayList<AreaItem>();
		Cursor c = null;
		super.open();
		try {
			c = fetchData(null);
			if (c != null && c.getCount() > 0) {
				// fetchData starts the cursor on the first row; each pass converts the current row
				// and advances until the cursor is past the last one.
				while (!c.isAfterLast()) {
					AreaItem areaInfo = fieldData2Data(c);
					areaItemList.add(areaInfo);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(c);
		super.close();
		return areaItemList;
	}
	
	/**
	 * 根据父ID获得词条
	 */
	public ArrayList<AreaItem> getRowByParentId(long parentId) {
		ArrayList<AreaItem> areaItemList = new ArrayList<AreaItem>();
		Cursor c = null;
		super.open();
		try {
			c = fetchData("parentId" + "=" + parentId);
			if (c != null && c.getCount() > 0) {
				while (!c.isAfterLast()) {
					AreaItem areaInfo = fieldData2Data(c);
					areaItemList.add(areaInfo);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRowByParentId(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(c);
		super.close();
		return areaItemList;
	}
	
	/**
	 * 根据等级获得词条
	 */
	public List<AreaItem> getRowByLevel(int level) {
		List<AreaItem> areaItemList = new ArrayList<AreaItem>();
		Cursor c = null;
		super.open();
		try {
			c = fetchData("level" + "=" + level);
			if (c != null && c.getCount() > 0) {
				while (!c.isAfterLast()) {
					AreaItem areaInfo = fieldData2Data(c);
					areaItemList.add(areaInfo);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRowByLevel(): Exception" + e.getMessage(), mModuleName);
		}
		closeCursor(c);
		super.close();
		return areaItemList;
	}

	/**
	 * 添加地区信息
	 * 
	 * @param areaItem
	 *            地区信息
	 * @return 是否添加成功
	 */
	public boolean insert(AreaItem areaItem) {
		super.open();
		boolean bRet = savaData(areaItem);
		super.close();
		return bRet;
	}

	/**
	 * 批量添加数据
	 * 
	 * @param list
	 *            地区所有信息
	 */
	public synchronized void insertList(List<AreaItem> list) {
		try {
			super.open();
			// All inserts share one transaction. The result of each savaData call is not checked,
			// so an insert that returns -1 does not stop the batch, but a thrown exception skips
			// setTransactionSuccessful and endTransaction in the finally block rolls back the
			// whole batch.
			mSqliteDB.beginTransaction();
			for (AreaItem  item : list) {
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
	public boolean update(AreaItem item) {
		// Matches by areaId, not by the Id key; getContentValues puts a null Id, which is removed
		// here so the update does not touch the key.
		String sWhere = "areaId" + "=" + item.getAreaId();

		ContentValues cv = getContentValues(item);
		cv.remove("Id");
		super.open();
		boolean bRet = updateData(cv, sWhere);
		super.close();
		return bRet;
	}

	/**
	 * 删除词条
	 * 
	 * @param areaId
	 *            地区ID
	 */
	public boolean delete(long areaId) {
		super.open();
		String sWhere = "areaId" + "=" + areaId;
		boolean bRet = deleteData(sWhere);
		super.close();
		return bRet;
	}

	/**
	 * 根据ID删除词条
	 * 
	 * @param areaItem
	 */
	public boolean delete(AreaItem areaItem) {
		super.open();
		// Deletes by the local Id key, unlike delete(long), which matches areaId.
		boolean bRet = deleteData("Id" + "=" + areaItem.getId());
		super.close();
		return bRet;
	}
	
	/**
	 * 根据父ID删除词条
	 * 
	 * @param parentId
	 */
	public boolean deleteByParentId(long parentId) {
		super.open();
		boolean bRet = deleteData("parentId" + "=" + parentId);
		super.close();
		return bRet;
	}
	
	/**
	 * 删除所有词条
	 */
	public void deleteAll() {
		super.open();
		// Passing a null where clause to SQLiteDatabase.delete removes every row.
		mSqliteDB.delete("t_area", null, null);
		super.close();
	}

	/**
	 * 删除词条
	 * 
	 * @param areaItemlist
	 */
	public void deleteList(List<AreaItem> areaItemlist) {
		try {
			super.open();
			// Deletes share one transaction, as in insertList; a thrown exception leaves the
			// transaction unmarked, so endTransaction undoes every delete in the batch.
			mSqliteDB.beginTransaction();
			for (AreaItem item : areaItemlist) {
				deleteData("Id" + "=" + item.getId());
			}
			mSqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			LogControl.e("deleteList(): Exception" + e.getMessage(), mModuleName);
		} finally {
			mSqliteDB.endTransaction();
			super.close();
		}
	}

	public Cursor fetchData(String where) {
		String queryWhere = null;
		// A null or empty where is normalised to null, which selects every row.
		if (StringUtils.isEmpty(where)) {
			queryWhere = null;
		} else {
			queryWhere = where;
		}

		Cursor c = mSqliteDB.query("t_area", AreaItem.fields, queryWhere, null, null,
				null, null);
		// Moving to the first row lets callers read it at once; on an empty result the move fails,
		// so callers check getCount first.
		c.moveToFirst();
		return c;
	}

	private boolean savaData(AreaItem item) {
		ContentValues initialValues = getContentValues(item);
		long nowId;
		// SQLiteDatabase.insert returns -1 on failure, so only a non-negative row id is stored on
		// the item, narrowed to int.
		nowId = mSqliteDB.insert("t_area", null, initialValues);
		if (nowId > -1)
			item.setId((int) nowId);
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
		// Reports success only when at least one row changed; whereArgs stays null because the
		// values are already written into the where text.
		return mSqliteDB.update("t_area", cv, queryWhere, whereArgs) > 0;
	}

	private boolean deleteData(String where) {
		String queryWhere = null;
		String[] whereArgs = null;
		if (StringUtils.isEmpty(where)) {
			queryWhere = null;
		} else {
			queryWhere = where;
		}
		return mSqliteDB.delete("t_area", queryWhere, whereArgs) > 0;
	}

	private void closeCursor(Cursor c) {
		if (c != null)
			c.close();
	}

	/**
	 * Method Name: fieldData2Data<br>
	 * Description: 将数据库数据转换成Data<br>
	 * 
	 * @param c
	 *            Cursor 数据库数据
	 * @return Data 词条信息
	 */
	private AreaItem fieldData2Data(Cursor c) {
		AreaItem itemData = new AreaItem();

		itemData.setId(c.getLong(c.getColumnIndex("Id")));
		itemData.setAreaId(c.getLong(c.getColumnIndex("areaId")));
		itemData.setAreaName(c.getString(c.getColumnIndex("areaName")));
		itemData.setLongitude(c.getString(c.getColumnIndex("longitude")));
		itemData.setLatitude(c.getString(c.getColumnIndex("latitude")));
		itemData.setParentId(c.getLong(c.getColumnIndex("parentId")));
		itemData.setLevel(c.getInt(c.getColumnIndex("level")));
		
		return itemData;
	}

	/**
	 * Method Name: getContentValues<br>
	 * Description: 将Data数据处理成ContentValues数据<br>
	 * 
	 * @param item
	 *            AreaItem 词条信息
	 * @return ContentValues 词条信息
	 */
	private ContentValues getContentValues(AreaItem item) {
		ContentValues initialValues = new ContentValues();

		// Id is always put as null, which leaves its value to the database on insert; update
		// removes it before use.
		initialValues.putNull("Id");
		initialValues.put("areaId", item.getAreaId());

		initialValues.put("areaName", item.getAreaName());
		initialValues.put("longitude", item.getLongitude());
		initialValues.put("latitude", item.getLatitude());
		initialValues.put("parentId", item.getParentId());
		initialValues.put("level", (long) item.getLevel());

		return initialValues;
	}
}
