/*
 * Shows the signed-in user's name, age, city and thumbnail, and lets them pick one of five status
 * options plus free text, which are then posted to the backend "status" endpoint. onCreate wires
 * the views and starts ChangeRB, which decodes and scales the five radio-button images off the UI
 * thread and then reveals the scroll view. onResume refills every field from the static maps
 * ActProfile.hmUserData and ActProfile.hmUserPic. onClick shows a spinner, turns the checked radio
 * into an index 0–4 and hands the form to DownloadFile. Its onPostExecute dismisses the spinner,
 * then either shows an alert or sets ActProfile.bReload and closes the screen.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;
import net.zalsarix.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActProfileStatus extends Activity implements View.OnClickListener {
	/**
	 * Created in onClick and dismissed in DownloadFile.onPostExecute, so a request must only be
	 * started after this dialog exists.
	 */
	protected ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	protected HashMap<String, Object> hmItem;
	protected RadioGroup rgStatus;
	protected EditText etStatusText;
	protected Button btSubmit;
	/**
	 * Holds the label of the chosen option, but only the numeric index is put into the POST data.
	 */
	protected String sStatus;
	protected TextView tvHeadMsg;
	private MoPubView adView;
	private ImageView ivExtra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_status);
		
		btSubmit = (Button) findViewById(R.id.submit);
		btSubmit.setOnClickListener(this);
		
		etStatusText = (EditText) findViewById(R.id.status_text);
		
		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		// The header stays hidden even though onResume keeps setting its text.
		tvHeadMsg.setVisibility(View.GONE);
		
		ivExtra = (ImageView) findViewById(R.id.ivExtra);

		rgStatus = (RadioGroup) findViewById(R.id.status_radio);

		
		// Custom color gfx for radiobuttons
		// -----------------
        new ChangeRB().execute();

        
        // Ads
        // -----------------
		if(!AppData.isPremium) {
	        // Premium users get no initialized banner, but the holder view is still kept in
	        // adView, so onDestroy always has something non-null to destroy.
	        adView = HMoPub.initBanner(this, R.id.adholder);
		} else {
			adView = (MoPubView) findViewById(R.id.adholder);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This is checked again on each resume, so it follows AppData.isPremium as it stands at
		// that moment.
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

		tvHeadMsg.setText(AppData.sCountMsg);
		
		
        // -----------------------------------------------
        // profil
        // -----------------------------------------------
        TextView tvName = (TextView) findViewById(R.id.name);
        tvName.setText(ActProfile.hmUserData.get("name"));
        TextView tvDesc = (TextView) findViewById(R.id.desc);
        tvDesc.setText(ActProfile.hmUserData.get("age") + ", " + ActProfile.hmUserData.get("city"));
        // Takes the first picture's "thumb" entry, so hmUserPic needs at least one element and a
        // non-null value; an empty string skips loading and leaves the layout's default image.
        String url = ActProfile.hmUserPic.get(0).get("thumb");
        ImageView ivImage = (ImageView) findViewById(R.id.image);
        if(url.length()>0)
       		HLoadImage.load(ivImage, url);

        // status
        etStatusText.setText(ActProfile.hmUserData.get("user_statustext"));
        
        // ustaw zaznaczenie radio
        RadioButton rbChecked;
        // The stored status is matched against the same localized labels used for display; any
        // value that matches none of the four, including the dont_know label, selects the fifth
        // radio.
        String usStatus = ActProfile.hmUserData.get("user_status");
    	if(usStatus.equals(getString(R.string.option_meeting)))
    		rbChecked = (RadioButton) findViewById(R.id.status_radio_0);
    	else if(usStatus.equals(getString(R.string.option_sex)))
    		rbChecked = (RadioButton) findViewById(R.id.status_radio_1);
    	else if(usStatus.equals(getString(R.string.option_talk)))
    		rbChecked = (RadioButton) findViewById(R.id.status_radio_2);
    	else if(usStatus.equals(getString(R.string.option_relationship)))
    		rbChecked = (RadioButton) findViewById(R.id.status_radio_3);
    	else
    		rbChecked = (RadioButton) findViewById(R.id.status_radio_4);	//dont_know
    	rbChecked.setChecked(true);
        
	}

	@Override
	protected void onDestroy() {
    	// The ad view is released before the activity's own teardown.
    	if(adView!=null) adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Replaces the request step of ApiBackend with a form-encoded POST, so the auth token travels
	 * in the URL and the status fields travel in the body.
	 */
	class DownloadFile extends ApiBackend {

		private static final String LOG_TAG = "ActProfileStatus / DownloadFile";
		
		/**
		 * When this is null, the POST is sent with no body.
		 */
		protected List<NameValuePair> postData;
		
        public DownloadFile() {
        	super(getApplicationContext());
        }
        
        /**
         * Returns the response body, or null after logging a protocol or I/O failure. The finally
         * block shuts down the client's connections on every path, including a successful return.
         */
        @Override
		protected String request(String url) {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            // Execute HTTP Post Request
            try
            {
                if(postData != null)
                    httppost.setEntity(new UrlEncodedFormEntity(postData,"UTF-8"));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as text and throws HttpResponseException,
                // a ClientProtocolException, for status codes of 300 and above, so those responses
                // also end up returning null.
                String response = httpclient.execute(httppost, responseHandler);
                
                return response.toString();
            }
            catch (ClientProtocolException e){
            	Log.e(LOG_TAG, e.getLocalizedMessage());
            }
            catch (IOException e){
            	Log.e(LOG_TAG, e.getLocalizedMessage());
            } 
            finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
		}

		public void setPostData(List<NameValuePair> post) {
			this.postData = post;
		}

		@Override
		protected void insertData(JSONObject json) {
			try {
				Log.v(LOG_TAG, "insertData "+json);		
			} catch(Exception e) {
				Log.e("A", e.getLocalizedMessage());
			}
		}
	    
	      @Override
	      protected void onPostExecute(String file_url) {

	    	// finish() only schedules the close, so the dismiss and the error or success branch
	    	// below still run.
	    	if(!checkResponse(ActProfileStatus.this)) {
		    	ActProfileStatus.this.finish();
	    	}

	        mProgressDialog.dismiss();
			if(isError) {
				Log.v(LOG_TAG, "ERROR");
		        AlertDialog.Builder builder = new AlertDialog.Builder(ActProfileStatus.this);
		        builder.setTitle(R.string.err_error)
		               .setMessage(R.string.err_backend_save_msg)
		               .setCancelable(false)
		               .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        AlertDialog alert = builder.create();
				alert.show();
			} else {
	    		// Marks the profile data as stale for ActProfile before leaving, and leaves only
	    		// when there was no error.
	    		ActProfile.bReload = true;
	        	ActProfileStatus.this.finish();
			}
	    }
	}

	@Override
	public void onClick(View v) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.saveing));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling only hides the spinner; the request keeps running, and its result is still
		// handled.
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		
		int iChecked = rgStatus.getCheckedRadioButtonId();
		// Example: if status_radio_2 is checked, this sends 2 with the talk label; with nothing
		// checked the id is -1, which falls to default and sends 0 (meeting).
		switch(iChecked) {
		case R.id.status_radio_0: iChecked = 0; sStatus = getString(R.string.option_meeting); break;
		case R.id.status_radio_1: iChecked = 1; sStatus = getString(R.string.option_sex); break;
		case R.id.status_radio_2: iChecked = 2; sStatus = getString(R.string.option_talk); break;
		case R.id.status_radio_3: iChecked = 3; sStatus = getString(R.string.option_relationship); break;
		case R.id.status_radio_4: iChecked = 4; sStatus = getString(R.string.option_dont_know); break;
		default: iChecked = 0; sStatus = getString(R.string.option_meeting);
		}
		
		String sText = etStatusText.getText().toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user_status", Integer.toString(iChecked)));
		nameValuePairs.add(new BasicNameValuePair("user_statustext", sText));

		
    	// wyslij na serwer
		HashMap<String, String> params = new HashMap<String, String>();
		// The auth token goes into the query string through buildUri, while the form pairs go into
		// the request body.
		params.put("auth", AppData.authToken);
        final String url = DownloadFile.buildUri("status", params);
        DownloadFile df = new DownloadFile();
        df.setPostData(nameValuePairs);
        // The post data must be set before execute, because request reads postData on the
        // background thread.
        df.execute(url);		
	}	
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Reports activity start and stop to App for tracking.
	  App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  App.gaReportActivity(this, "stop");
	}
	
	
	// -------------- 
	// change RadioBox icons color
	// --------------
	private class ChangeRB extends AsyncTask<Void, Void, Void> {

 		/**
 		 * These are filled in doInBackground and read in onPostExecute; AsyncTask makes the writes
 		 * visible on the UI thread.
 		 */
 		private Drawable d1, d2, d3, d4, d5;

		@Override
		protected Void doInBackground(Void... unused) {
			
	        // All five icons are scaled to the same 90×50 dp size.
	        d1 = setScaledBg(R.drawable.bt_status1,  90, 50);
	        d2 = setScaledBg(R.drawable.bt_status2,  90, 50);
	        d3 = setScaledBg(R.drawable.bt_status3,  90, 50);
	        d4 = setScaledBg(R.drawable.bt_status4,  90, 50);
	        d5 = setScaledBg(R.drawable.bt_status5, 90, 50);
		
 			return null;
        }
	      

	    /**
	     * Swaps in the scaled icons, then makes the scroll view visible, so the form only appears
	     * once the icons are ready.
	     */
	    @Override
	    protected void onPostExecute(Void file_url) {
	    	((RadioButton) findViewById(R.id.status_radio_0)).setButtonDrawable(d1);
	    	((RadioButton) findViewById(R.id.status_radio_1)).setButtonDrawable(d2);
	    	((RadioButton) findViewById(R.id.status_radio_2)).setButtonDrawable(d3);
	    	((RadioButton) findViewById(R.id.status_radio_3)).setButtonDrawable(d4);
	    	((RadioButton) findViewById(R.id.status_radio_4)).setButtonDrawable(d5);

			((ScrollView) findViewById(R.id.scrollview)).setVisibility(View.VISIBLE);
	    }
	    
	    /**
	     * Converts dp to pixels with the current display density and truncates the result; at a
	     * density of 2.0, 90×50 dp becomes 180×100 px. The filter flag gives smoothed scaling.
	     */
	    private Drawable setScaledBg(int drawable, int w_dp, int h_dp) {
	        Bitmap b = BitmapFactory.decodeResource(getResources(), drawable);
	        b = Bitmap.createScaledBitmap(b, 
		        			(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w_dp, getResources().getDisplayMetrics()), 
		        			(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h_dp, getResources().getDisplayMetrics()), 
		        			true);
	        return new BitmapDrawable(getResources(), b);
	    }
	
	}	
}
