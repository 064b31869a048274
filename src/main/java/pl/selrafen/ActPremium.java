/*
 * Sells three premium packages through in-app billing and reports each consumed purchase to the
 * backend. onCreate builds the shared AppData.iabHelper when none exists, and the setup callback
 * starts a price query whose results mGotInventoryListener writes onto the buttons. A button click
 * calls makePayment, and the purchase result comes back through onActivityResult into
 * mPurchaseFinishedListener, which consumes the purchase. mConsumeFinishedListener then posts the
 * order to the server with the inner DownloadFile task, which stores the reply in the data map and
 * marks the user premium in shared preferences. onDestroy disposes the shared helper and clears
 * it, so the next instance builds a fresh one.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.billing.IabHelper;
import net.zalsarix.billing.IabResult;
import net.zalsarix.billing.Inventory;
import net.zalsarix.billing.Purchase;
import net.zalsarix.billing.SkuDetails;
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
import org.json.JSONObject;

public class ActPremium extends Activity implements View.OnClickListener {

	// My Debugging
	private static final String LOG_TAG = "ActPremium";

	/**
	 * Filled by DownloadFile.insertData from the server reply: "time" holds the premium validity
	 * and "msg" a one-time notice that onPostExecute blanks after showing it.
	 */
	protected HashMap<String, String> data = new HashMap<String, String>();
	/**
	 * Set to "ok" or "error" by DownloadFile once the purchase report has been answered.
	 */
	protected String sStatus;

	private WebView webView;
	private Button bPremium5;
	private Button bPremium30;
	private Button bPremium180;

	/**
	 * Product ids whose prices are queried; onClick passes the same strings to makePayment, so a
	 * new package needs an entry here, a button, and a branch in both onClick and the inventory
	 * listener.
	 */
	private ArrayList<String> skuList = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium);

		// Hide refresh button
		final RelativeLayout ibRefresh = (RelativeLayout) findViewById(R.id.frame_refresh);
		ibRefresh.setVisibility(View.GONE);

		final TextView tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		tvHeadMsg.setVisibility(View.GONE);

		final ImageView ivExtra = (ImageView) this.findViewById(R.id.ivExtra);
		ivExtra.setVisibility(View.VISIBLE);

		bPremium5 = (Button) this.findViewById(R.id.bPremium5);
		bPremium5.setOnClickListener(this);

		bPremium30 = (Button) this.findViewById(R.id.bPremium30);
		bPremium30.setOnClickListener(this);

		bPremium180 = (Button) this.findViewById(R.id.bPremium180);
		bPremium180.setOnClickListener(this);

		skuList = new ArrayList<String>();
		skuList.add("mobile.extra.5");
		skuList.add("mobile.extra.30");
		skuList.add("mobile.extra.180");

		// Check Inventory
		if (AppData.iabHelper == null) {

			AppData.iabHelper = new IabHelper(this);
			AppData.iabHelper.enableDebugLogging(true);
			AppData.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(final IabResult result) {
					// The inventory query starts only after setup succeeds; after a failed setup
					// no prices are shown, but the buttons still try a purchase.
					if (result.isSuccess())
						AppData.iabHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			});
		}

		// Set WebView
		webView = (WebView) findViewById(R.id.wvExtra);
		// The appended millisecond timestamp makes each load request a distinct address.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("http://selrafen.pl/static/mobile/extra.php?lang=" + AppData.currentLang + "&"
				+ System.currentTimeMillis());

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.bPremium5)
			makePayment("mobile.extra.5");

		else if (v.getId() == R.id.bPremium30)
			makePayment("mobile.extra.30");

		else if (v.getId() == R.id.bPremium180)
			makePayment("mobile.extra.180");
	}

	/**
	 * For each sku that has details and a non-null price, the button text becomes its string
	 * resource, two spaces, and the price in parentheses. Skus without details are skipped, and a
	 * failed query leaves every label unchanged.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {

			if (result.isFailure())
				return;

			String price = null;
			for (final String sku : skuList)
				if (inventory.hasDetails(sku)) {
					final SkuDetails details = inventory.getSkuDetails(sku);
					if (details != null) {
						price = details.getPrice();

						if (price != null)
							if (sku == "mobile.extra.5")
								bPremium5.setText(getString(R.string.btn_mobile_extra_5) + "  (" + price + ")");

							else if (sku == "mobile.extra.30")
								bPremium30.setText(getString(R.string.btn_mobile_extra_30) + "  (" + price + ")");

							else if (sku == "mobile.extra.180")
								bPremium180.setText(getString(R.string.btn_mobile_extra_180) + "  (" + price + ")");
					}
				}
		}
	};

	/**
	 * Starts the purchase flow for one product id with request code 10001, and the result arrives
	 * later through onActivityResult. Any exception while starting the flow becomes an
	 * access-error alert instead of propagating.
	 */
	public void makePayment(final String product) {
		try {
			final String payload = "";
			AppData.iabHelper.launchPurchaseFlow(this, product, "inapp", 10001,
					mPurchaseFinishedListener, payload);
		} catch (final Exception e) {
			HCommon.alert(this, this.getString(R.string.head_google_play), this.getString(R.string.err_google_play_access));
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			if (result.isFailure()) {
				final int r = result.getResponse();
				// Response 7 (item already owned) goes on to verification and consumption
				if (r != 7) {
					final String msg;
					// Response -1005 ends the flow with no alert; every other failure code shows
					// the buy-error text followed by the helper's message.
					switch (r) {
						case -1005:
							msg = null;
							break;
						default:
							msg = ActPremium.this.getString(R.string.err_buy) + "\n\n" + result.getMessage();
							break;
					}
					if (msg != null)
						HCommon
								.alert(ActPremium.this, ActPremium.this.getString(R.string.err_unsuccessful), msg);
					return;
				}
			}

			// Reached on success or on response 7. The purchase is consumed only after
			// verifyDeveloperPayload accepts it, and consumption in turn triggers the server
			// report.
			if (!verifyDeveloperPayload(purchase))
				HCommon.alert(ActPremium.this, ActPremium.this.getString(R.string.err_unsuccessful), ActPremium.this
						.getString(R.string.err_buy_verify));
			else
				AppData.iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	boolean verifyDeveloperPayload(final Purchase p) {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The billing helper gets the first chance at every activity result, and only results it
		// does not claim reach the default handling.
		if (!AppData.iabHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			// On successful consumption, posts the order id, product id, the purchase's raw JSON
			// and its signature to the "premium" endpoint, with the auth token passed to buildUri
			// as a parameter.
			if (result.isSuccess()) {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("auth", AppData.authToken);
				final String url = DownloadFile.buildUri("premium", params);

				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("orderId", purchase.getOrderId()));
				nameValuePairs.add(new BasicNameValuePair("productId", purchase.getSku()));
				nameValuePairs.add(new BasicNameValuePair("data", purchase.getOriginalJson()));
				nameValuePairs.add(new BasicNameValuePair("signature", purchase.getSignature()));

				final DownloadFile d = new DownloadFile();
				d.setPostData(nameValuePairs);
				d.execute(url);

			} else {
				// A failed consume produces an alert and no server report, so the premium flag is
				// not set.
				HCommon.alert(ActPremium.this, ActPremium.this.getString(R.string.err_unsuccessful), ActPremium.this
						.getString(R.string.err_buy_consume)
						+ "\n\n" + result.getMessage());
			}
		}
	};

	/* Analytics for start and stop - START */
	@Override
	public void onStart() {
		super.onStart();

		App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
		super.onStop();

		// Tracker Beenden, bitte in onStop() aufrufen
		App.gaReportActivity(this, "stop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The helper is static, so it is disposed and set to null here, and the next ActPremium
		// creates and sets up a new one in onCreate. Dispose errors are swallowed so the field is
		// still cleared.
		if (AppData.iabHelper != null)
			try {
				AppData.iabHelper.dispose();
			} catch (final Exception e) {

			}
		AppData.iabHelper = null;

	}

	/**
	 * Background request that reports a purchase: request sends the post pairs as multipart
	 * fields, insertData reads the reply body, and onPostExecute shows the outcome and records
	 * premium status. setPostData has to be called before execute, or only the agent field is
	 * sent.
	 */
	class DownloadFile extends ApiBackend {

		private List<NameValuePair> postData;

		public DownloadFile() {
			super(ActPremium.this.getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public void setPostData(final List<NameValuePair> post) {
			postData = post;
		}

		@Override
		protected String request(final String url) {

			final HttpClient httpclient = new DefaultHttpClient();
			final HttpPost httppost = new HttpPost(url);

			try {
				// The progress callback does nothing; the entity is used only to carry multipart
				// form fields, each encoded as UTF-8 text.
				final HCustomMultipartEntity multipartContent = new HCustomMultipartEntity(
						new HCustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(final long num) {
							}
						});

				// Extra Parameter
				if (postData != null)
					for (final NameValuePair e : postData)
						multipartContent.addPart(e.getName(), new StringBody(e.getValue(), Charset.forName("UTF-8")));

				// The agent string is sent as one more form field only when it is known.
				if (AppData.agent != null)
					multipartContent.addPart("agent", new StringBody(AppData.agent, Charset.forName("UTF-8")));

				httppost.setEntity(multipartContent);

				// Pass the ResponseHandler to execute method for execution
				final ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above. That error and any I/O error are logged, and the method then returns
				// null.
				return httpclient.execute(httppost, responseHandler);

			} catch (final ClientProtocolException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());

			} catch (final IOException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage());
			}
			return null;
		}

		@Override
		protected void insertData(final JSONObject json) {

			try {
				// A present "body" counts as success even when it has neither "time" nor "msg". An
				// absent or null body, or a body that is not an object, sets isError.
				if (!json.isNull("body")) {
					final JSONObject o = json.getJSONObject("body");
					if (o != null) {
						if (!o.isNull("time")) {
							data.put("time", o.getString("time"));
							// The validity time is kept both in the local map and app-wide in
							// AppData.premiumValid.
							AppData.premiumValid = o.getString("time");
						}
						if (!o.isNull("msg"))
							data.put("msg", o.getString("msg"));
					}
					isError = false;
				} else {
					Log.v(LOG_TAG, "body is null");
					isError = true;
				}
			} catch (final Exception e) {
				isError = true;
				Log.e("A", e.getLocalizedMessage());
			}
		}

		@Override
		protected void onPostExecute(final String unused) {

			// finish() does not end this method, so the alert, status and preference steps below
			// still run.
			if (!checkResponse(ActPremium.this))
				ActPremium.this.finish();

			if (isError) {
				// The server-supplied errormsg is preferred, falling back to the generic
				// server-error text.
				HCommon.alert(ActPremium.this, ActPremium.this.getString(R.string.err_error), errormsg != null ? errormsg
						: ActPremium.this.getString(R.string.err_server));
				sStatus = "error";

			} else {
				sStatus = "ok";
				final String s = data.get("msg");
				// Showing the notice and then storing "" means each notice is alerted at most
				// once, since an empty value fails this test next time.
				if (s != null && !s.equals("")) {
					HCommon.alert(ActPremium.this, ActPremium.this.getString(R.string.head_info), s);
					data.put("msg", "");
				}

				// The flag goes into the "pl.selrafen" preferences with commit, which writes
				// synchronously before refreshView runs.
				final SharedPreferences settings = ctx.getSharedPreferences("pl.selrafen", 0);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isPremium", true);
				Log.v(LOG_TAG, "commit SharedPreferences, Premium set to: true");
				editor.commit();
			}
			refreshView();
		}
	}

	/**
	 * Returns early when no validity time has been received.
	 */
	public void refreshView() {
		final String s = data.get("time");
		if (s == null || s.equals(""))
			return;
	}
}
