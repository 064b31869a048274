/*
 * Shows the user's own pictures in a grid and lets them add, delete or choose a profile picture,
 * each change going to the "editPics" backend call through an EditPicsBackend task. onResume
 * starts the first load, whose response insertData turns into picsData, with an "add" cell at
 * index 0 ahead of the pictures; onPostExecute then refreshes the grid or shows an error. Tapping
 * the add cell opens an image picker, and onActivityResult sends the compressed file as a
 * multipart POST. isWorking is shared between the task and the click handler so taps are refused
 * while a request runs.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class ActEditPics extends Activity implements AdapterView.OnItemClickListener {
	
    private static final String LOG_TAG = "ActEditPics";
	/**
	 * Set true in onPreExecute and false again in onPostExecute or onCancelled; onItemClick
	 * ignores taps while it is true.
	 */
	protected boolean isWorking = false;
	/**
	 * Grid position of the "add" cell; insertData sets it to 0, which is also the int default
	 * before any data arrives.
	 */
	private int addPosition;
	private GridView gvPics;
	/**
	 * Stays null until insertData parses a response; onResume uses null to decide whether to load.
	 */
	private ArrayList<HashMap<String, String>> picsData = null;
	private AdpEditPicsGrid adapter;
	private ImageButton bRefresh;
	private ProgressBar pb;
	private TextView tvUserName;
	private ImageView ivExtra;
	/**
	 * Toast text from the last response, shown once by refreshView and then reset to "".
	 */
	private String sToast;
	private HSelectImage imageSelect;
	/**
	 * Path of the compressed picture picked in onActivityResult, cleared once it is handed to a
	 * task.
	 */
	private String imageToSend = null;
	
	/**
	 * Shared with the dialog listener: when false only "delete" is offered, at index 0, and
	 * dialogIndexProfil must not be read.
	 */
	private boolean dialogCanProfil = true;
	private int dialogIndexProfil;
	private int dialogIndexDelete;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pics);
        
        TextView tvHeadMsg = (TextView) findViewById(R.id.header_msg);
        tvHeadMsg.setVisibility(View.GONE);
        
        ivExtra = (ImageView) findViewById(R.id.ivExtra);

        bRefresh = (ImageButton) findViewById(R.id.refresh);
        bRefresh.setVisibility(View.GONE);

        pb = (ProgressBar) findViewById(R.id.loading);
        
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvUserName.setText(AppData.userName == null ? "" : AppData.userName);

        gvPics = (GridView) findViewById(R.id.gvPics);    
        // Starts with no data; onResume and insertData supply the list later.
        adapter = new AdpEditPicsGrid(this, null);
    }
    
	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "onResume");
		super.onResume();
		
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

		// Loads only when nothing is loaded yet, so returning to the activity keeps the current
		// list. The request is asynchronous, so on the first resume setData below still receives
		// null.
		if (picsData == null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			String url = ApiBackend.buildUri("editPics", params);
			new EditPicsBackend().execute(url);
		}
		
		adapter.setData(picsData);
		gvPics.setAdapter(adapter);
		
		gvPics.setOnItemClickListener(this);
		
		adapter.notifyDataSetChanged();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// A request is still running, so the tap only shows a toast.
    	if (isWorking) {
    		Toast.makeText(this, getString(R.string.saveing), Toast.LENGTH_SHORT).show();
    		return;
    	}
		if (position == addPosition) {
			// Neues Foto
			imageSelect = new HSelectImage(ActEditPics.this, false);
			imageSelect.open();
		} else if (picsData != null) {
			// Vorhanges Bild auswahl
			final HashMap<String, String> data = picsData.get(position);
			if (data != null) {
				// Profilbild nicht änedern
				String items[];
				// Only a checked picture that is not already the profile picture can become the
				// profile picture. Example: checked "1", profil "0" gives [set as profile, delete]
				// with indexes 0 and 1; checked "0" gives [delete] at index 0.
				if (data.get("checked").equals("1") && ! data.get("profil").equals("1")) {
					dialogCanProfil = true;
					items = new String[]{getString(R.string.btn_set_as_profile), getString(R.string.btn_delete)};
					dialogIndexProfil = 0;
					dialogIndexDelete = 1;
				} else {
					dialogCanProfil = false;
					items = new String[]{getString(R.string.btn_delete)};
					dialogIndexDelete = 0;
				}
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.head_pic))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Testing dialogCanProfil first keeps which == 0 from being taken as
						// "profile" when delete alone sits at index 0.
						if (dialogCanProfil && which == dialogIndexProfil) {
							// Profilbild
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("auth", AppData.authToken);
							// The response is parsed by insertData, which rebuilds the whole list.
							params.put("profil", data.get("id"));
							String url = ApiBackend.buildUri("editPics", params);
							new EditPicsBackend().execute(url);
						} else if (which == dialogIndexDelete) {
							// Löschen
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("auth", AppData.authToken);
							params.put("delete", data.get("id"));
							String url = ApiBackend.buildUri("editPics", params);
							new EditPicsBackend().execute(url);
						}
					}
				})
				.show();
				// Shown together with the dialog, so an unchecked picture can still be deleted.
				if (! data.get("checked").equals("1")) {
					// Noch unbestätigt
					Toast.makeText(this, getString(R.string.label_waiting_for_moderate), Toast.LENGTH_SHORT).show();
				}
			}
		}
    }
    
    protected void refreshView() {
    	Log.v(LOG_TAG, "refreshView");
		//pictures
		if (picsData != null) {
			// One is subtracted for the "add" entry; three pictures give a list of four and the
			// label "(3)".
			tvUserName.setText(getString(R.string.head_pics) + " (" + (picsData.size() - 1) + ")");
			adapter.notifyDataSetChanged();
			// Clearing the text keeps a later refresh from showing the same toast again.
			if (sToast != null && !sToast.equals("")) {
				Toast.makeText(this, sToast, Toast.LENGTH_SHORT).show();
				sToast = "";
			}
		}
    }
	class EditPicsBackend extends ApiBackend {
		/**
		 * Only set through setPostData; when it and imageToSend are both null, the inherited
		 * request is used.
		 */
		protected List<NameValuePair> postData;
		
		/**
		 * Hides the activity field of the same name; only setImagePath fills it.
		 */
		protected String imageToSend = null;
		/**
		 * Measured once the image part is added, and used as the denominator for upload percent.
		 */
		public long totalSize;
		
		public EditPicsBackend() {
			super(ActEditPics.this.getApplicationContext());
		}

		public void setImagePath(String ImagePath) {
			imageToSend = ImagePath;
		}
		@Override
		protected void onPreExecute() {
			isWorking = true;
			pb.setVisibility(View.VISIBLE);
			tvUserName.setVisibility(View.GONE);
		}

		@Override
		protected String request(String uri) {
			// No form fields and no file means the plain inherited request; anything else builds a
			// multipart POST.
			if (imageToSend == null && postData == null) {
				// normales GET
	    		Log.v(LOG_TAG, "super.request (GET)");
				return super.request(uri);
			} else {
				// POST für Bildupload oder normales POST
	    		Log.v(LOG_TAG, "request (POST)");
				// A new client for each call; the finally block shuts its connection manager down.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri);
		        try {
		            Log.v(LOG_TAG, "imageToSend: " + (imageToSend != null ? imageToSend : "NULL"));
		            HCustomMultipartEntity multipartContent = new HCustomMultipartEntity(new HCustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Percent sent is bytes written over total size, e.g. 250000 of
							// 1000000 gives 25. The int argument matches the overload below
							// exactly.
							publishProgress((int) (((float) num / totalSize) * 100));
						}
					});

		            // Every form field becomes a UTF-8 text part.
		            if (postData != null) {
			            for (NameValuePair data : postData) {
				            multipartContent.addPart(data.getName(), new StringBody(data.getValue(), Charset.forName("UTF-8")));
			            }
		            }
		            if (imageToSend != null) {
			            // The picture is sent as a file part named "image".
			            multipartContent.addPart("image", new FileBody(new File(imageToSend)));
			            totalSize = multipartContent.getContentLength();
			            Log.v(LOG_TAG, "POST totalSize: " + totalSize);
		            }
		 
		            httppost.setEntity(multipartContent);
		 
		            ResponseHandler<String> responseHandler = new BasicResponseHandler();
		 
		            // try to read the response from the web server into responseText
		            String responseText = httpclient.execute(httppost, responseHandler);
		            return responseText.toString();
		 
		        } catch (ClientProtocolException e) {
		            Log.e(LOG_TAG, e.getLocalizedMessage());
		        } catch (IOException e) {
		            Log.e(LOG_TAG, e.getLocalizedMessage());
		        } finally {
		            httpclient.getConnectionManager().shutdown();
		        }
			}
			// Reached only after an exception, so a failed POST yields null.
			return null;
		}
		
		/**
		 * Overload taking an int, chosen by the transfer callback above over the variadic
		 * AsyncTask method.
		 */
		protected void publishProgress(int i) {
			
		}
		public void setPostData(List<NameValuePair> post) {
			postData = post;
		}
		@Override
	    protected void insertData(JSONObject json) {
			Log.v(LOG_TAG, "insertData");
	        try {
	        	// A response without a body leaves picsData unchanged.
	        	if (! json.isNull("body")) {
		            JSONObject jBody = json.getJSONObject("body");
		        	// toast
		        	sToast = jBody.isNull("toast") ? "" : jBody.getString("toast");
		            
		            // pictures
			        picsData = new ArrayList<HashMap<String, String>>();
			        HashMap<String, String> hmTemp;
			        // add leeres Feld zum Hinzufügen
			        hmTemp = new HashMap<String, String>();
			        hmTemp.put("type", "add");
			        // The empty "add" cell always goes first and addPosition is set to match it.
			        addPosition = 0;
			        picsData.add(hmTemp);
			        // getJSONArray and getString throw when a key is missing, so the catch below
			        // marks the whole response as an error.
			        JSONArray aPics = jBody.getJSONArray("pics");
			        if (aPics.length() > 0) {
			        	for (int i = 0; i < aPics.length(); i++) {
			        		hmTemp = new HashMap<String, String>();
				        	JSONObject oPics = aPics.getJSONObject(i);
				        	hmTemp.put("id",     oPics.getString("id"));
				        	hmTemp.put("checked",oPics.getString("checked"));
				        	hmTemp.put("profil", oPics.getString("profil"));
				        	hmTemp.put("thumb",  oPics.getString("thumb"));
				        	hmTemp.put("uri",    oPics.getString("uri"));
				        	hmTemp.put("desc",   oPics.getString("desc"));

				        	// Marks real pictures apart from the "add" cell.
				        	hmTemp.put("type", "pic");
					        picsData.add(hmTemp);
			        	}
			        }
		            adapter.setData(picsData);
	        	}
	        } catch (Exception e) {
        		Log.e(LOG_TAG, "JSON Exception");
	            e.printStackTrace();
	            isError = true;
	        }
	    }
	
		@Override
		protected void onPostExecute(String result) {
			Log.v(LOG_TAG, "onPostExecute");
			pb.setVisibility(View.GONE);
			tvUserName.setVisibility(View.VISIBLE);
		    if (isError) {
		    	// Uses the backend's own message when there is one, otherwise a generic two-line
		    	// message.
		    	HCommon.alert(ActEditPics.this, getString(R.string.err_error), errormsg == null ? getString(R.string.err_edit) + "\n" + getString(R.string.err_receive_data) : errormsg);
	        } else {
	        	refreshView();
	        }
			isWorking = false;
		}
		@Override
		protected void onCancelled() {
			// Clears the busy state on cancellation as well, so the grid accepts taps again.
			isWorking = false;
			pb.setVisibility(View.GONE);
			tvUserName.setVisibility(View.VISIBLE);
			super.onCancelled();
		}
		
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
		// Only a successful result from a picker opened by this activity is handled.
		if (resultCode == RESULT_OK && imageSelect != null) {
			Uri selectedImage = imageSelect.result(requestCode, resultCode, data);
			if (selectedImage != null) {
				// A null path means the picture could not be prepared, which the user is told
				// about.
				imageToSend = imageSelect.compressedFilePath(selectedImage);
				if (imageToSend == null) {
					HCommon.alert(ActEditPics.this, getString(R.string.head_select_different_pic), getString(R.string.err_pic_select));
				}
			}
			if (imageToSend != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("auth", AppData.authToken);
				String url = ApiBackend.buildUri("editPics", params);
				EditPicsBackend e = new EditPicsBackend();
				// The path goes to the task's own field, which makes request take the POST branch.
				e.setImagePath(imageToSend);
				e.execute(url);
				// Cleared so a later result cannot send the same file again.
				imageToSend = null;
			}
		}
	}
}
