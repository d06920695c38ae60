/*
 * Models one saved search keyword and its use count, together with the SQLite statements for the
 * t_user_history_keyword table. The fields array lists the three columns in table order, so it can
 * serve as a query projection.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class USER_HISTORY_KEYWORD_ITEM implements Serializable {

	private static final long serialVersionUID = 1L;

    public final static String[] fields = {"Id", "keyword", "total" };
    public final static String TABLE_NAME = "t_user_history_keyword";
    public final static String FIELD_ID = "Id";
    public final static String FIELD_KEYWORD = "keyword";
    public final static String FIELD_TOTAL = "total";
    
    public final static String TABLE_CREATE = 
    	    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	        + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + "keyword varchar, "
	        + "total INTEGER "
	        + ");";
    
    public final static String TABLE_DROP =
    	"DROP TABLE IF EXISTS " + TABLE_NAME;
    
    /**
     * Deletes all rows but leaves the AUTOINCREMENT counter in place, so later Ids continue past
     * the highest value used before.
     */
    public final static String TABLE_TRUNCATE =
        	"DELETE FROM " + TABLE_NAME;
    
    protected long Id = 0;
    protected String keyword = "";
    /**
     * Starts at 1 rather than 0, so an entry built without setTotal reports a total of one.
     */
    protected int total = 1;

    public long getId() {
        return Id;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getTotal() {
        return total;
    }

    public void setId(long Id) {
        this.Id = Id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setTotal(int total) {
        this.total = total;
    }

	@Override
	public String toString(){
		
		StringBuffer sb = new StringBuffer("{USER_HISTORY_KEYWORD_ITEM:");
		sb.append(" Id=" + Id);
		sb.append(" keyword=" + keyword);
		sb.append(" total=" + total);
		sb.append("}");
		
		return sb.toString();
	}
}
