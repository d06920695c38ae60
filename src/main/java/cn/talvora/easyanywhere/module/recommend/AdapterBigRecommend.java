/*
 * List adapter for large-picture recommendation rows: title, note and a picture sized to nearly
 * full screen width at a 3:2 ratio. The picture is downloaded per row and placed only if the row's
 * ImageView still carries the same file path tag. Finished bitmaps are registered with the shared
 * ListImageManagerEx together with their row position.
 */
package cn.talvora.easyanywhere.module.recommend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

/** 发现 首页推荐大图显示类型适配器 */
public class AdapterBigRecommend extends BaseAdapter {

	private Activity activity;
	private ArrayList<RecommendItem> mList;
	private Handler handler;
	/** 图片显示框宽度 **/
	private int imageWidth;
	/** 图片显示框高度 **/
	private int imageHeight;
	private LinearLayout.LayoutParams params;
	/**
	 * Shared with the list's owner, which receives every bitmap this adapter shows.
	 */
	private ListImageManagerEx mListImageManager;	//listvew图片缓存类
	private int padding;

	public AdapterBigRecommend(Activity activity, Handler handler, ArrayList<RecommendItem> aList,ListImageManagerEx mListImageManager) {
		this.activity = activity;
		this.handler = handler;
		// A null list becomes an empty one so getCount and getItem never face null.
		if (aList != null) {
			mList = aList;
		} else {
			mList = new ArrayList<RecommendItem>();
		}
		this.mListImageManager = mListImageManager;
		// Screen width minus 30dp of margin; for example 1080px at density 3 gives 1080 - 90 = 990
		// wide and 990 * 2 / 3 = 660 high.
		imageWidth = DensityTool.getScreenWidth(activity)
				- AppHelper.dipTopx(activity, 30);
		imageHeight = imageWidth * 2 / 3;
		params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		padding=AppHelper.dipTopx(activity, 10);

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
			convertView = LayoutInflater.from(activity).inflate(R.layout.recommend_listview_big_item, null);
			// 10dp on every side, computed once in the constructor.
			convertView.setPadding(padding, padding, padding, padding);
			viewHolder.recommendTitle = (TextView) convertView.findViewById(R.id.recommend_title);
			viewHolder.recommendContent = (TextView) convertView.findViewById(R.id.recommend_content);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.recommend_img);
			viewHolder.imageViewlayout = (LinearLayout) convertView.findViewById(R.id.recommend_img_layout);
			// One LayoutParams object is shared by every row's image container.
			viewHolder.imageViewlayout.setLayoutParams(params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		RecommendItem item = mList.get(position);
		viewHolder.recommendTitle.setText(item.getTitle());
		viewHolder.recommendContent.setText(item.getNote());
		// A recycled row shows the placeholder until its own picture arrives, not the previous
		// item's picture.
		viewHolder.imageView.setImageResource(R.drawable.recommend_default_logo);
		
		String fileurl = item.getPigPicPath();
		String filepath = SDTool.getInstance().getRecommendDir(item.getJumpcontentid(), fileurl);
		// The tag links the download to this row; if the view is rebound to another item before
		// the download ends, the lookup in onEnd fails and the old picture is not applied.
		viewHolder.imageView.setTag(filepath);
		final View headView = convertView;
		// The request asks for the picture at the container size computed in the constructor.
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler, imageWidth,imageHeight, new INetManagerDownload() {
			@Override
			public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
				try {
					if (headView != null) {
						// Searches the row by tag rather than using viewHolder, so a reused row
						// that now shows another item is skipped.
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if (lHead != null) {
							lHead.setImageBitmap(bm);
							BitmapItemEx bitmapItemEx = new BitmapItemEx();
							bitmapItemEx.setBitmap(bm);
							bitmapItemEx.setImageView(lHead);
							bitmapItemEx.setBitmapPath(aFilePath);
							// Position is the one captured when this row was bound, not
							// necessarily its current one.
							bitmapItemEx.setPosition(position);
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
		private LinearLayout imageViewlayout;
	}

}
