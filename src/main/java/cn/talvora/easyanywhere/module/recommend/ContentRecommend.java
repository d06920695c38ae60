/*
 * Shows recommendation tags for the currently selected area: the first tag as a large "today"
 * image with its name, the rest in a grid. The list comes from a shared map in ApplicationTalvoRa
 * keyed by the area id as a string. onResume reloads it when the area id has changed and requests
 * tags over the network if it is empty. Results come back as messages to mHandler through the
 * broadcast registered in onCreate and unregistered in onDestroy; mHandler refills the cached list
 * and calls refresh. Tapping the image or a grid cell opens ActivityRecommendForCover with that
 * tag's id and name.
 */
package cn.talvora.easyanywhere.module.recommend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.NetTool;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.view.GridViewEx;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.RecommendTagItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.LoadingDialog;
import cn.talvora.easyanywhere.module.WhichView;
import cn.talvora.easyanywhere.module.cover.ActivityRecommendForCover;
import cn.talvora.easyanywhere.module.cover.ContentCover;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;
import java.util.List;

//推荐
public class ContentRecommend extends Fragment implements TalvoRaContants {

	private TextView todayRecommendTextView;
	private ImageView todayRecommendImageView;
	/**
	 * Overlay that is given the same layout params as the main image in refresh, so both views
	 * keep the same size and position.
	 */
	private ImageView todayRecommendImageViewFrame;

	private RelativeLayout.LayoutParams params;

	private int imageWidth;
	private int imageHeight;

	/**
	 * Starts at 0, so the first onResume reloads only when the selected area id is non-zero.
	 */
	private long oldCityId;

	/**
	 * mHandler refills this list in place through the same map entry, so refresh and the adapter
	 * see new items without this field being reassigned.
	 */
	private List<RecommendTagItem> recommends;

	private GridViewEx gridViewEx;

	/**
	 * Static and set from outside; it decides the back button icon in initHead and what onBackKey
	 * does.
	 */
	public static WhichView comeFrom;
	private BroadcastTalvoRa broadcast = null;

	private ListImageManagerEx listImageManagerEx = new ListImageManagerEx(
			11);

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		recommends = ApplicationTalvoRa.getInstance().getData()
				.get(String.valueOf(ApplicationTalvoRa.getInstance().getSettingAreaId()));

		broadcast = new BroadcastTalvoRa(getActivity(), mHandler);
		broadcast.register();

		// An area id of 0 starts an area-list request behind a wait dialog; the 1046 branch of
		// mHandler dismisses it and opens ActivityMoreCity if the id is still 0.
		if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0l) {
			if (NetTool.isNetConnected()) {
				NetManager.doGetAreaList(-1l);
				LoadingDialog.getInstance(getActivity()).show(
						"请稍等...");
			} else {
				showToast("网络太差，操作失败");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		long newCityId = ApplicationTalvoRa.getInstance().getSettingAreaId();
		// 切换城市后 重新加载数据
		if (oldCityId != newCityId) {
			recommends = ApplicationTalvoRa.getInstance().getData().get(
					String.valueOf(ApplicationTalvoRa.getInstance().getSettingAreaId()));
			if (recommends.isEmpty()) {
				// The dialog is dismissed in mHandler when the tag result arrives.
				LoadingDialog.getInstance(getActivity()).show(
						"请稍等...");
				NetManager.doGetRecommentTags("", 1, Integer.MAX_VALUE);
			}
			oldCityId = newCityId;
		}
		// Runs on every resume, even with no area change, so the today image is requested again
		// each time.
		refresh();
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with register in onCreate; clearing the image manager drops the bitmaps recorded
		// by the grid callbacks.
		broadcast.unRegister();
		listImageManagerEx.clear();
	}

	private void initHead(View view) {
		ImageButton btnBack = (ImageButton) view.findViewById(R.id.sys_header_left_btn);
		if (comeFrom == WhichView.VIEW_COVER) {
			btnBack.setImageResource(R.drawable.sys_header_back_btn);
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackKey();
			}
		});
		TextView tmpTextView = (TextView) view.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("推荐");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = this.getActivity().getLayoutInflater().inflate(R.layout.fregment_recommend, null);

		initHead(view);
		todayRecommendTextView = (TextView) view.findViewById(R.id.today_recommend_text_view);
		todayRecommendImageView = (ImageView) view.findViewById(R.id.today_recommend_image_view);
		todayRecommendImageViewFrame = (ImageView) view.findViewById(R.id.today_recommend_image_view_frame);

		todayRecommendImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the click while there is no data, because the image has no tag behind it
				// then.
				if (!recommends.isEmpty()) {
					RecommendTagItem recommendTagItem = recommends.get(0);
					Intent intent = new Intent(getActivity(), ActivityRecommendForCover.class);
					intent.putExtra("tagId", recommendTagItem.getTagId());
					intent.putExtra("tagName", recommendTagItem.getTagsName());
					startActivity(intent);
				}
			}
		});

		final Handler handler = new Handler();

		// 第一项单独显示，其余项放在网格中
		gridViewEx = (GridViewEx) view.findViewById(R.id.grid_view);
		gridViewEx.setAdapter(new BaseAdapter() {
			@Override
			public View getView(final int position, View view, ViewGroup group) {
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.grid_item_recommend, null);
				}
				final ImageView imageView = (ImageView) view.findViewById(R.id.icon);

				// Grid positions are offset by one because item 0 is shown as the today image:
				// with 5 tags, positions 0 to 3 map to items 1 to 4.
				final RecommendTagItem recommendTag = recommends.get(position + 1);
				// Each getView call starts a download, recycled views included; a valid bitmap is
				// set on this cell's ImageView and recorded with its grid position in
				// listImageManagerEx.
				NetManager.doGetTalvoRaImage(recommendTag.getTagsLogo(),
						SDTool.getInstance().getRecommendTagDir(recommendTag.getTagsLogo()), handler,
						new INetManagerDownload() {
							@Override
							public void onError() {

							}

							@Override
							public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
								if (bm != null && !bm.isRecycled()) {
									imageView.setImageBitmap(bm);
									BitmapItemEx bitmapItemEx = new BitmapItemEx();
									bitmapItemEx.setBitmap(bm);
									bitmapItemEx.setBitmapPath(aFilePath);
									bitmapItemEx.setImageView(imageView);
									bitmapItemEx.setPosition(position);
									listImageManagerEx.addBitmap(bitmapItemEx);
								}
							}
						});
				return view;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// The max keeps the count at 0 rather than -1 when the list is empty; one tag also
				// gives 0 cells.
				return Math.max(0, recommends.size() - 1);
			}
		});

		gridViewEx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same one-item offset as getView.
				RecommendTagItem recommendTagItem = recommends.get(position + 1);
				Intent intent = new Intent(getActivity(), ActivityRecommendForCover.class);
				intent.putExtra("tagId", recommendTagItem.getTagId());
				intent.putExtra("tagName", recommendTagItem.getTagsName());
				startActivity(intent);
			}
		});

		return view;
	}

	public void refresh() {

		// With an empty list the text and image keep whatever they showed before.
		if (!recommends.isEmpty()) {
			final RecommendTagItem todayRecommend = recommends.get(0);
			todayRecommendTextView.setText(todayRecommend.getTagsName());

			final String fileurl = todayRecommend.getTagsLogo();
			final String filepath = SDTool.getInstance().getRecommendTagDir(fileurl);

			NetManager.doGetTalvoRaImage(fileurl, filepath, new Handler(), new INetManagerDownload() {
				@Override
				public void onError() {

				}

				@Override
				public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
					if (bm != null && !bm.isRecycled()) {
						// Width is the screen width less 20dp; the 10dp left margin below centres
						// it.
						imageWidth = DensityTool.getScreenWidth(getActivity()) - AppHelper.dipTopx(getActivity(), 20);
						// Height scales the bitmap by the full screen width, not imageWidth: a
						// 400x200 bitmap on a 1080px screen gives 540px.
						imageHeight = (bm.getHeight() * DensityTool.getScreenWidth(getActivity())) / bm.getWidth();
						params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
						params.leftMargin = AppHelper.dipTopx(getActivity(), 10);

						todayRecommendImageView.setLayoutParams(params);
						todayRecommendImageView.setImageBitmap(bm);

						// The frame shares the same params object as the image.
						todayRecommendImageViewFrame.setLayoutParams(params);
					}
				}
			});
		}

		if (gridViewEx != null) {
			BaseAdapter adapter = (BaseAdapter) gridViewEx.getAdapter();
			if (adapter != null) {
				// An empty grid gets notifyDataSetInvalidated; otherwise the grid is told to
				// redraw with the current list.
				if (adapter.getCount() > 0) {
					adapter.notifyDataSetChanged();
				} else {
					adapter.notifyDataSetInvalidated();
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Dismisses the dialog shown in onCreate. On code 0 with the area still 0 it opens the
			// city picker; on any other code with the area still 0 it shows a toast.
			if (msg.what == 1046) {
				int retCode = msg.getData().getInt("returnCode");
				LoadingDialog.getInstance(getActivity()).dismiss();
				if (retCode == 0) {
					if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0l) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityMoreCity.class);
						startActivity(intent);
					}
				} else {
					if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0l) {
						showToast("地区数据获取失败...");
					}
				}
			} else if (msg.what == 1039) {

				LoadingDialog.getInstance(getActivity()).dismiss();

				Bundle bundle = msg.getData();
				int retCode = bundle.getInt("returnCode");

				// On success with data, the cached list for the current area is replaced in place
				// and the received list is emptied. The early return skips the title reset below.
				if (retCode == 0) {
					ArrayList<RecommendTagItem> data = (ArrayList<RecommendTagItem>) bundle
							.getSerializable("list");
					if (data != null && !data.isEmpty()) {

						ArrayList<RecommendTagItem> cache = ApplicationTalvoRa.getInstance()
								.getData().get(
										String.valueOf(ApplicationTalvoRa
												.getInstance().getSettingAreaId()));
						cache.clear();
						cache.addAll(data);
						data.clear();
						refresh();
						return;
					}
				} else if (retCode == -1) {
					showToast("操作失败");
				} else if (retCode == -1000) {
					showToast("网络太差，操作失败");
				}
				// Reached on failure codes, on unhandled codes, and on success with null or empty
				// data; it puts back the default title.
				todayRecommendTextView.setText("今日推荐");

			}
		}
	};

	public void showToast(String string) {
		Toast.makeText(this.getActivity(), string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Always returns true. From the cover, sliding is re-enabled and a new ContentCover replaces
	 * the right fragment; from the recommend view, the menu is toggled; any other origin does
	 * nothing.
	 */
	public boolean onBackKey() {
		System.out.println("ContentRecommend onBackKey()");
		// 返回
		if (comeFrom == WhichView.VIEW_COVER) {
			ActivityMain.mSlidingMenu.setSlidingEnabled(true);
			ActivityMain.switchRightFragment(new ContentCover(), true);
		} else if (comeFrom == WhichView.VIEW_RECOMMEND) {
			ActivityMain.mSlidingMenu.toggle(false);
		}
		return true;
	}
}
