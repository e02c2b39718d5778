/*
 * A search bar that switches between a closed state, where the query sits in a read-only cover
 * TextView, and an open state with an editable field, a suggestion list and the soft keyboard. An
 * XML attribute picks one of two modes: persistence, where the bar stays in the layout and opening
 * dims and stretches its container, and expandable, where the view stays hidden until an animation
 * reveals it. Typed text reaches SuggestionsAdapter only while isOpened is true. IME search, Enter
 * and suggestion taps all go through search(SuggestionModel), which closes the bar, saves history
 * and starts HomeDistributorActivity. setScope must be called before the first search is
 * submitted.
 */
package com.samsung.srjo.redemption.searchview;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import io.codetail.a.b;
import io.codetail.a.c;
import io.codetail.a.f;

import java.util.ArrayList;

public abstract class BaseSearchView extends RelativeLayout implements TextWatcher,ActionMode.Callback,View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * The open state reported to outside code; only setSearchState changes it, and it forwards the
	 * same flag to the listener and the adapter.
	 */
	protected boolean isSearchOpen = false;
	public static final int REQ_VOICE_SEARCH = IdGenerator.next();
	/**
	 * True while the right-hand icon shows the microphone; false while it shows the clear icon,
	 * which handleMicClick then treats as "clear text".
	 */
	protected boolean isMic = true;
	/**
	 * The visual open state. setSearchText uses it to choose between the field and the cover, and
	 * afterTextChanged uses it to gate suggestion lookups. Persistence mode sets it at once;
	 * expandable mode sets it in the animation callbacks.
	 */
	protected boolean isOpened = false;
	protected boolean isPersistence;
	/**
	 * Static, so every instance shares it, and each constructor overwrites it with the same
	 * resource color.
	 */
	protected static int dimColor;
	/**
	 * Used when dimmed, so viewRoot fills the parent and a tap outside the bar lands on it and
	 * closes the search.
	 */
	protected static final LayoutParams expandablePrams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	protected static final LayoutParams persistencePrams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	protected EditText etSearch;
	protected TextView tvCover;
	protected FrameLayout viewRoot;
	protected Activity activity;
	protected InputMethodManager inputMethodManager;
	protected ImageView ivMic,ivBack;
	protected ListView lsSuggestions;
	protected SearchViewListener searchViewListener = null;
	protected ProgressBar pb;
	protected Drawable dClear,dMic;
	/**
	 * Minimum query length accepted by search; with a value of 1, any non-empty text passes.
	 */
	protected static final int QUERY_SUFFICIENT_COUNT = 1;
	/**
	 * Its id is sent as the "visit_origin" extra of the search intent.
	 */
	private Scope scope;

	protected SuggestionsAdapter suggestionsAdapter;
	/**
	 * Stays 0 until initializeView sets it to 400 ms.
	 */
	protected int animationDuration = 0;
	/**
	 * Receives mic taps; while it is null, a tap in mic mode does nothing.
	 */
	protected VoiceSearchGateway voiceSearchGateway;
	/**
	 * Implemented by the host to start voice input; the recognizer's result intent can be passed
	 * back through handleVoiceSearch.
	 */
	public interface VoiceSearchGateway {
		void startVoiceSearch();
	}

	public VoiceSearchGateway getVoiceSearchGateway() {
		return voiceSearchGateway;
	}

	public void setVoiceSearchGateway(VoiceSearchGateway voiceSearchGateway) {
		this.voiceSearchGateway = voiceSearchGateway;
	}

	/**
	 * initializeVars must run first, because initializeView reads isPersistence and
	 * setSoftKeyboard needs inputMethodManager.
	 */
	public BaseSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeVars(context,attrs);
		initializeView(context);
	}
	public BaseSearchView(Context context){
		this(context,null);
	}

	public BaseSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Via setActivity, this throws AssertionError when the context is not an Activity, so no
	 * constructor can succeed with an application context.
	 */
	protected void initializeVars(Context context,AttributeSet attrs){
		setActivity(context);
		// The attribute defaults to expandable mode. Recycling in finally releases the array even
		// if the read throws.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchView, 0, 0);
		try {
			isPersistence = a.getBoolean(R.styleable.SearchView_persistence, false);
		} finally {
			a.recycle();
		}
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		dimColor = ContextCompat.getColor(context, R.color.text2_color);
	}

	/**
	 * Inflates the layout, caches the child views, applies the store-specific theme colors and
	 * wires every listener to this object.
	 */
	protected void initializeView(Context context){
		inflate(context, R.layout.search_view,this);	// adding search view to this relative layout
		animationDuration = 400;

		etSearch = (EditText) findViewById(R.id.etSearch);
		// Before Marshmallow, text selection is turned off and the custom callback returns false
		// from onCreateActionMode, so no selection toolbar can appear.
		if (!Utilities.isMarshmallow()) {
			etSearch.setTextIsSelectable(false);
			etSearch.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {

				}
			});
		}
		tvCover = (TextView) findViewById(R.id.tvCover);
		pb = (ProgressBar) findViewById(R.id.pb);
		ivMic = (ImageView) findViewById(R.id.ivMic);
		lsSuggestions = (ListView) findViewById(R.id.lsSuggestions);
		viewRoot = (FrameLayout) findViewById(R.id.viewRoot);
		ivBack = (ImageView) findViewById(R.id.ivBack);

		// A persistence bar starts undimmed at wrap height; an expandable one is dimmed only once
		// it opens.
		if(isPersistence){
			dimmContainerBkg(false);
		}

		int mSearchBarColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.SEARCH_BAR_COLOR, Redemption.getInstance().getStoreType());

		findViewById(R.id.rlCardView).setBackgroundColor(mSearchBarColor);
		findViewById(R.id.vSuggestions).setBackgroundColor(mSearchBarColor);
		int mColorA0 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
		int mColorA30 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A30, Redemption.getInstance().getStoreType());
		int mColorA54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
		// The back arrow is mirrored in right-to-left layouts so it still points toward the start
		// edge.
		TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_back_material, context).mirrored(UIUtils.isLayoutDirectionRTL())
					.color(mColorA54);

		ivBack.setImageDrawable(builder.build());
		ivBack.setOnClickListener(this);
		ivMic.setOnClickListener(this);
		etSearch.setOnClickListener(this);
		tvCover.setOnClickListener(this);
		etSearch.addTextChangedListener(this);
		etSearch.setHintTextColor(mColorA30);
		etSearch.setHighlightColor(mColorA54);
		etSearch.setTextColor(mColorA0);
		suggestionsAdapter = new SuggestionsAdapter(context,etSearch,lsSuggestions);
		lsSuggestions.setAdapter(suggestionsAdapter);
		lsSuggestions.setOnItemClickListener(this);
		// In landscape, scrolling the suggestions hides the keyboard to free space, unless
		// onConfigurationChanged has cleared canHideKeyboard for the 200 ms after a change.
		lsSuggestions.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(UIUtils.isLandscape() && suggestionsAdapter.canHideKeyboard){
					Utilities.hideKeyboard(etSearch);
				}
			}
		});
		viewRoot.setOnClickListener(this);

		Drawable drawable;
		int color = mSearchBarColor;
		// Tablets in landscape get a rounded rectangle; all other cases use the standard search
		// background, tinted with the same bar color.
		if (UIUtils.isTablet() && UIUtils.isLandscape()){
			drawable = new TintDrawable.Builder(R.drawable.bg_rounded_rect).color(color).build();
		} else {
			drawable = new TintDrawable.Builder(R.drawable.search_bg).color(color).build();
		}
		RelativeLayout rlSearchRoot = (RelativeLayout) findViewById(R.id.rlSearchRoot);
		rlSearchRoot.setBackground(drawable);
		// Animates child visibility changes inside the bar, such as the swap between cover and
		// field, over 100 ms.
		LayoutTransition layoutTransition = new LayoutTransition();
		layoutTransition.setDuration(100);
		rlSearchRoot.setLayoutTransition(layoutTransition);
		// The IME search action submits even empty text; search then rejects it with a toast.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(etSearch.getText().toString());
					return true;
				}
				return false;
			}
		});
		etSearch.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is always consumed so it never reaches the field, but a search starts only
				// on key up and for non-empty text.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP && !TextUtils.isEmpty(etSearch.getText().toString())) {
						search(etSearch.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public void beforeTextChanged(CharSequence s,int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Back is caught before the IME sees it, so a single press closes the whole search and is
	 * consumed rather than only hiding the keyboard. Menu is reported as unhandled without
	 * reaching the superclass.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			closeSearch();
			return true;

		case KeyEvent.KEYCODE_MENU:
			return false;

		default:
			return super.dispatchKeyEventPreIme(event);
		}
	}

	/**
	 * true makes viewRoot fill the parent with the dim color; false shrinks it to wrap height and
	 * removes the background.
	 */
	protected void dimmContainerBkg(boolean visibile){
		if (visibile) {
			viewRoot.setLayoutParams(expandablePrams);
			viewRoot.setBackgroundColor(dimColor);
		} else {
			viewRoot.setLayoutParams(persistencePrams);
			viewRoot.setBackground(null);
		}
	}

	/**
	 * Sends the query under SearchManager.QUERY with Intent.ACTION_SEARCH; scope must already be
	 * set, because its id is read here.
	 */
	protected void lunchSearchActivity(String query){
		Intent goToSearchPage = new Intent(getActivity(),HomeDistributorActivity.class);
		goToSearchPage.setAction(Intent.ACTION_SEARCH);
		goToSearchPage.putExtra(SearchManager.QUERY, query);
		goToSearchPage.putExtra("visit_origin", scope.getId());
		getActivity().startActivity(goToSearchPage);
	}

	/**
	 * Updates the flag, then notifies the optional listener and the adapter, so both always see
	 * the same state.
	 */
	public void setSearchState(boolean open){
		if(open){
			isSearchOpen = true;
			if(searchViewListener!=null){
				searchViewListener.onSearchViewOpened();
			}
		}else{
			isSearchOpen = false;
			if(searchViewListener!=null){
				searchViewListener.onSearchViewClosed();
			}
		}
		if(suggestionsAdapter!=null){
			suggestionsAdapter.setSearchOpened(open);
		}
	}
	
	/**
	 * Does nothing before the views and the input manager exist. Showing focuses the field first,
	 * so the forced keyboard has a target.
	 */
	protected void setSoftKeyboard(boolean show){
		if(etSearch==null || inputMethodManager ==null){
			return;
		}
		if (show) {
			etSearch.requestFocus();
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			inputMethodManager.hideSoftInputFromWindow(etSearch.getWindowToken(),0);
		}
	}
	
	/**
	 * The progress bar and the mic share one slot; INVISIBLE keeps the space reserved, so the
	 * layout does not shift.
	 */
	public void showLoading(boolean isLoading){
		if(isLoading){
			pb.setVisibility(VISIBLE);
			ivMic.setVisibility(INVISIBLE);
		}else{
			pb.setVisibility(INVISIBLE);
			ivMic.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * In clear mode this empties the text and opens the bar if it is not open yet; in mic mode it
	 * hands off to the voice gateway.
	 */
	public void handleMicClick(){
		if(!isMic){
			setSearchText("");
			if(!isOpened){
				openSearch();
			}
		}else{
			// mic clicked
			if(voiceSearchGateway != null) voiceSearchGateway.startVoiceSearch();
		}
	}

	/**
	 * Only the first recognition result is used, trimmed. For example, [" shoes ", "shows"]
	 * searches "shoes"; a null or empty list yields "", which search rejects with a toast.
	 */
	public void populateEditText(ArrayList<String> matches){

		String searchWrd = "";

		if(matches!=null && matches.size()>0) {
			searchWrd = matches.get(0);
		}

		searchWrd = searchWrd.trim();

		setSearchText(searchWrd);
		search(searchWrd);
	}

	/**
	 * Replaces every existing input filter with this single length limit.
	 */
	public void setMaxLength(int maxLength){
		etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}
	
	/**
	 * Closing comes first, so closeSearch copies the field text into the cover. Expandable mode
	 * then blanks the cover, while persistence mode leaves the submitted query visible.
	 */
	protected void search(SuggestionModel suggestionModel){
		if ((suggestionModel!=null) && (suggestionModel.toString()!=null) && (suggestionModel.toString().length()>=QUERY_SUFFICIENT_COUNT)){
			closeSearch();
			suggestionsAdapter.saveSearchHistory(suggestionModel);
			lunchSearchActivity(suggestionModel.toString());
			if(!isPersistence){
				tvCover.setText("");
			}
		}else{
			Toast.makeText(getContext(), R.string.search_not_sufficient, Toast.LENGTH_SHORT).show();
		}
	}

	protected void search(String query){
		SuggestionModel suggestionModel = new SuggestionModel(query);
		search(suggestionModel);
	}

	/**
	 * A tap on the field opens only a closed persistence bar. Back leaves the activity only when a
	 * persistence bar is closed; in every other case it just closes the search.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMic:
			handleMicClick();
			break;
		case R.id.etSearch:
			if(!isOpen()){
				if(isPersistence){
					openSearch();
				}
			}
			break;
		case R.id.ivBack:
			if (isPersistence & !isOpened) {
				getActivity().onBackPressed();
			} else {
				closeSearch();
			}
			break;
		case R.id.tvCover:
			openSearch();
			updateSuggestionlist(tvCover.getText());
			break;
		case R.id.viewRoot:
			closeSearch();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The two drawables are built once and cached, so toggling on every keystroke allocates
	 * nothing new.
	 */
	protected void setMicMode(boolean isMic){
		this.isMic = isMic;
		if(isMic){
			ivMic.setImageDrawable(getMicDrawable());
		}else{
			ivMic.setImageDrawable(getClearDrawable());
		}
	}
	
	protected Drawable getClearDrawable(){
		if(dClear==null){
			int mColorA54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
			dClear = new TintDrawable.Builder(R.drawable.ic_clear).color(mColorA54).build();
		}
		return dClear;
	}
	
	protected Drawable getMicDrawable(){
		if(dMic==null){
			int mColorA54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
			dMic = new TintDrawable.Builder(R.drawable.ic_action_mic).color(mColorA54).build();
		}
		return dMic;
	}

	/**
	 * Edits made while the bar is not opened trigger no suggestion lookup.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		if(isOpened){
			updateSuggestionlist(str);
		}
	}

	public boolean isOpen(){
		return isSearchOpen;
	}

	/**
	 * Empty text shows the mic; any text shows the clear icon. Typing "a" switches to clear, and
	 * deleting it switches back.
	 */
	protected void updateSuggestionlist(CharSequence query){
		if (TextUtils.isEmpty(query)){
			setMicMode(true);
		}else{
			setMicMode(false);
		}
		suggestionsAdapter.updateSuggestions(query);
	}

	public void openSearch(){
		if(isPersistence){
			openPersistence();
		}else{
			openExpandable();
		}
		setSearchState(true);
	}

	/**
	 * isOpened is set first, so setSearchText copies the cover text into the editable field rather
	 * than back into the cover.
	 */
	protected void openPersistence(){
		isOpened = true;
		dimmContainerBkg(true);
		setSearchText(tvCover.getText());
		updateSuggestionlist(tvCover.getText().toString());
		setSoftKeyboard(true);
		setSearchText(tvCover.getText());
	}

	/**
	 * The view is made visible before the animation starts. The final value passed is the larger
	 * of the content width and 96 dp; at density 3, 96 dp is 288 px, so 1080 px content gives
	 * 1080.
	 */
	protected void openExpandable(){
		setVisibility(VISIBLE);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		final View decorView = getActivity().getWindow().getDecorView();
		final FrameLayout content = (FrameLayout) decorView.findViewById(android.R.id.content);
		final RelativeLayout rlSearchRoot = (RelativeLayout) findViewById(R.id.rlSearchRoot);
		display.getSize(size);
		float minRad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
		c animator = f.a(rlSearchRoot, content.getLeft() + content.getRight(), content.getTop(), 0, (int) Math.max(content.getWidth(), minRad));
		animator.a(new AccelerateDecelerateInterpolator());
		animator.a(animationDuration);
		// On start, the bar is marked opened, dimmed and given the keyboard. On end, the cover
		// text moves into the field (isOpened is already true) and suggestions load for it.
		animator.a(new c.a_2() {
					   @Override
					   public void onAnimationStart() {
						   isOpened = true;
						   dimmContainerBkg(true);
						   setSoftKeyboard(true);
					   }

					   @Override
					   public void onAnimationRepeat() {
					   }

					   @Override
					   public void onAnimationEnd() {
						   setSearchText(tvCover.getText());
						   updateSuggestionlist(tvCover.getText());
					   }

					   @Override
					   public void onAnimationCancel() {
					   }
				   }
		);
		animator.a();
	}
	
	public void closeSearch(){
		if(isPersistence){
			closePersistence();
		}else{
			closeExpandable();
		}
		setSearchState(false);
	}

	/**
	 * isOpened is cleared first, so setSearchText moves the field text into the cover and shows
	 * the cover again.
	 */
	protected void closePersistence(){
		isOpened = false;
		setSearchText(etSearch.getText());
		setMicMode(true);
		lsSuggestions.setVisibility(GONE);
		dimmContainerBkg(false);
		setSoftKeyboard(false);
	}

	/**
	 * The end value here is 1.5 times the content width or 96 dp, whichever is larger; 1080 px
	 * gives 1620. The keyboard is hidden and the view set to GONE only when the animation ends.
	 */
	protected void closeExpandable(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		final View decorView = getActivity().getWindow().getDecorView();
		final FrameLayout content = (FrameLayout) decorView.findViewById(android.R.id.content);
		final RelativeLayout rlSearchRoot = (RelativeLayout) findViewById(R.id.rlSearchRoot);
		display.getSize(size);
		float minRad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
		c animator = f.a(rlSearchRoot, content.getLeft() + content.getRight(), content.getTop(), 0, (int) Math.max(content.getWidth() * 1.5, minRad));
		animator.a(new b());
		animator.a(animationDuration);
		animator.a(new c.a_2() {
					   @Override
					   public void onAnimationStart() {
						   isOpened = false;
					   }

					   @Override
					   public void onAnimationRepeat() {
					   }

					   @Override
					   public void onAnimationEnd() {
						   setSoftKeyboard(false);						   
						   setVisibility(GONE);
					   }

					   @Override
					   public void onAnimationCancel() {
					   }
				   }

		);
		dimmContainerBkg(false);
		animator.a();
		lsSuggestions.setVisibility(GONE);
		setSearchText(etSearch.getText());
		setMicMode(true);
	}

	public Activity getActivity(){
		return activity;
	}
	/**
	 * Throws AssertionError for a null or non-Activity context; every constructor passes through
	 * here.
	 */
	public void setActivity(Context context){
		if(context==null || !(context instanceof Activity)){
			throw new AssertionError(" Material SearchView can only implemented inside Activity");
		}
		activity = (Activity) context;
	}
	
	/**
	 * Reads RecognizerIntent.EXTRA_RESULTS from the recognizer's result intent; data itself must
	 * not be null.
	 */
	public void handleVoiceSearch(Intent data){
		populateEditText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}
	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
	public boolean isPersistence() {
		return isPersistence;
	}
	
	public void setSearchViewListener(SearchViewListener  listener){
		  searchViewListener = listener;
	}

	/**
	 * The suggestion is looked up by its list position in the adapter and submitted like typed
	 * text.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SuggestionModel item = suggestionsAdapter.getItem(position);
		search(item);
	}

	/**
	 * isOpened chooses the target. When open, the field gets the text with the cursor at its end,
	 * takes focus and replaces the cover. When closed, the cover gets the text and replaces the
	 * field. Null or empty input becomes "".
	 */
	public void setSearchText(CharSequence query){
		if(isOpened){
			if(TextUtils.isEmpty(query)){
				etSearch.setText("");
			}else{
				etSearch.setText(query);
				etSearch.setSelection(query.length());
			}
			tvCover.setVisibility(GONE);
			etSearch.setVisibility(VISIBLE);
			etSearch.requestFocus();
		}else{
			if(TextUtils.isEmpty(query)){
				tvCover.setText("");
			}else{
				tvCover.setText(query);
			}
			tvCover.setVisibility(VISIBLE);
			etSearch.setVisibility(GONE);
		}
	}

	/**
	 * This always reads the editable field, even while the cover is showing, and returns "" before
	 * the views exist.
	 */
	public String getSearchQuery(){
		if (null != etSearch)
			return etSearch.getText().toString();
		else
			return "";
	}

	/**
	 * Disables keyboard hiding on scroll for 200 ms after a configuration change, so scroll
	 * callbacks in that window leave the keyboard alone.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (suggestionsAdapter != null) {
			suggestionsAdapter.canHideKeyboard = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					suggestionsAdapter.canHideKeyboard = true;
				}
			}, 200);
		}
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}
}
