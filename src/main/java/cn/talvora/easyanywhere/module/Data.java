/*
 * Holds app data in memory: recommendations, nodes, hot tags, a search item and per-key caches of
 * recommendation tags. Every collection starts non-null, and setters swap in the caller's objects,
 * including null. release empties the collections in place and drops the search item, so
 * getSearchItem returns null until a new one is set.
 */
package cn.talvora.easyanywhere.module;

import cn.talvora.easyanywhere.model.HotTag;
import cn.talvora.easyanywhere.model.NodeItem;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.model.RecommendTagItem;
import cn.talvora.easyanywhere.model.SearchItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Data {
	private ArrayList<RecommendItem> mRecommendList = null;
	private ArrayList<NodeItem> mNodeList;
	private ArrayList<HotTag> mHotTags;
	private boolean isRecommend = false;
	private SearchItem mSearchItem;
	private HashMap<String, ArrayList<RecommendTagItem>> recomandTagCache;

	/**
	 * On a new object each check passes, so every collection begins empty.
	 */
	public Data() {
		if (mNodeList == null) {
			mNodeList = new ArrayList<NodeItem>();
		}
		if (mHotTags == null) {
			mHotTags = new ArrayList<HotTag>();
		}
		if (mRecommendList == null) {
			mRecommendList = new ArrayList<RecommendItem>();
		}
		if (mSearchItem == null) {
			mSearchItem = new SearchItem();
		}
		if (recomandTagCache == null) {
			recomandTagCache = new HashMap<String, ArrayList<RecommendTagItem>>();
		}

	}

	/**
	 * Lists are cleared rather than replaced, so callers holding references from the getters see
	 * them emptied. Each cached tag list is cleared before the map itself.
	 */
	public void release() {
		mNodeList.clear();
		mHotTags.clear();
		mRecommendList.clear();
		mSearchItem = null;
		for (ArrayList<RecommendTagItem> tags : recomandTagCache.values())
			tags.clear();
		recomandTagCache.clear();
	}

	public ArrayList<HotTag> getmHotTags() {
		return mHotTags;
	}

	public void setmHotTags(ArrayList<HotTag> mHotTags) {
		this.mHotTags = mHotTags;
	}

	public ArrayList<RecommendItem> getRecommendList() {
		return mRecommendList;
	}

	public void setRecommendList(ArrayList<RecommendItem> mRecommendList) {
		this.mRecommendList = mRecommendList;
	}

	public SearchItem getSearchItem() {
		return mSearchItem;
	}

	public void setSearchItem(SearchItem mSearchItem) {
		this.mSearchItem = mSearchItem;
	}

	public boolean isRecommend() {
		return isRecommend;
	}

	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	/**
	 * A missing key gets a new empty list, which is stored and then returned, so later calls
	 * return the same instance and callers can fill it in place.
	 */
	public ArrayList<RecommendTagItem> get(String key) {
		ArrayList<RecommendTagItem> tags = recomandTagCache.get(key);
		if (tags == null) {
			tags = new ArrayList<RecommendTagItem>();
			recomandTagCache.put(key, tags);
		}
		return tags;
	}
}
