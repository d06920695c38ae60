/*
 * Creates and upgrades the app's SQLite file talvora.db through SQLiteOpenHelper. On a fresh file,
 * onCreate builds the cache tables through createTables. When DATABASE_VER is higher than the
 * version stored in the file, onUpgrade drops tables and then runs createTables again, so cached
 * rows in the dropped tables are discarded rather than migrated. Table classes such as
 * DBCouponList and DBMerchantList depend on the column names declared here.
 */
package cn.talvora.easyanywhere.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.talvora.easyanywhere.common.utils.LogControl;

/**
 * 数据库创建和更新类
 *
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Read by the public constructor. Raising it makes SQLiteOpenHelper run onUpgrade the next
	 * time the database is opened.
	 */
	public static int DATABASE_VER = 46;		// 数据库版本号
	private static final String DATABASE_NAME = "talvora.db"; // 数据库名
	/**
	 * 构造函数
	 */
	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// SQLiteOpenHelper does not open the file here. onCreate or onUpgrade runs on the first
		// getWritableDatabase or getReadableDatabase call.
		super(context, name, factory, version);
	}
	/**
	 * 构造函数
	 */
	public DBHelper(Context context) {
    	// A null factory means the default cursor implementation is used.
    	this(context, DATABASE_NAME, null, DATABASE_VER);
    }
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogControl.d("onCreate()", "DBHelper");
		this.createTables(db);
	}
	private void createTables( SQLiteDatabase db ){
		LogControl.d("talvora", "createTables()");
		// Every statement uses IF NOT EXISTS. After onUpgrade, only the dropped tables are built
		// again, and a table left in place, such as t_message, keeps its rows.
		try {
			/* 我的历史优惠券 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_my_user_history_coupon (ID INTEGER PRIMARY KEY AUTOINCREMENT, couponId int, couponName varchar, couponImage varchar, couponRule varchar, praise int, favorite int, insert_dt int, expired int, merchantId int, merchantName varchar, longitude varchar, latitude varchar, snCode varchar, snExpire varchar, userId varchar, couponUseType int , snCodeImage varchar);");
			/* 地区列表 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_area (Id INTEGER PRIMARY KEY AUTOINCREMENT, areaId INTEGER, areaName varchar, longitude varchar, latitude varchar, parentId INTEGER, level INTEGER );");
			/* 节点 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_node (Id INTEGER PRIMARY KEY AUTOINCREMENT, nodeId INTEGER, nodeName varchar, sortOrder INTEGER, parentId INTEGER );");
			/* 优惠券列表 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_coupon_list (ID INTEGER PRIMARY KEY AUTOINCREMENT, couponId int, couponName varchar, couponImage varchar, indate varchar, praise int, couponUseType int,couponUseVip varchar );");
			/* 优惠券详情 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_coupon_detail (ID INTEGER PRIMARY KEY AUTOINCREMENT, couponId int, couponName varchar, couponImage varchar, couponRule varchar, praise int, favorite int, explain varchar, remark varchar, insert_dt int, couponUseType int, vip varchar, originalprice varchar, saleprice varchar );");
			/* 商家列表 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_merchant_list (id INTEGER PRIMARY KEY AUTOINCREMENT, terminalId INTEGER, terminalName varchar, terminalLogo varchar, longitude varchar, latitude varchar, praiseNum integer, falg_sms integer, falg_cou integer, distance integer, summary varchar );");
			/* 用户所拥有的优惠券列表 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_user_coupon (ID INTEGER PRIMARY KEY AUTOINCREMENT, couponId int, couponName varchar, couponImage varchar, couponRule varchar, praise int, favorite int, insert_dt int, expired int, merchantId int, merchantName varchar, longitude varchar, latitude varchar, snCode varchar, snExpire varchar, couponUseType int, printyxdate varchar, vip varchar);");
			/* 消息列表 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_message (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, title varchar, contents varchar, couponid INTEGER, types INTEGER, creatdate varchar, readState varchar, userId INTEGER, remarks varchar );");
			/* 用户历史搜索关键字 */
			db.execSQL("CREATE TABLE IF NOT EXISTS t_user_history_keyword (Id INTEGER PRIMARY KEY AUTOINCREMENT, keyword varchar, total INTEGER );");
		} catch (Exception e) {
			// An exception here skips the remaining statements in the try block and is only
			// printed, so onCreate still returns normally.
			e.printStackTrace();
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogControl.d("talvora", "onUpgrade()");
		try {
			// Drops come before createTables so that the rebuilt tables take the column lists
			// written in createTables.
			db.execSQL("DROP TABLE IF EXISTS t_my_user_history_coupon");
			db.execSQL("DROP TABLE IF EXISTS t_area");
			db.execSQL("DROP TABLE IF EXISTS t_node");
			db.execSQL("DROP TABLE IF EXISTS t_coupon_list");
			db.execSQL("DROP TABLE IF EXISTS t_coupon_detail");
			db.execSQL("DROP TABLE IF EXISTS t_merchant_list");
			db.execSQL("DROP TABLE IF EXISTS t_user_coupon");
			db.execSQL("CREATE TABLE IF NOT EXISTS t_message (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, title varchar, contents varchar, couponid INTEGER, types INTEGER, creatdate varchar, readState varchar, userId INTEGER, remarks varchar );");
			db.execSQL("DROP TABLE IF EXISTS t_user_history_keyword");
			// 版本切换时，将下面的无用表删除掉
			db.execSQL("DROP TABLE IF EXISTS t_ad");
			// These tables are not created by createTables and are dropped so they do not stay in
			// upgraded files.
			db.execSQL("DROP TABLE IF EXISTS t_cash_card");
			db.execSQL("DROP TABLE IF EXISTS t_keyword");
			db.execSQL("DROP TABLE IF EXISTS t_terminal");
			db.execSQL("DROP TABLE IF EXISTS t_user_history_keyword");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the tables are still created even if one of the statements
		// above threw.
		this.createTables(db);
	}
}
