/*
 * Drives a card-reader binding screen in one of three modes (activate with a 16-character code,
 * replace the bound reader, or reset it with an ID number), chosen by an intent extra in onCreate.
 * Plug events from the base activity supply the reader's KSN, which listeners vet against the
 * login session before the submit button is shown. submit() validates input, then runs a
 * KSNVerifyRequest on a worker thread; for readers without a firmware base key it checks the
 * returned key's check value and re-initialises the local POS store. Results reach the UI thread
 * as SUCCESS or FAILURE messages on mHandler, which routes to the next screen and re-arms the
 * submit button.
 */
package com.norlemex.android.wc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.KSNVerifyRequest;
import com.galterix.android.utils.DES;
import com.galterix.android.utils.GenerateSNumber;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class VerifyKSNActivity extends ItronUIBaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Values of the EXTRA_INTENT extra; onCreate falls back to ACTIVATE when the extra is absent.
	 */
	public static final int ACTIVATE = 0;
	public static final int RENEW_KSN = 1;
	public static final int RESET = 2;
	
	/**
	 * Message codes the worker thread in submit() posts to mHandler.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	private static final String TAG = "VerifyKSNActivity";
	public static final String EXTRA_INTENT = "use";
	private int mState = 0;
	
	private final int LEN = 4;
	private final int TEXT_LEN = 4;
	/**
	 * Four boxes of TEXT_LEN characters each; getSerialNumber joins them, so a full activation
	 * code is 4 × 4 = 16 characters.
	 */
	private EditText serialNumber[];
	private EditText idNumber;
	private String myKSN;
	/**
	 * The request in flight, written by the worker thread in submit() and read by onCancel so a
	 * cancelled dialog can shut it down; it is reset to null when the thread finishes.
	 */
	private KSNVerifyRequest s;
	private String buttonText;
	
	private String myMod;
	private Model.MODEL m;
	
	private TextView hintPlugin, serialHint;
	private CustomProgressDialog progressDialog;
	
	private Handler mHandler;
	
	/**
	 * Set once a submit has run and cleared in onResume; onPlugin uses it to resubmit
	 * automatically when a reader is re-inserted during the same visit.
	 */
	private boolean hasVerify = false;
	/**
	 * True from submit() until mHandler handles the result; while set, plug and unplug events
	 * leave the hint and button alone.
	 */
	private boolean isProccessing = false;
	private GenerateSNumber gsn = new GenerateSNumber();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_ksn);
		
		Intent in = getIntent();
		mState = in.getIntExtra(EXTRA_INTENT, ACTIVATE);
		
		View serialitem0 = findViewById(R.id.serial_item0);
		View serialitem1 = findViewById(R.id.serial_item1);
		View ksnReplace = findViewById(R.id.ksn_replace_btn);
		View iditem = findViewById(R.id.ksn_idnumber_item);
		
		idNumber = (EditText)findViewById(R.id.ksn_idnumber);
		
		TextView ksnBound = (TextView)findViewById(R.id.verify_ksn_bound);
		TextView ksnBound2 = (TextView)findViewById(R.id.verify_ksn_bound2);
		
		boolean needSession = true;
		
		hintPlugin = (TextView)findViewById(R.id.verify_ksn_hint);
		// Until a reader is read, the hint asks the user to insert one.
		hintPlugin.setText("请插入刷卡器");
		
		serialHint = (TextView)findViewById(R.id.verify_serial_hint);
		serialHint.setText("请输入16位激活码");
		
		switch(mState) {
		case ACTIVATE:
			setTitle("激活");
			
			buttonText = "验证";
			// Activation has no login yet, so the base activity is told not to need a session.
			needSession = false;
			
			setNextTimeDontNotify(true);
			super.onPlugin();
			
			// The previous screen hands over the KSN and model in a POSSession keyed by this
			// class's hashCode; it is destroyed after reading so it is consumed once.
			POSSession pos = MainApp.getSession(VerifyKSNActivity.class.hashCode() + "");
			if (pos == null) {
				finish();
				return;
			}
			
			myKSN = pos.getString("ksn");
			myMod = pos.getString("mod");
			m = Model.MODEL.valueOf(myMod);
			pos.destroy();
			
			if (m==null) {
				finish();
				return;
			}
			hintPlugin.setVisibility(View.GONE);
			((TextView)findViewById(R.id.verify_ksn_hint2)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.verify_ksn_hint2)).setText(myKSN);
			break;
		case RENEW_KSN:
			setTitle("更换刷卡器");
			
			buttonText = "更换";
			
			// Only activation uses the 16-character code, so replace and reset hide its rows.
			serialitem0.setVisibility(View.GONE);
			serialitem1.setVisibility(View.GONE);
			
			POSSession ses = HttpManager.getLoginSession();
			if (ses == null) {
				finish();
				return;
			}
			
			myMod = ses.getString("mod");
			m = Model.MODEL.valueOf(myMod);
			
			String strKsnBound = ses.getString("ksnNo");
			if (strKsnBound != null) {
				ksnBound2.setText(strKsnBound);
				ksnBound2.setVisibility(View.VISIBLE);
				ksnBound.setVisibility(View.VISIBLE);
				// With a reader already bound, the user must confirm the replacement; cancelling
				// closes the screen, OK just dismisses the dialog.
				PublicHelper.getAlertDialogBuilder(this).setTitle("设备替换提示").setIcon(android.R.drawable.ic_dialog_alert).setMessage("是否替换刷卡器？替换后，原有刷卡器将不能进行二次绑定。").setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
			}
			
			setUserOriginIndicator(true);
			break;
		case RESET:
			setTitle("设备重置");
			
			POSSession poss = HttpManager.getLoginSession();
			if (poss == null) {
				finish();
				return;
			}
			myMod = poss.getString("mod");
			m = Model.MODEL.valueOf(myMod);
			// Resetting is refused for models whose base key lives in firmware, matching the
			// existing comment; the screen closes before any UI is wired.
			if (m.isBaseKeyInFirmware()) {
				// 固件内置基本密钥的刷卡器不支持设备重置
				finish();
				return;
			}
			
			buttonText = "绑定";
			
			serialitem0.setVisibility(View.GONE);
			serialitem1.setVisibility(View.GONE);
			
			iditem.setVisibility(View.VISIBLE);
			// The replace button relaunches this activity in RENEW_KSN mode (see onClick).
			ksnReplace.setVisibility(View.VISIBLE);
			
			ksnReplace.setOnClickListener(this);
			break;
		default:
			break;
		}
		
		setTitleSubmitText(buttonText);
		btnSubmit.setOnClickListener(this);
		
		setActivityPara(needSession, false, false, new TestListener() {
			
			// Vets each KSN the reader reports: empty means a read error; in RENEW_KSN the
			// already-bound KSN is rejected, in RESET only the bound KSN is accepted, and ACTIVATE
			// accepts any non-empty KSN.
			@Override
			public boolean test(String ksn) {
				if (PublicHelper.isEmptyString(ksn)) {
					errText("读取刷卡器错误");
					hideTitleSubmit();
					return false;
				} else {
					myKSN = ksn;
					if (mState == RENEW_KSN) {
						// 更换时不能使用已绑定的刷卡器
						POSSession session = HttpManager.getLoginSession();
						if (session != null && session.test("ksnNo", myKSN)) {
							return false;
						}
					} else if (mState == RESET) {
						// 重置时必须使用已绑定的刷卡器
						POSSession session = HttpManager.getLoginSession();
						if (session != null && session.test("ksnNo", myKSN)) {
							return true;
						} else {
							return false;
						}
					}
				}
				return true;
			}
			
		}, mState == RENEW_KSN ? new TestListener() {

			@Override
			public boolean test(String model) {
				POSSession session = HttpManager.getLoginSession();
				
				m = Model.MODEL.valueOf(model);
				
				if (session != null && !session.test("detailModel", m.toDetailedString())) {
					PublicHelper.getAlertDialogBuilder(VerifyKSNActivity.this).setTitle("设备替换提示").setIcon(android.R.drawable.ic_dialog_alert).setMessage("您将从一个设备替换到一个不同类型的设备").setPositiveButton(android.R.string.ok, null).show();
				}
				return true;
			}
			
		} : null);
		
		InputFilter mFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// 只允许输入十六进制字符，并转为大写
				char[] v = new char[end - start];
				CharSequence s;
				TextUtils.getChars(source, start, end, v, 0);
				s = new String(v).toUpperCase(Locale.US);
				if (!testSerial(s.toString(), s.length())) {
					s = dest.subSequence(dstart, dend);
				} else {
					// Copying spans keeps any composing or styling spans of the source on the
					// uppercased text.
					if (source instanceof Spanned) {
						SpannableString ss= new SpannableString(s);
						TextUtils.copySpansFrom((Spanned) source, start, end, null, ss, 0);
						s = ss;
					}
				}
				return s;
			}
			
		};
		
		serialNumber = new EditText[LEN];
		
		serialNumber[0] = (EditText)findViewById(R.id.serial_number1);
		serialNumber[1] = (EditText)findViewById(R.id.serial_number2);
		serialNumber[2] = (EditText)findViewById(R.id.serial_number3);
		serialNumber[3] = (EditText)findViewById(R.id.serial_number4);
		
		for (int i = 0; i < LEN; i++) {
			// Boxes unlock one at a time: only the first is enabled here, and SerialTextWatcher
			// enables the next once a box holds four valid characters.
			serialNumber[i].setEnabled(false);
			serialNumber[i].addTextChangedListener(new SerialTextWatcher(i));
			serialNumber[i].setFilters(new InputFilter[] {mFilter});
			serialNumber[i].setOnKeyListener(new TextOnKeyListener(i));
		}
		serialNumber[0].setEnabled(true);
		
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views
		// posted from the worker thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					// A null progressDialog means the user cancelled (onCancel clears it), so a
					// late result is dropped silently.
					if (progressDialog != null && msg.obj != null) {
						progressDialog.dismiss();
						progressDialog = null;
						// Layout built in submit(): [0] message, and for ACTIVATE [1] KSN, [2]
						// serialType, [3] signatureFlag, [4] decrypted base key in hex (empty for
						// firmware-key readers).
						String info[] = (String[])(msg.obj);
						String respMsg = info[0];
						
						if (mState == ACTIVATE) {
							Class<?> clazz = VerifyPhoneActivity.class;
							// Passes the activation data on to VerifyPhoneActivity through a new
							// session keyed by that class's hashCode, the same hand-off pattern
							// this screen reads in onCreate.
							POSSession pos =MainApp.newSession(clazz.hashCode() + "", 5000);
							pos.put("ksn", info[1]);
							pos.put("serialType", info[2]);
							pos.put("signatureFlag", info[3].equalsIgnoreCase("true"));
							pos.put("baseKey", info[4]);
							pos.put("mod", myMod);
							Intent intent = new Intent(getApplicationContext(), clazz);
							startResponseActivity(intent);
							finish();
						} else if (mState == RESET) {
							signoff();
							Intent intent = new Intent(VerifyKSNActivity.this, LoginActivity.class);
							startActivity(intent);
						} else {
							POSSession session = HttpManager.getLoginSession();
							// After a replacement, a missing session or a set initWK flag signs
							// off straight to login; otherwise login is opened with EXTRA_SIGNOFF.
							if (session == null || session.getBoolean("initWK")) {
								signoffToLogin();
							} else {
								Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
								intent.putExtra(LoginActivity.EXTRA_SIGNOFF, true);
								startResponseActivity(intent);
								finish();
							}
						}
						errText(respMsg);
					}
					break;
				case FAILURE:
					if (progressDialog != null) {
						progressDialog.cancel();
						errText((String)msg.obj);
					}
					break;
				}
				// Runs for both outcomes so another submit is allowed and the button reflects
				// whether a reader is still plugged in; ACTIVATE counts as ready without a plug.
				isProccessing = false;
				
				if (isPlugged() || mState == ACTIVATE) {
					decideToShowTitleSubmit();
					hintPlugin.setText("请点击【" + buttonText + "】，" + buttonText + "刷卡器");
				} else {
					hideTitleSubmit();
					hintPlugin.setText("请插入刷卡器");
				}
			}
			
		};
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling the dialog when leaving the foreground means the handler ignores any result
		// that arrives afterwards.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 恢复界面时清除已验证标志
		hasVerify = false;
	}
	
	@Override
	public void onDeviceKsnError() {
		super.onDeviceKsnError();
		hintPlugin.setText("请使用新的刷卡器");
	}
	
	@Override
	public void onDeviceDetecting() {
		super.onDeviceDetecting();
		hintPlugin.setText("正在读取刷卡器...");
	}
	
	@Override
	public void onDeviceInvalid() {
		super.onDeviceInvalid();
		hintPlugin.setText("请使用正确的刷卡器");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ksn_replace_btn:
			Intent intent = new Intent(this, VerifyKSNActivity.class);
			intent.putExtra(EXTRA_INTENT, RENEW_KSN);
			startCallbackActivity(intent);
			break;
		case R.id.title_submit:
			submit();
			break;
		}
	}
	@Override
	public void onPlugin() {
		super.onPlugin();
		if (!isProccessing) {
			String s = getSerialNumber();
			// Auto-resubmits only after an earlier submit, with a full 16-character KSN, never
			// when replacing, and in ACTIVATE only if the code is 16 hex characters; otherwise it
			// just refreshes the button and hint.
			if (hasVerify && myKSN != null && myKSN.length() == 16 && mState != RENEW_KSN && (mState != ACTIVATE || testSerial(s, 16))) {
				clearPluginToast();
				submit();
			} else {
				decideToShowTitleSubmit();
				hintPlugin.setText("请点击【" + buttonText + "】，" + buttonText + "刷卡器");
			}
		}
	}
	
	@Override
	public void onPlugout() {
		super.onPlugout();
		if (!isProccessing) {
			hideTitleSubmit();
			hintPlugin.setText("请插入刷卡器");
			// Clearing the KSN keeps decideToShowTitleSubmit from enabling the button for an
			// unplugged reader.
			myKSN = null;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		progressDialog = null;
		// Reads the shared field once into a local, since the worker thread can set it to null at
		// any moment.
		KSNVerifyRequest running = s;
		if (running != null)
			running.shutdown();
	}
	
	private void errText(String txt) {
		Toast t = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	/**
	 * In debug builds any complete code passes; otherwise GenerateSNumber.Verify decides.
	 */
	private boolean preCheckSerial(String serial) {
		if (PublicHelper.isDebug) {
			return true;
		}
		return gsn.Verify(serial);
	}
	
	/**
	 * Called after each box change: fewer than 16 characters hides submit, 16 that fail
	 * preCheckSerial hide it with an error hint, and 16 that pass may show it.
	 */
	private void ensureSerial() {
		String s = getSerialNumber();
		if (s.length() != 16) {
			serialHint.setText("请输入十六位激活码");
			hideTitleSubmit();
		} else {
			if (preCheckSerial(s)) {
				serialHint.setText("请点击【" + buttonText + "】，" + buttonText + "激活码");
				decideToShowTitleSubmit();
			} else {
				hideTitleSubmit();
				serialHint.setText("十六位激活码有误，请检查");
			}
		}
	}
	
	private boolean testSerial(String id, int len) {
		// Requires exactly len characters from 0-9 and A-F; lowercase fails, so callers uppercase
		// first where needed.
		Pattern pattern = Pattern.compile("^[A-F0-9]{" + len + "}$");
		Matcher matcher = pattern.matcher(id);
		boolean b = matcher.matches();
		return b;
	}
	
	private String getSerialNumber() {
		StringBuilder tmp = new StringBuilder(LEN*TEXT_LEN);
		
		for (int i = 0; i < LEN; i++) {
			tmp.append(serialNumber[i].getText().toString());
		}
		return tmp.toString();
	}
	
	private void decideToShowTitleSubmit() {
		String s = getSerialNumber();
		// The KSN must match the connected device's expected length, and activation also needs a
		// 16-character hex code.
		if (myKSN != null && myKSN.length() == mDevice.getKsnLength() && (mState != ACTIVATE || testSerial(s, 16))) {
			showTitleSubmit();
		} else {
			hideTitleSubmit();
		}
	}
	
	/**
	 * Validates an 18-character ID: the first 17 must be digits, weighted and summed, and the last
	 * must equal (12 − sum mod 11) mod 11, with X standing for 10. For example sum mod 11 = 2
	 * gives r = 10, so the last character must be X; sum mod 11 = 0 gives r = 1.
	 */
	private boolean testID(String id) {
		int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
		String s = id.toUpperCase(Locale.US);
		if (s.length() != 18) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = s.charAt(i);
			int x = c - '0';
			if (x < 0 || x > 9) {
				return false;
			}
			sum += weights[i]*x;
		}
		sum %= 11;
		int r = (12-sum) % 11;
		char c = s.charAt(17);
		if (c == 'X') {
			// '9'+1 makes c − '0' equal 10 so X compares against r = 10.
			c = ('9'+1);
		}
		if (c - '0' != r) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Shows the message and selects the offending field so the user can retype it.
	 */
	private void verify_failure(EditText view, String alert) {
		Toast.makeText(getApplicationContext(), alert, Toast.LENGTH_SHORT).show();
		view.selectAll();
		view.requestFocus();
	}
	private void submit() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		final String serialNum = getSerialNumber().toUpperCase(Locale.US);
		final String id = idNumber.getText().toString();
		final String DModel;
		if (mState == RESET) {
			// RESET accepts 15- or 18-character IDs, but only 18-character ones get the checksum
			// test.
			if (id == null || !(id.length() == 15 || id.length() == 18)) {
				verify_failure(idNumber, "身份证号码长度应该是15位或者18位");
				return;
			} else {
				if (id.length() == 18 && !testID(id)) {
					verify_failure(idNumber, "非法身份证号码，请检查您的输入");
					return;
				}
			}
			DModel = null;
		} else if (mState == RENEW_KSN) {
			// m is set from the plugged reader's model; without it the change request has no model
			// to send.
			if (m == null) {
				verify_failure(idNumber, "刷卡器已经拔出,请重试");
				return;
			}
			DModel = m.toDetailedString();
		} else
			DModel = null;
		
		hideTitleSubmit();
		isProccessing = true;
		hasVerify = true;
		// The activity is the dialog's cancel listener, so cancelling reaches onCancel.
		progressDialog = PublicHelper.getProgressDialog(this, "", "验证中...", true, true, this);
		new Thread() {
			public void run() {
				boolean isOK = false;
				String error = "";
				String[] info = null;
				
				POSSession session = HttpManager.getLoginSession();
				if (mState == ACTIVATE) {
					// Activation sends the 16-character code as the license code; it uses no login
					// session or request number.
					s = KSNVerifyRequest.getRegisterRequest(MainApp.getProductBrand(), MainApp.getVersion(m.toDetailedString()));
					s.setLicenseCode(serialNum);
				} else {
					if (session == null) {
						signoff();
						return;
					}
					if (mState == RESET) {
						s = KSNVerifyRequest.getResetRequest();
						s.setIdNumber(id);
					} else {
						s = KSNVerifyRequest.getChangeRequest(DModel);
					}
					// Request numbers come from the login session and wrap at one million: a
					// stored 999999 is used, then 0 is saved for the next call.
					int reqNo = session.getInt("nextReqNo", 0);
					session.put("nextReqNo", (reqNo + 1)%1000000);
					s.setReqNo(reqNo);
				}
				s.setReqTime().setKsnNo(myKSN);
				
				try {
					if (s.request()) {
						BaseConnecter.Resp resp = s.getResponse();
						if (resp.success) {
							String msg = resp.respMsg;
							Log.i(TAG, "respMsg: " + msg);
							// Firmware-key readers get no base key to check: activation and
							// replacement succeed on the server reply alone, and reset is not
							// reported as a success.
							if (m.isBaseKeyInFirmware()) {
								if (mState == ACTIVATE) {
									String serialType = resp.json.getString("serialType");
									String signatureFlag = resp.json.getString("signatureFlag");
									info = new String[]{"激活已完成", myKSN, serialType, signatureFlag, ""};
									isOK = true;
								} else if (mState == RENEW_KSN) {
									info = new String[]{"已成功替换，请重新登录"};
									isOK = true;
								} else {
									info = new String[]{"该设备无法使用该命令"};
								}
							} else {
								// The returned base key is hex, passed through DES.TDES with a key
								// derived from the KSN, and accepted only if its check value
								// equals the server's keyCheck.
								byte[] mi = IsoUtil.hex2byte(resp.json.getString("baseKey"));
								String ch1 = resp.json.getString("keyCheck").toUpperCase(Locale.US);
								byte[] kek = PublicHelper.getKekFromKsn(myKSN);
								byte[] ming = DES.TDES(mi, kek, false);
								String M = IsoUtil.byte2hex(ming);
								String ch2 = PublicHelper.getCheckValue(ming);
								if (DBG)
									Log.i(TAG, "ch1=" + ch1 + " ch2=" + ch2);
								if (ch2 != null && ch2.equals(ch1)) {
									if (mState == ACTIVATE) {
										String serialType = resp.json.getString("serialType");
										String signatureFlag = resp.json.getString("signatureFlag");
										info = new String[]{"激活成功", myKSN, serialType, signatureFlag, M};
									} else {
										if (session == null) {
											info = new String[]{"账户已下线，需要重新登录"};
										} else {
											String phone = session.getString("account");
											ItronPOS POS = ItronPOS.getPOSEncrypt(VerifyKSNActivity.this, phone);
											// Re-initialises the local POS store for the new KSN
											// and key: reset() when the session has resetPswd set,
											// otherwise init() with the stored password, or
											// initAfterKsnChange() when that password is missing
											// or shorter than 6 characters.
											if (!session.getBoolean("resetPswd")) {
												String passwd = session.getString("passwd");
												if (passwd == null || passwd.length() < 6) {
													POS.initAfterKsnChange(myKSN, M);
												} else {
													POS.init(myKSN, passwd, M);
												}
											} else {
												POS.reset(myKSN, M);
											}
											POS.close();
											info = new String[]{"已成功绑定，请重新登录"};
										}
									}
									isOK = true;
								} else {
									error = "校验错误，请重新提交";
								}
							}
						} else {
							error = resp.respMsg;
							// When an ID was entered and the server message contains this phrase,
							// the error is reworded and focus moves to the ID field; runOnUiThread
							// is needed because this runs on the worker thread.
							if (id != null && id.length() > 0 && error.contains("上送信息")) {
								error = "请正确输入身份证号码";
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										idNumber.selectAll();
										idNumber.requestFocus();
									}
								});
							} else if (resp.respCode.equalsIgnoreCase("KSNNO_OR_LICENSECODE_NOT_EXIST")) {
								error = "激活码不存在";
							} else if (resp.respCode.equalsIgnoreCase("KSNNO_OR_LICENSECODE_NOT_AVAILABLE")) {
								error = "激活码已作废";
							}
						}
					} else {
						error = s.getErrorMessage();
					}
				} catch (JSONException e) {
					error = "系统错误";
					e.printStackTrace();
				}
				// Cleared before posting the result so onCancel has nothing left to shut down.
				s = null;
				if (!isOK) {
					mHandler.obtainMessage(FAILURE, error).sendToTarget();
				} else {
					mHandler.obtainMessage(SUCCESS, info).sendToTarget();
				}
			}
		}.start();
	}
	
	@Override
	public void onBackPressed() {
		// In RESET mode Back signs off and opens login instead of returning to the previous
		// screen.
		if (RESET == mState) {
			Log.i(TAG, "signoff to login");
			signoffToLogin();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}
	
	class SerialTextWatcher implements TextWatcher {
		private int index;
		public SerialTextWatcher(int index) {
			this.index = index;
		}
		@Override
		public void afterTextChanged(Editable s) {
			// A full, valid box unlocks and focuses the next one with the cursor at its end; an
			// invalid full box is selected for retyping and ensureSerial is skipped.
			if (s.length() == TEXT_LEN) {
				if (testSerial(s.toString(), TEXT_LEN)) {
					if (index < LEN-1) {
						serialNumber[index+1].setEnabled(true);
						
						Editable ea = serialNumber[index+1].getText();
						Selection.setSelection(ea, ea.length());
						serialNumber[index+1].requestFocus();
					}
				} else {
					serialNumber[index].selectAll();
					errText("输入有误！");
					return;
				}
			} else if (s.length() > TEXT_LEN) {
				serialNumber[index].setText(s.subSequence(0, 4));
				serialNumber[index].setSelection(4);
				if (index < LEN-1 && serialNumber[index+1].getText().toString().length() == 0) {
					serialNumber[index+1].setText(s.subSequence(4, 5));
					serialNumber[index+1].setSelection(1);
				}
			}
			ensureSerial();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	
	class TextOnKeyListener implements View.OnKeyListener {
		private int index;
		public TextOnKeyListener(int i) {
			index = i;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText t = (EditText)v;
			// Acting on the key release of Delete in an empty box moves the cursor to the end of
			// the previous box and consumes the event; all other keys pass through.
			if ((keyCode == KeyEvent.KEYCODE_DEL)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				// Delete key press processing
				if ( t.getText().length() == 0 && index > 0 ) {
					t = serialNumber[index-1];
					t.requestFocus();
					t.setSelection(t.getText().length());
					return true;
				}
			}
			return false;
		}
		
	}
}
