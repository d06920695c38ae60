/*
 * Keeps search keyword history in t_user_history_keyword, where each row holds a keyword and a
 * total, and maps rows to USER_HISTORY_KEYWORD_ITEM objects. Each public method opens the DBBase
 * database, queries or writes through mSqliteDB, closes its cursor and then closes the database.
 * fetchData lists rows by highest total, getOne finds an exact keyword and getAllByKeyWord does a
 * substring search. The key column here is spelled Id.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.USER_HISTORY_KEYWORD_ITEM;

import java.util.ArrayList;

public class DB_User_History_Keyword extends DBBase {

	private final String mModuleName = "DB_User_History_Keyword";

	public DB_User_History_Keyword(Context context) {
		super(context);
	}

	/**
	 * Counts every stored keyword through an unfiltered fetchData query.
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

	/**
	 * Looks for a row whose keyword equals the argument. It returns the first match, or null when
	 * none matches or the query fails.
	 */
	public USER_HISTORY_KEYWORD_ITEM getOne(String keyword) {
		USER_HISTORY_KEYWORD_ITEM itemData = null;
		Cursor c = null;
		super.open();
		try {
			c = mSqliteDB.query("t_user_history_keyword",
					USER_HISTORY_KEYWORD_ITEM.fields, "keyword = ?", new String[] { keyword },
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
	 * Returns every stored keyword, highest total first.
	 */
	public ArrayList<USER_HISTORY_KEYWORD_ITEM> getAll() {
		ArrayList<USER_HISTORY_KEYWORD_ITEM> list = new ArrayList<USER_HISTORY_KEYWORD_ITEM>();
		Cursor c = null;
		super.open();
		try {
			c = this.fetchData(null);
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
		return list;
	}
	
	/**
	 * 接口:根据用户输入的 搜索词汇 keyword查询本地数据库，得到相似的结果</br>
	 * 比如用户输入keyword:美食，那么会查出所有字段带有“美食”字样的。比如：凉皮美食、武汉美食、PHP美食、、
	 * @param keyword 搜索的关键字
	 * @return 存储搜索结果的List<USER_HISTORY_KEYWORD_ITEM> 对象
	 */
	public ArrayList<USER_HISTORY_KEYWORD_ITEM> getAllByKeyWord(String keyword) {
		ArrayList<USER_HISTORY_KEYWORD_ITEM> list = new ArrayList<USER_HISTORY_KEYWORD_ITEM>();
		super.open();
			try {
				// The argument is wrapped in % on both sides, so any stored keyword containing it
				// matches; for example, "food" finds "street food". Results are ordered by highest
				// Id, not by total.
				String where="keyword like ?";
				String orderBy="Id desc";
				Cursor c = mSqliteDB.query("t_user_history_keyword",
						USER_HISTORY_KEYWORD_ITEM.fields, where, new String[] {"%"+keyword+"%"},
						null, null, orderBy);
				// When rows match, they are mapped, the cursor and database are closed and the
				// list is returned at once. Otherwise control falls through to closeCursor and an
				// empty list is returned.
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						list.add(fieldData2Data(c));
						c.moveToNext();
					}
					c.close();
					super.close();
					return list;
				}
				this.closeCursor(c);
			} catch (Exception e) {
				e.printStackTrace();
				LogControl.e("talvora", "DB_User_History_Keyword -> getAllByKeyWord() 出错");
				super.close();
			}
		super.close();
		return list;
	}

	public boolean insert(USER_HISTORY_KEYWORD_ITEM item) {
		super.open();
		boolean successed = savaData(item);
		super.close();
		return successed;
	}

	public boolean update(USER_HISTORY_KEYWORD_ITEM item) {
		String where = "Id=" + item.getId();
		ContentValues content = getContentValues(item);
		// Id is removed because getContentValues sets it to NULL, so only keyword and total are
		// rewritten on the row with the item's Id.
		content.remove("Id");
		super.open();
		boolean successed = updateData(content, where);
		super.close();
		return successed;
	}

	public boolean delete(USER_HISTORY_KEYWORD_ITEM item) {
		super.open();
		boolean successed = deleteData("Id=" + item.getId());
		super.close();
		return successed;
	}
	
	/**
	 * Clears the whole table; no filter is applied.
	 */
	public void deleteAll() {
		super.open();
		mSqliteDB.delete("t_user_history_keyword", null, null);
		super.close();
	}

	/**
	 * Same contract as the message store's fetchData: the caller opens the database and closes the
	 * cursor. The difference is that rows are ordered by total descending.
	 */
	public Cursor fetchData(String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		Cursor c = mSqliteDB.query("t_user_history_keyword",
				USER_HISTORY_KEYWORD_ITEM.fields, where, null, null, null, "total desc");
		c.moveToFirst();
		return c;
	}

	/**
	 * On success the generated row id is stored in the item. A result of -1 from insert means no
	 * row was added, and false is returned.
	 */
	private boolean savaData(USER_HISTORY_KEYWORD_ITEM item) {
		long nowId = mSqliteDB.insert("t_user_history_keyword", null, getContentValues(item));
		if (nowId > -1) {
			item.setId((int)nowId);
		}
		return (nowId > -1);
	}

	private boolean updateData(ContentValues cv, String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		return 0 < mSqliteDB.update("t_user_history_keyword", cv, where, null);
	}

	private boolean deleteData(String where) {
		where = StringUtils.isEmpty(where) ? null : where;
		return 0 < mSqliteDB.delete("t_user_history_keyword", where, null);
	}

	private void closeCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	protected USER_HISTORY_KEYWORD_ITEM fieldData2Data(Cursor c) {
		USER_HISTORY_KEYWORD_ITEM itemData = new USER_HISTORY_KEYWORD_ITEM();
		itemData.setId(c.getLong(c.getColumnIndex("Id")));
		itemData.setKeyword(c.getString(c.getColumnIndex("keyword")));
		itemData.setTotal(c.getInt(c.getColumnIndex("total")));
		return itemData;
	}
	
	protected ContentValues getContentValues(USER_HISTORY_KEYWORD_ITEM item) {
		ContentValues content = new ContentValues();
		// Id is NULL so an insert takes no key from the item.
		content.putNull("Id");
		content.put("keyword", item.getKeyword());
		content.put("total", item.getTotal());
		return content;
	}
}
