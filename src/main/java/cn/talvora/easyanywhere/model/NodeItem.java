/*
 * Models one row of the t_node table and holds the SQLite statements that create, drop and empty
 * it. Id is the table's own AUTOINCREMENT key. The nodeId and parentId values are separate stored
 * numbers, and no schema constraint ties parentId to any row. The Java field sort is stored in the
 * column sortOrder, so mapping code has to use FIELD_SORT rather than the field name.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class NodeItem implements Serializable {

	private static final long serialVersionUID = 1L;

    public final static String[] fields = {"Id", "nodeId", "nodeName", "sortOrder", "parentId"};
    public final static String TABLE_NAME = "t_node";
    public final static String FIELD_ID = "Id";
    public final static String FIELD_PARENTID = "parentId";
    public final static String FIELD_NODEID = "nodeId";
    public final static String FIELD_NODENAME = "nodeName";
    public final static String FIELD_SORT = "sortOrder";
    
    public final static String TABLE_CREATE = 
    	    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	        + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + "nodeId INTEGER, "
	        + "nodeName varchar, "
	        + "sortOrder INTEGER, "
	        + "parentId INTEGER "
	        + ");";
    
    public final static String TABLE_DROP =
    	"DROP TABLE IF EXISTS " + TABLE_NAME;
    
    /**
     * Removes every row, but no statement here resets the AUTOINCREMENT counter, so Id values keep
     * rising after a truncate.
     */
    public final static String TABLE_TRUNCATE =
        	"DELETE FROM " + TABLE_NAME;
    
    protected long parentId = 0;
    protected long nodeId = 0;
    protected long Id = 0;
    protected String nodeName = "";
    /**
     * Defaults to 1, not 0, so a node built without setSort gets sort order 1.
     */
    protected int sort = 1;

    public long getId() {
        return Id;
    }

    public long getNodeId() {
        return nodeId;
    }
    
    public String getNodeName() {
        return nodeName;
    }

    public long getParentId() {
        return parentId;
    }
    
    public int getSort() {
        return sort;
    }

    public void setId(long Id) {
        this.Id = Id;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
    
    public void setParentId(long pid) {
        this.parentId = pid;
    }

    public void setSort(int sort) {
        this.sort= sort;
    }

	@Override
	public String toString(){
		
		StringBuffer sb = new StringBuffer("{NODE_ITEM:");
		sb.append(" Id=" + Id);
		sb.append(" nodeId=" + nodeId);
		sb.append(" nodeName=" + nodeName);
		sb.append(" parentId=" + parentId);
		sb.append(" sort=" + sort);
		sb.append("}");
		
		return sb.toString();
	}
}
