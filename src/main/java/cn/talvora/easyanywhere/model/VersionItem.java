/*
 * Carries an app version check result in four public fields: version name, version code, a force
 * flag and a download link. It is Serializable and has a toString for debugging.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class VersionItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String mVersionName;
	public int    mVersionCode;
	public boolean mForce;
	public String mAppDownUrl;
	public VersionItem(){}
	
	public String toString()
	{
		String result = "";
		
		String versionName = " mVersionName" + "=" + this.mVersionName;
		String versionCode = " mVersionCode" + "=" + this.mVersionCode;
		String force = " mForce" + "=" + this.mForce;
		String url = " mAppDownUrl" + "=" + this.mAppDownUrl;

		// Produces text like "{VERSION_ITEM: mVersionName=... mVersionCode=... mForce=...
		// mAppDownUrl=...}", with each entry preceded by a space.
		result =  "{VERSION_ITEM" + ":" + versionName + versionCode + force +url + "}";
		return result;
	}
	
}
