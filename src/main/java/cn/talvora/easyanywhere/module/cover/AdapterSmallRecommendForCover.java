/*
 * Binds recommendation items to compact list rows, each with a title, a note of at most three
 * lines and a thumbnail. It loads images the same way as the large adapter: default logo first, a
 * tag holding the local file path, a NetManager request at 110 by 80, and a callback that sets the
 * bitmap only on a view still tagged with that path and then registers it with the shared image
 * manager.
 */
package cn.talvora.easyanywhere.module.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class AdapterSmallRecommendForCover extends BaseAdapter{
	private ArrayList<RecommendItem> mList;
	private Context context;
	private Handler handler;
	private ListImageManagerEx mListImageManager;
	
	/**
	 * A null list is replaced by an empty one; a non-null list is kept as given, so the adapter
	 * reads the caller's list directly.
	 */
	public AdapterSmallRecommendForCover(Context context, Handler handler, ArrayList<RecommendItem> aList,ListImageManagerEx aListImageManager) {
		this.context = context;
		this.handler = handler;
		if(aList != null){
			mList = aList;
		}else{
			mList = new ArrayList<RecommendItem>();
		}
		mListImageManager = aListImageManager;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.recommend_listview_small_item, null);
			viewHolder.recommendTitle = (TextView) convertView.findViewById(R.id.recommend_title);
			viewHolder.recommendContent = (TextView) convertView.findViewById(R.id.recommend_content);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.recommend_img);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final RecommendItem item = mList.get(position);
		viewHolder.recommendTitle.setText(item.getTitle());
		// The three-line limit is reapplied on every bind, so recycled rows keep it.
		viewHolder.recommendContent.setMaxLines(3);
		viewHolder.recommendContent.setText(item.getNote());
		// The default logo is reset so a recycled row does not show the previous item's thumbnail
		// in the meantime.
		viewHolder.imageView.setImageResource(R.drawable.recommend_default_logo);
		
		String fileurl = item.getPigPicPath();
		String filepath = SDTool.getInstance().getRecommendDir(item.getJumpcontentid(),fileurl);
		// The tag records which file this ImageView is waiting for; the callback finds the view by
		// it.
		viewHolder.imageView.setTag(filepath);
		
		final View headView = convertView;
		// The request uses a fixed size of 110 by 80, unlike the screen-based size of the large
		// rows; onError does nothing, so failures leave the default logo.
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler,110,80, new INetManagerDownload() {
			@Override
			public void onError() {
			}

			@Override
			public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
				try{
					if(headView != null){
						// A row reused for another item carries a different tag, so the lookup
						// returns null and the late bitmap is discarded.
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if(lHead != null){
							lHead.setImageBitmap(bm);
							BitmapItemEx bitmapItemEx = new BitmapItemEx();
							bitmapItemEx.setBitmap(bm);
							bitmapItemEx.setImageView(lHead);
							bitmapItemEx.setBitmapPath(aFilePath);
							// The position lets the shared manager link the bitmap to its row.
							bitmapItemEx.setPosition(position);
							mListImageManager.addBitmap(bitmapItemEx);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}
	
	private class ViewHolder {
		private TextView recommendTitle;
		private TextView recommendContent;
		private ImageView imageView;
	}
}
