/*
 * Shows and edits the signed-in user's profile. The first resume with no loaded data fetches it
 * from the "edit" API endpoint with the auth token. Tapping a row opens a radio, checkbox, text or
 * date dialog, and each chosen value is posted back to the same endpoint. EditBackend does a GET
 * when it has nothing to send and a multipart POST otherwise; insertData rebuilds userData and the
 * option arrays from the JSON "body", and onPostExecute redraws through refreshView. The shared
 * isWorking flag makes saveData drop any change made while a request is running.
 */
package pl.selrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.zalsarix.util.HLoadImage;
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

public class ActEdit extends Activity  implements android.view.View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private static final String LOG_TAG = "ActEdit";
	private TextView tvUserName, tvBirth, tvCity, tvRegion, tvCountryDesc, tvHeight, tvWeight, tvStyle, tvPicStatus, tvRole, tvSexes, tvSafeSex, tvPenis;
	private ProgressBar pb;
	private ImageButton bRefresh;
	/**
	 * startMain and showShort come from intent extras. startMain sends both back and bStart to
	 * ActLogin; showShort picks the compact layout. EditBackend sets isWorking in onPreExecute and
	 * clears it when the request finishes or is cancelled.
	 */
	private boolean startMain = false, isWorking = false, showShort = false;
	/**
	 * Each display-name array here pairs index by index with its id array on the next line;
	 * insertData fills both from the same JSON item. aWeight and aHeight are built locally and
	 * serve as both names and values.
	 */
	private String[] aRegion = new String[0], aCountry, aStyles = new String[0], aWeight, aHeight, aSex, aRole, aSafeSex, aPenis;
	private String[] aRegionIds, aCountryIds = new String[0], aStylesIds, aSexIds = new String[0], aRoleIds = new String[0], aSafeSexIds = new String[0], aPenisIds = new String[0];
	/**
	 * aSexChecked holds each checkbox's initial state, filled from the "checked" field.
	 * checkboxDialog points dialogSelection at that same array, so ticks write straight into
	 * aSexChecked until the next insertData replaces it.
	 */
	private boolean[] aSexChecked = new boolean[0], dialogSelection={};
	/**
	 * Set from the response's "toast" field; refreshView shows it once and then empties it, so
	 * later redraws don't repeat it.
	 */
	private String sToast = "";
	/**
	 * Stays null until the first successful load, and onResume uses that null to decide whether to
	 * fetch. Every key read elsewhere is put by insertData.
	 */
	private HashMap<String, String> userData = null;
	/**
	 * Holds the most recent radio or checkbox dialog so that its item and Save handlers can
	 * dismiss it after saving.
	 */
	private AlertDialog alertDialog;
	private HSelectImage imageSelect;
	private RelativeLayout rlBirth, rlEdit, rlCity, rlImage, rlHeight, rlWeight, rlStyle, rlRole, rlSexes, rlSafeSex, rlPenis, rlExtended, rlShort, rlCountry;
	private ScrollView svScroll;
	private DatePickerDialog dpdBirth;
	private ImageView ivUserPic, ivExtra;
	/**
	 * A local compressed file path and the id of an already uploaded picture; onActivityResult
	 * hands them to EditBackend and then resets both to null.
	 */
	private String imageToSend, imageIdToSend=null;
	private Button bEdit, bStart;
	private View dividerAboveRegion;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit);
		TextView tvHeadMsg = (TextView)findViewById(R.id.header_msg);
		tvHeadMsg.setVisibility(View.GONE);
		svScroll = (ScrollView)findViewById(R.id.scrollview);
		ivExtra = (ImageView)findViewById(R.id.ivExtra);
		bRefresh = (ImageButton)findViewById(R.id.refresh);
		bRefresh.setVisibility(View.GONE);
		pb = (ProgressBar)findViewById(R.id.loading);
		tvUserName = (TextView)findViewById(R.id.tvUserName);
		tvUserName.setText(AppData.userName == null ? "" : AppData.userName);
		rlBirth = (RelativeLayout)findViewById(R.id.rlBirth);
		rlBirth.setOnClickListener(this);
		rlEdit = (RelativeLayout)findViewById(R.id.rlEdit);
		rlEdit.setOnClickListener(this);
		dividerAboveRegion = findViewById(R.id.dividerAboveRegion);
		rlCity = (RelativeLayout)findViewById(R.id.rlCity);
		rlCity.setOnClickListener(this);
		rlImage = (RelativeLayout)findViewById(R.id.info);
		rlImage.setOnClickListener(this);
		rlHeight = (RelativeLayout)findViewById(R.id.rlHeight);
		rlHeight.setOnClickListener(this);
		tvHeight = (TextView)findViewById(R.id.tvHeight);
		rlWeight = (RelativeLayout)findViewById(R.id.rlWeight);
		rlWeight.setOnClickListener(this);
		rlCountry = (RelativeLayout)findViewById(R.id.rlCountry);
		rlCountry.setOnClickListener(this);
		tvWeight = (TextView)findViewById(R.id.tvWeight);
		rlStyle = (RelativeLayout)findViewById(R.id.rlStyle);
		rlStyle.setOnClickListener(this);
		rlRole = (RelativeLayout)findViewById(R.id.rlRole);
		rlRole.setOnClickListener(this);
		rlSafeSex = (RelativeLayout)findViewById(R.id.rlSafeSex);
		rlSafeSex.setOnClickListener(this);
		rlPenis = (RelativeLayout)findViewById(R.id.rlPenis);
		rlPenis.setOnClickListener(this);
		rlSexes = (RelativeLayout)findViewById(R.id.rlPreferences);
		rlSexes.setOnClickListener(this);
		tvStyle = (TextView)findViewById(R.id.tvStyle);
		tvBirth = (TextView)findViewById(R.id.tvBirth);
		tvRegion = (TextView)findViewById(R.id.tvRegion);
		tvCountryDesc = (TextView)findViewById(R.id.tvCountryDesc);
		tvCity = (TextView)findViewById(R.id.tvCity);
		tvPicStatus = (TextView)findViewById(R.id.desc);
		ivUserPic = (ImageView)findViewById(R.id.ivUserPic);
		tvRole = (TextView)findViewById(R.id.tvRole);
		tvSexes = (TextView)findViewById(R.id.tvPreferences);
		tvSafeSex = (TextView)findViewById(R.id.tvSafeSex);
		tvPenis = (TextView)findViewById(R.id.tvPenis);
		rlExtended = (RelativeLayout)findViewById(R.id.rlExtended);
		rlShort = (RelativeLayout)findViewById(R.id.rlShort);
		bEdit = (Button)findViewById(R.id.bEdit);
		bEdit.setOnClickListener(this);
		bStart = (Button)findViewById(R.id.bStart);
		bStart.setOnClickListener(this);
		// Inclusive ranges with no suffix: weight gives 216 strings "40".."255", and height gives
		// 206 strings "50".."255".
		aWeight = generateList(40, 255, "");
		aHeight = generateList(50, 255, "");
		startMain = getIntent().getBooleanExtra("startMain",false);
		showShort = getIntent().getBooleanExtra("short",false);
	}

	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "onResume");
		super.onResume();
		// Rechecked on every resume, so a change to AppData.isPremium shows up when the user comes
		// back.
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
		// Only a resume without data triggers a fetch. Later resumes redraw from the cached
		// userData without asking the server again.
		if (userData==null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			// Only auth goes into the URL. EditBackend gets no post data, so request() takes the
			// GET branch.
			String url = ApiBackend.buildUri("edit", params);
			new EditBackend().execute(url);
		} else {
			refreshView();
		}
	}

	protected void refreshView() {
		Log.v(LOG_TAG,"refreshView");
		// Does nothing until a load has filled userData.
		if (userData!=null) {
			tvBirth.setText(userData.get("user_birth"));
			tvRegion.setText(userData.get("user_region"));
			tvCountryDesc.setText(userData.get("user_country"));
			String tmp = userData.get("user_city");
			// An empty city shows the label_not_set text instead of a blank row.
			tvCity.setText(tmp.equals("") ? getString(R.string.label_not_set) : tmp);
			String tmp1 = userData.get("user_height");
			// "0" means unset. Any other value gets a unit, e.g. "182" becomes "182 cm", and
			// likewise "70" becomes "70 kg" for weight.
			tvHeight.setText(tmp1.equals("0") ? getString(R.string.label_not_set) : tmp1+" cm");
			tmp1 = userData.get("user_weight");
			tvWeight.setText(tmp1.equals("0") ? getString(R.string.label_not_set) : tmp1+" kg");
			tvStyle.setText(userData.get("user_image"));
			tvRole.setText(userData.get("user_role"));
			tvSexes.setText(userData.get("user_sexes"));
			tvSafeSex.setText(userData.get("user_safe_sex"));
			tvPenis.setText(userData.get("user_penis"));
			tvPicStatus.setText(userData.get("pic_status"));
			HLoadImage.load(ivUserPic, userData.get("pic"), getResources().getDrawable(R.drawable.dummy_nopic), getResources().getDrawable(R.drawable.dummy_nopic));
			svScroll.setVisibility(View.VISIBLE);
			// The region row and its divider appear only when the displayed country description is
			// exactly "Polska"; the test compares text, not an id.
			if (tvCountryDesc.getText().toString().equals("Polska")) {
				rlEdit.setVisibility(View.VISIBLE);
				dividerAboveRegion.setVisibility(View.VISIBLE);
			} else {
				rlEdit.setVisibility(View.GONE);
				dividerAboveRegion.setVisibility(View.GONE);
			}
			if (showShort) {
				rlExtended.setVisibility(View.GONE);
				// the short view is shown only once all required fields are filled in
				if (
					!tvBirth.getText().toString().equals(getString(R.string.label_not_set)) &&
					!tvCountryDesc.getText().toString().equals(getString(R.string.label_not_set)) &&
					!tvCity.getText().toString().equals(getString(R.string.label_not_set)) &&
					(
						(
							tvCountryDesc.getText().toString().equals("Polska") &&
							!tvRegion.getText().toString().equals(getString(R.string.label_not_set)) &&
							!tvRegion.getText().toString().equals("-")
						) ||
						!tvCountryDesc.getText().toString().equals("Polska")
					)
				) {
					// For example, country "Polska" with region "-" keeps the short view hidden,
					// while for any other country the region is ignored.
					rlShort.setVisibility(View.VISIBLE);
				} else {
					rlShort.setVisibility(View.GONE);
				}
			} else {
				rlExtended.setVisibility(View.VISIBLE);
				rlShort.setVisibility(View.GONE);
			}
			// Cleared right after showing, so the next refresh stays silent unless a new response
			// sets a toast again.
			if (sToast!=null && !sToast.equals("")) {
				Toast.makeText(this, sToast, Toast.LENGTH_SHORT).show();
				sToast = "";
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When opened with startMain, back returns to ActLogin with CLEAR_TOP and SINGLE_TOP,
		// which reuses an existing instance and drops the activities above it. The three disable
		// extras go along, and this activity finishes; otherwise back behaves normally.
		if (startMain) {
			Intent i = new Intent(this, ActLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("disableInterstitial",true);
			i.putExtra("disableDelay",true);
			i.putExtra("disableSplash",true);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v==bEdit) {
			// Leaving short mode and redrawing shows the extended form and hides rlShort.
			showShort = false;
			refreshView();
		} else if (v==bStart) {
			// Takes the same route to ActLogin as onBackPressed with startMain.
			showShort = false;
			Intent i = new Intent(this, ActLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("disableInterstitial",true);
			i.putExtra("disableDelay",true);
			i.putExtra("disableSplash",true);
			startActivity(i);
			finish();
		} else if (v==rlBirth) {
			// The "0" prefix lets an empty value parse as 0 instead of throwing: "" becomes "0"
			// and gives 0, while "7" becomes "07" and gives 7. The stored month is 1-based and the
			// picker's is 0-based, so "3" becomes 2.
			int y = Integer.parseInt("0"+userData.get("user_birth_year"));
			int m = Integer.parseInt("0"+userData.get("user_birth_month"))-1;
			int d = Integer.parseInt("0"+userData.get("user_birth_day"));
			// Unset parts fall back to 1980, January (month -1 becomes 0) and day 1.
			dpdBirth = new DatePickerDialog(
				this,
				this,
				y==0 ? 1980 : y,
				m<0 ? 0 : m,
				d==0 ? 1 : d
			);
			dpdBirth.show();

		} else if (v==rlImage) {
			// Sets the picker up for a profile photo and adds the premium prompt only for
			// non-premium users. The chosen image comes back through onActivityResult.
			imageSelect = new HSelectImage(this,true);
			imageSelect.disableErotic();
			imageSelect.checkedOnly();
			imageSelect.forProfile();
			if (!AppData.isPremium) {
				imageSelect.showPremiumIntent();
			}
			imageSelect.open();
		} else if (v==rlEdit) {
			// Shows the region descriptions and saves the matching id. It preselects by comparing
			// the stored user_region against the names, since that value is what refreshView
			// displays.
			alertDialog = radioDialog(
				getString(R.string.head_select_region),
				aRegion,
				aRegionIds,
				"user_region",
				userData.get("user_region")
			);
			alertDialog.show();
		} else if (v==rlCountry) {
			alertDialog = radioDialog(
				getString(R.string.head_select_country),
				aCountry,
				aCountryIds,
				"user_country",
				userData.get("user_country")
			);
			alertDialog.show();
		} else if (v==rlCity) {
			// Free-text city entry; inputDialog posts only when the text differs from the current
			// value.
			inputDialog(
				getString(R.string.head_city),
				null,
				"user_city",
				userData.get("user_city")
			).show();
		} else if (v==rlHeight) {
			String val = userData.get("user_height");
			// Unset, empty, "0" or over-255 values fall back to 175 so that a list item is
			// preselected. Because aHeight holds both names and values, "175" lands on index 125
			// (175 - 50).
			if (val==null || val.equals("") || val.equals("0") || Integer.parseInt(val) > 255) {
				val = "175";
			}
			alertDialog = radioDialog(
				getString(R.string.head_height_in_cm),
				aHeight,
				aHeight,
				"user_height",
				val
			);
			alertDialog.show();
		} else if (v==rlWeight) {
			String val = userData.get("user_weight");
			// Same fallback as height, using 65, which selects index 25 (65 - 40) in aWeight.
			if (val==null || val.equals("") || val.equals("0") || Integer.parseInt(val) > 255) {
				val = "65";
			}
			alertDialog = radioDialog(
				getString(R.string.head_weight_in_kg),
				aWeight,
				aWeight,
				"user_weight",
				val
			);
			alertDialog.show();
		} else if (v==rlStyle) {
			alertDialog = radioDialog(
				getString(R.string.head_style),
				aStyles,
				aStylesIds,
				"user_image",
				userData.get("user_image")
			);
			alertDialog.show();
		} else if (v==rlRole) {
			alertDialog = radioDialog(
				getString(R.string.btn_role),
				aRole,
				aRoleIds,
				"user_role",
				userData.get("user_role")
			);
			alertDialog.show();
		} else if (v==rlSafeSex) {
			alertDialog = radioDialog(
				getString(R.string.btn_safe_sex),
				aSafeSex,
				aSafeSexIds,
				"user_safe_sex",
				userData.get("user_safe_sex")
			);
			alertDialog.show();
		} else if (v==rlPenis) {
			alertDialog = radioDialog(
				getString(R.string.btn_penis),
				aPenis,
				aPenisIds,
				"user_penis",
				userData.get("user_penis")
			);
			alertDialog.show();
		} else if (v==rlSexes) {
			// Opens with aSexChecked as the initial ticks. The selection is posted only when Save
			// is pressed.
			alertDialog = checkboxDialog(
				getString(R.string.btn_preferences),
				aSex,
				aSexIds,
				aSexChecked,
				"user_sexes"
			);
			alertDialog.show();
		}
	}

	/**
	 * getIndex matches val against the names; -1 preselects nothing. Tapping an item saves
	 * aValues[which] at once and dismisses the dialog, so aNames and aValues must have the same
	 * length and order. The callers assign alertDialog before showing, so the dismiss reaches this
	 * dialog.
	 */
	private AlertDialog radioDialog(String title, String[] aNames, final String[] aValues, final String param, String val) {
		AlertDialog.Builder d = new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(aNames, getIndex(aNames,val), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveData(param, aValues[which]);
					if (alertDialog!=null) alertDialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
		return d.create();
	}

	/**
	 * Ticks only update dialogSelection. Save joins the values of the checked items in list order
	 * with commas: with ids "1","2","3" and items 0 and 2 checked, it sends "1,3". With nothing
	 * checked it sends an empty string, which clears the field.
	 */
	private AlertDialog checkboxDialog(String title, String[] aNames, final String[] aValues, boolean[] aSelection, final String param) {
		dialogSelection = aSelection;
		AlertDialog.Builder d = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMultiChoiceItems(aNames, aSelection, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					dialogSelection[which] = isChecked;
				}
			})
			.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
				String val = "";
				if (dialogSelection.length>0) {
					for (int i=0;i<dialogSelection.length;i++) {
						if (dialogSelection[i]) {
							val += (val.equals("") ? aValues[i] : ","+aValues[i]);
						}
					}
				}
				saveData(param, val);
				if (alertDialog!=null) alertDialog.dismiss();
			}
		})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
		return d.create();
	}

	/**
	 * val must not be null because the OK handler calls val.equals. An unchanged text sends
	 * nothing, and the negative button simply closes.
	 */
	private AlertDialog inputDialog(String title, String msg, final String param, final String val) {
		final EditText input = new EditText(this);
		input.setText(val);
		AlertDialog.Builder d = new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(input)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!val.equals(input.getText().toString())) {
						saveData(param, input.getText().toString());
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			});
		// The message is optional; onClick passes null for the city dialog.
		if (msg!=null) d.setMessage(msg);
		return d.create();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The picker's month is 0-based and the stored one is 1-based.
		month+=1;
		// Parses the stored parts with the same "0" prefix as onClick. Picking the date already
		// stored sends no request.
		if (day!=Integer.parseInt("0"+userData.get("user_birth_day")) ||
				month!=Integer.parseInt("0"+userData.get("user_birth_month")) ||
				year!=Integer.parseInt("0"+userData.get("user_birth_year"))
		) {
			// Builds yyyyMMdd with zero-padding, e.g. year 1985, month 3, day 7 gives "19850307".
			String d = ""+year+(month<10 ? "0"+month : month)+(day<10 ? "0"+day : day);
			saveData("user_birth", d);
		}
	}

	/**
	 * Returns the index of the first exact match. It returns -1 when the list or value is null or
	 * nothing matches, and it skips null entries.
	 */
	private int getIndex(String[] list, String value) {
		int i, matchingIndex = -1;

		if (list==null || value==null) {
			return matchingIndex;
		}

		for (i=0;i<list.length;i++) {
			String pname = list[i];
			if (pname!=null && pname.equals(value)) {
				matchingIndex = i;
				break;
			}
		}
		return matchingIndex;
	}

	/**
	 * Builds every integer from min to max inclusive, max - min + 1 of them, each with add
	 * appended; a null add counts as empty. It returns null when max < min, e.g. (40, 255, "")
	 * gives 216 strings from "40" to "255".
	 */
	private String[] generateList(int min, int max, String add) {
		if (max<min) {
			return null;
		}
		int c = (max - min)+1;
		String list[] = new String[c];
		if (add==null) add = "";
		for (int i=0;i<c;i++) {
			list[i] = ""+(min+i) + add;
		}
		return list;
	}

	/**
	 * Each call sends exactly one field as a multipart POST. The response carries the refreshed
	 * profile, which insertData then loads.
	 */
	private void saveData(String param, String value) {
		Log.v(LOG_TAG,"saveData: "+param+" => "+value);
		// A change made while a request is running is dropped, not queued, so the user has to
		// repeat it after the progress bar disappears.
		if (isWorking) {
			Log.v(LOG_TAG,"saveData: other work in progress, exit");
			// currently working, just wait impatiently... :)
			return;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(param, value));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth", AppData.authToken);
		String url = ApiBackend.buildUri("edit", params);
		EditBackend e = new EditBackend();
		e.setPostData(nameValuePairs);
		e.execute(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Ignores cancelled results and results arriving when no picker was opened in this
		// activity.
		if (resultCode == RESULT_OK && imageSelect!=null) {
			// an already uploaded image was picked
			if (requestCode==HSelectImage.PICTURE_SELF_CODE) {
				// PICTURE_SELF_CODE returns the id of a picture already on the server, so no file
				// is uploaded.
				imageIdToSend = data.getStringExtra("id");
			} else {
				// Every other request code is resolved through HSelectImage. A null
				// compressed path shows an alert and sends nothing.
				Uri resultUri = imageSelect.result(requestCode, resultCode, data);
				if (resultUri!=null) {
					imageToSend = imageSelect.compressedFilePath(resultUri);
					if (imageToSend==null) {
						HCommon.alert(this, getResources().getString(R.string.head_select_different_pic), getResources().getString(R.string.err_pic_select));
					}
				}
			}
			// Sends whichever of id or file path is set in one request, then clears both fields so
			// the next result starts empty.
			if (imageIdToSend!=null || imageToSend!=null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("auth", AppData.authToken);
				String url = ApiBackend.buildUri("edit", params);
				EditBackend e = new EditBackend();
				e.setImagePath(imageToSend);
				e.setImageId(imageIdToSend);
				e.execute(url);
				imageToSend = null;
				imageIdToSend = null;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports each start and stop of this activity through App.gaReportActivity.
		App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
		super.onStop();
		App.gaReportActivity(this, "stop");
	}


	/**
	 * An inner class, so its callbacks read and write the activity's views, userData, option
	 * arrays and isWorking directly.
	 */
	class EditBackend extends ApiBackend {

		protected List<NameValuePair> postData;
		/**
		 * Set only when a file is attached, as the divisor for the upload percentage.
		 */
		public long totalSize;
		/**
		 * Its own copies of what the activity handed over, so the activity can reset its fields
		 * right after execute.
		 */
		protected String imageToSend=null, imageIdToSend=null;

		public EditBackend() {
			super(ActEdit.this.getApplicationContext());
		}

		public void setImagePath(String path) {
			imageToSend = path;
		}

		public void setImageId(String id) {
			imageIdToSend = id;
		}

		protected void onPreExecute() {
			// Set before the request starts, which makes saveData ignore edits until onPostExecute
			// or onCancelled clears it.
			isWorking = true;
			pb.setVisibility(View.VISIBLE);
			tvUserName.setVisibility(View.GONE);
		}

		/**
		 * An empty body, so the percentages computed in transferred go nowhere.
		 */
		protected void publishProgress(int i) {}

		protected void onCancelled() {
			// Restores the idle state that onPostExecute would otherwise restore.
			isWorking = false;
			pb.setVisibility(View.GONE);
			tvUserName.setVisibility(View.VISIBLE);
			super.onCancelled();
		}

		protected String request(String url) {
			// With nothing to send, it falls back to the inherited request, used for the initial
			// load.
			if (imageIdToSend==null && imageToSend==null && postData==null) {
				Log.v(LOG_TAG,"super.request (GET)");
				return super.request(url);
			}
			Log.v(LOG_TAG,"request (POST)");
			// A new client for each request; the finally block shuts down its connection manager
			// whether execute returns or throws.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			try {
				Log.v(LOG_TAG, "imageToSend: "+(imageToSend!=null ? imageToSend : "NULL"));

				HCustomMultipartEntity multipartContent = new HCustomMultipartEntity(
					new HCustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// A fraction of totalSize as a whole percent, e.g. 512 of 2048 bytes
							// gives 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					}
				);

				// Each post pair becomes a UTF-8 text part named after its key.
				if (postData!=null) {
					NameValuePair e;
					for (Iterator<NameValuePair> iterator = postData.iterator(); iterator.hasNext();) {
						e = iterator.next();
						multipartContent.addPart(e.getName(), new StringBody(e.getValue(), Charset.forName("UTF-8")));
					}
				}
				if (imageIdToSend!=null) {
					multipartContent.addPart("imageid", new StringBody(imageIdToSend, Charset.forName("UTF-8")));
				}
				if (imageToSend!=null) {
					// The file goes in the "image" part. Measuring the length after all parts are
					// added gives the full body size for progress.
					multipartContent.addPart("image", new FileBody(new File(imageToSend)));
					totalSize = multipartContent.getContentLength();
					Log.v(LOG_TAG, "POST totalSize: "+totalSize);
				}

				httppost.setEntity(multipartContent);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException, a ClientProtocolException, on a status of 300 or above.
				// That lands in the first catch, and the method returns null.
				String response = httpclient.execute(httppost, responseHandler);
				return response.toString();

			} catch (ClientProtocolException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		public void setPostData(List<NameValuePair> post) {
			postData = post;
		}

		protected void insertData(JSONObject json) {

			Log.v(LOG_TAG,"insertData");

			try {
				// Only a present, non-null "body" updates anything. Otherwise the previous
				// userData and arrays are kept.
				if (!json.isNull("body")) {
					JSONObject jsonBody = json.getJSONObject("body");
					// A new map replaces the old one on each load, filled with 16 keys. A missing
					// key or wrong type throws, and the catch below sets isError.
					userData = new HashMap<String, String>();
					userData.put("user_birth", jsonBody.getString("user_birth"));
					userData.put("user_birth_day", jsonBody.getString("user_birth_day"));
					userData.put("user_birth_month", jsonBody.getString("user_birth_month"));
					userData.put("user_birth_year", jsonBody.getString("user_birth_year"));
					userData.put("user_country", jsonBody.getString("user_country"));
					userData.put("user_region", jsonBody.getString("user_region"));
					userData.put("user_city", jsonBody.getString("user_city"));
					userData.put("pic", jsonBody.getString("pic"));
					userData.put("pic_status",jsonBody.getString("pic_status"));
					userData.put("user_height", jsonBody.getString("user_height"));
					userData.put("user_weight", jsonBody.getString("user_weight"));
					userData.put("user_image", jsonBody.getString("user_image"));
					userData.put("user_role", jsonBody.getString("user_role"));
					userData.put("user_sexes", jsonBody.getString("user_sexes"));
					userData.put("user_safe_sex", jsonBody.getString("user_safe_sex"));
					userData.put("user_penis", jsonBody.getString("user_penis"));

					sToast = jsonBody.isNull("toast") ? "" : jsonBody.getString("toast");

					// Each list is an array of objects with "id" and "desc", copied into the
					// paired id and name arrays at the same index. An empty array leaves both
					// arrays with length 0.
					JSONArray regions = jsonBody.getJSONArray("regions");
					aRegionIds = new String[regions.length()];
					aRegion = new String[regions.length()];

					if (regions.length() > 0) {
						for (int i = 0; i < regions.length(); i++) {
							JSONObject jsonItem = regions.getJSONObject(i);
							aRegionIds[i] = jsonItem.getString("id");
							aRegion[i] = jsonItem.getString("desc");
						}
					}

					JSONArray items = jsonBody.getJSONArray("countries");
					aCountryIds = new String[items.length()];
					aCountry = new String[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aCountryIds[i] = jsonItem.getString("id");
							aCountry[i] = jsonItem.getString("desc");
						}
					}

					items = jsonBody.getJSONArray("user_images");
					aStylesIds = new String[items.length()];
					aStyles = new String[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aStylesIds[i] = jsonItem.getString("id");
							aStyles[i] = jsonItem.getString("desc");
						}
					}

					items = jsonBody.getJSONArray("roles");
					aRoleIds = new String[items.length()];
					aRole = new String[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aRoleIds[i] = jsonItem.getString("id");
							aRole[i] = jsonItem.getString("desc");
						}
					}

					items = jsonBody.getJSONArray("safes");
					aSafeSexIds = new String[items.length()];
					aSafeSex = new String[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aSafeSexIds[i] = jsonItem.getString("id");
							aSafeSex[i] = jsonItem.getString("desc");
						}
					}

					items = jsonBody.getJSONArray("penises");
					aPenisIds = new String[items.length()];
					aPenis = new String[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aPenisIds[i] = jsonItem.getString("id");
							aPenis[i] = jsonItem.getString("desc");
						}
					}

					items = jsonBody.getJSONArray("sexes");
					aSexIds = new String[items.length()];
					aSex = new String[items.length()];
					aSexChecked = new boolean[items.length()];

					if (items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject jsonItem = items.getJSONObject(i);
							aSexIds[i] = jsonItem.getString("id");
							aSex[i] = jsonItem.getString("desc");
							// Only the string "1" counts as checked; any other value leaves the
							// box unticked.
							aSexChecked[i] = jsonItem.getString("checked").equals("1");
						}
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "JSON Exception");
				e.printStackTrace();
				isError = true;
			}
		}

		protected void onPostExecute(String defaultValue) {
			Log.v(LOG_TAG, "onPostExecute");
			// Runs after both success and failure: it hides the progress bar and brings back the
			// user name.
			pb.setVisibility(View.GONE);
			tvUserName.setVisibility(View.VISIBLE);
			if (isError) {
				// Uses the backend's errormsg when present, otherwise err_edit and
				// err_receive_data on two lines.
				HCommon.alert(ActEdit.this, getResources().getString(R.string.err_error), errormsg==null ? getResources().getString(R.string.err_edit)+"\n"+getResources().getString(R.string.err_receive_data) : errormsg);
			} else {
				refreshView();
			}
			// Cleared last, after the redraw, so saveData accepts new edits only once the screen
			// shows the server's latest data.
			isWorking = false;
		}
	}

}
