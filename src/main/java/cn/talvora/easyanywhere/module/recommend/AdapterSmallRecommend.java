/*
 * List adapter for small-picture recommendation rows: title, a note limited to three lines, and a
 * 110 by 80 thumbnail. Each row starts with a placeholder and requests its picture; the download
 * callback applies the bitmap only if the row's ImageView still carries that file path as its tag.
 * Shown bitmaps are registered with the shared ListImageManagerEx together with their row
 * position.
 */
package cn.talvora.easyanywhere.module.recommend;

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

/** 发现 首页小图显示类型适配器 */
public class AdapterSmallRecommend extends BaseAdapter {

	private Context context;
	private ArrayList<RecommendItem> mList;
	private Handler handler;
	private ListImageManagerEx mListImageManager;	//listvew图片缓存类

	public AdapterSmallRecommend(Context context, Handler handler, ArrayList<RecommendItem> aList,ListImageManagerEx mListImageManager) {
		this.context = context;
		this.handler = handler;
		// A null list becomes an empty one so getCount and getItem never face null.
		if (aList != null) {
			mList = aList;
		} else {
			mList = new ArrayList<RecommendItem>();
		}
		this.mListImageManager = mListImageManager;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		return mList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.recommend_listview_small_item, null);
			viewHolder.recommendTitle = (TextView) convertView.findViewById(R.id.recommend_title);
			viewHolder.recommendContent = (TextView) convertView.findViewById(R.id.recommend_content);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.recommend_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		RecommendItem item = mList.get(position);
		viewHolder.recommendTitle.setText(item.getTitle());
		// Keeps every row's note to at most three lines, whatever the layout sets.
		viewHolder.recommendContent.setMaxLines(3);
		viewHolder.recommendContent.setText(item.getNote());
		// A recycled row shows the placeholder until its own picture arrives, not the previous
		// item's picture.
		viewHolder.imageView.setImageResource(R.drawable.recommend_default_logo);
		String fileurl = item.getPigPicPath();
		String filepath = SDTool.getInstance().getRecommendDir(item.getJumpcontentid(), fileurl);
		// The file path tag ties the download to this row; if the view is reused for another item
		// first, onEnd finds no match and applies nothing.
		viewHolder.imageView.setTag(filepath);
		final View headView = convertView;
		// Thumbnails are requested at a fixed 110 by 80.
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler, 110, 80,new INetManagerDownload() {
			@Override
			public void onEnd(String aTaskFlag, String aFilePath,Bitmap bm) {
				try {
					if (headView != null) {
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if (lHead != null) {
							lHead.setImageBitmap(bm);
							BitmapItemEx bitmapItemEx = new BitmapItemEx();
							bitmapItemEx.setBitmap(bm);
							bitmapItemEx.setImageView(lHead);
							bitmapItemEx.setBitmapPath(aFilePath);
							bitmapItemEx.setPosition(position);
							// Position is the one captured when this row was bound.
							mListImageManager.addBitmap(bitmapItemEx);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError() {
				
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
