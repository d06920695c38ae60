/*
 * Builds the discount search screen as a fragment. It offers a keyword field with a history
 * drop-down and two tabs: one shows a grid of hot tag buttons, the other an advanced panel for
 * category, area and usage, with buttons that open the merchant list. Every path writes its
 * criteria into one SearchItem taken from the application's shared data, so the screens started
 * from here read the same object. Keyword history lives in DB_User_History_Keyword: onCreate loads
 * it, onCreateView turns it into drop-down hints, typing filters it, and doSearchByKeyWord adds
 * new keywords. onCreateView must run before onResume, because onResume writes to labels that
 * onCreateView looks up.
 */
package cn.talvora.easyanywhere.module.discount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.view.MyAutoCompleteTextView;
import cn.talvora.easyanywhere.db.DB_User_History_Keyword;
import cn.talvora.easyanywhere.model.HotTag;
import cn.talvora.easyanywhere.model.SearchItem;
import cn.talvora.easyanywhere.model.USER_HISTORY_KEYWORD_ITEM;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import java.util.List;

public class ContentDiscount extends Fragment implements TalvoRaContants {

	private View viewDiscount;
	private MyAutoCompleteTextView searchEditText;
	/**
	 * Shared search criteria from the application data, set to null again in onDestroy.
	 */
	private SearchItem mSearchItem;
	private TextView classTv;
	private TextView areaTv;
	private TextView hotKeyTv;
	private TextView accurateSearchTv;
	private ScrollView hotKeyLayout;
	private LinearLayout accurateSearchLayout;

	private RadioGroup radioGroup;
	
	private DB_User_History_Keyword mDBUserHistory;
	/**
	 * History rows behind the current hints; each text change replaces them with a filtered query
	 * result.
	 */
	private List<USER_HISTORY_KEYWORD_ITEM> muserHistoryList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSearchItem = ApplicationTalvoRa.getInstance().getData()
				.getSearchItem();
		// initSearchData runs here and again before each keyword or hot tag search, ahead of the
		// fields those searches then set.
		mSearchItem.initSearchData();
		mDBUserHistory = new DB_User_History_Keyword(getActivity());
		muserHistoryList = mDBUserHistory.getAll();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the category and area names on every resume, so the labels show what the
		// category or area screens started below left in the shared SearchItem.
		classTv.setText(mSearchItem.getNodeName());
		areaTv.setText(mSearchItem.getAreaName());
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}
	
	private void initSearchShow(){
		searchEditText.setText(mSearchItem.getKeyword());
		classTv.setText(mSearchItem.getNodeName());
		areaTv.setText(mSearchItem.getAreaName());
		// Usage codes map as 2 to show, 1 to print and anything else to all, the same mapping the
		// radio listener uses to write them back.
		if(mSearchItem.getUsage()==2)
			radioGroup.check(R.id.usage_show);
		else if(mSearchItem.getUsage()==1)
			radioGroup.check(R.id.usage_print);
		else
			radioGroup.check(R.id.usage_all);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSearchItem = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		viewDiscount = LayoutInflater.from(getActivity()).inflate(
				R.layout.sliding_menu_discount, null);
		viewDiscount.findViewById(R.id.sys_header_left_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header's left button toggles the main activity's sliding menu.
						ActivityMain.mSlidingMenu.toggle(false);
					}
				});
		TextView tmpTextView = (TextView) viewDiscount
				.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("优惠查询");
		searchEditText = (MyAutoCompleteTextView) viewDiscount
				.findViewById(R.id.discount_search_edittext);
		// The hints hold one extra slot so the clear-history entry is always last, e.g. history
		// "a","b" gives ["a","b","清除历史"].
		int size=muserHistoryList.size();
		String[] hints=new String[size+1];
		for(int i=0;i<size;i++){
			hints[i]=muserHistoryList.get(i).getKeyword();
		}
		hints[size]="清除历史";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), R.layout.dropdown_view,
				hints);
		searchEditText.setAdapter(adapter);
		searchEditText
				.setDropDownBackgroundResource(R.color.sys_bg);
		searchEditText.setDropDownWidth(DensityTool.getScreenWidth(getActivity()));
		searchEditText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Tests the field's text rather than the clicked position, so it relies on
						// the chosen entry having already been written into the field.
						if(searchEditText.getText().toString().equals("清除历史")){
							// Clearing the text fires the watcher, which rebuilds the hints from
							// the database before deleteAll runs. The adapter set just below
							// replaces that list with the single clear-history entry.
							searchEditText.setText(null);
							mDBUserHistory.deleteAll();
							String[] hints={"清除历史"};
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									getActivity(),
									R.layout.dropdown_view,
									hints);
							searchEditText.setAdapter(adapter);
						}else{
							doSearchByKeyWord();
						}
					}
				});
		searchEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens the history list even when nothing has been typed.
				if (!searchEditText.isPopupShowing())
					searchEditText.showDropDown();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
			}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}	
			@Override
			public void afterTextChanged(Editable s) {
				final String key=searchEditText.getText().toString().trim();
				// Each edit re-queries history with the trimmed text and rebuilds the adapter,
				// again adding clear-history as the last entry.
				muserHistoryList=mDBUserHistory.getAllByKeyWord(key);
				int size=muserHistoryList.size();
				String[] hints=new String[size+1];
				for(int i=0;i<size;i++){
					hints[i]=muserHistoryList.get(i).getKeyword();
				}
				hints[size]="清除历史";
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), R.layout.dropdown_view,
						hints);
				searchEditText.setAdapter(adapter);
			}
		});
		viewDiscount.findViewById(R.id.discount_search_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						doSearchByKeyWord();

					}
				});

		hotKeyTv = (TextView) viewDiscount.findViewById(R.id.discount_hot_key);
		accurateSearchTv = (TextView) viewDiscount
				.findViewById(R.id.discount_accurate_search);
		hotKeyLayout = (ScrollView) viewDiscount
				.findViewById(R.id.discount_hot_key_layout);
		accurateSearchLayout = (LinearLayout) viewDiscount
				.findViewById(R.id.discount_accurate_search_layout);
		// The hot tag tab starts active: pressed background, black text, and its panel visible.
		// The two tab listeners below swap these same four properties.
		hotKeyTv.setBackgroundResource(R.drawable.discount_button_pressed);
		hotKeyTv.setTextColor(Color.BLACK);
		accurateSearchTv
				.setBackgroundResource(R.drawable.discount_button_normal);
		accurateSearchTv.setTextColor(Color.WHITE);
		hotKeyLayout.setVisibility(View.VISIBLE);
		accurateSearchLayout.setVisibility(View.GONE);

		classTv = (TextView) viewDiscount.findViewById(R.id.discount_class);
		viewDiscount.findViewById(R.id.discount_class_layout)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the typed keyword before leaving, so it is kept in the shared
						// criteria while the category screen is open; the area button does the
						// same.
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						startActivity(new Intent(getActivity(),
								ActivityDiscountClass.class));
					}
				});

		areaTv = (TextView) viewDiscount.findViewById(R.id.discount_area);
		viewDiscount.findViewById(R.id.discount_area_layout)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						startActivity(new Intent(getActivity(),
								ActivityDiscountArea.class));
					}
				});

		radioGroup = (RadioGroup) viewDiscount.findViewById(R.id.usage_type);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Writes 1 for print, 2 for show and 0 for any other button, matching the codes
				// read in initSearchShow.
				if (checkedId == R.id.usage_print) {
					mSearchItem.setUsage(1);
				} else if (checkedId == R.id.usage_show) {
					mSearchItem.setUsage(2);
				} else {
					mSearchItem.setUsage(0);
				}
			}
		});

		hotKeyTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hotKeyTv
						.setBackgroundResource(R.drawable.discount_button_pressed);
				accurateSearchTv
						.setBackgroundResource(R.drawable.discount_button_normal);
				accurateSearchTv.setTextColor(Color.WHITE);
				hotKeyTv.setTextColor(Color.BLACK);
				hotKeyLayout.setVisibility(View.VISIBLE);
				accurateSearchLayout.setVisibility(View.GONE);
				// Logs which tab was chosen through UmengStatTool; the other tab logs its own
				// label.
				UmengStatTool.getInstance(getActivity()).doSearchDiscountUiClick("热门搜索");
			}
		});
		accurateSearchTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hotKeyTv
						.setBackgroundResource(R.drawable.discount_button_normal);
				hotKeyTv.setTextColor(Color.WHITE);
				accurateSearchTv.setTextColor(Color.BLACK);
				accurateSearchTv
						.setBackgroundResource(R.drawable.discount_button_pressed);
				hotKeyLayout.setVisibility(View.GONE);
				accurateSearchLayout.setVisibility(View.VISIBLE);
				UmengStatTool.getInstance(getActivity()).doSearchDiscountUiClick("高级搜索");
			}
		});
		viewDiscount.findViewById(R.id.discount_start_search_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The advanced search keeps the current category, area and usage and only
						// refreshes the keyword, unlike doSearchByKeyWord, which runs
						// initSearchData first.
						mSearchItem.setKeyword(searchEditText.getText()
								.toString().trim());
						startActivity(new Intent(getActivity(),
								ActivityMerchantList.class));
						
						//for umeng
						UmengStatTool.getInstance(getActivity()).doCompanyCouponKind(mSearchItem.getUsage());
						// Logs the area and category labels as shown on screen, along with the
						// node id and usage code.
						UmengStatTool.getInstance(getActivity()).doCompanyListArea(areaTv.getText().toString().trim());
						UmengStatTool.getInstance(getActivity()).doCompanyListCategory(mSearchItem.getNodeId(),classTv.getText().toString().trim());
					}
				});
		
		List<HotTag> mHotTags=ApplicationTalvoRa.getInstance().getData().getmHotTags();
		// Requests hot tags from the network when none are cached; the rows below are built from
		// the list as it stands at this point.
		if(mHotTags.isEmpty()){
			NetManager.doGetHotTagInfo();
		}
		LinearLayout linearLayout=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// rows of up to three hot tag buttons, separated by weighted spacers
		int maxLength=3;
		// i only advances inside the inner loop, so each pass fills one row with up to three tags;
		// e.g. seven tags give rows of 3, 3 and 1.
		for(int i=0;i<mHotTags.size();){
			LinearLayout tmpLinearLayout=new LinearLayout(getActivity());
			tmpLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			for(int j=0;j<maxLength && i<mHotTags.size();j++){
				final HotTag item=mHotTags.get(i);
				Button button = new Button(getActivity());
				// The height is 42 dp, converted to pixels; the width wraps the tag text.
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppHelper.dipTopx(getActivity(), 42));
				button.setLayoutParams(lp1);

				int bgId = R.drawable.hot_tag_bg1;
				// Math.random()*4 lies in [0,4), so the cast gives 0 to 3 and randomId is 1 to 4
				// with equal chance, choosing one of four backgrounds.
				int randomId=1+(int)(Math.random()*4);
				if (randomId == 1)
					bgId = R.drawable.hot_tag_bg1;
				if (randomId == 2)
					bgId = R.drawable.hot_tag_bg2;
				if (randomId == 3)
					bgId = R.drawable.hot_tag_bg3;
				if (randomId == 4)
					bgId = R.drawable.hot_tag_bg4;
				button.setBackgroundResource(bgId);
				
				button.setSingleLine(true);
				button.setPadding(20, 0, 20, 0);
				button.setGravity(Gravity.CENTER);
				button.setText(item.getKeywordName());
				button.setTextSize(16F);
				button.setTextColor(Color.WHITE);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Resets the criteria and refreshes the visible fields first, so a tag
						// search drops any earlier keyword, category or usage before the tag's own
						// value is applied.
						mSearchItem.initSearchData();
						initSearchShow();
						
	                    // Content type 1 treats the tag as a category node and type 2 as a plain
	                    // keyword.
	                    if(item.getContentType()==1){
	                    	mSearchItem.setNodeId(item.getKeywordId());
	    					mSearchItem.setNodeName(item.getKeywordName());
	    					classTv.setText(item.getKeywordName());
	                    }else if(item.getContentType()==2){
	                    	mSearchItem.setKeyword(item.getKeywordName());
		    				searchEditText.setText(item.getKeywordName());
	                    }else{
	                    	// Any other type is packed into the keyword as id-name-type, e.g. id
	                    	// 12, name "x", type 3 gives "12-x-3".
	                    	String tmpKeyword=item.getKeywordId()+"-"+item.getKeywordName()+"-"+item.getContentType();
	                    	mSearchItem.setKeyword(tmpKeyword);
	                    }
	                    
	                    //按搜索标签进入商户列表
						startActivity(new Intent(getActivity(), ActivityMerchantList.class));
						UmengStatTool.getInstance(getActivity()).doHotTagClick(item.getKeywordName());
					}
				});
				tmpLinearLayout.addView(button);
				// The row padding is set again for every button, always with the same value.
				tmpLinearLayout.setPadding(0, 10, 0, 10);
				// A weighted empty TextView follows each button except the third in a row and the
				// last tag overall. The spacers share the spare width, so buttons spread across
				// the row: with five tags, the second row is button, spacer, button.
				if(j<maxLength-1 && i!=mHotTags.size()-1){
					TextView textview=new TextView(getActivity());
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp2.weight=1;
					textview.setLayoutParams(lp2);
					tmpLinearLayout.addView(textview);
				}
				i++;
			}
			linearLayout.addView(tmpLinearLayout);
		}
		hotKeyLayout.addView(linearLayout);
		
		// Hides the soft keyboard on any touch of the header button, the container, the tabs or
		// the tab panels.
		OnTouchListener onTouchListener=new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the touched view still handles
				// its clicks and scrolling.
				return false;
			}
		};
		viewDiscount.findViewById(R.id.sys_header_left_btn).setOnTouchListener(onTouchListener);
		viewDiscount.findViewById(R.id.discount_container).setOnTouchListener(onTouchListener);
		accurateSearchTv.setOnTouchListener(onTouchListener);
		hotKeyTv.setOnTouchListener(onTouchListener);
		accurateSearchLayout.setOnTouchListener(onTouchListener);
		hotKeyLayout.setOnTouchListener(onTouchListener);
		
		return viewDiscount;
	}
	
	private void doSearchByKeyWord(){
		// Runs from the search button and from picking a history entry. A trimmed, non-empty
		// keyword is saved to history once, then becomes the only criterion before the merchant
		// list opens.
		if (!StringUtils.isEmpty(searchEditText.getText().toString()
				.trim())) {
			
			USER_HISTORY_KEYWORD_ITEM item=new USER_HISTORY_KEYWORD_ITEM();
			item.setKeyword(searchEditText.getText().toString().trim());
			boolean isExistInDB=false;
			// Scans every stored keyword for an exact match before inserting, so repeating a
			// search adds no duplicate row.
			List<USER_HISTORY_KEYWORD_ITEM> list=mDBUserHistory.getAll();
			for(int i=0;i<list.size();i++){
				if(list.get(i).getKeyword().equals(searchEditText.getText().toString().trim())){
					isExistInDB=true;
					break;
				}
			}
			if(!isExistInDB)
				mDBUserHistory.insert(item);
			
			mSearchItem.initSearchData();
			mSearchItem.setKeyword(searchEditText.getText().toString()
					.trim());
			initSearchShow();
			startActivity(new Intent(getActivity(),
					ActivityMerchantList.class));
		} else {
			// An empty or whitespace-only keyword only shows a toast and starts nothing.
			Toast.makeText(getActivity(), "请输入搜索关键字", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
}
