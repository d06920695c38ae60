/*
 * Reads and writes rows of the SQLite table t_node. fieldData2Data turns each row into a NodeItem,
 * and getContentValues turns a NodeItem back into column values. Every public method opens the
 * mSqliteDB handle from DBBase with super.open() and closes it with super.close(). The helpers
 * fetchData, savaData, updateData and deleteData must run between those two calls. Queries sort by
 * sortOrder descending, so a single-row lookup yields the match with the highest sortOrder, and
 * the batch insert and delete each run inside one transaction.
 */
package cn.talvora.easyanywhere.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.NodeItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBNode extends DBBase {

	public DBNode(Context context) {
		super(context);
	}

	/**
	 * Counts every row by running the unfiltered query. Math.max keeps the result at zero or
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

	public int getCountByParentId(long parentId) {
		int record = 0;
		super.open();
		// parentId is concatenated as a bare number, so parentId 5 gives the filter parentId=5;
		// when no row matches, the count is 0.
		String where = "parentId=" + parentId;
		Cursor cursor = fetchData(where);
		if (cursor != null) {
			record = Math.max(cursor.getCount(), 0);
		}

		closeCursor(cursor);

		super.close();
		return record;

	}

	public NodeItem getOne(long nodeId) {

		String where = "nodeId=" + nodeId;
		return getOneByWhere(where);
	}

	/**
	 * Returns the first row in fetchData's ordering, which moveToFirst has already selected.
	 * Returns null when nothing matches or the query throws. The catch does not return early, so
	 * the cursor and the database are closed in both cases.
	 */
	public NodeItem getOneByWhere(String where) {
		Cursor cursor = null;
		NodeItem item = null;
		super.open();
		try {
			cursor = fetchData(where);
			if (cursor != null && cursor.getCount() > 0) {
				item = fieldData2Data(cursor);
			}
		} catch (Exception e) {
			LogControl.e("getOneByWhere(): Exception error. where=" + where
					+ " err=" + e.getMessage(), "DB_Node");
		}
		closeCursor(cursor);
		super.close();
		return item;
	}

	/**
	 * fetchData has already moved the cursor to the first row, and the loop reads until
	 * isAfterLast. If a row throws mid-loop, the rows read before it are still returned.
	 */
	public ArrayList<NodeItem> getRow() {

		ArrayList<NodeItem> lists = new ArrayList<NodeItem>();

		Cursor cursor = null;
		super.open();
		try {
			cursor = fetchData(null);

			if (cursor != null && cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					lists.add(fieldData2Data(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRow(): Exception" + e.getMessage(), "DB_Node");
		}

		closeCursor(cursor);
		super.close();

		return lists;
	}

	public List<NodeItem> getRowByParentId(long parentId) {
		List<NodeItem> lists = new ArrayList<NodeItem>();
		Cursor cursor = null;
		super.open();
		try {
			String where = "parentId=" + parentId;
			cursor = fetchData(where);
			if (cursor != null && cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {
					lists.add(fieldData2Data(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LogControl.e("getRowByParentId(): Exception" + e.getMessage(),
					"DB_Node");
		}
		closeCursor(cursor);
		super.close();

		return lists;
	}

	public boolean insert(NodeItem item) {
		super.open();

		// On success savaData writes the new row id back into item, so the caller's object gains
		// its Id.
		boolean result = savaData(item);

		super.close();
		return result;
	}

	/**
	 * synchronized serialises batch inserts on one instance. An exception skips
	 * setTransactionSuccessful, so endTransaction rolls back the whole batch. An insert that only
	 * returns -1 throws nothing, so the other rows are still committed.
	 */
	public synchronized void insertList(List<NodeItem> items) {
		try {
			super.open();
			mSqliteDB.beginTransaction();
			Iterator<NodeItem> i = items.iterator();
			NodeItem item = null;
			while (i.hasNext()) {
				item = i.next();
				savaData(item);
			}
			mSqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			LogControl.e("insertList(): Exception" + e.getMessage(), "DB_Node");
		} finally {
			mSqliteDB.endTransaction();
			super.close();
		}
	}

	public boolean update(NodeItem item) {

		// Matches by nodeId, so every row sharing that nodeId receives the same values. Returns
		// true when at least one row changed.
		String where = "nodeId=" + item.getNodeId();

		ContentValues args = getContentValues(item);
		// Drops the Id entry that getContentValues sets to null, so the stored row id is left
		// unchanged.
		args.remove("Id");
		super.open();
		boolean result = updateData(args, where);
		super.close();

		return result;
	}

	public boolean delete(long nodeId) {
		super.open();
		// Deletes by nodeId, whereas delete(NodeItem) deletes by the row Id.
		String where = "nodeId=" + nodeId;
		boolean result = deleteData(where);
		super.close();
		return result;
	}

	public boolean delete(NodeItem item) {
		super.open();
		boolean result = deleteData("Id=" + item.getId());
		super.close();
		return result;
	}

	public void deleteAll() {
		super.open();
		// A null where clause removes every row in t_node.
		mSqliteDB.delete("t_node", null, null);
		super.close();

	}

	public void deleteList(List<NodeItem> list) {
		try {
			super.open();
			mSqliteDB.beginTransaction();
			Iterator<NodeItem> i = list.iterator();
			NodeItem item = null;
			while (i.hasNext()) {
				item = i.next();
				// Each item is matched by its row Id. An item with no matching row is skipped
				// without an error, and the transaction still commits.
				this.deleteData("Id=" + item.getId());
			}
			mSqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			LogControl.e("deleteList(): Exception" + e.getMessage(), "DB_Node");
		} finally {
			mSqliteDB.endTransaction();
			super.close();
		}
	}

	/**
	 * The caller must have opened the database. An empty or null filter becomes null, which means
	 * no WHERE clause. moveToFirst lets callers read the first row directly.
	 */
	public Cursor fetchData(String where) {
		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		Cursor cursor = mSqliteDB.query("t_node", NodeItem.fields,
				where, null, null, null, "sortOrder desc");
		cursor.moveToFirst();
		return cursor;
	}

	// ////////////////////
	//
	// private ///
	//
	// ////////////////////
	private boolean savaData(NodeItem item) {

		ContentValues args = getContentValues(item);

		long result = mSqliteDB.insert("t_node", null, args);

		// insert returns -1 on failure and the new row id otherwise.
		if (result > -1) {
			item.setId((int) result);
		}
		return result > -1;

	}

	private boolean updateData(ContentValues args, String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}
		return mSqliteDB.update("t_node", args, where, null) > 0;

	}

	private boolean deleteData(String where) {

		if (StringUtils.isEmpty(where)) {
			where = null;
		}

		return mSqliteDB.delete("t_node", where, null) > 0;

	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Reads only the row the cursor currently points at; the sortOrder column maps to setSort.
	 */
	private NodeItem fieldData2Data(Cursor cursor) {
		NodeItem item = new NodeItem();

		item.setId(cursor.getLong(cursor.getColumnIndex("Id")));
		item.setNodeId(cursor.getLong(cursor.getColumnIndex("nodeId")));
		item.setNodeName(cursor.getString(cursor
				.getColumnIndex("nodeName")));
		item.setParentId(cursor.getLong(cursor
				.getColumnIndex("parentId")));
		item.setSort(cursor.getInt(cursor.getColumnIndex("sortOrder")));

		return item;
	}

	private ContentValues getContentValues(NodeItem item) {
		ContentValues args = new ContentValues();
		// Id goes in as null; update removes it, while insert sends it unchanged.
		args.putNull("Id");
		args.put("nodeId", item.getNodeId());
		args.put("nodeName", item.getNodeName());
		args.put("parentId", item.getParentId());
		args.put("sortOrder", item.getSort());

		return args;
	}

}
