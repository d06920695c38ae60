package cn.talvora.easyanywhere.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.talvora.easyanywhere.common.utils.LogControl;

import java.util.Calendar;
import java.util.List;

/**
 * Holds one connection per instance. open and close must be called in pairs, and mSqliteDB is null
 * between them.
 */
public class DBBase {

    private final String mModuleName = getClass().getSimpleName();

    protected DBHelper mDBHelper;
    protected SQLiteDatabase mSqliteDB;

    public DBBase(Context context) {
        mDBHelper = new DBHelper(context);
    }

    /**
     * Method Name: Open<br>
     * Description: 打开连接<br>
     *              注意：开启数据库连接操作的成对出现
     */
    public void open() {
        try {
            // Falls back to a readable database. If both calls fail, mSqliteDB keeps its previous
            // value, which may be null.
            mSqliteDB = mDBHelper.getWritableDatabase();
        } catch (Exception e) {
            try {
                mSqliteDB = mDBHelper.getReadableDatabase();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Method Name: close<br>
     * Description: 关闭连接（注意：系统库需要释放连接）<br>
     *              注意：关闭数据库连接操作的成对出现
     */
    public void close() {
        // mSqliteDB is set to null afterwards, so a second close does nothing.
        if (mSqliteDB != null) {
            mSqliteDB.close();
            mSqliteDB.releaseReferenceFromContainer();
            mSqliteDB.releaseReference();
            mSqliteDB = null;
            SQLiteDatabase.releaseMemory();
        }
    }
    
    /**
     * 返回当期日期时间格式（如：yyyy/m/d h:m，月份从0开始）
     * @return String
     */
    public String getCurrDateString(){
        Calendar   calendar   =   Calendar.getInstance();
        // Calendar months start at 0, so a date in March prints month 2. Minutes are not padded,
        // so 9:05 prints as "9:5".
        return calendar.get(Calendar.YEAR)+ "/" + calendar.get(Calendar.MONTH) + "/" +calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE);
    }

    /**
     * Method Name: fetchDataBySql<br>
     * Description: 执行sql语句，返回Cursor<br>
     * @param sql 需要执行的sql语句
     * @return Cursor 数据（所有字段）
     */
    public Cursor fetchDataBySql(String sql) {
        // The connection must already be open, and the caller closes the returned cursor.
        return mSqliteDB.rawQuery(sql, null);
    }

    /**
     * Method Name: execSQL<br>
     * Description: 执行sql语句<br>
     * @return boolean 执行结果（true：成功，false：失败）
     */
    public boolean execSQL(String sql) {
        // Only SQLException is turned into false; other exceptions propagate.
        boolean bRet = false;
        try {
            mSqliteDB.execSQL(sql);
            bRet = true;
        } catch (SQLException e) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Method Name: batchSQL<br>
     * Description: List数据批量执行sql语句<br>
     * @param sqlList sql语句(列表存放)
     * @return boolean 执行结果（true：成功，false：失败）
     */
    public boolean batchSQL(List<String> sqlList) {
        mSqliteDB.beginTransaction();
        try {
            // A failing statement returns false before setTransactionSuccessful, so endTransaction
            // rolls the whole batch back.
            for (String sqlQuery : sqlList) {
                if (!execSQL(sqlQuery)) {
                    return false;
                }
            }
            mSqliteDB.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogControl.d("batchSQL Exception:" + e.getMessage(), mModuleName);
        } finally {
            mSqliteDB.endTransaction();
        }
        return false;
    }

}
