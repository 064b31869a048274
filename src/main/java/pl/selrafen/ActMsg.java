/*
 * Shows a message thread with the user named in the "user" extra and lets the signed-in user post
 * text with an optional picture. Two ApiBackend tasks feed the screen. DownloadFile fetches the
 * thread and MsgPost uploads a multipart post, and each parses the JSON reply into new aMsgList
 * and hmUserData, hands the list to AdpMsg and ends in refreshView. The static sStatus drives this
 * flow: onCreate sets "empty", onResume then starts the first load, and the tasks set "ok" or
 * "error", which refreshView turns into the list with its profile header or into the error panel.
 * A broadcast receiver, registered in onResume and removed in onPause, reloads the thread when a
 * new message arrives.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActMsg extends Activity
	implements View.OnClickListener {
	
	private static final String LOG_TAG = "ActMsg";
	
	/**
	 * Profile of the other user for the list header, keyed "name", "online", "desc", "radar" and
	 * "pic"; each response replaces it with a new map, so it is empty until the first one is
	 * parsed.
	 */
	protected HashMap<String,String> hmUserData;
	protected ProgressDialog mProgressDialog;
	/**
	 * Messages in order, each a map with "name", "text", "time" and, when present, "pic" holding a
	 * list of thumb/uri/desc maps.
	 */
	protected ArrayList<HashMap<String, Object>> aMsgList;
	protected AdpMsg mAdapter;
	/**
	 * Name of the other party, taken from the "user" extra; sent as user_name in both the fetch
	 * and the post.
	 */
	protected String sUser;
	protected EditText etText;
	protected Button btSubmit;
	/**
	 * Static, so every ActMsg instance shares it: "empty" before loading, "load" while a first or
	 * refresh request is pending, then "ok" or "error".
	 */
	protected static String sStatus;
	protected ImageButton ibRefresh;
	protected RelativeLayout rlInfo, rlError;
	protected TextView tvHeadMsg;
	protected ListView lvList;
	protected LinearLayout llHeader;
	protected ProgressBar pb;
	private MoPubView adView;
	private Button bAddImg;
	private HSelectImage imageSelect;
	/**
	 * Path of a compressed picture waiting to be uploaded; imageIdToSend instead holds an id from
	 * PICTURE_SELF_CODE. Either one lets sendMsg go ahead with empty text, and sendMsg clears both
	 * once it hands them to MsgPost.
	 */
	private String imageToSend;
	private String imageIdToSend;
	private RelativeLayout rlForm;
	private RcvNewMsg broadcastNewMsgReceiver;
	private ImageView ivExtra;
	/**
	 * Set after the keyboard-open scroll, so later layout passes while the keyboard stays up do
	 * not move the list again.
	 */
	private boolean wasRewind;
	
	@SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);
		imageToSend = null;
		imageIdToSend = null;
		wasRewind = false;
		
		sStatus = "empty";
		// getExtras() must be non-null; starting this activity without extras fails here.
		sUser = getIntent().getExtras().getString("user");
		aMsgList = new ArrayList<HashMap<String, Object>>();
		hmUserData = new HashMap<String, String>();
		ibRefresh = (ImageButton) findViewById(R.id.refresh);
		tvHeadMsg = (TextView)findViewById(R.id.header_msg);
		tvHeadMsg.setOnClickListener(this);
		lvList = (ListView) findViewById(R.id.list);
		rlError = (RelativeLayout)findViewById(R.id.error);
		btSubmit = (Button)findViewById(R.id.submit);
		etText = (EditText)findViewById(R.id.form_text);
		rlForm = (RelativeLayout)findViewById(R.id.form);
		ivExtra = (ImageView)findViewById(R.id.ivExtra);
		
		// Inflated without a parent and used as a non-selectable list header, so its views are
		// looked up through llHeader and not findViewById.
		llHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.msg_list_header, null, false);
		rlInfo = (RelativeLayout) llHeader.findViewById(R.id.info);

		bAddImg = (Button)findViewById(R.id.bAddImg);
		bAddImg.setOnClickListener(this);
		btSubmit.setOnClickListener(this);
		ibRefresh.setOnClickListener(this);
		rlInfo.setOnClickListener(this);
		
		mAdapter = new AdpMsg(this, aMsgList, sUser);
		// addHeaderView comes before setAdapter, as older Android releases require; the header
		// shifts every message row down by one position.
		lvList.addHeaderView(llHeader, null, false);
		lvList.setAdapter(mAdapter);
		
		// When the soft keyboard opens, scroll once to the newest message
		final View activityRootView = findViewById(R.id.rlRootMsg);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
		    public void onGlobalLayout() {
		        // Root height minus this view's height; more than 100 px counts as the keyboard
		        // being up, e.g. 1920 - 1100 = 820. The scroll runs only while the text field is
		        // empty and wasRewind is false.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff > 100) { 
		        	if(etText.getText().length() == 0 && !wasRewind) {
		        		// Posted so the selection is applied after the current layout pass.
		        		lvList.post(new Runnable() {
		        		    @Override
		        		    public void run() {
		        		        lvList.setSelection(lvList.getCount() - 1);
		        		        wasRewind = true;
		        		    }
		        		});
		        	}
		        } else {
		        	// Keyboard closed: re-arm the scroll for the next time it opens.
		        	wasRewind = false;
		        }
		     }
		  });

		broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);
		// A new-message broadcast reloads the whole thread the way the refresh button does, but
		// without setting bReload.
		broadcastNewMsgReceiver.setIncomingMsgListener(new RcvNewMsg.OnIncomingMsgListener() {
			@Override
			public void onIncomingMsgListener() {
				enableLoading();
				startDownload();
			}
        });
	
		// Non-premium users get a banner set up by HMoPub. Premium users only get a reference to
		// the layout's view, which onDestroy still destroys.
		if(AppData.isPremium == false) {
			adView = HMoPub.initBanner(this, R.id.adholder);
		} else {
			adView = (MoPubView)findViewById(R.id.adholder);
		}
	}
	
	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume");
		super.onResume();
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
		tvHeadMsg.setText(AppData.sCountMsg);
		rlError.setVisibility(View.GONE);
        // Only a fresh screen ("empty") fetches here; returning from another screen just redraws
        // the data already held.
        if(sStatus.equals("empty")) {
        	sStatus = "load";
        	enableLoading();
        	startDownload();
       } else {
        	refreshView(false);
        }

        // Registered on every resume and unregistered in onPause; the two calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        
        filter.addAction(AppData.broadcastActionNewMsg);
    	registerReceiver(broadcastNewMsgReceiver, filter);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Stores whether this window has focus in the app-wide AppData.mainIsStarted flag.
		AppData.mainIsStarted = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(broadcastNewMsgReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(adView != null) { adView.destroy(); }
		super.onDestroy();
	}
	    
	@Override
    public void onClick(View v) {
		Log.v(LOG_TAG, "onClick: "+v.toString());
		// Refresh sets "load", so until the response arrives refreshView keeps drawing the header
		// from the current data.
		if (v.getId()==R.id.refresh) {
			ActMessages.bReload = true;
			sStatus = "load";
        	enableLoading();
			startDownload();
		} else if (v.getId()==R.id.info) {
			Intent i = new Intent(this, ActUser.class);
			i.putExtra("user", sUser);
			startActivity(i);
		} else if (v.getId() == R.id.header_msg) {
			// Switches ActMain's tab host to the messages tab and closes this screen.
			ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);
			finish();
		} else if(v == bAddImg) {
			// Non-premium users are shown showPremiumIntent before the picker opens; the chosen
			// picture comes back through onActivityResult.
			imageSelect = new HSelectImage(this, true);
			if(!AppData.isPremium) imageSelect.showPremiumIntent();
			imageSelect.open();
		} else if(v == btSubmit) {
			sendMsg();
		}
    }

	public void sendMsg() {
		String sText = etText.getText().toString();
		// Nothing is sent unless there is text or an attachment; an attachment with empty text
		// sends an empty pm_text.
		if(sText.length() > 0 || imageToSend != null || imageIdToSend != null) {
			ActMessages.bReload = true;
			enableLoading();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user_name", sUser));
			nameValuePairs.add(new BasicNameValuePair("pm_text", sText));
	       	
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("auth", AppData.authToken);
			// Only the auth token goes in the URL. user_name and the text travel in the multipart
			// body, unlike startDownload, which puts user_name in the query.
			String url = DownloadFile.buildUri("msg", params);
	    
			MsgPost mPost = new MsgPost();
			mPost.setPostData(nameValuePairs);
			// The attachment values move into MsgPost's own fields and are cleared here at once,
			// so a later send does not repeat them.
			if(imageToSend != null) { mPost.setImagePath(imageToSend); imageToSend = null; }
			if(imageIdToSend != null) { mPost.setImageId(imageIdToSend); imageIdToSend = null; }
			mPost.execute(url);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
			// Submit stays unclickable until MsgPost.onPostExecute turns it back on, which blocks
			// a second send while the upload runs.
			btSubmit.setClickable(false);
		}
	}
	
	private void startDownload() {
		Log.v(LOG_TAG, "startDownload");
		// When offline, the refresh button simply reappears and sStatus is left as it was, so a
		// first load stays "load".
		if(!Helper.isOnline(this)) {
			disableLoading();
		} else {
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("auth", AppData.authToken);
			params.put("user_name", sUser);
			String url = DownloadFile.buildUri("msg", params);
    	
			new DownloadFile().execute(url);
		}
	}
	
	/**
	 * Draws the screen from sStatus. "empty" only shows the list and "error" shows the error
	 * panel. Any other value fills the header from hmUserData, redraws the list and scrolls to the
	 * last message. bAnimation fades the list in instead of just making it visible, and the form
	 * background is updated in every case to show whether an attachment is pending.
	 */
	protected void refreshView(boolean bAnimation) {
		Log.v(LOG_TAG, "refreshView");
		
		tvHeadMsg.setText(AppData.sCountMsg);
		
		if(sStatus.equals("empty")) {
			lvList.setVisibility(View.VISIBLE);
			rlError.setVisibility(View.GONE);
		} else  if(sStatus.equals("error")) {
			lvList.setVisibility(View.GONE);
			rlError.setVisibility(View.VISIBLE);
			disableLoading();
		} else {
			TextView tvName = (TextView)llHeader.findViewById(R.id.name);
			tvName.setText(hmUserData.get("name"));
			TextView tvDesc = (TextView)llHeader.findViewById(R.id.desc);
			tvDesc.setText(hmUserData.get("desc"));
			TextView tvRadar = (TextView)llHeader.findViewById(R.id.radar);
			tvRadar.setText(hmUserData.get("radar"));
			
			// An online value of "0" means offline and any other value counts as online; the null
			// check covers a map that has no data yet.
			if(hmUserData.get("online") != null) {
				ImageView ivOnline = (ImageView)llHeader.findViewById(R.id.online);
				if (hmUserData.get("online").equals("0")) {
					ivOnline.setImageResource(R.drawable.ic_offline_med);
				} else {
					ivOnline.setImageResource(R.drawable.ic_online_med);
				}
			}
			
			String url = hmUserData.get("pic");
			if(url != null && url.length() > 0) {
				ImageView ivImage = (ImageView)llHeader.findViewById(R.id.image);
				HLoadImage.load(ivImage, url);
			}
			
			mAdapter.notifyDataSetChanged();
	    	lvList.invalidate();
	    	if(aMsgList.size() > 0) {
	    		// The header row comes first, so the last message is at aMsgList.size().
	    		lvList.setSelection(aMsgList.size());
	    	}
		    	
	    	// setFillAfter keeps the list at the animation's end state, fully shown.
	    	if(bAnimation) {
	    		Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    		in.setFillAfter(true);
	    		lvList.startAnimation(in);
	    	} else {
	    		lvList.setVisibility(View.VISIBLE);
	    	}
		}
		
		rlForm.setBackgroundResource((imageToSend == null && imageIdToSend == null) ? R.drawable.bg_form_msg : R.drawable.bg_form_msg_att);
	}
	
	/**
	 * The refresh button's visibility serves as the loading indicator: hidden while a request runs
	 * and shown again when it ends.
	 */
	public void enableLoading() {
		ibRefresh.setVisibility(View.INVISIBLE);
	}
	
	public void disableLoading() {
		ibRefresh.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Upload progress runs from 0 to 100. This is the only place pb is assigned, so MsgPost relies
	 * on onPreExecute having called it first.
	 */
	public void showPb() {
		pb = (ProgressBar) findViewById(R.id.pb);
		pb.setProgress(0);
		pb.setMax(100);        
		pb.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
		super.onStop();
		App.gaReportActivity(this, "stop");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// imageSelect is set only by the attach button, so results that arrive without it are
		// ignored, as are cancelled picks.
		if(resultCode==Activity.RESULT_OK && imageSelect != null) {
			// PICTURE_SELF_CODE returns an image id, sent as "imageid", instead of a file to
			// upload.
			if(requestCode == HSelectImage.PICTURE_SELF_CODE) {
				imageIdToSend = data.getStringExtra("id");
				rlForm.setBackgroundResource(R.drawable.bg_form_msg_att);
			} else {
				Uri resultUri = imageSelect.result(requestCode, resultCode, data);
				if(resultUri != null) {
					// A null path means the picture could not be compressed; the user is asked to
					// pick a different one and nothing is attached.
					imageToSend = imageSelect.compressedFilePath(resultUri);
					if(imageToSend != null) {	            	
						rlForm.setBackgroundResource(R.drawable.bg_form_msg_att);
					} else {
						HCommon.alert(this, getResources().getString(R.string.head_select_different_pic), getResources().getString(R.string.err_pic_select));
					}
				}
			}
			
			// Either kind of attachment triggers the toast, including one still pending from an
			// earlier pick.
			if(imageIdToSend != null || imageToSend != null) {
				Toast.makeText(this, getResources().getString(R.string.toast_pic_attached), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Uploads one message as multipart form data while updating a progress bar, then parses the
	 * reply, which carries the thread, into the activity's list and header map. Its image fields
	 * shadow the activity's fields of the same names, so sendMsg can clear those while the upload
	 * goes on.
	 */
	class MsgPost extends ApiBackend {
		protected List<NameValuePair> postData;
		protected String imageToSend = null;
		protected String imageIdToSend = null;
		/**
		 * Byte length of the whole multipart body. It is set before the request runs, so
		 * transferred divides by the real size.
		 */
		public long totalSize;
		
		public MsgPost() {
			super(getApplicationContext());
		}
		
		public void setImagePath(String path) {
			imageToSend = path;
		}
		
		public void setImageId(String id) {
			imageIdToSend = id;
		}
		
		@Override
		protected void onPreExecute() {
			showPb();
		}
		
		@Override
		protected String request(String url) {
			// A new client for each request; the finally block shuts down its connection manager
			// whether the POST succeeds or fails.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
	    	       
			try {
				Log.v(LOG_TAG, "imageToSend: "+ (imageToSend != null ? imageToSend : "NULL"));
				
				HCustomMultipartEntity multipartContent = new HCustomMultipartEntity(new HCustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Percentage of bytes sent, e.g. 50,000 of 200,000 gives 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
	            });

				// Each form pair becomes a UTF-8 text part, here user_name and pm_text.
				if(postData != null) {
					for(NameValuePair e : postData) {
						multipartContent.addPart(e.getName(), new StringBody(e.getValue(), Charset.forName("UTF-8")));
					}
				}
	               
	            // An image id and an image file can both be set, and then both parts are sent.
	            if(imageIdToSend != null) {
	            	multipartContent.addPart("imageid", new StringBody(imageIdToSend, Charset.forName("UTF-8")));
	            }
	            if(imageToSend != null) {
	           		multipartContent.addPart("image", new FileBody(new File(imageToSend)));
	            }
	            // Measured after all parts are added; read any earlier, it would miss the parts
	            // added later and the percentage would be wrong.
	            totalSize = multipartContent.getContentLength();			
	            Log.v(LOG_TAG, "POST totalSize: " + totalSize);
	            
	            httppost.setEntity(multipartContent);
	            
	            ResponseHandler<String> responseHandler = new BasicResponseHandler();
	            String response = httpclient.execute(httppost, responseHandler);

	            return response.toString();
			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			// Reached only after a caught ClientProtocolException or IOException, such as
			// BasicResponseHandler's exception for a status of 300 or above; the caller then gets
			// null.
			return null;
		}
	    
		/**
		 * Sets the bar directly with the percentage passed in by the upload's progress listener.
		 */
		protected void publishProgress(int i) {
	    	pb.setProgress(i);
		}
	    
	    public void setPostData(List<NameValuePair> post) {
	    	postData = post;
	    }

        @Override
            protected void insertData(JSONObject json) {
  	      try {
  	            // These are new objects, so the adapter, built with the old list, gets setData in
  	            // onPostExecute, on the UI thread. refreshView then calls notifyDataSetChanged.
  	            aMsgList = new ArrayList<HashMap<String, Object>>();
  	            hmUserData = new HashMap<String, String>();

    	        // Without a "body", the new list and map stay empty and sStatus is left unchanged.
    	        // Any key missing inside a body makes getString throw, which sets isError.
    	        if(!json.isNull("body")) {
                JSONObject jsonBody = json.getJSONObject("body");
                hmUserData.put("name", jsonBody.getString("user_name"));
                hmUserData.put("online", jsonBody.getString("online"));
                hmUserData.put("desc", jsonBody.getString("desc"));
                hmUserData.put("radar", jsonBody.getString("distance"));
                hmUserData.put("pic", jsonBody.getString("pic"));
                
                if(!jsonBody.isNull("list")) {
                    JSONArray jsonList = jsonBody.getJSONArray("list");
                    for(int i=0; i<jsonList.length(); i++) {
                        JSONObject jsonItem = jsonList.getJSONObject(i);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("name", jsonItem.getString("user_name"));
                        map.put("text", jsonItem.getString("txt"));
                        map.put("time", jsonItem.getString("time"));
                        
                        // An absent or null "pic" leaves the key out of the map, so code that
                        // reads a message must allow for no "pic" entry.
                        if(!jsonItem.isNull("pic")) {
                            JSONArray pics = jsonItem.getJSONArray("pic");
                            if(pics != null) {
                                List<HashMap<String, String>> piclist = new ArrayList<HashMap<String, String>>();
                                for(int j = 0; j < pics.length(); j++) {
                                    HashMap<String, String> pic = new HashMap<String, String>();
                                    JSONObject picItem = pics.getJSONObject(j);
                                    pic.put("thumb", picItem.getString("thumb"));
                                    pic.put("uri", picItem.getString("uri"));
                                    pic.put("desc", picItem.getString("desc"));
                                    piclist.add(pic);
                                }
                                map.put("pic", piclist);
                            }
                        }
                       
                        aMsgList.add(map);
                    }
                }
                    sStatus = "ok";
                }
            } catch (Exception e) {
                Log.e("A", e.getLocalizedMessage());
                isError = true;
            }
        }

        @Override
        protected void onPostExecute(String sContent) {
            // The adapter gets the new list only on success; after an error it keeps showing the
            // previous messages.
            if (!isError) mAdapter.setData(aMsgList);
            pb.setVisibility(View.GONE);

            // A failed checkResponse finishes the activity, but the rest of this method still
            // runs.
            if(!checkResponse(ActMsg.this)) {
            	finish();
            }
            
            disableLoading();
            btSubmit.setClickable(true);
                    
            // The dialog is skipped once the activity is finishing, because it would have no
            // window to attach to.
            if(isError) {
            	Log.v(LOG_TAG, "ERROR");
                
                if(!isFinishing()) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(ActMsg.this);
                	builder
                		.setTitle(R.string.err_error)
                		.setMessage(errormsg != null ? errormsg : getString(R.string.err_backend_save_msg))
                		.setCancelable(false)
                		.setPositiveButton("OK",
                				new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface dialog,int id) {
                						dialog.dismiss();
                					}
                				});
                	AlertDialog alert = builder.create();
                	alert.show();
                }
            } else {
            	// The text is cleared only on success, so a failed message stays in the field to
            	// be sent again.
            	etText.setText("");
            	sStatus = "ok";
            	refreshView(false);
            	disableLoading();
            }
        }
        
        @Override
        protected void onCancelled() {
      	  // Hides the bar when the task is cancelled, as onPostExecute does when the task
      	  // completes.
      	  pb.setVisibility(View.GONE);
      	  super.onCancelled();
        }
	}
	   
	/**
	 * Fetches the thread and parses it the same way as MsgPost.insertData. On completion it sets
	 * sStatus and always ends with refreshView, which shows the error panel for "error".
	 */
	class DownloadFile extends ApiBackend {
		public DownloadFile() {
			super(getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	   
		@Override
		protected void insertData(JSONObject json) {
			try {
				aMsgList = new ArrayList<HashMap<String, Object>>();
				hmUserData = new HashMap<String, String>();

				if(!json.isNull("body")) {
					JSONObject jsonBody = json.getJSONObject("body");
					hmUserData.put("name", jsonBody.getString("user_name"));
					hmUserData.put("online", jsonBody.getString("online"));
					hmUserData.put("desc", jsonBody.getString("desc"));
					hmUserData.put("radar", jsonBody.getString("distance"));
					hmUserData.put("pic", jsonBody.getString("pic"));
					
					if(!jsonBody.isNull("list")) {
						JSONArray jsonList = jsonBody.getJSONArray("list");
						for(int i=0; i<jsonList.length(); i++) {
							JSONObject jsonItem = jsonList.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", jsonItem.getString("user_name"));
							map.put("text", jsonItem.getString("txt"));
							map.put("time", jsonItem.getString("time"));
							if(!jsonItem.isNull("pic")) {
								JSONArray pics = jsonItem.getJSONArray("pic");
								if(pics != null) {
									List<HashMap<String, String>> piclist = new ArrayList<HashMap<String, String>>();
									for(int j=0;j<pics.length();j++) {
										HashMap<String, String> pic = new HashMap<String, String>();
										JSONObject picItem = pics.getJSONObject(j);
										pic.put("thumb", picItem.getString("thumb"));
										pic.put("uri", picItem.getString("uri"));
										pic.put("desc", picItem.getString("desc"));
										piclist.add(pic);
									}
									map.put("pic", piclist);
								}
							}
							aMsgList.add(map);
						}
					}
					// Only a present "body" sets "ok" here; onPostExecute then sets the final
					// status either way.
					sStatus = "ok";
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception");
				e.printStackTrace();
				isError = true;
			}
		}

		@Override
		protected void onPostExecute(String sContent) {
			if (!isError) mAdapter.setData(aMsgList);
			// A failed checkResponse and a parse error both end in "error"; after a failed check
			// the activity is also finishing.
			if (!checkResponse(ActMsg.this)) {
				finish();
				sStatus = "error";
			} else if(isError) {
				sStatus = "error";
				if(!isFinishing()) {
					HCommon.alert(ActMsg.this, getString(R.string.err_error), errormsg != null ? errormsg : getString(R.string.err_server));
				}
			} else {
				sStatus = "ok";
			}
                    
			refreshView(false);
			disableLoading();
		}
	}
}
