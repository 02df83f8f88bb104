/*
 * Lets the user pick a card-reader model by hand or switch to automatic detection, then checks the
 * reader's KSN against the server and opens the next step. Device callbacks (onPlugin,
 * onModelChange and the others) update the hint text and the highlighted model tiles, while
 * onClick switches between manual and auto modes. When a model is known, verifyKsn runs the check
 * request on a background thread and posts its outcome to mHandler. The handler then either starts
 * a verification activity with data placed in a POSSession or shows the error and brings back the
 * resubmit button.
 */
package com.norlemex.android.wc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.SwiperCheckRequest;
import com.galterix.android.utils.DES;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

import java.util.Locale;

import org.json.JSONException;

public class ChooseModelActivity extends ItronUIBaseActivity implements View.OnClickListener,
		DialogInterface.OnCancelListener {

	private static final String TAG = "ChooseModelActivity";
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	/**
	 * True while automatic detection is active; in this mode clicks on the model tiles only
	 * produce a toast.
	 */
	private boolean isAutoDetect = false;
	private boolean plug = false;
	/**
	 * Holds the last non-empty KSN accepted by the test callback registered in onCreate.
	 */
	private String myKSN;
	private Handler mHandler;
	private View d1, d2, d3, manualBtn, autoBtn;
	private TextView tv;
	/**
	 * The model in force, set by a manual tile click or by onModelChange; title_submit and
	 * onPlugin verify only when it is non-null.
	 */
	private Model.MODEL myMod;
	/**
	 * Meaningful only for MPOS: 0 selects tile d2 and 1 selects tile d3.
	 */
	private int subtype;
	private CustomProgressDialog progressDialog;
	/**
	 * Shared with the worker thread so onCancel can shut down a request that is still running; the
	 * worker sets it back to null when it finishes.
	 */
	private SwiperCheckRequest checkRequest;
	private Toast mToast;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_model);

		setActivityPara(false, false, false, new TestListener() {
			@Override
			public boolean test(String currentKSN) {
				if (PublicHelper.isEmptyString(currentKSN)) {
					errText("读取刷卡器错误");
					return false;
				} else {
					myKSN = currentKSN;
					return true;
				}
			}
		});

		initUI();

		setNextTimeDontNotify(true);
		// Must follow initUI because onPlugout writes to tv; together with setModel(null) it
		// starts the screen unplugged and with no model.
		onPlugout();
		mDevice.setModel(null);

		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FAILURE:
					// When the dialog was cancelled, onCancel has already nulled progressDialog,
					// so a late failure message is dropped here.
					if (progressDialog != null) {
						progressDialog.cancel();
						tv.setText((String) msg.obj);
						showTitleSubmit();
					}
					break;
				case SUCCESS:
					// A late success after a cancel is ignored in the same way, because
					// progressDialog is null.
					if (progressDialog != null) {
						if (msg.obj != null) {
							progressDialog.dismiss();
							progressDialog = null;

							String[] ret = (String[]) msg.obj;
							String note = ret[0];

							// The activation branch of verifyKsn sends six entries (note, KSN,
							// serial type, signature flag, base key, model) and leads to
							// VerifyPhoneActivity; a plain success sends three entries (note, KSN,
							// model) and leads to VerifyKSNActivity.
							if (ret.length >= 5) {
								Class<?> cls = VerifyPhoneActivity.class;
								// The session key is the target class's hash code as a string, so
								// its values are stored under that activity's key.
								POSSession pos = MainApp.newSession("" + cls.hashCode(), 5 * 1000);
								pos.put("ksn", ret[1]);
								pos.put("serialType", ret[2]);
								pos.put("signatureFlag", ret[3].equalsIgnoreCase("true"));
								pos.put("baseKey", ret[4]);
								pos.put("mod", ret[5]);
								Intent intent = new Intent(ChooseModelActivity.this, cls);
								startActivity(intent);
								finish();
							} else {
								Class<?> cls = VerifyKSNActivity.class;
								POSSession pos = MainApp.newSession("" + cls.hashCode(), 5 * 1000);
								pos.put("ksn", ret[1]);
								pos.put("mod", ret[2]);
								Intent intent = new Intent(ChooseModelActivity.this, cls);
								// Unlike the activation path, this activity is not finished, so it
								// stays under the started callback activity.
								startCallbackActivity(intent);
							}

							errText(note);
						}
					}
					break;
				}
			}
		};
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Counterpart of the initAPI3 calls made when a model or auto mode is chosen; it runs on
		// every pause.
		deleteAPI3(true);
	}


	private void initUI() {
		this.d1 = findViewById(R.id.mpos_1);
		this.d2 = findViewById(R.id.mpos_2);
		this.d3 = findViewById(R.id.mpos_3);
		this.manualBtn = findViewById(R.id.btn_manual);
		this.autoBtn = findViewById(R.id.btn_auto);
		this.d1.setOnClickListener(this);
		this.d2.setOnClickListener(this);
		this.d3.setOnClickListener(this);
		this.manualBtn.setOnClickListener(this);
		this.autoBtn.setOnClickListener(this);
		this.tv = (TextView) this.findViewById(R.id.choose_hint);
		setTitleSubmitText("重新验证");
		this.btnSubmit.setOnClickListener(this);
	}
	
	private void errText(String errMsg){
		this.mToast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
		this.mToast.show();
	}

	@Override
	public void onClick(View childView) {
		// This local shadows the field, so the title_submit case below reads the field
		// (this.myMod) and not this local.
		Model.MODEL myMod = null;
		switch (childView.getId()) {
		case R.id.mpos_3:
			myMod = Model.MODEL.MPOS;
			subtype = 1;
			break;
		case R.id.mpos_2:
			myMod = Model.MODEL.MPOS;
			subtype = 0;
			break;
		case R.id.mpos_1:
			myMod = Model.MODEL.AISHUA;
			break;
		case R.id.btn_manual:
			if (isAutoDetect) {
				// Leaving auto mode is refused while a device is under test or plugged in.
				if (mDevice.isDeviceTesting() || isPlugged()) {
					errText("无法选择检测方式");
					return;
				}
				deleteAPI3(true);
				isAutoDetect = false;
				this.tv.setText("请选择刷卡器");
				this.autoBtn.setBackgroundResource(R.drawable.autodetect_1);
				childView.setBackgroundResource(R.drawable.manualdetect_2);
				if (DBG) {
					Log.i(TAG, "set manual mode");
				}
			}
			return;
		case R.id.btn_auto:
			if (!isAutoDetect) {
				// Entering auto mode first clears the model; if the device refuses that, the mode
				// stays manual.
				if (!mDevice.setModel(null)) {
					errText("无法选择检测方式");
					return;
				}
				this.tv.setText("请插入刷卡器设备");
				initAPI3();
				this.d1.setBackgroundResource(R.drawable.device_1);
				this.d2.setBackgroundResource(R.drawable.device_2);
				this.d3.setBackgroundResource(R.drawable.device_3);
				isAutoDetect = true;
				this.manualBtn.setBackgroundResource(R.drawable.manualdetect_1);
				childView.setBackgroundResource(R.drawable.autodetect_2);
				if (DBG) {
					Log.i(TAG, "set manual mode");
				}
			}
			return;
		case R.id.title_submit:
			if (this.myMod != null) {
				hideTitleSubmit();
				verifyKsn(myKSN);
			} else {
				errText("请重新检测设备");
			}
			return;
		}
		// Only manual mode applies a tile click, and the field is updated only when mDevice
		// accepts the model. An AISHUA click keeps the previous subtype, which is read only for
		// MPOS.
		if (!isAutoDetect) {
			if (mDevice.setModel(myMod)) {
				this.tv.setText("请插入刷卡器设备");
				initAPI3();
				this.d1.setBackgroundResource(R.drawable.device_1);
				this.d2.setBackgroundResource(R.drawable.device_2);
				this.d3.setBackgroundResource(R.drawable.device_3);
				
				this.myMod = myMod;
				if (myMod == Model.MODEL.AISHUA) {
					this.d1.setBackgroundResource(R.drawable.device_1_select);
				} else if (myMod == Model.MODEL.MPOS) {
					if (subtype == 0) {
						this.d2.setBackgroundResource(R.drawable.device_2_select);
					} else {
						this.d3.setBackgroundResource(R.drawable.device_3_select);
					}
				}
			} else {
				errText("无法选择设备");
			}
		} else {
			if (mDevice.isDeviceTesting() || isPlugged()) {
				errText("无法选择设备");
			} else {
				errText("现在为自动检测模式");
			}
		}
	}

	@Override
	public boolean isPlugged() {
		return this.plug;
	}

	@Override
	public void onPlugin() {
		this.plug = true;
		this.tv.setText("成功识别^_^");

		// When no model is known there is nothing to verify, because verifyKsn needs a non-null
		// myMod.
		if (this.myMod != null) {
			verifyKsn(myKSN);

			if (this.myMod == Model.MODEL.MPOS) {
				if (DBG)Log.i(TAG, myMod.getCurrentModelSubtype() + " type");
				// The reported subtype of the plugged MPOS reader overrides the manual choice, and
				// the d2 or d3 highlight is switched to match.
				if (myMod.getCurrentModelSubtype() == 0) {
					subtype = 0;
					this.d2.setBackgroundResource(R.drawable.device_2_select);
					this.d3.setBackgroundResource(R.drawable.device_3);
				} else {
					subtype = 1;
					this.d2.setBackgroundResource(R.drawable.device_2);
					this.d3.setBackgroundResource(R.drawable.device_3_select);
				}
			}
		} else {
			this.tv.setText("BUG...");
		}
	}
	
	@Override
	public void onPlugout() {
		this.plug = false;
		this.tv.setText("请插入刷卡器设备");
	}
	
	@Override
	public void onDeviceDetecting() {
		this.tv.setText("正在检测刷卡器设备");
	}
	
	@Override
	public void onDeviceKsnError() {
		this.tv.setText("刷卡器读取KSN失败");
	}
	
	@Override
	public void onDeviceInvalid() {
		this.tv.setText("刷卡器识别失败");
	}
	
	@Override
	public void onModelChange(Model.MODEL mod) {
		super.onModelChange(mod);
		if (DBG) {
			Log.i(TAG, "mod " + (mod == null ? "all":mod));
		}
		this.myMod = mod;
		
		// A null model means none is set, so every tile is reset. In manual mode a non-null model
		// leaves the highlight that onClick already set.
		if (mod == null) {
			this.d1.setBackgroundResource(R.drawable.device_1);
			this.d2.setBackgroundResource(R.drawable.device_2);
			this.d3.setBackgroundResource(R.drawable.device_3);
		} else if (isAutoDetect) {
			switch (mod) {
			case AISHUA:
				this.d1.setBackgroundResource(R.drawable.device_1_select);
				this.d2.setBackgroundResource(R.drawable.device_2);
				this.d3.setBackgroundResource(R.drawable.device_3);
				break;

			case MPOS:
				this.d1.setBackgroundResource(R.drawable.device_1);
				// Auto mode always highlights d2 for MPOS; onPlugin corrects this to d3 when the
				// reader reports subtype 1.
				this.d2.setBackgroundResource(R.drawable.device_2_select);
				this.d3.setBackgroundResource(R.drawable.device_3);
				break;

			default:
				this.d1.setBackgroundResource(R.drawable.device_1);
				this.d2.setBackgroundResource(R.drawable.device_2);
				this.d3.setBackgroundResource(R.drawable.device_3);
				break;
			}
		}
	}

	private void verifyKsn(final String ksn) {
		// The dialog can be cancelled, and this activity is its cancel listener, which lets
		// onCancel abort the request.
		progressDialog = PublicHelper.getProgressDialog(this, "", "正在验证刷卡器...", true, true, this);
		progressDialog.setCanceledOnTouchOutside(false);
		// The model is captured before the thread starts, so a later onModelChange does not alter
		// the request. Callers make sure myMod is non-null.
		final Model.MODEL model = this.myMod;
		final String detailMod = model.toDetailedString();

		new Thread() {
			@Override
			public void run() {
				checkRequest = new SwiperCheckRequest(MainApp.getVersion(detailMod));
				checkRequest.setKsn(ksn);
				boolean isOK = false;
				String[] pack = null;
				String err = "";
				try {
					if (checkRequest.request()) {
						BaseConnecter.Resp resp = checkRequest.getResponse();
						if (resp.success) {
							pack = new String[] { "验证成功", myKSN, model.toString() };
							isOK = true;
						} else {
							// Only this response code starts the activation path; any other
							// failure code passes the server's message through as the error.
							if (resp.respCode.equalsIgnoreCase("KSNNO_ACTIVATED")) {
								// With the base key held in firmware, no key is sent on, and the
								// pack carries an empty base-key entry.
								if (model.isBaseKeyInFirmware()) {
									String serialType = resp.json.getString("serialType");
									String signatureFlag = resp.json.getString("signatureFlag");
									pack = new String[] { "激活已完成", myKSN, serialType, signatureFlag, "",
											model.toString() };
									isOK = true;
								} else {
									// decrypt the base key with the KSN-derived KEK and compare check values
									byte[] mi = IsoUtil.hex2byte(resp.json.getString("baseKey"));
									String ch1 = resp.json.getString("keyCheck").toUpperCase(Locale.US);
									byte[] kek = PublicHelper.getKekFromKsn(myKSN);
									byte[] ming = DES.TDES(mi, kek, false);
									String M = IsoUtil.byte2hex(ming);
									String ch2 = PublicHelper.getCheckValue(ming);
									if (DBG) {
										Log.i(TAG, "ch1=" + ch1 + " ch2=" + ch2);
									}
									// A missing or different check value leaves isOK false and
									// pack null, so the failure message is posted with this error.
									if (ch2 != null && ch2.equals(ch1)) {
										String serialType = resp.json.getString("serialType");
										String signatureFlag = resp.json.getString("signatureFlag");
										pack = new String[] { "激活已完成", myKSN, serialType, signatureFlag, M,
												model.toString() };
										isOK = true;
									} else {
										err = "校验错误，请重新提交";
									}
								}
							} else {
								err = resp.respMsg;
							}
						}
					} else {
						err = checkRequest.getErrorMessage();
					}
				} catch (JSONException e) {
					err = "系统错误";
					e.printStackTrace();
				}
				// The field is cleared before the result is posted, so a later cancel does not
				// shut down a request that has already finished.
				checkRequest = null;

				if (!isOK)
					mHandler.obtainMessage(FAILURE, err).sendToTarget();
				else {
					mHandler.obtainMessage(SUCCESS, pack).sendToTarget();
				}
			}
		}.start();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		progressDialog = null;
		// A local copy is used because the worker thread may set the field to null between the
		// check and the shutdown call.
		SwiperCheckRequest running = checkRequest;
		if (running != null) {
			running.shutdown();
		}
		// The resubmit button comes back only if a KSN was read, because title_submit verifies
		// myKSN.
		if (myKSN != null && myKSN.length() > 0) {
			showTitleSubmit();
		}
	}
}
