/*
 * Shows one user's profile, named by the "user" intent extra, and lets the viewer open messages,
 * toggle a favorite, leave a footprint or open a web page for that user. Every server call goes
 * through the inner DownloadFile task against the "user" endpoint. Its insertData fills the public
 * static maps and lists, and onPostExecute redraws the screen from them with refreshView. Because
 * that state is static it outlives the activity instance, so onResume can redraw from it instead
 * of reloading. onCreate clears the state, onResume loads or redraws and registers the new-message
 * receiver, and onPause unregisters it.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles taps on every clickable row itself; onClick tells them apart by view id.
 */
public class ActUser extends Activity implements View.OnClickListener  {
	private static final String LOG_TAG = "ActUser";
	private RcvNewMsg broadcastNewMsgReceiver;
	
	protected ArrayList<String> data;
	
	/**
	 * Profile fields keyed by short names such as "name", "favorite" and "pic_count". It is null
	 * until onResume starts a load, which is how onResume tells a first visit from a return.
	 */
	public static HashMap<String,String> hmUserData = null;
	/**
	 * One map per picture with "thumb", "uri" and "desc"; insertData replaces the whole list on
	 * each response.
	 */
	public static ArrayList<HashMap<String,String>> hmUserPic = null;
	/**
	 * Detail sections, each with "name", "key" and an "items" list of label/value maps.
	 * refreshView reads sections 0 to 3 for the search, sex, look and cv rows, so it needs at
	 * least four.
	 */
	public static ArrayList<HashMap<String,Object>> hmUserDetail = null;
	
	/**
	 * Footprints the viewer can pick, each with "thumb" and "id". It is kept index-aligned with
	 * hmFootprintsDesc, which holds the matching labels shown in the picker.
	 */
	public static ArrayList<HashMap<String,String>> hmFootprints = null;
	public static List<String> hmFootprintsDesc = null;
	/**
	 * Description and thumbnail of the footprint currently left on this user. An empty or null
	 * value falls back to the default icon and a single centered label.
	 */
	public static String lastFootprintDesc = "";
	public static String lastFootprintThumb = "";
	
	protected ScrollView svScroll;
	protected ImageButton ibRefresh;
	protected TextView tvHeadMsg;
	protected ImageView ivNext, ivPrev;
	
	private ImageView ivExtra;
	private TextView tvFootprint, tvFootprintDesc;
	private ImageView ivFootprint, ivFav;
	private RelativeLayout rlFootprint, rlFav, rlWeb, lMsgs, lSearch, lSex, lLook, lCv;

	protected AdpUserImagesPager mAdapter;
	protected ViewPager mPager;
	/**
	 * User name of the shown profile; it goes into every request and the web address, and it is
	 * compared with AppData.userName to hide actions on one's own profile.
	 */
	protected String sUser;
	
	private MoPubView adView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user);
        
        Bundle extras = getIntent().getExtras();
        // Requires the "user" extra; without extras, getExtras returns null and this line throws.
        sUser = extras.getString("user");
        
        // Clears state left by a previously shown profile; the null hmUserData makes the first
        // onResume start a load.
        hmUserData = null;
        hmUserPic = new ArrayList<HashMap<String, String>>();
        hmUserDetail = new ArrayList<HashMap<String, Object>>();
        
        hmFootprints = new ArrayList<HashMap<String, String>>();
        hmFootprintsDesc = new ArrayList<String>();
        
        svScroll = (ScrollView) findViewById(R.id.scrollview);
        ibRefresh = (ImageButton) findViewById(R.id.refresh);
		ibRefresh.setOnClickListener(this);
		
		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		tvHeadMsg.setOnClickListener(this);
        
        ivExtra = (ImageView) findViewById(R.id.ivExtra);
        
        rlFootprint = (RelativeLayout) findViewById(R.id.rlFootprint);
        rlFootprint.setOnClickListener(this);
        ivFootprint = (ImageView) findViewById(R.id.footprint_icon);
        tvFootprint = (TextView) findViewById(R.id.tvFootprint);
        tvFootprintDesc = (TextView) findViewById(R.id.tvFootprintDesc);
        
        rlFav = (RelativeLayout) findViewById(R.id.rlFav);
        rlFav.setOnClickListener(this);
        ivFav = (ImageView) findViewById(R.id.ivFav);
        
        rlWeb = (RelativeLayout) findViewById(R.id.rlWeb);
        rlWeb.setOnClickListener(this);
        
        lMsgs = (RelativeLayout) findViewById(R.id.msgs);
        lMsgs.setOnClickListener(this);
        
        RelativeLayout lStatus = (RelativeLayout) findViewById(R.id.status);
        lStatus.setOnClickListener(this);
        
        lSearch = (RelativeLayout) findViewById(R.id.search);
        lSearch.setTag(0);
        lSearch.setOnClickListener(this);
        
        lSex = (RelativeLayout) findViewById(R.id.sex);
        lSex.setTag(1);
        lSex.setOnClickListener(this);
        
        lLook = (RelativeLayout) findViewById(R.id.look);
        lLook.setTag(2);
        lLook.setOnClickListener(this);
        
        lCv = (RelativeLayout) findViewById(R.id.cv);
        lCv.setTag(3);
        lCv.setOnClickListener(this);
        
        ivNext = (ImageView) findViewById(R.id.next);
        ivPrev = (ImageView) findViewById(R.id.prev);
        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setOnPageChangeListener(new MyPageChangeListener());
		// The adapter is bound to the empty list created above. Because insertData later replaces
		// hmUserPic with a new list, refreshView builds a fresh adapter rather than reusing this
		// one.
		mAdapter = new AdpUserImagesPager(this, hmUserPic);
        mPager.setAdapter(mAdapter);
        
        // Non-premium users get a banner in the ad holder, while premium users only get the holder
        // view. adView is set either way, so onDestroy can release it.
        if(AppData.isPremium == false) {
        	adView = HMoPub.initBanner(this, R.id.adholder);
        } else {
        	adView = (MoPubView)findViewById(R.id.adholder);
        }
        
		// When a broadcast arrives about a message from the user being shown, the whole profile is
		// reloaded so its message counts update; messages from anyone else change nothing here.
		broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);
		broadcastNewMsgReceiver.setIncomingMsgListener(new RcvNewMsg.OnIncomingMsgListener() {
			
			@Override
			public void onIncomingMsgListener() {
				if(AppData.sNewMsgFrom.equals(sUser) == true) {
					enableLoading();
					startDownload();
				}
			}
		});
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The extra indicator is shown only to premium users.
    	ivExtra.setVisibility( (AppData.isPremium == true) ? View.VISIBLE : View.GONE );
    	
    	tvHeadMsg.setText(AppData.sCountMsg);
    	
        // A null hmUserData means no load has started yet, and no details mean none has succeeded;
        // both load. Otherwise the screen is redrawn from the cached static data, for example when
        // returning from a sub-screen, without a new request.
        if(hmUserData == null || hmUserDetail.isEmpty()) {
	        // A fresh map gives insertData an empty one to fill, and being non-null it also marks
	        // that a load has begun.
	        hmUserData = new HashMap<String, String>();
	        hmUserPic = new ArrayList<HashMap<String, String>>();
        	
        	enableLoading();
        	startDownload();
        } else {
        	refreshView(false);
        }
        
        // Registered here and unregistered in onPause, so new-message broadcasts are handled only
        // while this screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppData.broadcastActionNewMsg);
        registerReceiver(broadcastNewMsgReceiver, intentFilter);
    }
    
    @Override
	protected void onPause() {
		// Must pair with the registerReceiver call in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(broadcastNewMsgReceiver);
		super.onPause();
	}
    
    @Override
    protected void onDestroy() {
		// Releases the banner's resources before the activity goes away.
		if (adView != null) {
		    adView.destroy();
		}
		super.onDestroy();
    }
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.msgs) {
			Intent i = new Intent(this, ActMsg.class);
			i.putExtra("user", sUser);
			startActivity(i);
		} else if(view.getId() == R.id.refresh) {
			// Manual refresh discards the loaded profile and pictures and downloads again. The
			// refresh button stays hidden until onPostExecute or the offline check restores it.
			hmUserData = new HashMap<String, String>();
			hmUserPic = new ArrayList<HashMap<String, String>>();
        	
			enableLoading();
        	startDownload();
		} else if(view.getId() == R.id.header_msg) {
			// Returns to the existing main screen instead of stacking a new one: CLEAR_TOP removes
			// activities above it and SINGLE_TOP reuses its instance. The messages tab is then
			// selected directly on its static tab host.
			Intent intent = new Intent(this.getApplicationContext(), ActMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_tab", 2);
			startActivity(intent);
			ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);
			finish();
		} else if(view.getId() == R.id.image) {
			// A "pic_count" of null (nothing loaded) or "0" means there is no picture to open;
			// otherwise the gallery opens at the pager's current page.
			if(hmUserData.get("pic_count") == null || hmUserData.get("pic_count").equals("0")) {
				return;
			}
			
			Intent i = new Intent(this, ActImages.class);
			i.putExtra("position", mPager.getCurrentItem());
			startActivity(i);
		} else if(view.getId() == R.id.status) {
			// An unknown status text (nothing loaded yet) opens nothing, like an empty one.
			if(hmUserData.get("user_statustext") != null && hmUserData.get("user_statustext").length() > 0) {
				Intent i = new Intent(this, ActUserStatus.class);
				startActivity(i);
			}
		} else if(view.getId() == R.id.rlWeb) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://social-site.example/" + sUser)));
		} else if(view.getId() == R.id.rlFav) {
			// Before the profile has loaded there is no favorite state to toggle.
			if(hmUserData.get("favorite") == null) {
				return;
			}
			// Favorite toggle: a "favorite" of "1" sends "del", and any other value sends "add".
			// The response carries the full profile, so refreshView redraws the star from the new
			// value.
			enableLoading();
			
			HashMap<String, String> params = new HashMap<String, String>();
	        params.put("auth", AppData.authToken);
	        params.put("user_name", sUser);
	        params.put("favorite", hmUserData.get("favorite").equals("1") ? "del" : "add");
	        
	        String url = DownloadFile.buildUri("user", params);
			new DownloadFile().execute(url);
		} else if(view.getId() == R.id.rlFootprint) {
			// Only premium users get the footprint picker; everyone else sees the premium dialog.
			if(AppData.isPremium == true) {
				ListAdapter adp = new ArrayAdapterWithIcon(this, hmFootprints, hmFootprintsDesc);

				new AlertDialog.Builder(this)
					.setTitle(getString(R.string.head_choose_footprint))
					.setAdapter(adp,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								enableLoading();
								// which is the tapped row, and it indexes hmFootprints because the
								// adapter lists hmFootprintsDesc in the same order.
								setFootprint(hmFootprints.get(which).get("id"));
								}
							}
					)
				.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			} else {
				HCommon.premiumDialog(this);
			}
		} else {
			// The details need a loaded profile.
			if(hmUserData.get("name") == null) {
				return;
			}
			// Maps the tapped detail row to its section index in hmUserDetail, 0 to 3, which is
			// passed as "position"; any other id falls back to 0.
			int pos = 0;
			if(view.getId() == R.id.search) {
				pos = 0;
			} else if(view.getId() == R.id.sex) {
				pos = 1;
			} else if(view.getId() == R.id.look) {
				pos = 2;
			} else if(view.getId() == R.id.cv) {
				pos = 3;
			}
			
			Intent i = new Intent(this, ActUserDetail.class);
			i.putExtra("position", pos);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back leads to the main screen, reused via CLEAR_TOP and SINGLE_TOP, rather than to
		// whatever activity opened this profile.
		Intent intent = new Intent(this.getApplicationContext(), ActMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Hiding the refresh button serves as the loading indicator and also keeps a second reload
	 * from being started while one runs; disableLoading shows it again.
	 */
	public void enableLoading() {
    	ibRefresh.setVisibility(View.INVISIBLE);
    }
    
    public void disableLoading() {
    	ibRefresh.setVisibility(View.VISIBLE);
    }
    
	private void startDownload() {
		Log.v(LOG_TAG, "startDownload");
    	
		// When offline, the refresh button comes back, nothing is sent, and the current view stays
		// as it is.
		if(Helper.isOnline(this) == false) {
    		disableLoading();
    		return;
    	}

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("auth", AppData.authToken);
        params.put("user_name", sUser);
        
        String url = DownloadFile.buildUri("user", params);
        new DownloadFile().execute(url);
	}
	
	/**
	 * Fills every view from hmUserData, hmUserPic, hmUserDetail and the last-footprint fields.
	 * With bAnimation the scroll view fades in after a download, while cached redraws just make it
	 * visible.
	 */
	protected void refreshView(boolean bAnimation) {
		tvHeadMsg.setText(AppData.sCountMsg);
		
		TextView tvName = ((TextView) findViewById(R.id.name));
		tvName.setText(hmUserData.get("name"));
		
		// Example: age "25" with an empty city gives "25", and with a city it gives "25, "
		// followed by the city.
		String sText = hmUserData.get("age");
		if(hmUserData.get("city") != null && hmUserData.get("city").equals("") == false) {
			sText += ", " + hmUserData.get("city");
		}
		TextView tvDesc = ((TextView) findViewById(R.id.desc));
		tvDesc.setText(sText);
		
		TextView tvRadar = ((TextView) findViewById(R.id.radar));
		tvRadar.setText(hmUserData.get("radar"));
		
		// A pm_new of "0" shows the total message count on the plain icon; any other value shows
		// the unread count on the new-message icon.
		if(hmUserData.get("pm_new") != null) {
			TextView tvMsg = ((TextView) findViewById(R.id.msg_icon));
			if(hmUserData.get("pm_new").equals("0")) {
				tvMsg.setText(hmUserData.get("pm_count"));
				tvMsg.setBackgroundResource(R.drawable.ic_msg);
			} else {
				tvMsg.setText(hmUserData.get("pm_new"));
				tvMsg.setBackgroundResource(R.drawable.ic_msg_new);
			}
		}
		
		if(hmUserData.get("online") != null) {
			ImageView ivOnline = ((ImageView) findViewById(R.id.online));
			if(hmUserData.get("online").equals("0")) {
				ivOnline.setImageResource(R.drawable.ic_offline_med);
			} else {
				ivOnline.setImageResource(R.drawable.ic_online_med);
			}
		}
		
		// The arrow shows only when the status text is non-empty, matching onClick, which opens
		// the status screen only in that case.
		if(hmUserData.get("user_statustext") != null) {
			ImageView ivArrow = ((ImageView) findViewById(R.id.status_arrow));
			if(hmUserData.get("user_statustext").length() > 0) {
				ivArrow.setVisibility(View.VISIBLE);
			} else {
				ivArrow.setVisibility(View.GONE);
			}
		}
		
		if(hmUserData.get("user_status") != null) {
			TextView tvStatus = ((TextView) findViewById(R.id.status_text));
			tvStatus.setText(hmUserData.get("user_status"));
		}
		
		// A new adapter is needed because insertData replaced hmUserPic with a new list. The pager
		// then starts at page 0, so only the next arrow can apply, and only when there are at
		// least two pictures.
		mAdapter = new AdpUserImagesPager(this, hmUserPic);
        mPager.setAdapter(mAdapter);
        
        if(hmUserPic.size() < 2) {
        	ivNext.setVisibility(View.INVISIBLE);
        	ivPrev.setVisibility(View.INVISIBLE);
        } else {
        	ivNext.setVisibility(View.VISIBLE);
        	ivPrev.setVisibility(View.INVISIBLE);
        }
        
        if(bAnimation == true) {
        	Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    		// fillAfter keeps the faded-in state once the animation ends.
    		in.setFillAfter(true);
    		svScroll.startAnimation(in);
        } else {
        	svScroll.setVisibility(View.VISIBLE);
        }
        
        if(lastFootprintThumb != null && lastFootprintThumb.equals("") == false) {
        	HLoadImage.load(ivFootprint, lastFootprintThumb);
        } else {
        	ivFootprint.setImageResource(R.drawable.ic_footprint);
        }
        
        // With a description, the label is anchored to the parent's top (passing 0 removes the
        // centering rule) and the description is shown. Without one, the label is centered and the
        // description hidden.
        if(lastFootprintDesc != null && lastFootprintDesc.equals("") == false) {
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvFootprint.getLayoutParams();
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	tvFootprint.setLayoutParams(layoutParams);
        	
        	tvFootprintDesc.setText(lastFootprintDesc);
        	tvFootprintDesc.setVisibility(View.VISIBLE);
        } else {
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvFootprint.getLayoutParams();
        	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tvFootprint.setLayoutParams(layoutParams);
			
        	tvFootprintDesc.setVisibility(View.GONE);
        }
        
        // Calling equals on "1" avoids a null check while favorite has not been loaded.
        ivFav.setImageResource( ("1".equals(hmUserData.get("favorite"))) ? R.drawable.ic_fav : R.drawable.ic_fav_0 );
        
        // On one's own profile, the footprint, favorite and message rows and their dividers are
        // hidden.
        rlFootprint.setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        rlFav.setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        lMsgs.setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        
        ((LinearLayout)findViewById(R.id.divFootprint)).setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        ((LinearLayout)findViewById(R.id.divMsgs)).setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        ((LinearLayout)findViewById(R.id.divFav)).setVisibility(sUser.equals(AppData.userName) ? View.GONE : View.VISIBLE);
        
        // A detail section with no items hides its row and divider. Sections are read by index 0
        // to 3, so hmUserDetail must hold at least four.
        if(((ArrayList<HashMap<String, String>>)hmUserDetail.get(0).get("items")).size() < 1) {
        	lSearch.setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.divSearch)).setVisibility(View.GONE);
        } else {
        	lSearch.setVisibility(View.VISIBLE);
        	((LinearLayout)findViewById(R.id.divSearch)).setVisibility(View.VISIBLE);
        }
        
        if(((ArrayList<HashMap<String, String>>)hmUserDetail.get(1).get("items")).size() < 1) {
        	lSex.setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.divSex)).setVisibility(View.GONE);
        } else {
        	lSex.setVisibility(View.VISIBLE);
        	((LinearLayout)findViewById(R.id.divSex)).setVisibility(View.VISIBLE);
        }
        
        if(((ArrayList<HashMap<String, String>>)hmUserDetail.get(2).get("items")).size() < 1) {
        	lLook.setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.divLook)).setVisibility(View.GONE);
        } else {
        	lLook.setVisibility(View.VISIBLE);
        	((LinearLayout)findViewById(R.id.divLook)).setVisibility(View.VISIBLE);
        }
        
        if(((ArrayList<HashMap<String, String>>)hmUserDetail.get(3).get("items")).size() < 1) {
        	lCv.setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.divCv)).setVisibility(View.GONE);
        } else {
        	lCv.setVisibility(View.VISIBLE);
        	((LinearLayout)findViewById(R.id.divCv)).setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Sends the chosen footprint id on the same user request. The reply is the updated profile and
	 * is handled like any load, so the footprint row redraws from the new values.
	 */
	private void setFootprint(final String footprint) {
    	Log.v(LOG_TAG, "setFootprint");
    	
    	HashMap<String, String> params = new HashMap<String, String>();
        params.put("auth", AppData.authToken);
        params.put("user_name", sUser);
        params.put("footprint", footprint);
        
        String url = DownloadFile.buildUri("user", params);
        new DownloadFile().execute(url);
    }
	
	/**
	 * One request per instance: insertData parses the response into the static fields, and
	 * onPostExecute redraws or reports an error, then restores the refresh button.
	 */
	class DownloadFile extends ApiBackend {
		public DownloadFile() {
			super(ActUser.this.getApplicationContext());
		}
		
		@Override
		protected void insertData(JSONObject json) {
			try {
				// A response without "body" changes nothing, and onPostExecute then redraws from
				// the current data.
				if(json.isNull("body") == false) {
					JSONObject item = json.getJSONObject("body");
					
					// getString throws if a key is missing. The catch at the end then logs and
					// stops, leaving the fields stored before that point in place.
					hmUserData.put("name", item.getString("user_name"));
					hmUserData.put("online", item.getString("online"));
					hmUserData.put("age", item.getString("age"));
					hmUserData.put("city", item.getString("user_city"));
					hmUserData.put("radar", item.getString("distance"));
					hmUserData.put("pm_new", item.getString("pm_new"));
					hmUserData.put("pm_count", item.getString("pm_count"));
					hmUserData.put("user_status", item.getString("user_status"));
					hmUserData.put("user_statustext", item.getString("user_statustext"));
					hmUserData.put("pic_count", item.getString("pic_count"));

					hmUserData.put("favorite", item.getString("favorite"));
					
					// every response carries the full profile, so lists are rebuilt instead of appended to
					hmUserPic = new ArrayList<HashMap<String, String>>();
					JSONArray jsonArray = item.getJSONArray("pic");
					if(jsonArray.length() > 0) {
						for(int i = 0; i < jsonArray.length() ; i++) {
							JSONObject jsonItem = jsonArray.getJSONObject(i);
							
							HashMap<String, String> hmItem = new HashMap<String, String>();
							hmItem.put("thumb", jsonItem.getString("thumb"));
							hmItem.put("uri", jsonItem.getString("uri"));
							hmItem.put("desc", jsonItem.getString("desc"));
							
							hmUserPic.add(hmItem);
						}
					}
					
					hmUserDetail = new ArrayList<HashMap<String, Object>>();
					jsonArray = item.getJSONArray("detail");
					if(jsonArray.length() > 0) {
						for(int i = 0; i < jsonArray.length() ; i++) {
							JSONObject jsonItem = jsonArray.getJSONObject(i);
							
							HashMap<String, Object> hmItem = new HashMap<String, Object>();
							hmItem.put("name", jsonItem.getString("name"));
							hmItem.put("key", jsonItem.getString("key"));
							
							ArrayList<HashMap<String,String>> itemsArray = new ArrayList<HashMap<String,String>>();
							
							JSONArray jsonItemsArray = jsonItem.getJSONArray("items");
							if(jsonItemsArray.length() > 0) {
								for(int ii = 0; ii < jsonItemsArray.length() ; ii++) {
									JSONObject jsonItemsItem = jsonItemsArray.getJSONObject(ii);
									
									HashMap<String, String> hmItemsItem = new HashMap<String, String>();
									hmItemsItem.put("label", jsonItemsItem.getString("label"));
									hmItemsItem.put("value", jsonItemsItem.getString("value"));
									itemsArray.add(hmItemsItem);
								}
							}
							
							hmItem.put("items", itemsArray);
							
							hmUserDetail.add(hmItem);
						}
					}
					
					// Labels and entries are appended in the same loop, so their indices match for
					// the picker adapter.
					hmFootprints = new ArrayList<HashMap<String, String>>();
					hmFootprintsDesc = new ArrayList<String>();
					jsonArray = item.getJSONArray("footprints");
					if(jsonArray.length() > 0) {
						for(int i = 0; i < jsonArray.length() ; i++) {
							JSONObject jsonItem = jsonArray.getJSONObject(i);
							
							HashMap<String, String> hmItem = new HashMap<String, String>();
							hmFootprintsDesc.add(jsonItem.getString("desc"));
							hmItem.put("thumb", jsonItem.getString("thumb"));
							hmItem.put("id", jsonItem.getString("id"));
							hmFootprints.add(hmItem);
						}
					}
					
					// The current footprint is read last, so if it is missing everything above has
					// already been stored.
					JSONObject jsonItem = item.getJSONObject("footprint");
					lastFootprintDesc = jsonItem.getString("desc");
					lastFootprintThumb = jsonItem.getString("thumb");
				}
			} catch (Exception e) {
				Log.e("A", e.getLocalizedMessage());
			}
		}
		
		@Override
		protected void onPostExecute(final String result) {
			if( checkResponse(ActUser.this) == false ) {
				finish();
			}

			if(isError == true) {
				// A dialog shown on a finishing activity has no valid window, so the error is only
				// shown while the activity is alive. The message falls back to a generic one when
				// errormsg is null.
				if(!ActUser.this.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActUser.this);
					builder.setTitle(R.string.err_error)
					.setMessage((errormsg != null) ? errormsg : getString(R.string.err_backend_save_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				refreshView(true);
			}
			
			// Runs after both outcomes, so the refresh button always comes back.
			disableLoading();
		}
	}
	
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(final int position) {
			// With fewer than two pictures there is nowhere to page to, so both arrows stay
			// hidden.
			if(hmUserPic.size() < 2) {
				ivNext.setVisibility(View.INVISIBLE);
				ivPrev.setVisibility(View.INVISIBLE);
				return;
			}
			// Example with 3 pictures: page 0 shows only next, page 1 shows both arrows, page 2
			// shows only prev.
			if(0 == position) {
				ivNext.setVisibility(View.VISIBLE);
				ivPrev.setVisibility(View.INVISIBLE);
			} else if(hmUserPic.size()-1 == position) {
				ivNext.setVisibility(View.INVISIBLE);
				ivPrev.setVisibility(View.VISIBLE);
			} else {
				ivNext.setVisibility(View.VISIBLE);
				ivPrev.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Picker rows take their text from the label list handed to ArrayAdapter and their icon from
	 * the thumbnail at the same position in items. Both lists must therefore have equal length and
	 * order.
	 */
	public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		private ArrayList<HashMap<String, String>> items;
		
		public ArrayAdapterWithIcon(Context context, ArrayList<HashMap<String, String>> items, List<String> itemsDesc) {
			super(context, android.R.layout.activity_list_item, android.R.id.text1, itemsDesc);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			view.setBackgroundColor(Color.WHITE);
			// Sizes are given in dp and converted to pixels. At density 2.0 the 36 dp icon is 72
			// px square with 10 px margins; the int cast truncates, so density 1.5 gives 54 px and
			// 7 px.
			final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		    final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				36, dm
		    		),
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				36, dm
		    		));
		    lp.setMargins(
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		),
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		),
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		),
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		)
		    );
		    icon.setLayoutParams(lp);
		    HLoadImage.load(icon, items.get(position).get("thumb"));
		    
		    final TextView textView = (TextView) view.findViewById(android.R.id.text1);
		    // The text is given the icon's 36 dp height and its 5 dp top margin so label and icon
		    // line up, with the text centered vertically.
		    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		    		LinearLayout.LayoutParams.MATCH_PARENT,
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				36, dm
		    		));
		    lp1.setMargins(
		    		0,
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		),
		    		(int)TypedValue.applyDimension(
		    				TypedValue.COMPLEX_UNIT_DIP,
		    				5, dm
		    		),
		    		0
		    );
		    textView.setLayoutParams(lp1);
		    textView.setGravity(Gravity.CENTER_VERTICAL);
		    textView.setTextColor(Color.BLACK);
		    // The size is set in dp units, so the user's font scale does not change it.
		    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		    
			return view;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports the start here, paired with the stop report in onStop, through
		// App.gaReportActivity.
		App.gaReportActivity(this, "start");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		App.gaReportActivity(this, "stop");
	}
}
