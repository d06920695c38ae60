/*
 * Describes one row of the local t_area cache table and holds the SQL that creates, empties and
 * drops that table. The column-name constants feed both the fields array and TABLE_CREATE, so
 * renaming one changes both. The object fields mirror those columns one for one, and coordinates
 * are kept as strings to match their varchar columns. Levels follow the AREA_LEVEL_ constants from
 * 0 to 4.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class AreaItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 缓存表名字 */
	public static final String TABLE_NAME = "t_area";
	/** 数据库主键名 */
	public static final String FIELD_ID = "Id";
	/** 区域ID */
	public static final String FIELD_AREAID = "areaId";
	/** 区域名称 */
	public static final String FIELD_AREANAME = "areaName";
	/** 经度 */
	public static final String FIELD_LONGITUDE = "longitude";
	/** 纬度 */
	public static final String FIELD_LATIUDE = "latitude";
	/** 父级ID */
	public static final String FIELD_PARENTID = "parentId";
	/** 级别 */
	public static final String FIELD_LEVEL = "level";

	/** 区域级别：0为地球，1国家，2省级，3市级，4为其它 */
	public static final int AREA_LEVEL_EARTH = 0;
	public static final int AREA_LEVEL_NATION = 1;
	public static final int AREA_LEVEL_PROVINCE = 2;
	public static final int AREA_LEVEL_CITY = 3;
	public static final int AREA_LEVEL_OTHER = 4;

	/**
	 * Holds the same seven columns, in the same order, as TABLE_CREATE declares them.
	 */
	public static final String[] fields =
	{ FIELD_ID, FIELD_AREAID, FIELD_AREANAME, FIELD_LONGITUDE,
			FIELD_LATIUDE, FIELD_PARENTID, FIELD_LEVEL };

	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			FIELD_AREAID + " INTEGER, " + FIELD_AREANAME + " varchar, " +
			FIELD_LONGITUDE + " varchar, " + FIELD_LATIUDE + " varchar, " +
			FIELD_PARENTID + " INTEGER, " + FIELD_LEVEL + " INTEGER );";

	/**
	 * Removes every row but keeps the table, unlike TABLE_DROP.
	 */
	public static final String TABLE_TRUNCATE = "DELETE FROM " + TABLE_NAME;

	public static final String TABLE_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME;

	/**
	 * Row key filled by the AUTOINCREMENT column. areaId is a separate value stored in its own
	 * column.
	 */
	protected long Id;

	protected long parentId = 0;

	protected long areaId = 0;

	protected String latitude = "";

	protected String longitude = "";

	protected String areaName = "";

	protected int level = 0;

	public long getId()
	{
		return Id;
	}

	public long getAreaId()
	{
		return areaId;
	}

	public String getAreaName()
	{
		return areaName;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public long getParentId()
	{
		return parentId;
	}

	/**
	 * The int level widens to long here, while setLevel takes an int.
	 */
	public long getLevel()
	{
		return level;
	}

	public void setId(long id)
	{
		Id = id;
	}

	public void setAreaId(long id)
	{
		areaId = id;
	}

	public void setAreaName(String areaName)
	{
		this.areaName = areaName;
	}

	/**
	 * Accepts any object and stores its string form, so a Double 116.39 becomes "116.39". A null
	 * argument becomes the text null, not a null field.
	 */
	public void setLongitude(Object longitude)
	{
		this.longitude = String.valueOf(longitude);
	}

	public void setLatitude(Object latitude)
	{
		this.latitude = String.valueOf(latitude);
	}

	public void setParentId(long parentId)
	{
		this.parentId = parentId;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	/**
	 * Dumps every field in column order on one line.
	 */
	public String toString()
	{
		final StringBuffer sb = new StringBuffer("{AREA_ITEM:");
		sb.append(" Id=" + Id);
		sb.append(" areaId=" + areaId);
		sb.append(" areaName=" + areaName);
		sb.append(" longitude=" + longitude);
		sb.append(" latitude=" + latitude);
		sb.append(" parentId=" + parentId);
		sb.append(" level=" + level);
		sb.append("}");
		return sb.toString();
	}
}
