/*
 * Lets the user set search conditions for the discount listing, held in a search item taken from
 * the application data, and then closes the screen. onCreate loads the stored keyword history and
 * wires every view. onResume copies the item back into the keyword box, class and area labels and
 * usage radio group. Keyword search, the start button and hot tag buttons each write their
 * conditions into the item and end in doFinish, which raises the merchant list's refresh flag
 * before finishing. The back button and back key close the screen without raising that flag.
 */
package cn.talvora.easyanywhere.module.cover;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.view.MyAutoCompleteTextView;
import cn.talvora.easyanywhere.db.DB_User_History_Keyword;
import cn.talvora.easyanywhere.model.HotTag;
import cn.talvora.easyanywhere.model.SearchItem;
import cn.talvora.easyanywhere.model.USER_HISTORY_KEYWORD_ITEM;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import java.util.List;

/**
 * 优惠查询页面
 */
public class ActivityMerchantSearchForCover extends ActivityBase {

	private RadioGroup radioGroup;
	private TextView hotKeyTv, accurateSearchTv, classTv, areaTv;
	private ScrollView hotKeyLayout;
	private LinearLayout accurateSearchLayout;

	/**
	 * Search conditions shared with the application data. The radio group, hot tags and keyword
	 * search write into it, and initSearchShow reads it back into the views.
	 */
	private SearchItem mSearchItem;
	private MyAutoCompleteTextView searchEditText;
	/**
	 * Filled with every history row in onCreate, then replaced with the rows matching the trimmed
	 * text on each text change.
	 */
	private List<USER_HISTORY_KEYWORD_ITEM> muserHistoryList;

	private DB_User_History_Keyword mDBUserHistory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSearchItem = ApplicationTalvoRa.getInstance().getData()
				.getSearchItem();

		setContentView(R.layout.sliding_menu_discount);
		mDBUserHistory = new DB_User_History_Keyword(this);
		// The history must be loaded before initOtherView runs, because the drop-down entries are
		// built from this list.
		muserHistoryList = mDBUserHistory.getAll();
		initHeaderView();
		initOtherView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so any change made to the shared item while another screen was on
		// top is shown on return.
		initSearchShow();
	}

	/**
	 * Usage code 2 selects the show radio and 1 selects print; any other value selects all. A
	 * check that changes the selection fires the listener set in initOtherView, which writes the
	 * matching code back into the item.
	 */
	private void initSearchShow() {
		searchEditText.setText(mSearchItem.getKeyword());
		classTv.setText(mSearchItem.getNodeName());
		areaTv.setText(mSearchItem.getAreaName());
		if (mSearchItem.getUsage() == 2) {
			radioGroup.check(R.id.usage_show);
		} else if (mSearchItem.getUsage() == 1) {
			radioGroup.check(R.id.usage_print);
		} else {
			radioGroup.check(R.id.usage_all);
		}
	}

	@Override
	protected boolean handleMessage(Message msg) {
		// Returns false for every message, since this screen handles none.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back button closes with the same animation as doFinish but leaves the merchant list's
	 * refresh flag untouched.
	 */
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityMerchantSearchForCover.this.finish();
				ActivityMerchantSearchForCover.this.overridePendingTransition(
						R.anim.push_keep_background_in, R.anim.push_bottom_out);
			}
		});

		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("优惠查询");
	}

	/**
	 * Depends on mSearchItem and muserHistoryList, so it must run after both are set in onCreate.
	 */
	private void initOtherView() {
		searchEditText = (MyAutoCompleteTextView) findViewById(R.id.discount_search_edittext);

		int nSize = muserHistoryList.size();
		// One extra slot holds the clear-history label as the last entry. For example, three
		// stored keywords give four entries with the label at index 3, and an empty history gives
		// just the label.
		String[] datas = new String[nSize + 1];
		for (int i = 0; i < nSize; i++) {
				datas[i] = muserHistoryList.get(i).getKeyword();
		}

		datas[nSize] = "清除历史";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.dropdown_view, datas);
		searchEditText.setAdapter(adapter);

		searchEditText.setDropDownBackgroundResource(R.color.sys_bg);
		searchEditText.setDropDownWidth(DensityTool.getScreenWidth(this));

		searchEditText.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected entry's text is already in the box when this runs, so comparing the
				// text with the clear-history label identifies that entry.
				if (searchEditText.getText().toString().equals("清除历史")) {
					// Clearing the text fires the watcher, which rebuilds the list from the
					// database before deleteAll. The adapter set just below then replaces it with
					// the label alone.
					searchEditText.setText(null);
					mDBUserHistory.deleteAll();
					String[] datas = { "清除历史" };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							ActivityMerchantSearchForCover.this,
							R.layout.dropdown_view, datas);
					searchEditText.setAdapter(adapter);

				} else {
					// 开始查询
					doSearchByKeyWord();
				}

			}
		});

		searchEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!searchEditText.isPopupShowing()) {
					searchEditText.showDropDown();// 在当前点的位置显示下拉列表
				}
			}
		});

		// Each edit rebuilds the drop-down from the history rows matching the trimmed text, with
		// the clear-history label appended last as in the initial list.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = searchEditText.getText().toString().trim();

				muserHistoryList = mDBUserHistory.getAllByKeyWord(key);

				int nSize = muserHistoryList.size();
				String[] datas = new String[nSize + 1];
				for (int i = 0; i < nSize; i++) {
					datas[i] = muserHistoryList.get(i).getKeyword();
				}

				datas[nSize] = "清除历史";
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						ActivityMerchantSearchForCover.this,
						R.layout.dropdown_view, datas);
				searchEditText.setAdapter(adapter);

			}
		});

		findViewById(R.id.discount_search_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						doSearchByKeyWord();
					}
				});

		hotKeyTv = (TextView) findViewById(R.id.discount_hot_key);
		accurateSearchTv = (TextView) findViewById(R.id.discount_accurate_search);
		hotKeyLayout = (ScrollView) findViewById(R.id.discount_hot_key_layout);
		accurateSearchLayout = (LinearLayout) findViewById(R.id.discount_accurate_search_layout);
		// The screen starts on the accurate-search tab. The selected tab gets the pressed
		// background and black text, and the other tab gets the normal background and white text.
		// The two tab handlers below swap these four settings and the panel visibility.
		hotKeyTv.setBackgroundResource(R.drawable.discount_button_normal);
		hotKeyTv.setTextColor(Color.WHITE);
		accurateSearchTv.setTextColor(Color.BLACK);
		accurateSearchTv
				.setBackgroundResource(R.drawable.discount_button_pressed);
		hotKeyLayout.setVisibility(View.GONE);
		accurateSearchLayout.setVisibility(View.VISIBLE);

		classTv = (TextView) findViewById(R.id.discount_class);

		findViewById(R.id.discount_class_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Saves the typed text into the item before leaving, so initSearchShow can
						// put it back into the box when this screen resumes.
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						startActivity(new Intent(
								ActivityMerchantSearchForCover.this,
								ActivitySearchClassForCover.class));
					}
				});

		areaTv = (TextView) findViewById(R.id.discount_area);

		findViewById(R.id.discount_area_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						startActivity(new Intent(
								ActivityMerchantSearchForCover.this,
								ActivitySearchAreaForCover.class));
					}
				});

		radioGroup = (RadioGroup) findViewById(R.id.usage_type);
		// Maps the radio ids to usage codes, print to 1, show to 2 and anything else to 0. This is
		// the inverse of the mapping in initSearchShow.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.usage_print) {
							mSearchItem.setUsage(1);
						} else if (checkedId == R.id.usage_show) {
							mSearchItem.setUsage(2);
						} else {
							mSearchItem.setUsage(0);
						}
					}
				});

		findViewById(R.id.discount_hot_key).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						hotKeyTv.setBackgroundResource(R.drawable.discount_button_pressed);
						accurateSearchTv.setBackgroundResource(R.drawable.discount_button_normal);
						accurateSearchTv.setTextColor(Color.WHITE);
						hotKeyTv.setTextColor(Color.BLACK);
						hotKeyLayout.setVisibility(View.VISIBLE);
						accurateSearchLayout.setVisibility(View.GONE);

						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doSearchDiscountUiClick("热门搜索");
					}
				});

		findViewById(R.id.discount_accurate_search).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						hotKeyTv.setBackgroundResource(R.drawable.discount_button_normal);
						hotKeyTv.setTextColor(Color.WHITE);
						accurateSearchTv.setTextColor(Color.BLACK);
						accurateSearchTv.setBackgroundResource(R.drawable.discount_button_pressed);
						hotKeyLayout.setVisibility(View.GONE);
						accurateSearchLayout.setVisibility(View.VISIBLE);

						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doSearchDiscountUiClick("高级搜索");
					}
				});

		findViewById(R.id.discount_start_search_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike doSearchByKeyWord, this path keeps the class, area and usage
						// already set. It accepts an empty keyword and stores nothing in history.
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						doFinish();
						
						//统计已使用查询功能
						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doCompanyCouponKind(mSearchItem.getUsage());
						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doCompanyListArea(areaTv.getText().toString().trim());
						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doCompanyListCategory(mSearchItem.getNodeId(), classTv.getText().toString().trim());

					}
				});

		List<HotTag> hotTags = ApplicationTalvoRa.getInstance().getData()
				.getmHotTags();

		// An empty tag list triggers a network request. The panel below is built from the list as
		// it is now, so it stays empty on this visit.
		if (hotTags.isEmpty()) {
			NetManager.doGetHotTagInfo();
		}

		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The inner loop advances index and puts up to three tags in each row. For example, seven
		// tags give rows of 3, 3 and 1.
		for (int index = 0; index < hotTags.size();) {

			LinearLayout linearRow = new LinearLayout(this);
			linearRow.setOrientation(LinearLayout.HORIZONTAL);

			for (int j = 0; j < 3 && index < hotTags.size(); j++, index++) {
				final HotTag item = hotTags.get(index);

				Button btn = new Button(this);
				LayoutParams btnParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						AppHelper.dipTopx(this, 42.0f));
				btn.setLayoutParams(btnParams);

				int resId = R.drawable.hot_tag_bg1;
				// Math.random() is in [0, 1), so rnd is 1 to 4 and picks one of the four
				// backgrounds with equal chance.
				int rnd = (int) (Math.random() * 4) + 1;
				if (rnd == 1) {
					resId = R.drawable.hot_tag_bg1;
				}else if (rnd == 2) {
					resId = R.drawable.hot_tag_bg2;
				}else if (rnd == 3) {
					resId = R.drawable.hot_tag_bg3;
				}else if (rnd == 4) {
					resId = R.drawable.hot_tag_bg4;
				}

				btn.setBackgroundResource(resId);
				btn.setSingleLine(true);
				btn.setPadding(20, 0, 20, 0);
				btn.setGravity(Gravity.CENTER);
				btn.setText(item.getKeywordName());
				btn.setTextSize(16);
				btn.setTextColor(Color.WHITE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// item.getContentType() 1：商业属性 2：关键字
						mSearchItem.initSearchData();//初始化一下查询条件
						initSearchShow();
						
						// Content type 1 sets the class node, 2 sets the keyword, and any other
						// type sets a composite keyword. For example, id 12, name abc and type 3
						// give "12-abc-3".
						if (item.getContentType() == 1) {
							mSearchItem.setNodeId(item.getKeywordId());
							mSearchItem.setNodeName(item.getKeywordName());
							classTv.setText(item.getKeywordName());
						} else if (item.getContentType() == 2) {
							mSearchItem.setKeyword(item.getKeywordName());
							searchEditText.setText(item.getKeywordName());
						}else {
							String tmpKeyword = item.getKeywordId() + "-" + item.getKeywordName() + "-" + item.getContentType();
							mSearchItem.setKeyword(tmpKeyword);
						}
						
						doFinish();
						
						UmengStatTool.getInstance(ActivityMerchantSearchForCover.this)
								.doHotTagClick(item.getKeywordName());
					}
				});
				linearRow.addView(btn);

				linearRow.setPadding(0, 10, 0, 10);

				// index has not been incremented yet, so it still points at the current tag.
				// Weighted empty spacers follow the first and second button of a row, unless the
				// current tag is the last one. This spreads the spare width between the buttons.
				if (j < 2 && index != hotTags.size() - 1) {
					TextView textView = new TextView(this);
					LinearLayout.LayoutParams textParmas = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textParmas.weight = 1.0f;
					textView.setLayoutParams(textParmas);

					linearRow.addView(textView);
				}

			}
			linearLayout.addView(linearRow);
		}

		hotKeyLayout.addView(linearLayout);
	}


	/**
	 * A blank trimmed keyword only shows a toast and keeps the screen open.
	 */
	private void doSearchByKeyWord() {
		if(StringUtils.isEmpty(searchEditText.getText().toString().trim())){
			Toast.makeText(ActivityMerchantSearchForCover.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
		}else{
			USER_HISTORY_KEYWORD_ITEM item = new USER_HISTORY_KEYWORD_ITEM();

			item.setKeyword(searchEditText.getText().toString().trim());
			boolean isExistInDB = false;
			List<USER_HISTORY_KEYWORD_ITEM> list = mDBUserHistory.getAll();
			// An exact, case-sensitive match against every stored keyword decides whether the
			// keyword is already in history, so each keyword is stored once.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKeyword()
						.equals(searchEditText.getText().toString().trim())) {
					isExistInDB = true;
					break;
				}

			}

			if(!isExistInDB){//只有不存在才插入，防止重复插入
				mDBUserHistory.insert(item);
			}
			// The item is reset before the keyword is set, so the keyword lands on the freshly
			// reset conditions.
			mSearchItem.initSearchData();//初始化一下查询条件
			mSearchItem.setKeyword(searchEditText.getText().toString().trim());
			initSearchShow();
			doFinish();
		}
	}
	

	private void doFinish() {
		// Raises the static refresh flag on the merchant list before closing. Only this exit does
		// so; the back button and back key do not.
		ActivityMerchantListForCover.isRefreshData = true;
		finish();
		overridePendingTransition(R.anim.push_keep_background_in,
				R.anim.push_bottom_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the slide-out animation and consumes the key without raising the
		// refresh flag. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_keep_background_in,
					R.anim.push_bottom_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
