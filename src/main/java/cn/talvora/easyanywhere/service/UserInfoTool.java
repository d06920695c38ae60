/*
 * Distance and elapsed-time helpers that turn raw numbers into short display text. Both
 * getLocationSpace overloads reject a zero coordinate. They get the great-circle distance in
 * metres from GeodesicLine and pass it to getCorrectDistance for kilometre text.
 * getCorrectLastCallTime turns a count of seconds into a relative-time phrase.
 */
package cn.talvora.easyanywhere.service;

import cn.talvora.easyanywhere.common.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UserInfoTool {
	
	/**
	 * 通过经纬度计算计算距离
	 * @param Latitude1
	 * @param Longitude1
	 * @param Latitude2
	 * @param Longitude2
	 * @return
	 */
	public static String getLocationSpace(String Latitude1, String Longitude1, String Latitude2, String Longitude2) {
		
		String locationSpace = null;
		
		// Empty text yields null; non-numeric text makes parseDouble throw NumberFormatException
		// to the caller.
		if(StringUtils.isEmpty(Latitude1) || StringUtils.isEmpty(Longitude1) || StringUtils.isEmpty(Latitude2) || StringUtils.isEmpty(Longitude2))
		{
			return null;  
		}
		
		double latStart = Double.parseDouble(Latitude1);
		double latEnd = Double.parseDouble(Latitude2);
		double lonStart = Double.parseDouble(Longitude1);
		double lonEnd = Double.parseDouble(Longitude2);
		
		if (latStart == 0 || latEnd == 0 || lonStart == 0 || lonEnd == 0) {
			return null;
		}
		
		double distance = GeodesicLine(latStart, lonStart, latEnd, lonEnd);
		locationSpace = getCorrectDistance(distance);
		return locationSpace;
	}

	/**
	 * 计算两点之间的距离
	 * 参数说明:经度纬度
	 * @return
	 */
	public static String getLocationSpace(double Latitude1, double Longitude1, double Latitude2, double Longitude2) {
		
		String locationSpace = "";
		
		// A zero anywhere is treated as no location; this overload returns an empty string where
		// the String overload returns null.
		if (Latitude1 == 0 || Latitude2 == 0 || Longitude1 == 0 || Longitude2 == 0) {
			return locationSpace;
		}
		
		double distance = GeodesicLine(Latitude1, Longitude1, Latitude2, Longitude2);
		locationSpace = getCorrectDistance(distance);
		return locationSpace;
	}
	
	/**
	 * 获取正确距离
	 * @param distance
	 * @return
	 */
	public static String getCorrectDistance(Double distance) {
		
		// The rounded text is parsed back below, so it is written with a decimal point in any locale.
		DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
		String result = null;
		int len = 0;
		// Rounds metres to two-decimal kilometres first. 1234.5 m gives 1.23, 1500 m gives 1.5
		// because Double drops the trailing zero, and 12345 m gives 12.35.
		distance = Double.valueOf(df.format(distance/1000));
		
		result = ""+distance;
		
		//从小数点开始截取
		if (distance < 10) {
			len = result.substring(result.indexOf(".")+1, result.length()).length();
			
			if (distance == 0) {
				df = new DecimalFormat("######0");
			}
			else {
				if (len>=2) {
					df = new DecimalFormat("######0.00");
				}
				else {
					df = new DecimalFormat("######0.0");
				}
			}
			
			result = df.format(distance)+ "km" ;
		}
		else {
			result = ""+distance.intValue()+ "km";
		}
		
		return result;
	}
	
	public static double GeodesicLine(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine formula on a sphere of radius 6378137 m; the result is rounded to four decimal
		// places of a metre.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + 
				Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}
		
		
		
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
	
	
	/**
	 * 获取距离上次时间的相对描述
	 * @param lastTimeBySeconds
	 * @return
	 */
	public static String getCorrectLastCallTime(long lastTimeBySeconds) {
		
		String result = "";
		
		long lastTimeByMinutes = lastTimeBySeconds/(60);
		
		// Under one minute, including negative input, still reads as one minute ago. For example,
		// 7200 s is 120 minutes, which gives 2 hours, and 30 days or more gives the month-ago
		// text.
		if (lastTimeByMinutes <= 0) {
			result = "1分钟前";
		}
		else {
			if (lastTimeByMinutes < 60) {
				result = lastTimeByMinutes + "分钟前";
			}
			else {
				if (lastTimeByMinutes/60 < 24) {
					result = lastTimeByMinutes/(60) + "小时前";
				}
				else if (lastTimeByMinutes/60/24 < 30) {
					result = lastTimeByMinutes/(60)/24 + "天前"; 
				}
				else {
					result = "一个月前";
				}
			}
		}

		return result;
		
	}
	
	
}
