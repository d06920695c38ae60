/*
 * Keeps a bounded cache of list-row bitmaps and evicts by row position rather than by age.
 * addBitmap records the direction of travel from the previously added position. Once the cache is
 * full, it evicts the item farthest behind that direction, detaches its bitmap from the ImageView
 * still showing it and recycles it. Items are deduplicated by bitmap path.
 */
package cn.talvora.easyanywhere.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.BitmapItemEx;

import java.util.ArrayList;

/**
 * 
 * ListView的图片管理类
 * 
 * 管理保存ListView的Adapter中的图片,
 * 当图片数目大于设置的数目时,判断最旧的图片,并回收图片
 * 
 * 
 */
public class ListImageManagerEx {
	private ArrayList<BitmapItemEx> list = null;
	private int maxSize; 														// 缓存的最大数目
    private int oldPosition;													// 上次添加的对象的位置
    /**
     * Positive when the last added position was greater than the one before, zero or negative
     * otherwise; oldPosition starts at 0.
     */
    private int direction;														// 上一次添加的方向,决定找出需要删除的最旧的bitmap对象的方式
	
	/**
	 * 
	 * @param maxSize 需要缓存的最大的图片数目
	 */
	public ListImageManagerEx(int maxSize) {
		list = new ArrayList<BitmapItemEx>();
		this.maxSize = maxSize;
		
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	/**
	 * 找出需要回收的对象
	 * @param direction 寻找缓存数据的方式
	 * 
	 * 方式1:从大到小
	 * 方式2:从小到大
	 * 
	 * @return 需要回收的最旧的嘻对象
	 */
	private BitmapItemEx findNeedRecycleObj(int direction) {
		int lPosition;
		int lIndex=0;
		// Moving forward (direction > 0) evicts the smallest position, otherwise the largest. For
		// example, with 3, 4 and 5 cached, adding 6 after 5 gives direction 1, so 3 is evicted.
		// Ties keep the first match.
		if (direction > 0) {
			lPosition=Integer.MAX_VALUE;
		}
		else {
			lPosition=Integer.MIN_VALUE;
		}
		
		for (int i=0; i<list.size(); i++) {
			BitmapItemEx lItem = list.get(i);
			if (direction > 0) {
				if (lItem.getPosition() < lPosition) {
					lPosition = lItem.getPosition();
					lIndex = i;
				}
			}
			else {
				if (lItem.getPosition() > lPosition) {
					lPosition = lItem.getPosition();
					lIndex = i;
				}
			}
		}
		
		return list.get(lIndex);
	}
	
	/**
	 * 把图片添加到缓存
	 * @param bitmapItem BitmapItem
	 */
	public void addBitmap(BitmapItemEx bitmapItem) {
		
		if (null != bitmapItem && !contain(bitmapItem)) {
			log("+++++" + bitmapItem.getPosition());
			
			// 记录本次添加与上次添加的方向
			direction = bitmapItem.getPosition() - oldPosition;
			oldPosition = bitmapItem.getPosition();
			
			if(list.size() >= maxSize) {
				BitmapItemEx needRecycleObj = null;
				
				needRecycleObj = findNeedRecycleObj(direction);				// 获取需要回收的快照对象

				// 回收需要回收的快照对象的图片,并且阻止其当前式样继续显示
				Bitmap lBitmap = needRecycleObj.getBitmap();
				if(lBitmap != null){
					if(lBitmap.isRecycled() == false){						// 若尚未回收
						ImageView lImageView = needRecycleObj.getImageView();
						log("-----" + needRecycleObj.getPosition());
						// Clears the view before recycling so it never draws a recycled bitmap;
						// the view is left alone if it has since been given another bitmap.
						BitmapDrawable lBitmapDrawable = (BitmapDrawable)lImageView.getDrawable();
						if(lBitmapDrawable.getBitmap() == lBitmap){			// 若仍然引用的是此对象
							lImageView.setImageBitmap(null);
						}
						lBitmap.recycle();
					}
				}
				
				list.remove(needRecycleObj);							// 从缓存删除需要回收的快照
			}
			
			list.add(bitmapItem);
		}
	}
	
	// 是否已经缓存过该图片
	private boolean contain(BitmapItemEx bitmapItem) {
		
		for(int i=0; i<list.size(); i++){
			// Items with an empty path never match, so they are always added.
			if(!StringUtils.isEmpty(bitmapItem.getBitmapPath())){
				if( bitmapItem.getBitmapPath().equals(list.get(i).getBitmapPath())){
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	public void clear() {
		// Unlike eviction, this recycles each bitmap without clearing any ImageView that may still
		// show it.
		for (BitmapItemEx item : list) {
			if (null != item && null != item.getBitmap() && !item.getBitmap().isRecycled()) {
				item.getBitmap().recycle();
			}
		}
		list.clear();
	}
	
	
	private void log(Object obj) {
	}
	
	
}
