/*
 * Binds recommendation items to large list rows, each with a title, a note, a wide image sized to
 * the screen, and for some items a sale price and a struck-through original price. getView resets
 * the image to a default logo, tags the ImageView with the item's local file path and asks
 * NetManager for the image. The download callback applies the bitmap only if a view in the row
 * still carries that path tag, then registers it by position with the shared ListImageManagerEx.
 */
package cn.talvora.easyanywhere.module.cover;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class AdapterBigRecommendForCover extends BaseAdapter{
	private ArrayList<RecommendItem> mList;
	private Activity activity;
	private Handler handler;
	private int imageWidth;
	private int imageHeight;
	private LinearLayout.LayoutParams params;
	private ListImageManagerEx mListImageManager;
	private int padding;
	
	public AdapterBigRecommendForCover(Activity activity, Handler handler, ArrayList<RecommendItem> aList, ListImageManagerEx aListImageManager) {
		this.activity = activity;
		this.handler = handler;
		if(aList != null){
			mList = aList;
		}else{
			mList = new ArrayList<RecommendItem>();
		}
		mListImageManager = aListImageManager;
		// Width is the screen width minus dipTopx(activity, 30), and height is two thirds of that;
		// for example, 1080 px minus 90 gives 990 by 660. All rows share one params object.
		imageWidth = DensityTool.getScreenWidth(activity) - AppHelper.dipTopx(activity, 30);
		imageHeight = (imageWidth * 2) / 3;
		params = new LinearLayout.LayoutParams(imageWidth,imageHeight);
		padding = AppHelper.dipTopx(activity, 10);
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
			convertView = LayoutInflater.from(activity).inflate(R.layout.recommend_listview_big_item, null);
			// Padding is set only when a row is first inflated; recycled rows keep it.
			convertView.setPadding(padding, padding, padding, padding);
			viewHolder.recommendTitle = (TextView) convertView.findViewById(R.id.recommend_title);
			viewHolder.recommendContent = (TextView) convertView.findViewById(R.id.recommend_content);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.recommend_img);
			viewHolder.imageViewlayout = (LinearLayout) convertView.findViewById(R.id.recommend_img_layout);
			viewHolder.imageViewlayout.setLayoutParams(params);
			viewHolder.saleprice = (TextView) convertView.findViewById(R.id.recommend_saleprice);
			viewHolder.originalprice = (TextView) convertView.findViewById(R.id.recommend_originalprice);
			// The paint color and strike-through flag are set once per inflated row and stay
			// through recycling.
			viewHolder.originalprice.getPaint().setColor(0xFFFFFFFF);
			viewHolder.originalprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.priceContainer = (LinearLayout) convertView.findViewById(R.id.recommend_price_container);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final RecommendItem item = mList.get(position);
		viewHolder.recommendTitle.setText(item.getTitle());
		viewHolder.recommendContent.setText(item.getNote());
		
		// The default logo is set first, so a recycled row does not show the previous item's image
		// while the new one loads.
		viewHolder.imageView.setImageResource(R.drawable.recommend_default_logo);
		
		String fileurl = item.getPigPicPath();
		String filepath = SDTool.getInstance().getRecommendDir(item.getJumpcontentid(),fileurl);
		// The tag records which file this ImageView is waiting for; the callback finds the view by
		// it.
		viewHolder.imageView.setTag(filepath);
		
		final View headView = convertView;
		// The image is requested at the computed size; onError does nothing, so the default logo
		// stays.
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler,imageWidth,imageHeight, new INetManagerDownload() {
			@Override
			public void onError() {
			}

			@Override
			public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
				try{
					if(headView != null){
						// If the row was reused for another item before the download ended, its
						// tag holds a different path, the lookup returns null, and the bitmap is
						// dropped.
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if(lHead != null){
							lHead.setImageBitmap(bm);
							BitmapItemEx bitmapItemEx = new BitmapItemEx();
							bitmapItemEx.setBitmap(bm);
							bitmapItemEx.setImageView(lHead);
							bitmapItemEx.setBitmapPath(aFilePath);
							bitmapItemEx.setPosition(position);
							// The position lets the shared manager link the bitmap to its list
							// row.
							mListImageManager.addBitmap(bitmapItemEx);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		// Prices show only for jump state 1 with both prices non-empty and an original price other
		// than "0" after trimming; for example, an original price of " 0 " hides the container.
		if (item.getJumpState() == 1 
				&& !StringUtils.isEmpty(item.getOriginalprice())
				&& !StringUtils.isEmpty(item.getSaleprice())
				&& !"0".equals(item.getOriginalprice().trim())) {//商品
			
			viewHolder.priceContainer.setVisibility(View.VISIBLE);
			viewHolder.saleprice.setText("现价：" + item.getSaleprice() + "元");
			viewHolder.originalprice.setText("原价：" + item.getOriginalprice() + "元");
			
		} else {
			// The container is hidden explicitly because a recycled row may have left it visible.
			viewHolder.priceContainer.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		private TextView recommendTitle;
		private TextView recommendContent;
		private ImageView imageView;
		private LinearLayout imageViewlayout;
		private TextView saleprice;
		private TextView originalprice;
		private LinearLayout priceContainer;
	}
}
