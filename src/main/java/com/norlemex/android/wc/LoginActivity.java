/*
 * Checks the phone and password, then runs the sign-in request on a background thread, which
 * builds the login session through ItronPOS.initWK and stores the password in it. The worker posts
 * SUCCESS or FAILURE to mHandler, so the outcome is handled on the main thread. There the progress
 * dialog is dismissed and either VerifyKSNActivity in RESET mode or ManagerActivity opens, chosen
 * by the session's initWK flag. progressDialog doubles as the "still waiting" flag: cancelling the
 * dialog nulls it and shuts the request down, so a late success drops its session and a late
 * failure shows nothing.
 */
package com.norlemex.android.wc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.SignInRequest;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import org.json.JSONException;

/**
 * The launcher: signs in with phone and password, builds the login session and opens the home
 * menu, or the reader reset when this phone holds no base key for the account.
 */
public class LoginActivity extends ItronUIBaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	private static final String TAG = "LoginActivity";
	/** true: the old login session ends before this screen shows */
	public static final String EXTRA_SIGNOFF = "signoff_extra";
	/**
	 * Message codes (Message.what) that the sign-in thread sends to mHandler.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;

	private EditText txtPhone, txtPassword;
	private Button btnLogin;
	private CustomProgressDialog progressDialog;
	private SignInRequest signInRequest;
	private Handler mHandler;
	private Toast errToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The old session is removed before the layout is built, so nothing on this screen can
		// still see it.
		if (getIntent().getBooleanExtra(EXTRA_SIGNOFF, false))
			HttpManager.removeLoginSession();
		setContentView(R.layout.activity_login);
		setTitle("登录");
		setActivityPara(false, false, false);

		txtPhone = (EditText) findViewById(R.id.log_id);
		txtPassword = (EditText) findViewById(R.id.log_password);
		btnLogin = (Button) findViewById(R.id.login);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.log_register).setOnClickListener(this);

		// Built in onCreate on the main thread with no Looper argument, so it binds to the main
		// looper and handleMessage may touch views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					if (progressDialog == null) {
						// cancelled while the answer was on its way
						HttpManager.removeLoginSession();
						break;
					}
					progressDialog.dismiss();
					progressDialog = null;
					POSSession session = HttpManager.getLoginSession();
					// The session can be gone between the worker building it and this message
					// running, so it is read again here.
					if (session == null) {
						errText("登录已失效，请重新登录");
						break;
					}
					MainApp.startAcquireAdList();
					Intent intent;
					if (!session.getBoolean("initWK")) {
						// no base key of this account on this phone: bind the reader again
						intent = new Intent(LoginActivity.this, VerifyKSNActivity.class);
						intent.putExtra(VerifyKSNActivity.EXTRA_INTENT, VerifyKSNActivity.RESET);
					} else {
						intent = new Intent(LoginActivity.this, ManagerActivity.class);
					}
					startActivity(intent);
					finish();
					break;
				case FAILURE:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						errText((String) msg.obj);
					}
					break;
				}
				// Runs after every outcome, cancelled ones included, because signIn disabled the
				// button before starting the worker.
				btnLogin.setEnabled(true);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			signIn();
			break;
		case R.id.log_register:
			startActivity(new Intent(this, ChooseModelActivity.class));
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cleared first so that mHandler treats any answer still on its way as cancelled.
		progressDialog = null;
		if (signInRequest != null)
			signInRequest.shutdown();
	}

	private void errText(String txt) {
		// The previous message is cancelled so quick repeated errors replace each other instead of
		// queueing.
		if (errToast != null)
			errToast.cancel();
		errToast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT);
		errToast.show();
	}

	private void signIn() {
		final String phone = txtPhone.getText().toString().trim();
		final String password = txtPassword.getText().toString();
		if (phone.length() == 0) {
			txtPhone.requestFocus();
			errText("请输入手机号");
			return;
		}
		if (password.length() == 0) {
			txtPassword.requestFocus();
			errText("请输入密码");
			return;
		}
		btnLogin.setEnabled(false);
		signInRequest = new SignInRequest().setLoginName(phone).setPassword(password)
				.setAppVersion(MainApp.getVersion()).setProductBrand(MainApp.getProductBrand());
		// The worker keeps its own request. If a newer signIn has replaced the field by the time
		// it ends, the check below leaves the newer one alone.
		final SignInRequest request = signInRequest;
		progressDialog = PublicHelper.getProgressDialog(this, "", "登录中...", true, true, this);
		new Thread(TAG) {
			@Override
			public void run() {
				boolean isOK = false;
				boolean broken = false;
				String error = "";
				try {
					// false means the request itself failed, so its error message is shown; true
					// with resp.success false shows the server's respMsg.
					if (request.request()) {
						BaseConnecter.Resp resp = request.getResponse();
						if (resp.success) {
							ItronPOS pos = ItronPOS.getPOSEncrypt(LoginActivity.this, phone);
							try {
								POSSession session = pos.initWK(resp.json, phone, password);
								session.put("passwd", password);
								isOK = true;
							} finally {
								pos.close();
							}
						} else {
							error = resp.respMsg;
						}
					} else {
						error = request.getErrorMessage();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					broken = true;
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "bad sign-in answer", e);
					broken = true;
				}
				// Only JSON and IllegalArgumentException failures set broken: the message becomes
				// generic and any partly built login session is dropped.
				if (broken) {
					error = "系统错误";
					HttpManager.removeLoginSession(); // a half-built session
				}
				if (signInRequest == request)
					signInRequest = null;
				if (isOK)
					mHandler.obtainMessage(SUCCESS).sendToTarget();
				else
					mHandler.obtainMessage(FAILURE, error).sendToTarget();
			}
		}.start();
	}
}
