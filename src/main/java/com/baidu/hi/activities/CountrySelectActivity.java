/*
 * Shows a searchable, letter-indexed list of countries and hands back the dialling code the user
 * picks. onCreate asks LoginLogic for the country list with this activity as the callback.
 * onGotSuccess moves to the UI thread, where initViews builds a name-to-code map, sorted SortModel
 * rows, the side-bar index and the filter box. A tap stores the code through PreferenceUtil, then
 * either calls the static mCallback or sets an activity result, and finishes. The two static
 * selectCountryCode overloads choose between those paths by setting or clearing mCallback.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.widget.sortlistview.ClearEditText;
import com.baidu.hi.widget.sortlistview.PinyinComparator;
import com.baidu.hi.widget.sortlistview.SideBar;
import com.baidu.hi.widget.sortlistview.SortAdapter;
import com.baidu.hi.widget.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 选择国籍省份区号
 */
public class CountrySelectActivity extends TitleBarActivity implements LoginLogic.LoginCallback {

	/**
	 * Request code that the fragment overload passes to startActivityForResult, so the fragment's
	 * onActivityResult can recognise this screen's result.
	 */
	public static final int REQUEST_CODE_COUNTRY_AREA = 101;
	/**
	 * Extra key under which the chosen code is placed in the result intent.
	 */
	public static final String COUNTRY_CODE = "country_code";
	private static final String COUNTRY_NAME = "country_name";

    ListView sortListView;
    SortAdapter adapter;
	private CharacterParser characterParser;
	private List<SortModel> mSourceDateList;


	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	/**
	 * Maps each displayed country name to its code as a string. Because names are the keys, two
	 * countries with the same displayed name share one entry, and the later code in the list
	 * overwrites the earlier one.
	 */
	HashMap<String, String> mCountryCodeMap;
	
	
	/**
	 * 选择区号，结果通过fragment返回
	 * @param fragment
	 */
	public static void selectCountryCode(Fragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), CountrySelectActivity.class);
		// Clearing mCallback makes the item click fall through to setResult, so a callback left
		// over from an earlier context-based open cannot take this result.
		mCallback = null;
		fragment.startActivityForResult(intent, REQUEST_CODE_COUNTRY_AREA);
	}
	
	/**
	 * 选择区号，直接回调
	 * @param context
	 * @param callback
	 */
	public static void selectCountryCode(Context context, SelectCallback2 callback) {
		Intent intent = new Intent(context, CountrySelectActivity.class);
		context.startActivity(intent);
		// Kept in a static field because the new activity instance has no other way to reach the
		// caller's callback.
		mCallback = callback;
	}
	
	static SelectCallback2 mCallback;
	/**
	 * 区号选择完后，应该回调的
	 *
	 */
	public interface SelectCallback2 {
		public void onSuccess(String code);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setContentView(R.layout.sortlistview_country_select);
		// The list arrives asynchronously through onGotSuccess. Until then no adapter or listeners
		// exist and sortListView and adapter stay null.
		LoginLogic.getInstance().requestCountryList(this);
	}

	@Override
	public void onGotSuccess(final List<CountryInfo> countryList) {
		// initViews touches views, so the work is moved onto the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				initViews(countryList);
			}
		});
	}
	
	void initViews(List<CountryInfo> countryList) {
    	// A null list leaves the screen empty with no listeners. An empty list builds empty arrays
    	// and an empty adapter.
    	if(countryList == null) return;
    	
    	String[] codes = new String[countryList.size()];
    	String[] country = new String[countryList.size()];
    	for(int i = 0; i < countryList.size(); i++) {
    		codes[i] = String.valueOf(countryList.get(i).countryCode);
			// A locale country of CN or TW selects the Chinese names, and any other locale selects
			// the English names.
			if (getResources().getConfiguration().locale.getCountry().equals("CN") ||
					getResources().getConfiguration().locale.getCountry().equals("TW")) {
				country[i] = countryList.get(i).countryCh;
			} else {
				country[i] = countryList.get(i).countryEn;
			}
    	}
    	mCountryCodeMap = new HashMap<>();
    	for (int i = 0; i < country.length; i++) {
			mCountryCodeMap.put(country[i], codes[i]);
		}


		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
		
		SideBar sideBar = (SideBar) findViewById(R.id.sidrbar);
		TextView dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no row starts with that letter, so the list stays where it is.
				if(position != -1){
					sortListView.setSelection(position);
				}
				
			}
		});
		
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				if (mCountryCodeMap == null || mCountryCodeMap.size() <= 0) {
					return;
				}
				// position indexes the adapter's current, possibly filtered, list. The name read
				// from that row is the key into mCountryCodeMap.
				if (position < mCountryCodeMap.size()) {
					String countrycode = ((SortModel)adapter.getItem(position)).getName();
					PreferenceUtil.setCountryCode(mCountryCodeMap.get(countrycode));

					// A static callback takes precedence over the activity result. It stays set
					// after this screen finishes, but the fragment overload clears it, so it does
					// not apply to opens started there.
					if (mCallback != null) {
						mCallback.onSuccess((mCountryCodeMap.get(countrycode)));
					} else {
						Intent intent = new Intent();
						intent.putExtra(COUNTRY_CODE, mCountryCodeMap.get(countrycode));
						intent.putExtra(COUNTRY_NAME, countrycode);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		});

		// filledData uses characterParser, so this call must come after
		// CharacterParser.getInstance above.
		mSourceDateList = filledData(country);

		// 根据a-z进行排序源数据
		Collections.sort(mSourceDateList, pinyinComparator);
		adapter = new SortAdapter(this, mSourceDateList, mCountryCodeMap); 
		sortListView.setAdapter(adapter);
		
		ClearEditText mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});
    }    
    

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(String [] data){
		List<SortModel> mSortList = new ArrayList<SortModel>();
		
		for(int i=0; i<data.length; i++){
			SortModel sortModel = new SortModel();
			sortModel.setName(data[i]);
			//汉字转换成拼音
			String pinyin = characterParser.toPinyin(data[i]);
			// Takes the first pinyin character in upper case. For example "China" gives "C", while
			// a name whose pinyin starts with a digit or symbol fails the [A-Z] test and is
			// grouped under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")){
				sortModel.setSortLetters(sortString.toUpperCase());
			}else{
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		return mSortList;
		
	}
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	void filterData(String filterStr){
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		if(TextUtils.isEmpty(filterStr)){
			// An empty filter reuses mSourceDateList itself rather than a copy. The sort below
			// therefore sorts the source list in place, which leaves its order unchanged because
			// it was sorted in initViews.
			filterDateList = mSourceDateList;
		}else{
			filterDateList.clear();
			for(SortModel sortModel : mSourceDateList){
				// Example: the input "CH" becomes "ch". "China" matches through contains, and a
				// Chinese name whose pinyin begins with "ch" matches through startsWith.
				String name = sortModel.getName().toLowerCase(Locale.getDefault());
				// An entry matches if its lower-cased name contains the lower-cased input, or if its
				// pinyin starts with the lower-cased input.
				if(name.contains(filterStr.toLowerCase(Locale.getDefault())) || 
						characterParser.toPinyin(name).startsWith(filterStr.toLowerCase(Locale.getDefault())))
				{
					filterDateList.add(sortModel);
				}
			}
		}
		
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		// Only the adapter's list is replaced. mSourceDateList keeps every entry for the next
		// filter.
		adapter.updateList(filterDateList);
	}

	@Override
	protected int getLayoutId() {
		// The layout is set in onCreate and the views are wired in initViews, so these base-class
		// hooks do no work here.
		return 0;
    }

	@Override
	protected void initView(Context context) {

    }

	@Override
	protected void initParam(Context context) {

    }

	@Override
	protected Handler initHandler() {
		return null;
	}

	@Override
	protected void initListener(Context context) {

	}

	@Override
	protected void checkFling(int dir) {

	}

}
