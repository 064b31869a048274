/*
 * Shows one page of a paged user browser, and the page key from ActUsers picks one of three modes:
 * a static "info" page, a "search" form, or a grid of users downloaded from the server. Each page
 * keeps its state in ActUsers.data under its key, as a map with a "status" of "empty", "load",
 * "error" or "ok" and a "list" of user maps. onResume and refreshData read or reset that entry and
 * start DownloadFile, which fills the entry and calls refreshView. On the search page, a
 * SearchBackend GET fetches the form options and earlier results into fields, the option dialogs
 * collect choices in searchParams, and a POST sends them. refreshSearchView then redraws the page
 * from searchData and hmItem. Radar pages register RadarReceiver, whose broadcast reloads the list
 * through refreshData.
 */
package pl.selrafen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves as both listeners: onClick handles the geo buttons, the search form rows and
 * the two search buttons, and onItemClick opens a user from the grid.
 */
public class FrgUsers extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String LOG_TAG = "FrgUsers";

	/**
	 * Caches one fragment per pager position so that newInstance hands back the same object for a
	 * position; no code in this class removes entries.
	 */
	public static SparseArray<FrgUsers> fragments = new SparseArray<FrgUsers>();
	
	/**
	 * This page's entry in ActUsers.data. onResume and refreshData swap in new maps, and the
	 * background tasks write their results into whichever map this field holds when they finish.
	 */
	private HashMap<String, Object> hmItem;
	/**
	 * Stays null until a search response with a non-null "body" arrives; while it is null,
	 * refreshSearchView fetches the form with a GET instead of drawing it.
	 */
	private HashMap<String, String> searchData = null;
	
	private GridView gv;
	private View vError, vSearch, vInfoPage, vGeoDisabled, vGeoNotAccepted;
	private ImageButton ibRefresh;
	private AdpUsersGrid simpleAdapter;
	private String key;
	private TextView tvHeadMsg;
	/**
	 * Pager position from the "num" argument, compared with ActUsers.focusedPage so that only the
	 * page on screen changes the shared refresh button.
	 */
	private int mNum;

	private RelativeLayout rlCountry, rlTarget, rlRegion, rlAge, rlSort;
	private TextView tvEmptyInfo, tvRegion, tvCountryDesc, tvSortDesc, tvAgeDesc, tvTargetDesc;
	private Button geoEnable, geoAccept, bSearch, bSearchNew;
	private CheckBox cbFoto, cbOnline;
	private EditText etPhrase;
	
	/**
	 * Each ids/labels/checked trio is filled index by index from the same JSON array in
	 * SearchBackend.insertData, so index i refers to one option in all three.
	 */
	private String[] aRegionIds, aRegion;
	private String[] aCountryIds, aCountry;
	private String[] aSortsIds, aSorts, aAgeFrom, aAgeTo;
	private String[] aTargetIds = {};
	private String[] aTarget;

	/**
	 * The target arrays start empty so a target dialog opened before any search response has no
	 * options instead of a null array.
	 */
	private boolean[] aRegionChecked, aCountryChecked, aTargetChecked = {};
	/**
	 * Points at the very array handed to checkboxDialog, so toggles made in the dialog stay in
	 * aCountryChecked and the others even when it is cancelled; searchParams changes only on OK.
	 */
	private boolean[] dialogSelection = {};
	private AlertDialog alertDialog, alertDialog2;
	/**
	 * Choices made in the dialogs, keyed by request field name ("country", "region", "target",
	 * "sort", "age_from", "age_to"); every entry is sent as a POST field when bSearch is pressed.
	 */
	private HashMap<String, String> searchParams;
	/**
	 * radar is "1" on radar pages; sToast holds a message from the search response that
	 * refreshSearchView shows once and then clears.
	 */
	private String radar, sToast;

	/** Receive broadcasts sent from main application */
	private RadarReceiver rcvRadar;

	public FrgUsers() {
		super();

		searchParams = new HashMap<String, String>();
		sToast = "";
		// Builds the "from" age choices "18" through "130", which is 130 - 18 + 1 = 113 entries.
		aAgeFrom = generateList(18, 130, "");
	}

	// newInstance constructor for creating fragment with arguments
	public static FrgUsers newInstance(int position) {
		// Hands back the cached fragment when there is one, so the "num" argument is set only the
		// first time a position is asked for.
		FrgUsers frgUsers = fragments.get(position);

		if (frgUsers != null) {
			return frgUsers;
		}

		frgUsers = new FrgUsers();
		Bundle args = new Bundle();
		args.putInt("num", position);
		frgUsers.setArguments(args);

		// store newly created in fragments sparse array
		fragments.put(position, frgUsers);
		
		return frgUsers;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These header views belong to the activity layout, not this fragment's view, and may be
		// null; every later use checks for null first.
		ibRefresh = (ImageButton) getActivity().findViewById(R.id.refresh);
		tvHeadMsg = (TextView) getActivity().findViewById(R.id.header_msg);

		// Without arguments the page falls back to position 0.
		mNum = getArguments() != null ? getArguments().getInt("num") : 0;
		key = ((ActUsers) getActivity()).getKeyOnPosition(mNum);
		radar = ((ActUsers) getActivity()).getRadarOnPosition(mNum);
		if (radar.equals("1")) {
			rcvRadar = new RadarReceiver();
			// Registered on the application context for the "pl.selrafen.RADAR" action; onDestroy
			// unregisters it, and the geo_accept button sends this action.
			getActivity().getApplicationContext().registerReceiver(rcvRadar, new IntentFilter("pl.selrafen.RADAR"));
		}

		simpleAdapter = new AdpUsersGrid(this.getActivity(), null);

		// Seeds the shared entry with "empty" so that the first onResume starts a download; any
		// earlier entry under the same key is overwritten.
		hmItem = new HashMap<String, Object>();
		hmItem.put("status", "empty");
		hmItem.put("list", new ArrayList<HashMap<String, String>>());
		ActUsers.data.put(key, hmItem);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// One layout holds the views of every mode, and the branches below show one mode's views
		// and hide the rest.
		View v = inflater.inflate(R.layout.users_grid, container, false);
		
		gv = (GridView) v.findViewById(R.id.grid);
		vError = v.findViewById(R.id.error);
		vSearch = v.findViewById(R.id.inSearch);
		vInfoPage = v.findViewById(R.id.infopage);
		vGeoDisabled = v.findViewById(R.id.geo_disabled);
		vGeoNotAccepted = v.findViewById(R.id.geo_notaccepted);
		bSearchNew = (Button) v.findViewById(R.id.bSearchNew);
		tvEmptyInfo = (TextView) v.findViewById(R.id.tvEmptyInfo);

		gv.setOnItemClickListener(this);
		gv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image loading is paused while the grid flings and resumed on any other scroll
				// state.
				if (scrollState == SCROLL_STATE_FLING)
					HLoadImage.setPauseWork(true);
				else {
					HLoadImage.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		if (key.equals("info")) {
			gv.setVisibility(View.GONE);
			vInfoPage.setVisibility(View.VISIBLE);
			vError.setVisibility(View.GONE);
			vSearch.setVisibility(View.GONE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.GONE);
			bSearchNew.setVisibility(View.GONE);
		}
		else if (key.equals("search")) {
			gv.setVisibility(View.GONE);
			vInfoPage.setVisibility(View.GONE);
			vError.setVisibility(View.GONE);
			vSearch.setVisibility(View.VISIBLE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.GONE);
			bSearchNew.setVisibility(View.GONE);

			// These search views are looked up only here, so on other pages they stay null and
			// onClick's comparisons against them never match.
			rlCountry = (RelativeLayout) v.findViewById(R.id.rlCountry);
			rlCountry.setOnClickListener(this);

			rlTarget = (RelativeLayout) v.findViewById(R.id.rlTarget);
			rlTarget.setOnClickListener(this);
			
			rlAge = (RelativeLayout) v.findViewById(R.id.rlAge);
			rlAge.setOnClickListener(this);

			// The region row has the layout id rlEdit.
			rlRegion = (RelativeLayout) v.findViewById(R.id.rlEdit);
			rlRegion.setOnClickListener(this);

			rlSort = (RelativeLayout) v.findViewById(R.id.rlSort);
			rlSort.setOnClickListener(this);

			tvRegion = (TextView) v.findViewById(R.id.tvRegion);
			tvCountryDesc = (TextView) v.findViewById(R.id.tvCountryDesc);
			tvSortDesc = (TextView) v.findViewById(R.id.tvSortDesc);
			tvAgeDesc = (TextView) v.findViewById(R.id.tvAgeDesc);
			tvTargetDesc = (TextView) v.findViewById(R.id.tvTargetDesc);

			cbFoto = (CheckBox) v.findViewById(R.id.checkBox1);
			cbOnline = (CheckBox) v.findViewById(R.id.checkBox2);
			etPhrase = (EditText) v.findViewById(R.id.editText1);
			bSearch = (Button) v.findViewById(R.id.bSearch);

			bSearch.setOnClickListener(this);
			bSearchNew.setOnClickListener(this);
		}
		else {
			gv.setVisibility(View.VISIBLE);
			vInfoPage.setVisibility(View.GONE);
			vError.setVisibility(View.GONE);
			vSearch.setVisibility(View.GONE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.GONE);
			bSearchNew.setVisibility(View.GONE);

			// Only list pages wire up the geo consent and location-settings buttons.
			geoAccept = (Button) v.findViewById(R.id.geo_accept);
			geoAccept.setOnClickListener(this);

			geoEnable = (Button) v.findViewById(R.id.geo_enable);
			geoEnable.setOnClickListener(this);
		}

		return v;
	}

	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume: " + key);
		super.onResume();
		
		if (tvHeadMsg != null) tvHeadMsg.setText(AppData.sCountMsg != null ? AppData.sCountMsg : "0");
		// The search page redraws here only when page 0 has focus; pageSelected covers the case
		// where the page is selected later.
		if ((key.equals("search")) && (ActUsers.focusedPage == 0)) refreshSearchView();
		if (key.equals("search") || (key.equals("info"))) return;
		
		//#area "refresh on resume view"
		if (!HSettings.getBoolean("geo", false) && radar.equals("1")) {
			gv.setVisibility(View.GONE);
			vError.setVisibility(View.GONE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.VISIBLE);
			
			disableLoading();
		}
		else if (ActUsers.data.containsKey(key)) {
			gv.setVisibility(View.VISIBLE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.GONE);

			hmItem = (HashMap<String, Object>) ActUsers.data.get(key);
			
			if (hmItem.get("status").equals("empty")) {
		        // Marked "load" so later resumes only show the spinner state while the request
		        // started below is still running.
		        hmItem.put("status", "load");
				enableLoading();
				startDownload();
				
		        // Binds the still-empty list for now; DownloadFile.insertData later hands the
		        // downloaded list to the adapter.
		        simpleAdapter.setData((ArrayList<HashMap<String, String>>) hmItem.get("list"));
				gv.setAdapter(simpleAdapter);
			}
			else if (hmItem.get("status").equals("error")) {
				gv.setVisibility(View.GONE);
				vError.setVisibility(View.VISIBLE);
				vGeoDisabled.setVisibility(View.GONE);
				vGeoNotAccepted.setVisibility(View.GONE);
				
				disableLoading();
			}
			else if (hmItem.get("status").equals("load")) {
				enableLoading();
			}
			else {
				// Both "ok" and any other status bind the stored list.
				disableLoading();
				
				simpleAdapter.setData((ArrayList<HashMap<String, String>>) hmItem.get("list"));
				gv.setAdapter(simpleAdapter);
			}
		}
		else {
			// No entry exists yet, so one is created already marked "load" and the download starts
			// at once.
			hmItem = new HashMap<String, Object>();
			hmItem.put("status", "load");
			hmItem.put("list", new ArrayList<HashMap<String, String>>());
			ActUsers.data.put(key, hmItem);

			enableLoading();
			startDownload();
		}
		//#end area
	}
	
	@Override
	public void onPause() {
		hideKeyboard();
		// Resumes image work in case the page was left in the middle of a fling.
		HLoadImage.setPauseWork(false);
		super.onPause();
	}

	public void hideKeyboard() {
		// Only position 0 is checked, and the keyboard is hidden only when its view contains
		// editText1.
		if ((mNum == 0) && (getView() != null)) {
			EditText ed = (EditText) getView().findViewById(R.id.editText1);
			if (ed != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Shows the empty-list hint only on list pages whose list has 0 items while neither geo view
	 * is showing; for example, an "ok" entry with 0 users and consent given shows the hint.
	 */
	public void checkEmptyList() {
		if ((key != null) && (!key.equals("info")) && (!key.equals("search"))) {
			tvEmptyInfo.setVisibility(View.GONE);
			if (hmItem != null) {
				ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) hmItem.get("list");
				if ((list != null) && (list.size() == 0) &&
						(vGeoDisabled.getVisibility() == View.GONE) &&
						(vGeoNotAccepted.getVisibility() == View.GONE))
					tvEmptyInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the empty-list hint and, on the search page, either draws the form or fetches it.
	 */
	public void pageSelected() {
		if (key != null) {
			checkEmptyList();

			if (key.equals("search")) {
				refreshSearchView();
			}
		}
	}

	/**
	 * Index 0 acts as an exclusive "all" choice: ticking it clears every other box, and ticking
	 * any other box clears it.
	 */
	private AlertDialog checkboxDialog(String title, final String[] aNames, final String[] aValues, final boolean[] aSelection, final String param, final TextView tvDesc) {

		dialogSelection = aSelection;
		AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMultiChoiceItems(aNames, aSelection, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					dialogSelection[which] = isChecked;
					
					if ((which == 0) && isChecked) for (int i = 1; i < dialogSelection.length; i++)
						dialogSelection[i] = false;
					else if (which > 0) dialogSelection[0] = false;
				}
			})
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int clicked) {
					String val = "", desc = "";
					
					// With selection [false, true, true], values {"0","5","7"} and names
					// {"A","B","C"}, OK yields val "5,7" and desc "B, C"; with nothing ticked it
					// falls back to index 0, and empty arrays yield "".
					if (dialogSelection.length > 0) {
						for (int i = 0; i < dialogSelection.length; i++)
							if (dialogSelection[i]) {
								val += val.equals("") ? aValues[i] : "," + aValues[i];
								desc += desc.equals("") ? aNames[i] : ", " + aNames[i];
							}
						
						if (desc.equals("")) {
							dialogSelection[0] = true;
							val = aValues[0];
							desc = aNames[0];
						}
					}
					
					if (tvDesc != null) tvDesc.setText(desc);
					searchParams.put(param, val);
					
					// alertDialog holds the dialog most recently shown from onClick, which is the
					// one this button belongs to.
					if (alertDialog != null)
						alertDialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

	    return d.create();
	}
	
	/**
	 * The preselected row is found by id first and then by label, because the current value may be
	 * the display text from searchData; -1 leaves no row selected.
	 */
	private AlertDialog radioDialog(String title, final String[] aNames, final String[] aValues, final String param, final String val, final TextView tvDesc) {
		AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setSingleChoiceItems(aNames, getIndex(aValues, val) == -1 ? getIndex(aNames, val) : getIndex(aValues, val), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if (tvDesc != null) tvDesc.setText(aNames[which]);
					searchParams.put(param, aValues[which]);
					
					if (alertDialog != null)
						alertDialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

	    return d.create();
	}
	
	/**
	 * Returns the index of the first element equal to value, or -1 when either argument is null or
	 * nothing matches.
	 */
	private int getIndex(String[] list, String value) {
		int matchingIndex = -1;
		
		if ((list == null) || (value == null)) return matchingIndex;

		for (int i = 0; i < list.length; i++) {
			String pname = list[i];
			if ((pname != null) && (pname.equals(value))) {
				matchingIndex = i;
				break;
			}
		}

		return matchingIndex;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// A receiver exists only on radar pages, so only those unregister.
		if (rcvRadar != null) {
			getActivity().getApplicationContext().unregisterReceiver(rcvRadar);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.geo_enable) {
			// Opens the system location settings.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		}
		else if (v.getId() == R.id.geo_accept) {
			// Stores the consent, has the parent ActMain run its geo check, and on radar pages
			// sends the broadcast that makes this page's RadarReceiver call refreshData.
			HSettings.putBoolean("geo", true);
			((ActMain) getActivity().getParent()).geoCheck();

			if (radar.equals("1")) {
				getActivity().getApplicationContext().sendBroadcast(new Intent("pl.selrafen.RADAR"));
			}
		}

		else if (v == rlCountry) {
			alertDialog = checkboxDialog(getString(R.string.head_select_country), aCountry, aCountryIds, aCountryChecked, "country", tvCountryDesc);
			alertDialog.show();
		}
		else if (v == rlRegion) {
			alertDialog = checkboxDialog(getString(R.string.head_select_region), aRegion, aRegionIds, aRegionChecked, "region", tvRegion);
			alertDialog.show();
		}
		else if (v == rlTarget) {
			// Target, sort and age choices need AppData.isPremium; otherwise a premium dialog is
			// shown instead.
			if (AppData.isPremium) {
				alertDialog = checkboxDialog(getString(R.string.btn_search_target), aTarget, aTargetIds, aTargetChecked, "target", tvTargetDesc);
				alertDialog.show();
			}
			else HCommon.premiumDialog(getActivity());
		}
		else if (v == rlSort) {
			if (AppData.isPremium) {
				// The current sort is the value picked earlier, or else the server's text from
				// searchData.
				alertDialog = radioDialog(getString(R.string.btn_search_order), aSorts, aSortsIds, "sort", searchParams.get("sort") == null ? searchData.get("sort") : searchParams.get("sort"), tvSortDesc);
				alertDialog.show();
			}
			else HCommon.premiumDialog(getActivity());
		}
		else if (v == rlAge) {
			// A two-step pick: choosing "25" as the lower bound builds aAgeTo as "25" through
			// "130" (106 entries), closes the first dialog and opens the second, whose
			// preselection is -1 when the earlier age_to is not in the new range.
			if (AppData.isPremium) {

				AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.head_search_age_from))
					.setSingleChoiceItems(
							aAgeFrom,
							getIndex(aAgeFrom, searchParams.get("age_from")),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									searchParams.put("age_from", aAgeFrom[which]);

									aAgeTo = generateList(
											Integer.parseInt(searchParams.get("age_from")),
											130,
											"");

									if (alertDialog != null)
										alertDialog.dismiss();

									AlertDialog.Builder d = new AlertDialog.Builder(getActivity())
										.setTitle(getString(R.string.head_search_age_to))
										.setSingleChoiceItems(
												aAgeTo,
												getIndex(aAgeTo, searchParams.get("age_to")),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														searchParams.put("age_to", aAgeTo[which]);

														// Shows, for example, "25 – 40" followed by the
														// "years old" label.
														tvAgeDesc.setText(searchParams.get("age_from") + " \u2013 " + searchParams.get("age_to") + " " + getString(R.string.label_years_old));
														if (alertDialog2 != null) alertDialog2.dismiss();
													}
												})
										.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										});

									alertDialog2 = d.create();
									alertDialog2.show();
								}
							})
					.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

				alertDialog = d.create();
				alertDialog.show();
			}
			else HCommon.premiumDialog(getActivity());
		}
		else if (v == bSearch) {

			// Every searchParams entry is sent, followed by foto and online as "1" or "0" and the
			// typed phrase; the 1 is only an initial capacity.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			for (Map.Entry<String, String> entry : searchParams.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			nameValuePairs.add(new BasicNameValuePair("foto", cbFoto.isChecked() ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("online", cbOnline.isChecked() ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("phrase", etPhrase.getText().toString()));

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			String url = ApiBackend.buildUri("search", params);

			SearchBackend e = new SearchBackend();
			e.setPostData(nameValuePairs);
			e.execute(url);
		}
		else if (v == bSearchNew) {
	        // Clearing the list makes refreshSearchView show the form again while searchData keeps
	        // the last values.
	        hmItem.put("list", new ArrayList<HashMap<String, String>>());
			refreshSearchView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The grid position indexes hmItem's list directly, and an empty list opens nothing.
		if (((ArrayList<HashMap<String, String>>) hmItem.get("list")).size() != 0) {
			String user = ((ArrayList<HashMap<String, String>>) hmItem.get("list")).get(position).get("name");

			Intent i = new Intent(getActivity(), ActUser.class);
			i.putExtra("user", user);
			startActivity(i);
		}
	}

	/**
	 * Either fetches the form with a GET, whose onPostExecute calls this method again, or switches
	 * between results and form by list size and refills the form from the server's searchData, not
	 * from searchParams.
	 */
	public void refreshSearchView() {
		Log.v(LOG_TAG, "refreshSearchView");

		if (searchData == null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			String url = ApiBackend.buildUri("search", params);

			new SearchBackend().execute(url);
		}
		else {
			boolean showResult = false;
	        ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) hmItem.get("list");
	        if ((list != null) && (list.size() > 0)) showResult = true;
	        
	        if (showResult) {
				gv.setVisibility(View.VISIBLE);
				vSearch.setVisibility(View.GONE);
				bSearchNew.setVisibility(View.VISIBLE);
		        simpleAdapter.setData(list);
				gv.setAdapter(simpleAdapter);
	        }
	        else {
	        	bSearchNew.setVisibility(View.GONE);
				gv.setVisibility(View.GONE);
		        vSearch.setVisibility(View.VISIBLE);
	        }

			tvCountryDesc.setText(searchData.get("country"));
			tvRegion.setText(searchData.get("region"));
			tvSortDesc.setText(searchData.get("sort"));
			tvAgeDesc.setText(searchData.get("age"));
			tvTargetDesc.setText(searchData.get("target"));
			cbFoto.setChecked(searchData.get("foto").equals("1"));
			cbOnline.setChecked(searchData.get("online").equals("1"));
			etPhrase.setText(searchData.get("phrase"));
		}

		// The toast is shown once and then cleared so a later redraw does not repeat it.
		if ((sToast != null) && !sToast.equals("")) {
			Toast toast = Toast.makeText(getActivity(), sToast, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0); toast.show();

			sToast = "";
		}
	}

	/**
	 * Re-reads key and radar from the activity, then either resets a radar page without consent to
	 * "empty" behind the consent view, or replaces the entry with a fresh "load" map and downloads
	 * again.
	 */
	public void refreshData() {
		Log.v(LOG_TAG, "refreshData");
		
		key = ((ActUsers) getActivity()).getKeyOnPosition(mNum);
		radar = ((ActUsers) getActivity()).getRadarOnPosition(mNum);
		if (key.equals("info") || (key.equals("search"))) return;
		
		//#area refresh view
		if (!HSettings.getBoolean("geo", false) && radar.equals("1")) {
			hmItem = new HashMap<String, Object>();
			hmItem.put("status", "empty");
			hmItem.put("list", new ArrayList<HashMap<String, String>>());
			ActUsers.data.put(key, hmItem);
			
			gv.setVisibility(View.GONE);
			vError.setVisibility(View.GONE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.VISIBLE);
		}
		else {
			// The fresh map replaces the page's shared entry, so the next resume reads this load.
			// DownloadFile writes into whatever map hmItem holds when the request finishes.
			hmItem = new HashMap<String, Object>();
			hmItem.put("status", "load");
			hmItem.put("list", new ArrayList<HashMap<String, String>>());
			ActUsers.data.put(key, hmItem);
	
			// The adapter still holds the previous list until insertData gives it the new one.
			gv.setAdapter(simpleAdapter);
			gv.setVisibility(View.VISIBLE);
			vError.setVisibility(View.GONE);
			vGeoDisabled.setVisibility(View.GONE);
			vGeoNotAccepted.setVisibility(View.GONE);
	
			enableLoading();
			startDownload();
		}
		//#end area
	}

	/**
	 * Sends the auth token, the page key and the registration id as parameters of the "list" URL.
	 */
	private void startDownload() {
		// When offline, only the refresh button comes back. Nothing is loading then, so the status
		// goes back to "empty" and the next resume tries again.
		if (!Helper.isOnline(getActivity())) {
			hmItem.put("status", "empty");
			disableLoading();
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			params.put("key", key);
			params.put("registrationId", AppData.registrationId);
			String url = DownloadFile.buildUri("list", params);

			new DownloadFile(key).execute(url);
		}
	}

	/**
	 * Runs after each download to update the header count, redraw the grid, set the empty hint and
	 * show the refresh button again.
	 */
	protected void refreshView() {
		Log.v(LOG_TAG, "refreshView");
		
        if ((tvHeadMsg != null) && (AppData.sCountMsg != null)) tvHeadMsg.setText(AppData.sCountMsg);

        if (simpleAdapter != null) simpleAdapter.notifyDataSetChanged();

        checkEmptyList();
        disableLoading();
	}

	/**
	 * The refresh button is hidden while a load runs and shown again when it ends, but only if
	 * this page is the focused one.
	 */
	public void enableLoading() {
		if ((ActUsers.focusedPage == mNum) && (ibRefresh != null)) ibRefresh.setVisibility(View.INVISIBLE);
	}

	public void disableLoading() {
		if ((ActUsers.focusedPage == mNum) && (ibRefresh != null)) ibRefresh.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the inclusive range as strings with add appended, so (18, 130, "") yields "18"
	 * through "130"; returns null when max < min.
	 */
	private String[] generateList(int min, int max, String add) {
		if (max < min) return null;

		int c = max - min + 1;
		String[] list = new String[c];
		
		if (add == null) add = "";
		for (int i = 0; i < c; i++) list[i] = min + i + add;

		return list;
	}


	/** Downloads JSON list of users */
	class DownloadFile extends ApiBackend {
		private String key;

		public DownloadFile(String k) {
			super(getActivity().getApplicationContext());
			key = k;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * A null "body" gives an empty list with status "ok". A missing field throws, which
		 * counts as an error.
		 */
		@Override
		protected void insertData(JSONObject json) {
			try {
				// The results go into a new list that replaces "list" in hmItem instead of being
				// added to the old one.
				ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

	    		if (!json.isNull("body")) {
	    			JSONArray jsonBody = json.getJSONArray("body");
		    		for (int i = 0; i < jsonBody.length(); i++) {
		    			JSONObject jsonItem = jsonBody.getJSONObject(i);
	
		    			HashMap<String, String> map = new HashMap<String, String>();
		    			map.put("name", jsonItem.getString("user_name"));
		    			map.put("desc", jsonItem.getString("desc"));
		    			map.put("thumb", jsonItem.getString("pic"));
		    			map.put("online", jsonItem.getString("online"));
		    			items.add(map);
		    		}
	    		}

	    		hmItem.put("status", "ok");
	    		hmItem.put("list", items);
	    		
	            simpleAdapter.setData(items);
			} catch (Exception e) {
				Log.e(FrgUsers.LOG_TAG, "insertData exception! (" + key + "): " + (json == null ? "null" : json.toString()));
				e.printStackTrace();
				isError = true;
			}
		}

		@Override
		protected void onPostExecute(String unused) {
			// When checkResponse returns false the parent activity is finished, and the code below
			// still runs.
			if (!checkResponse(getActivity())) getActivity().getParent().finish();

			// On error the list is emptied and the error view replaces the grid before refreshView
			// brings the refresh button back.
			if (isError) {
				hmItem.put("status", "error");
				hmItem.put("list", new ArrayList<HashMap<String, String>>());
				
				gv.setVisibility(View.GONE);
				vError.setVisibility(View.VISIBLE);
				vGeoDisabled.setVisibility(View.GONE);
				vGeoNotAccepted.setVisibility(View.GONE);
			}

			refreshView();
		}
	}


	/** Search for users */
	class SearchBackend extends ApiBackend {
		private static final String LOG_TAG = "SearchBackend";

		protected List<NameValuePair> postData;
		public long totalSize;

		public SearchBackend() {
			super(getActivity().getApplicationContext());
		}
		
		@Override
		protected void onPreExecute() {
			enableLoading();
		}

		@Override
		protected String request(String url) {
			if (postData == null) {
				Log.v(LOG_TAG, "super.request (GET)");
				return super.request(url);
			}
			else {
				Log.v(LOG_TAG, "request (POST)");
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				ResponseHandler<String> responseHandler;
				try {
					// Each field becomes a UTF-8 text part of the multipart body.
					HCustomMultipartEntity multipartContent = new HCustomMultipartEntity(
							new HCustomMultipartEntity.ProgressListener() {
								public void transferred(long num) {
									publishProgress((int) (((float) num / (float) totalSize) * 100));
								}
							});
					
					if (postData != null) {
						for(NameValuePair e: postData) {
							multipartContent.addPart(e.getName(), new StringBody(e.getValue(), Charset.forName("UTF-8")));
							Log.v(LOG_TAG, "POST: " + e.getName() + " => " + e.getValue());
						}
					}

					httppost.setEntity(multipartContent);

					responseHandler = new BasicResponseHandler();
					// BasicResponseHandler returns the response body and throws a
					// ClientProtocolException for status codes of 300 and above, so those end in
					// the catch blocks and a null return.
					String response = httpclient.execute(httppost, responseHandler);

					return response.toString();
				} catch (ClientProtocolException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}

				return null;
			}
		}
		
		//#area ProgressListener
		protected void publishProgress(int i) {}
		//#end

		public void setPostData(List<NameValuePair> post) {
			postData = post;
		}

		@Override
		protected void insertData(JSONObject json) {
			Log.v(LOG_TAG, "insertData");
			
			try {
				// With a null "body" nothing is stored and isError stays unset.
				if (!json.isNull("body")) {
	    			JSONObject jsonBody = json.getJSONObject("body");
	    			searchData = new HashMap<String, String>();
	    			searchData.put("country", jsonBody.getString("country"));
	    			searchData.put("region", jsonBody.getString("region"));
	    			searchData.put("age", jsonBody.getString("age"));
	    			searchData.put("sort", jsonBody.getString("sort"));
	    			searchData.put("target", jsonBody.getString("target"));
	    			searchData.put("foto", jsonBody.getString("foto"));
	    			searchData.put("online", jsonBody.getString("online"));
	    			searchData.put("phrase", jsonBody.getString("phrase"));
	    			
	    			sToast = jsonBody.isNull("toast") ? "" : jsonBody.getString("toast");

	    			//#area array
	    			JSONArray regions = jsonBody.getJSONArray("regions");
	    			aRegionIds = new String[regions.length()];
	    			aRegion = new String[regions.length()];
	    			aRegionChecked = new boolean[regions.length()];
	    			if (regions.length() > 0) {
	    				for (int i = 0; i < regions.length(); i++) {
		    				JSONObject jsonItem = regions.getJSONObject(i);
		    				aRegionIds[i] = jsonItem.getString("id");
		    				aRegion[i] = jsonItem.getString("desc");
		    				aRegionChecked[i] = jsonItem.getString("checked").equals("1");
		    			}
	    			}

	    			JSONArray array = jsonBody.getJSONArray("countries");
	    			aCountryIds = new String[array.length()];
	    			aCountry = new String[array.length()];
	    			aCountryChecked = new boolean[array.length()];
	    			if (array.length() > 0) {
		    			for (int i = 0; i < array.length(); i++) {
		    				JSONObject jsonItem = array.getJSONObject(i);
		    				aCountryIds[i] = jsonItem.getString("id");
		    				aCountry[i] = jsonItem.getString("desc");
		    				aCountryChecked[i] = jsonItem.getString("checked").equals("1");
		    			}
	    			}

	    			array = jsonBody.getJSONArray("targets");
	    			aTargetIds = new String[array.length()];
	    			aTarget = new String[array.length()];
	    			aTargetChecked = new boolean[array.length()];
	    			if (array.length() > 0) {
		    			for (int i = 0; i < array.length(); i++) {
		    				JSONObject jsonItem = array.getJSONObject(i);
		    				aTargetIds[i] = jsonItem.getString("id");
		    				aTarget[i] = jsonItem.getString("desc");
		    				aTargetChecked[i] = jsonItem.getString("checked").equals("1");
		    			}
	    			}

	    			array = jsonBody.getJSONArray("sorts");
	    			aSortsIds = new String[array.length()];
	    			aSorts = new String[array.length()];
	    			if (array.length() > 0) {
		    			for (int i = 0; i < array.length(); i++) {
		    				JSONObject jsonItem = array.getJSONObject(i);
		    				aSortsIds[i] = jsonItem.getString("id");
		    				aSorts[i] = jsonItem.getString("desc");
		    			}
		    			
		    			// The first sort id becomes the default only when no sort has been chosen
		    			// yet.
		    			if (searchParams.get("sort") == null) searchParams.put("sort", aSortsIds[0]);
	    			}
	    			//#end

	    			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	    			if (!jsonBody.isNull("result")) {
		    			JSONArray resultBody = jsonBody.getJSONArray("result");
		    			if (resultBody != null) {
		    	    		for (int i = 0; i < resultBody.length(); i++) {
		    	    			JSONObject jsonItem = resultBody.getJSONObject(i);
		
		    	    			HashMap<String, String> map = new HashMap<String, String>();
		    	    			map.put("name", jsonItem.getString("user_name"));
		    	    			map.put("desc", jsonItem.getString("desc"));
		    	    			map.put("thumb", jsonItem.getString("pic"));
		    	    			map.put("online", jsonItem.getString("online"));
		    	    			items.add(map);
		    	    		}
		    			}
	    			}

	    			// The search results replace the page's list, and refreshSearchView then shows
	    			// them in the grid.
	    			hmItem.put("status", "ok");
	    			hmItem.put("list", items);
	    			
		            simpleAdapter.setData(items);
	    		}
			} catch (Exception e) {
				Log.e(LOG_TAG, "JSON Exception");
				e.printStackTrace();
				isError = true;
			}
		}

		@Override
		protected void onPostExecute(String unused) {
			Log.v(LOG_TAG, "onPostExecute");
			disableLoading();

			if (isError) {
				// Shows the base class's errormsg when there is one, else a generic receive-data
				// error.
				HCommon.alert(getActivity(), getResources().getString(R.string.err_error), (errormsg == null ? getResources().getString(R.string.err_receive_data) : errormsg));
			}
			else {
				refreshSearchView();
			}
		}
		
		@Override
		protected void onCancelled() {
			disableLoading();
			super.onCancelled();
		}
	}

	/**
	 * Receives radar broadcasts and reloads the list.
	 */
	private class RadarReceiver extends BroadcastReceiver {
		private static final String LOG_TAG = "RadarReceiver";

		@Override
	    public void onReceive(Context context, Intent intent) {
			Log.v(LOG_TAG, "onReceive");
			refreshData();
	    }
	}
}
