/*
 * Shared behaviour of the app's screens, configured by each screen through setActivityPara:
 * whether a login session is required, whether the location service runs, and which readers pass
 * the KSN and model tests. onResume and onPause pair up the work: the activity stack push and pop,
 * the reader API start and stop, and the location service. A missing session sends the user to
 * sign-in instead. Plug callbacks update the title bar icon and a toast whose last state all
 * screens share. The class also links screens into chains through activity results and hosts a web
 * page dialog and a paged bank search dialog.
 */
package com.norlemex.android.wc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.BankQueryRequest;
import com.galterix.android.location.LocationUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.ICommand;
import com.pellator.android.swiper.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: the title bar around the screen's layout, the reader listener while the
 * screen is in front, the login-session check, the location service, sign-off, the screen chain
 * and a few shared dialogs.
 */
public abstract class ItronUIBaseActivity extends ItronBaseActivity implements LocationUtil.LocationSwitcher {
	private static final String TAG = "ItronUIBaseActivity";
	protected static final boolean DBG = PublicHelper.isDebug;

	/** Request code of startCallbackActivity; subclasses use small codes of their own. */
	private static final int REQUEST_CALLBACK = 0x7C01;
	/**
	 * Its result is swallowed by onActivityResult and never passed to subclasses.
	 */
	private static final int REQUEST_LOCATION_SETTING = 0x7C02;
	/** Set by startResponseActivity: the new screen answers the first screen of the chain. */
	private static final String EXTRA_RESPONSE = "com.norlemex.android.wc.response";
	/**
	 * Also the divisor for the page count in BankSearch.onResult.
	 */
	private static final int BANK_PAGE_SIZE = 10;

	/** elapsedRealtime when a screen of the app was last paused */
	private static volatile long lastLeaveTime = SystemClock.elapsedRealtime();
	/** the reader state the last plug toast showed, shared by all screens */
	private static boolean notifiedPlugged = false;

	protected Button btnSubmit;
	private TextView txtTitle;
	private ImageView imgIndicator;

	private boolean needSession = false;
	private boolean needLocation = false;
	/** false on a screen with no reader test (sign-in): the reader is loaded afresh after it, MPOS with its TMK */
	private boolean holdsReader = true;
	private boolean locationStarted = false;
	/**
	 * This screen's own view of the reader, set by the plug callbacks and read by showIndicator
	 * and isPlugged.
	 */
	private boolean plugged = false;
	private boolean dontNotify = false;
	private boolean useOriginIndicator = false;
	/**
	 * Volatile because signoff may be called off the UI thread, and openLogin posts its work
	 * there. The flag lets only the first sign-off of this screen open the login screen.
	 */
	private volatile boolean signedOff = false;
	private Toast pluginToast;
	private AlertDialog locationAlert;
	private Dialog webDialog;
	private Dialog bankDialog;
	private OnCNAPSResultListener cnapsListener;

	/** The reader must be the one bound to the login session. */
	private final TestListener boundKsnTest = new TestListener() {
		@Override
		public boolean test(String ksn) {
			// A reader fails when there is no session or no KSN; otherwise the session's own test
			// against its ksnNo decides.
			POSSession session = HttpManager.getLoginSession();
			return session != null && ksn != null && session.test("ksnNo", ksn);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen reached by startResponseActivity tells the first screen of the chain that the
		// chain went on, whether it ends by a later step or by Back.
		if (getIntent().getBooleanExtra(EXTRA_RESPONSE, false))
			setResult(RESULT_OK);
	}

	/** Puts the screen's layout under the title bar of activity_uibase. */
	@Override
	public void setContentView(int layoutResID) {
		// The title bar views exist only after this runs, so showTitleSubmit, hideTitleSubmit and
		// setTitleSubmitText need setContentView first. The indicator shows the plug state known
		// at that moment.
		super.setContentView(R.layout.activity_uibase);
		ViewGroup content = (ViewGroup) findViewById(R.id.uibase_content);
		getLayoutInflater().inflate(layoutResID, content, true);
		txtTitle = (TextView) findViewById(R.id.title_name);
		txtTitle.setText(getTitle());
		btnSubmit = (Button) findViewById(R.id.title_submit);
		btnSubmit.setVisibility(View.GONE);
		imgIndicator = (ImageView) findViewById(R.id.icon_indicator);
		showIndicator(plugged);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Before setContentView there is no title view; the title is read from getTitle when the
		// view is made.
		if (txtTitle != null)
			txtTitle.setText(title);
	}

	protected void setActivityPara(boolean needSession, boolean needLocation, boolean testBoundKsn) {
		setActivityPara(needSession, needLocation, testBoundKsn, null, null);
	}

	protected void setActivityPara(boolean needSession, boolean needLocation, boolean testBoundKsn,
			TestListener ksnTest) {
		setActivityPara(needSession, needLocation, testBoundKsn, ksnTest, null);
	}

	/**
	 * @param needSession the screen works only with a login session; without one it signs off
	 * @param needLocation the location service runs while the screen is in front
	 * @param testBoundKsn without ksnTest, only the reader bound to the login session is accepted
	 * @param ksnTest the reader's KSN test, null for none
	 * @param modelTest the reader's model test, null for none
	 */
	protected void setActivityPara(boolean needSession, boolean needLocation, boolean testBoundKsn,
			TestListener ksnTest, TestListener modelTest) {
		this.needSession = needSession;
		this.needLocation = needLocation;
		// Example: (true, false, true, null) installs boundKsnTest. (false, false, false, null)
		// installs no KSN test and leaves holdsReader false, so onResume skips initAPI3. A given
		// ksnTest wins over testBoundKsn.
		holdsReader = testBoundKsn || ksnTest != null;
		mDevice.setKsnTestListener(ksnTest == null && testBoundKsn ? boundKsnTest : ksnTest);
		mDevice.setModelTestListener(modelTest);
		// Checked here as well, so a screen without a session leaves at once rather than waiting
		// for onResume.
		if (needSession && HttpManager.getLoginSession() == null)
			signoff();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pushed before the session check, so every onResume is paired with the pop in onPause
		// even when the screen signs off.
		MainApp.pushActivityStack();
		if (needSession && HttpManager.getLoginSession() == null) {
			signoff();
			return;
		}
		showIndicator(plugged);
		// deleteAPI3 in onPause runs whether or not this call ran.
		if (holdsReader)
			initAPI3();
		// locationStarted keeps the service from starting twice; onPause stops the service and
		// clears the flag.
		if (needLocation && !locationStarted) {
			LocationUtil service = LocationUtil.getService();
			service.startLocationService(this);
			locationStarted = true;
			// The service is started even when location is off; the alert asks the user to turn it
			// on.
			if (!service.isEnabled())
				showLocationAlert();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		deleteAPI3(false);
		if (locationStarted) {
			LocationUtil.getService().stopLocationService(this);
			locationStarted = false;
		}
		MainApp.popActivityStack();
		// Written on every pause, so it holds the time the app last left any screen.
		lastLeaveTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onDestroy() {
		// Dialogs are closed before super.onDestroy so none stays attached to the window of a
		// destroyed screen.
		if (webDialog != null)
			webDialog.dismiss();
		if (bankDialog != null)
			bankDialog.dismiss();
		if (locationAlert != null)
			locationAlert.dismiss();
		webDialog = null;
		bankDialog = null;
		locationAlert = null;
		super.onDestroy();
	}

	/** elapsedRealtime of the last pause of any screen; MainApp's keep-alive reads it */
	public static long getLastLeaveTime() {
		return lastLeaveTime;
	}

	/** true while an accepted reader is plugged in */
	public boolean isPlugged() {
		ICommand command = getMainApp().getCommander();
		// Both this screen's flag and the commander must agree; with no commander the reader
		// counts as unplugged.
		return plugged && command != null && command.isPlugged();
	}

	@Override
	public void onPlugin() {
		super.onPlugin();
		plugged = true;
		showIndicator(true);
		notifyPlugState(true);
	}

	@Override
	public void onPlugout() {
		super.onPlugout();
		plugged = false;
		showIndicator(false);
		notifyPlugState(false);
	}

	@Override
	public void onDeviceInvalid() {
		// An invalid or rejected reader turns the icon off without a toast, and notifiedPlugged
		// keeps its value.
		super.onDeviceInvalid();
		plugged = false;
		showIndicator(false);
	}

	@Override
	public void onDeviceKsnError() {
		super.onDeviceKsnError();
		plugged = false;
		showIndicator(false);
	}

	/** The next plug or unplug toast is left out. */
	protected void setNextTimeDontNotify(boolean dontNotify) {
		this.dontNotify = dontNotify;
	}

	protected void clearPluginToast() {
		if (pluginToast != null) {
			pluginToast.cancel();
			pluginToast = null;
		}
	}

	/** Toasts a change of the reader state, unless setNextTimeDontNotify asked not to. */
	private void notifyPlugState(boolean on) {
		// notifiedPlugged is updated even when the toast is skipped, so the next change is
		// compared with the real state. Example: a toast said plugged, then a newly opened screen
		// gets onPlugin: changed is false and nothing shows.
		boolean changed = on != notifiedPlugged;
		notifiedPlugged = on;
		// The skip request is used up by the next call, whether or not the state changed.
		if (dontNotify) {
			dontNotify = false;
			return;
		}
		if (!changed)
			return;
		// Only one plug toast is on screen at a time.
		clearPluginToast();
		View v = getLayoutInflater().inflate(R.layout.toast_indicator, null);
		((ImageView) v.findViewById(R.id.toast_indi)).setImageResource(getToastResId(on));
		pluginToast = new Toast(getApplicationContext());
		pluginToast.setView(v);
		pluginToast.setDuration(Toast.LENGTH_SHORT);
		pluginToast.setGravity(Gravity.CENTER, 0, 0);
		pluginToast.show();
	}

	/**
	 * true: the title bar shows the plain reader icons, not those of the reader model, as when a
	 * reader of another model replaces the user's.
	 */
	protected void setUserOriginIndicator(boolean useOrigin) {
		useOriginIndicator = useOrigin;
		showIndicator(plugged);
	}

	private void showIndicator(boolean on) {
		if (imgIndicator == null)
			return;
		int resId;
		if (useOriginIndicator)
			resId = on ? R.drawable.hud_square_connected : R.drawable.hud_square_disconnected;
		else
			resId = getIndicatorResId(on ? "plugged" : "unplugged");
		// A resource id of 0 hides the icon.
		if (resId == 0) {
			imgIndicator.setVisibility(View.GONE);
		} else {
			imgIndicator.setImageResource(resId);
			imgIndicator.setVisibility(View.VISIBLE);
		}
	}

	protected void showTitleSubmit() {
		btnSubmit.setVisibility(View.VISIBLE);
	}

	protected void hideTitleSubmit() {
		btnSubmit.setVisibility(View.GONE);
	}

	protected void setTitleSubmitText(CharSequence text) {
		btnSubmit.setText(text);
	}

	/**
	 * Starts the first step of a chain of screens. Each later step is started with
	 * startResponseActivity; when the chain goes on past the first step, this screen closes.
	 */
	public void startCallbackActivity(Intent intent) {
		startActivityForResult(intent, REQUEST_CALLBACK);
	}

	/**
	 * Starts the next step of a chain; the caller then finishes. The new screen answers the
	 * chain's first screen in place of this one.
	 */
	public void startResponseActivity(Intent intent) {
		// FLAG_ACTIVITY_FORWARD_RESULT hands the caller's result target to the new screen, so the
		// caller must have been started for a result, as startCallbackActivity does. Example: A
		// calls startCallbackActivity(B); B calls startResponseActivity(C) and finishes; C's
		// onCreate sets RESULT_OK, so when C closes, A receives it and finishes too.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra(EXTRA_RESPONSE, true);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CALLBACK) {
			// RESULT_OK: a later step of the chain answered, so this first step is done.
			if (resultCode == RESULT_OK)
				finish();
			// Any other result, such as RESULT_CANCELED when the first step was closed with Back,
			// leaves this screen open and is not passed on to subclasses.
			return;
		}
		if (requestCode == REQUEST_LOCATION_SETTING)
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Ends the login session here and opens the sign-in screen in place of the app's screens. */
	public void signoff() {
		if (signedOff)
			return;
		signedOff = true;
		Log.i(TAG, "sign off");
		// The session is dropped before the sign-in screen opens; signoffToLogin instead passes
		// EXTRA_SIGNOFF.
		HttpManager.removeLoginSession();
		openLogin(false);
	}

	/** Opens the sign-in screen in place of the app's screens; it ends the login session itself. */
	public void signoffToLogin() {
		if (signedOff)
			return;
		signedOff = true;
		Log.i(TAG, "sign off to login");
		openLogin(true);
	}

	private void openLogin(final boolean signoffExtra) {
		// Posted to the UI thread so sign-off works from any thread. NEW_TASK with CLEAR_TASK
		// removes the task's screens, and this screen finishes as well.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (signoffExtra)
					intent.putExtra(LoginActivity.EXTRA_SIGNOFF, true);
				startActivity(intent);
				finish();
			}
		});
	}

	/** The external storage directory, null when it is not mounted. */
	protected String getSDPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	public void onLocationDeviceSwitch(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// May be called off the UI thread, hence the post. The alert is shown only while
				// this screen runs the service, and it is dismissed when location comes back.
				if (!on && locationStarted)
					showLocationAlert();
				else if (on && locationAlert != null)
					locationAlert.dismiss();
			}
		});
	}

	/** Asks to switch the location service on; the requests of this screen need a location. */
	private void showLocationAlert() {
		// No alert is shown while the screen is finishing, and never a second one over one already
		// showing.
		if (isFinishing() || (locationAlert != null && locationAlert.isShowing()))
			return;
		locationAlert = PublicHelper.getAlertDialogBuilder(this).setTitle("定位服务")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("定位服务已关闭，交易和注册需要获取位置，请打开定位服务。")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The settings screen's result comes back under REQUEST_LOCATION_SETTING
						// and is ignored.
						LocationUtil.openLocationSetting(ItronUIBaseActivity.this, REQUEST_LOCATION_SETTING);
					}
				}).show();
	}

	/** Shows a web page in a dialog (layout load_webview). */
	protected void startWebSite(String title, String url) {
		// Only one web dialog exists at a time; dismissing the old one also destroys its WebView
		// through its dismiss listener.
		if (webDialog != null)
			webDialog.dismiss();
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.load_webview);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final WebView webView = (WebView) dialog.findViewById(R.id.wv_webview);
		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.wv_progress);
		// A plain WebViewClient keeps followed links inside the dialog rather than handing them to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				webView.stopLoading();
				webView.destroy();
				// A newer dialog may already be in webDialog when this one's dismiss listener
				// runs, so the field is cleared only if it still holds this dialog.
				if (webDialog == dialog)
					webDialog = null;
			}
		});
		webView.loadUrl(url);
		webDialog = dialog;
		dialog.show();
	}

	protected void setOnCNAPSResultListener(OnCNAPSResultListener listener) {
		cnapsListener = listener;
	}

	/**
	 * The bank search (layout cnapshttp): a keyword, pages of matching banks from the server, and
	 * the tapped bank's name and 12-digit bank number go to the OnCNAPSResultListener. Closing the
	 * dialog without a choice hands over nulls.
	 */
	protected void chooseBank() {
		if (bankDialog != null)
			bankDialog.dismiss();
		// Each call builds a fresh BankSearch, so keyword, page and list start empty.
		bankDialog = new BankSearch().dialog;
		bankDialog.show();
	}

	private class BankSearch implements View.OnClickListener, AdapterView.OnItemClickListener,
			DialogInterface.OnCancelListener {
		final Dialog dialog;
		private final EditText txtKeyword;
		private final Button btnPrev, btnNext;
		private final TextView txtPage;
		/**
		 * Rows of { bank name, bank number }; this is the adapter's backing list and is replaced
		 * on each page.
		 */
		private final List<String[]> banks = new ArrayList<String[]>();
		private final ArrayAdapter<String[]> adapter;
		private String keyword;
		/**
		 * page is the page the server last returned and pages the total computed from its count;
		 * both are 0 before a search.
		 */
		private int page, pages;
		/**
		 * Non-null while a query is in flight; query refuses to start another.
		 */
		private BankQueryRequest request;
		private CustomProgressDialog progress;

		BankSearch() {
			dialog = new Dialog(ItronUIBaseActivity.this);
			dialog.setTitle("查询开户银行");
			dialog.setContentView(R.layout.cnapshttp);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			txtKeyword = (EditText) dialog.findViewById(R.id.input_keyword);
			btnPrev = (Button) dialog.findViewById(R.id.cnaps_prev);
			btnNext = (Button) dialog.findViewById(R.id.cnaps_next);
			txtPage = (TextView) dialog.findViewById(R.id.now_page);
			dialog.findViewById(R.id.find_button).setOnClickListener(this);
			btnPrev.setOnClickListener(this);
			btnNext.setOnClickListener(this);
			btnPrev.setEnabled(false);
			btnNext.setEnabled(false);
			adapter = new ArrayAdapter<String[]>(ItronUIBaseActivity.this, android.R.layout.simple_list_item_2,
					android.R.id.text1, banks) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// The base class fills text1 from the array's toString, so both lines are set
					// afterwards.
					View v = super.getView(position, convertView, parent);
					String[] bank = getItem(position);
					((TextView) v.findViewById(android.R.id.text1)).setText(bank[0]);
					((TextView) v.findViewById(android.R.id.text2)).setText(bank[1]);
					return v;
				}
			};
			ListView list = (ListView) dialog.findViewById(R.id.cnaps_list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			dialog.setOnCancelListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.find_button:
				String kw = txtKeyword.getText().toString().trim();
				if (kw.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入银行名称关键字", Toast.LENGTH_SHORT).show();
					return;
				}
				// A new keyword always starts at page 1. Prev and next page through the stored
				// keyword, not the field's current text.
				keyword = kw;
				query(1);
				break;
			case R.id.cnaps_prev:
				query(page - 1);
				break;
			case R.id.cnaps_next:
				query(page + 1);
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String[] bank = banks.get(position);
			// dismiss, unlike cancel, does not call onCancel, so the listener hears only the
			// chosen bank.
			dialog.dismiss();
			if (cnapsListener != null)
				cnapsListener.onCNAPSResult(bank[0], bank[1]);
		}

		@Override
		public void onCancel(DialogInterface d) {
			if (cnapsListener != null)
				cnapsListener.onCNAPSResult(null, null);
		}

		/** Asks the server for one page (from 1) of banks off the UI thread. */
		private void query(final int pageIndex) {
			// Refused before a first search, for page 0 when prev is pressed on page 1, and while
			// a request runs.
			if (keyword == null || pageIndex < 1 || request != null)
				return;
			final BankQueryRequest req = new BankQueryRequest().setKeywords(keyword).setPageIndex(pageIndex)
					.setPageSize(BANK_PAGE_SIZE);
			request = req;
			progress = PublicHelper.getProgressDialog(ItronUIBaseActivity.this, "", "查询中...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							// Clearing progress tells onResult the answer is unwanted. request
							// stays set until that answer arrives, so a new query waits for it.
							progress = null;
							req.shutdown();
						}
					});
			// The network call runs on its own thread, and the outcome, either a JSON body or an
			// error message, is posted back to the UI thread.
			new Thread(TAG) {
				@Override
				public void run() {
					JSONObject json = null;
					String error = null;
					try {
						if (req.request()) {
							BaseConnecter.Resp resp = req.getResponse();
							if (resp.success)
								json = resp.json;
							else
								error = resp.respMsg;
						} else {
							error = req.getErrorMessage();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that cannot be parsed gets a general error text.
						error = "系统错误";
					}
					final JSONObject result = json;
					final String err = error;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onResult(result, err);
						}
					});
				}
			}.start();
		}

		private void onResult(JSONObject json, String error) {
			// request is cleared before the cancel check, so a cancelled query still frees the way
			// for the next one.
			request = null;
			if (progress == null)
				return; // cancelled
			progress.dismiss();
			progress = null;
			if (json == null) {
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONArray list = json.getJSONArray("banks");
				int total = json.getInt("total");
				banks.clear();
				for (int i = 0; i < list.length(); i++) {
					JSONObject b = list.getJSONObject(i);
					banks.add(new String[] { b.getString("name"), b.getString("unionBankNo") });
				}
				// The page shown is the one the server reports, not necessarily the one asked for.
				page = json.getInt("page");
				// Rounds up: a total of 23 gives (23 + 9) / 10 = 3 pages, and a total of 0 gives 0
				// pages and the empty message.
				pages = (total + BANK_PAGE_SIZE - 1) / BANK_PAGE_SIZE;
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed page empties the list and both counters, which disables prev and
				// next.
				banks.clear();
				page = pages = 0;
				Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
			if (pages == 0) {
				txtPage.setText("没有找到相关银行");
			} else {
				txtPage.setText(getString(R.string.cnaps_page, page, pages));
			}
			// On page 1 of 3, prev is off and next on; on page 3, only prev is on.
			btnPrev.setEnabled(page > 1);
			btnNext.setEnabled(page < pages);
		}
	}
}
