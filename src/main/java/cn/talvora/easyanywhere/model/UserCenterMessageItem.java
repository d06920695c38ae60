/*
 * Holds one user-centre message and defines the SQLite table t_message that stores it. The FIELD_
 * constants build both TABLE_CREATE and the fields array, which list the ten columns in the same
 * order, so a new column must go into both at the same position. Unlike the coupon items it does
 * not extend CouponBase and is a plain Serializable bean with getters and setters.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class UserCenterMessageItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FIELD_ID = "id";
	public static final String FIELD_MSGID = "msg_id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_CONTENTS = "contents";
	public static final String FIELD_COUPONID = "couponid";
	
	public static final String FIELD_TYPES = "types";
	public static final String FIELD_CREATDATE = "creatdate";
	public static final String FIELD_READSTATE = "readState";
	public static final String FIELD_USERID = "userId";
	public static final String FIELD_REMARKS = "remarks";

	public static final String TABLE_NAME  = "t_message";
	/**
	 * msg_id and userId are INTEGER columns here while the bean holds msg_id as String and userId
	 * as int; creatdate and readState are kept as text.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME+" ("
			+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ FIELD_MSGID + " INTEGER,"
			+ FIELD_TITLE + " varchar,"
			+ FIELD_CONTENTS + " varchar,"
			+ FIELD_COUPONID + " INTEGER,"
			
			+ FIELD_TYPES + " INTEGER,"
			+ FIELD_CREATDATE + " varchar,"
			+ FIELD_READSTATE + " varchar,"
			+ FIELD_USERID + " INTEGER,"
			+ FIELD_REMARKS +" varchar"
			+ ");"; 
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME;
	public static final String TABLE_TRUNCATE = "DELETE FROM "
			+ TABLE_NAME; 
	
	/**
	 * Projection in TABLE_CREATE order, so index 0 is id and index 9 is remarks when reading a row
	 * by position.
	 */
	public  static final String[] fields = { FIELD_ID, FIELD_MSGID, FIELD_TITLE, FIELD_CONTENTS, FIELD_COUPONID, 
			 FIELD_TYPES,FIELD_CREATDATE,FIELD_READSTATE,FIELD_USERID,FIELD_REMARKS};
	private long id ;
	private String msg_id;
	private String title;
	private String contents;
	private long couponid;
	private int types ;
	private String creatdate;
	/**
	 * Read state is text, and a new message starts as "0".
	 */
	private String readState="0";
	private int userId ;
	private String remarks ;
	
	public UserCenterMessageItem(){ 
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMsg_id() {
		return msg_id;
	}
	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public long getCouponid() {
		return couponid;
	}
	public void setCouponid(long couponid) {
		this.couponid = couponid;
	}
	public int getTypes() {
		return types;
	}
	public void setTypes(int types) {
		this.types = types;
	}
	public String getCreatdate() {
		return creatdate;
	}
	public void setCreatdate(String creatdate) {
		this.creatdate = creatdate;
	}
	public String getReadState() {
		return readState;
	}
	public void setReadState(String readState) {
		this.readState = readState;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}


	/**
	 * Debug text joins the entries with no separator, so id 5 and title "Hi" appear as
	 * "id=5title=Hi"; msg_id, creatdate and readState are left out.
	 */
	public String toString()
	{
		String result = "";
		
		String id = "id" + "=" + this.id;
		String title = "title" + "=" + this.title;
		String contents = "contents" + "=" + this.contents;
		String couponid = "couponid" + "=" + this.couponid;
		String types = "types" + "=" + this.types;
		String remarks = "remarks" + "=" + this.remarks;
		String userId = "userid" + "=" + this.userId;
		result =
			  "{"
			+ "USERCENTER_GET_MESSAGE_RS"
			+ ":"
			+ id
			+title
			+contents
			+couponid
			+types
			+remarks
			+userId
			+ "}";
		return result;
	}
	
}
