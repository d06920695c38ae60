/*
 * Stores user-centre messages in the t_message table of the database held by the DBBase parent,
 * and maps each row to a UserCenterMessageItem and back. Each public method opens the database,
 * works through the inherited mSqliteDB handle, closes any cursor and then closes the database.
 * Because of this, callers need no earlier open. Reads go through fetchData and turn the current
 * cursor row into an item with fieldData2Data. Writes build their column values with
 * getContentValues.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;

import java.util.ArrayList;
import java.util.List;

public class DBUserMessage extends DBBase {

	/**
	 * Tag passed to LogControl.e with each logged query failure.
	 */
	private final String mModuleName = "DB_User_Message";

	public DBUserMessage(Context context) {
		super(context);
	}

	/**
	 * Counts every row in the table, across all users, by running an unfiltered query and reading
	 * the cursor's row count.
	 */
	public int getCount() {
		int count = 0;
		super.open();
		Cursor c = this.fetchData(null);

		if (c != null) {
			count = Math.max(c.getCount(), 0);
		}
		this.closeCursor(c);
		super.close();
		return count;
	}

	public UserCenterMessageItem getOne(String id) {
		UserCenterMessageItem itemData = null;
		Cursor c = null;
		super.open();
		try {
			// Matches the id as a bound argument. Only the first row found is mapped, and null is
			// returned when nothing matches or the query throws.
			c = mSqliteDB.query("t_message",
					UserCenterMessageItem.fields, "id = ?", new String[] { id },
					null, null, null);
			c.moveToFirst();
			if (c != null && c.getCount() > 0) {
				itemData = fieldData2Data(c);
			}
		} catch (Exception e) {
			LogControl.e("getOne(): Exception error. err=" + e.getMessage(),
					mModuleName);
		} 
		this.closeCursor(c);
		super.close();
		return itemData;
	}
	
	/**
	 * Inserts all items inside one transaction, so they are stored together. The commit is marked
	 * only if no exception leaves the loop. An insert that SQLite rejects returns -1 without
	 * throwing, so it does not stop the others. Each stored item gets its new row id through
	 * savaData.
	 */
	public synchronized void insertList(List<UserCenterMessageItem> list) {
		try {
			super.open();
			mSqliteDB.beginTransaction();
			for (UserCenterMessageItem item:list) {
				this.savaData(item);
			}
			mSqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			LogControl.e("insertList(): Exception" + e.getMessage(),
					mModuleName);
		}
		finally {
			// Runs in finally so the transaction is always ended, which rolls it back when
			// setTransactionSuccessful was never reached.
			mSqliteDB.endTransaction();
			super.close();
		}
	}

	/**
	 * Returns all messages of one user, highest id first as fetchData orders them. An empty list
	 * means there are no messages or a failure was logged.
	 */
	public ArrayList<UserCenterMessageItem> getRow(long aUserId) {
		ArrayList<UserCenterMessageItem> list = new ArrayList<UserCenterMessageItem>();
		String where ="userId="+aUserId;
		Cursor c = null;
		super.open();
		try {
			c = this.fetchData(where);
			if (c != null && c.getCount() > 0) {
				// fetchData has already moved to the first row, so the loop starts there and stops
				// after the last row.
				while (!c.isAfterLast()) {
					list.add(fieldData2Data(c));
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		this.closeCursor(c);
		super.close();
		LogControl.i("NetManager", "list==="+list);
		return list;
	}
	
	/**
	 * Counts the user's rows with readState 0 by mapping each one and taking the list size. For
	 * example, rows for user 7 with readState 0, 1, 0 give 2.
	 */
	public int getUnReadMsg(long aUserId) {
		String where ="readState=0"+" and userId="+aUserId;
		List<UserCenterMessageItem> list = new ArrayList<UserCenterMessageItem>();
		Cursor c = null;
		super.open();
		try {
			c = this.fetchData(where);
			if (c != null && c.getCount() > 0) {
				while (!c.isAfterLast()) {
					list.add(fieldData2Data(c));
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), mModuleName);
		}
		this.closeCursor(c);
		super.close();
		return list.size();
	}

	public boolean insert(UserCenterMessageItem item) {
		super.open();
		boolean successed = savaData(item);
		super.close();
		return successed;
	}

	public boolean update(UserCenterMessageItem item) {
		// Returns true only if at least one row with the item's id was changed.
		String where = "id=" + item.getId();
		ContentValues content = getContentValues(item);
		// Drops id because getContentValues sets it to NULL, which would otherwise overwrite the
		// key of the row being updated.
		content.remove("id");
		super.open();
		boolean successed = updateData(content, where);
		super.close();
		return successed;
	}

	public boolean delete(UserCenterMessageItem item) {
		super.open();
		boolean successed = deleteData("id=" + item.getId());
		super.close();
		return successed;
	}
	
	/**
	 * Removes only this user's messages; other users' rows stay.
	 */
	public void deleteAll(long aUserId) {
		String where ="userId="+aUserId;
		super.open();
		mSqliteDB.delete("t_message", where, null);
		super.close();
	}

	/**
	 * The caller must have opened the database and must close the returned cursor. An empty filter
	 * becomes null, which selects every row. Rows come highest id first, and the cursor is already
	 * on the first row.
	 */
	public Cursor fetchData(String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		Cursor c = mSqliteDB.query("t_message",
				UserCenterMessageItem.fields, where, null, null, null, "id desc");
		c.moveToFirst();
		return c;
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure. On success that id is copied
	 * into the item so later update and delete calls can find the row.
	 */
	private boolean savaData(UserCenterMessageItem item) {
		long nowId = mSqliteDB.insert("t_message", null, getContentValues(item));
		if (nowId > -1) {
			item.setId((int)nowId);
		}
		return (nowId > -1);
	}

	private boolean updateData(ContentValues cv, String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		return 0 < mSqliteDB.update("t_message", cv, where, null);
	}

	private boolean deleteData(String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		return 0 < mSqliteDB.delete("t_message", where, null);
	}

	private void closeCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Reads the cursor's current row by column name, so the query must include each of these
	 * columns.
	 */
	protected UserCenterMessageItem fieldData2Data(Cursor c) {
		UserCenterMessageItem itemData = new UserCenterMessageItem();
		itemData.setId(c.getLong(c.getColumnIndex("id")));
		itemData.setTitle(c.getString(c.getColumnIndex("title")));
		itemData.setContents(c.getString(c.getColumnIndex("contents")));
		itemData.setCouponid(c.getLong(c.getColumnIndex("couponid")));
		itemData.setMsg_id(c.getString(c.getColumnIndex("msg_id")));
		itemData.setCreatdate(c.getString(c.getColumnIndex("creatdate")));
		itemData.setReadState(c.getString(c.getColumnIndex("readState")));
		itemData.setRemarks(c.getString(c.getColumnIndex("remarks")));
		itemData.setTypes(c.getInt(c.getColumnIndex("types")));
		itemData.setUserId(c.getInt(c.getColumnIndex("userId")));
		return itemData;
	}
	
	protected ContentValues getContentValues(UserCenterMessageItem item) {
		ContentValues content = new ContentValues();
		// Written as NULL so an insert takes no key from the item.
		content.putNull("id");
		content.put("title", item.getTitle());
		content.put("contents", item.getContents());
		content.put("couponid", item.getCouponid());
		content.put("msg_id", item.getMsg_id());
		content.put("creatdate", item.getCreatdate());
		content.put("readState", item.getReadState());
		content.put("remarks", item.getRemarks());
		content.put("types", item.getTypes());
		content.put("userId", item.getUserId());
		return content;
	}
}
