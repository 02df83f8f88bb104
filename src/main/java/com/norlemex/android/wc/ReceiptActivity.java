/*
 * Takes a card payment in this order: the cashier types an amount on an on-screen number pad, the
 * cardholder may sign in SignatureActivity, the card is swiped through mDevice, the PIN is keyed
 * on the same pad when the reader has no keypad of its own, and a RechargerRequest is sent through
 * ConsumeController, which opens a voucher on success. CashInputMethod and PasswordInputMethod
 * share one set of pad buttons, and framePass being visible marks PIN entry. Reader callbacks
 * relabel btnTrade and enable it whenever a reader is plugged in. pendingTrade carries a fresh
 * signature forward until the next onPlugin starts the swipe.
 */
package com.norlemex.android.wc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.AlertDialogBuilderWrapper;
import com.galterix.android.dialog.SwipeDialogController;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.RechargerRequest;
import com.galterix.android.utils.CardInfo;
import com.galterix.android.utils.ConsumeController;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptActivity extends ItronUIBaseActivity implements
		View.OnClickListener, PasswordInputMethod.PasswordInputMethodListener {
	/**
	 * Request code for SignatureActivity, checked in onActivityResult.
	 */
	private static final int SIGNATURE = 0;
	private static final String TAG = "ReceiptActivity";
	private PasswordInputMethod passwdIM;
	private Button btns[];
	private Button fnButton;
	private CashInputMethod cashIM;
	private View delButton;
	private EditText txtInput;
	private EditText txtPassword;
	private Toast errorToast;
	private SwipeDialogController dialog;
	private Button btnTrade;
	private ViewGroup layoutMask;
	private ViewGroup framePass;
	/**
	 * Null whenever no usable signature image has been captured.
	 */
	private File signFile = null;
	private TextView card;
	private ImageView imgSign;
	private View imgSignContainer;
	/**
	 * Set when a signature has just come back, so that the next onPlugin starts the swipe without
	 * another tap.
	 */
	private boolean pendingTrade = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharger);
		setTitle("收款服务");

		setActivityPara(true, true, true);
		final SharedPreferences sp = getSharedPreferences("consume_info",
				Context.MODE_PRIVATE);

		initUI();

		// Both input methods drive the same buttons and delete key; cashIM.init puts the pad into
		// amount entry first.
		cashIM = new CashInputMethod(btns, fnButton, delButton, txtInput);
		passwdIM = new PasswordInputMethod(btns, fnButton, delButton,
				txtPassword, this);
		cashIM.init();
		btnTrade.setOnClickListener(this);

		// The reminder shows on every launch until the user picks the negative button, which saves
		// doNotNotice in consume_info.
		if (!sp.getBoolean("doNotNotice", false)) {
			AlertDialogBuilderWrapper dBuilder = PublicHelper
					.getAlertDialogBuilder(this);
			CharSequence str = "商户请仔细核对持卡人的签名与消费卡背后的签字是否一致；若不一致，可能会影响正常结算。";
			dBuilder.setTitle("注意事项").setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(str).setPositiveButton("继续", null)
					.setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							sp.edit().putBoolean("doNotNotice", true).commit();
						}
					});
			dBuilder.create().show();
		}

	}

	private void decideTheOkButton() {
		// The trade button's enabled state depends only on whether a reader is plugged in.
		if (isPlugged()) {
			btnTrade.setEnabled(true);
		} else {
			btnTrade.setEnabled(false);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the signature bitmap from its view as the screen closes.
		PublicHelper.setImageBitmapOf(imgSign, null);
	}

	@Override
	public void onPasswordCancel() {
		Log.v(TAG, "onPasswordCancel");
		// Clears the shown card number, hides the PIN frame and returns the shared pad to amount
		// entry.
		card.setText("");
		framePass.setVisibility(View.GONE);
		cashIM.init();
		decideTheOkButton();
	}

	@Override
	public void onSubmit(String password) {
		Log.v(TAG, "onSubmit");
		// The PIN frame closes only once the request has started; if it fails to start, the frame
		// stays open for another try.
		if (doRequest(password)) {
			passwdIM.cancelPassword();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		txtInput.requestFocus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SIGNATURE) {
			// The button stays disabled until the next onPlugin re-evaluates it.
			btnTrade.setEnabled(false);
			if (resultCode == Activity.RESULT_OK && data != null) {
				String fileName = data.getStringExtra("EXTRA");
				if (fileName != null) {
					Bitmap bm = PublicHelper.getLocalBitmap(fileName);
					if (bm != null) {
						PublicHelper.setImageBitmapOf(imgSign, bm);
						imgSignContainer.setVisibility(View.VISIBLE);
						signFile = new File(fileName);
						// The trade itself starts later in onPlugin; the amount pad is locked
						// meanwhile, with a "please wait" toast.
						pendingTrade = true;
						makeError("稍等片刻...");
						cashIM.setEnabled(false);
					} else {
						PublicHelper.setImageBitmapOf(imgSign, null);
						imgSignContainer.setVisibility(View.INVISIBLE);
						signFile = null;
					}
					// Returning here skips the superclass handler for this request code.
					return;
				}
			}
			// A cancelled screen, a failed result or a missing EXTRA file name all discard any
			// earlier signature.
			imgSign.setImageResource(0);
			imgSignContainer.setVisibility(View.INVISIBLE);
			signFile = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.receipt_submit: {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// A zero amount is rejected before any signature or swipe.
			if (cashIM.getCashInCents() == 0) {
				txtInput.requestFocus();
				makeError("请输入交易金额");
				return;
			}

			// 带打印功能的设备直接刷卡，不提示签名
			if (mDevice.isDevicePrintable()) {
				TradeNow();
				return;
			}
			// The file is checked too, since signFile can be set while the image on disk has gone.
			if (signFile == null || !signFile.exists()) {
				AlertDialogBuilderWrapper dBuilder = PublicHelper
						.getAlertDialogBuilder(this);
				CharSequence str = "如需继续交易，持卡人需签名同意此交易的有效性。\n\n是否继续？";

				dBuilder.setTitle("交易确认")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(str)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												ReceiptActivity.this,
												SignatureActivity.class);
										startActivityForResult(intent,
												SIGNATURE);
										deleteAPI3(true);
									}
								});
				dBuilder.create().show();
			} else {
				// With a signature on hand, the cashier either swipes at once with it or takes a
				// new one.
				AlertDialogBuilderWrapper dBuilder = PublicHelper
						.getAlertDialogBuilder(this);
				CharSequence str = "重新签名请点击【签名】，使用现有签名交易请点击【刷卡】";

				dBuilder.setTitle("交易确认")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(str)
						.setNegativeButton("刷卡", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TradeNow();
							}
						})
						.setPositiveButton("签名", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(ReceiptActivity.this,
										SignatureActivity.class);
								startActivityForResult(intent, SIGNATURE);
								deleteAPI3(true);
							}
						});
				dBuilder.create().show();
			}
		}
			break;
		}
	}

	private void TradeNow() {
		// The session is needed for ksnNo and nextReqNo; without one the user is signed off.
		if (isPlugged()) {
			POSSession pos = HttpManager.getLoginSession();
			if (pos == null) {
				signoff();
				return;
			}

			String ksnNo = pos.getString("ksnNo");
			int reqNo = pos.getInt("nextReqNo", 0);
			// Only the last six digits of the request number are kept, with no zero padding:
			// 1234567 gives "234567" and 42 gives "42"; the result goes after ksnNo.
			String req = String.valueOf(reqNo % 1000000);
			String appendData = ksnNo + req;
			// A false return from startSwipe means the reader is busy, and the inputs stay as they
			// were.
			if (!mDevice.startSwipe(appendData,
					String.valueOf(cashIM.getCashInCents()))) {
				makeError("设备忙，请稍后");
			} else {
				cancelErrText();
				// The button and the amount pad stay locked until a swipe result comes back.
				btnTrade.setEnabled(false);
				cashIM.setEnabled(false);
				txtInput.clearFocus();
			}
		} else {
			makeError("请插入刷卡器");
		}
	}

	@Override
	public void onComplete(String cardInfo) {
		dialog.dismiss();
		// A null result means no card was read, so focus returns to the amount field.
		if (cardInfo != null) {
			if (mDevice.isDeviceHasHardInput()) {
				// Readers with their own keypad go straight to the request with no on-screen PIN;
				// if it can't start, the button is re-evaluated.
				if (!doRequest(null))
					decideTheOkButton();
			} else {
				// Otherwise the card number is shown in readable form and the shared pad switches
				// to PIN entry.
				card.setText(PublicHelper.makeReadableBankCard(cardInfo));
				framePass.setVisibility(View.VISIBLE);
				passwdIM.init();
			}
		} else {
			txtInput.requestFocus();
			decideTheOkButton();
		}
	}

	@Override
	public void onError(String error) {
		// Errors are shown only while a reader is plugged in.
		if (isPlugged()) {
			makeError(error);
		}
	}

	@Override
	public void onSwipeRetry() {
		dialog.setText("请重新刷卡");
	}

	@Override
	public void onWaitingCard() {
		dialog.setText("请刷卡...");
	}

	@Override
	public void onSwiping() {
		dialog.setText("接受刷卡数据...");
	}

	@Override
	public void onDecodingStart() {
		dialog.setText("正在解码...");
	}

	@Override
	public void onSwiperReady() {
		dialog.setText("启动刷卡器");
		dialog.show();
		cashIM.setEnabled(true);
	}

	@Override
	public void onPlugin() {
		super.onPlugin();
		// While the PIN frame is open, the button is left as it is.
		if (framePass.getVisibility() == View.GONE) {
			decideTheOkButton();
		}
		btnTrade.setText("确认刷卡交易");
		if (pendingTrade) {
			// The pad is unlocked before TradeNow, which locks it again once a swipe starts.
			cashIM.setEnabled(true);
			TradeNow();
			pendingTrade = false;
		}
	}

	@Override
	public void onPlugout() {
		super.onPlugout();
		// Readers without a keypad lose any PIN entry in progress when unplugged.
		if (!mDevice.isDeviceHasHardInput())
			passwdIM.cancelPassword();
		decideTheOkButton();
		btnTrade.setText("请插入刷卡器");
		// Unlocks the pad that onActivityResult locked; pendingTrade stays set for the next
		// plug-in.
		if (pendingTrade)
			cashIM.setEnabled(true);
	}

	@Override
	public void onDeviceInvalid() {
		super.onDeviceInvalid();
		decideTheOkButton();
		btnTrade.setText("刷卡器无法识别");
	}

	@Override
	public void onDeviceKsnError() {
		super.onDeviceKsnError();
		decideTheOkButton();
		btnTrade.setText("非用户绑定的刷卡器");
	}

	@Override
	public void onDeviceDetecting() {
		super.onDeviceDetecting();
		decideTheOkButton();
		btnTrade.setText("正在识别刷卡器");
	}

	private void initUI() {
		initNumPad();
		btnTrade = (Button) findViewById(R.id.receipt_submit);
		imgSign = (ImageView) findViewById(R.id.sign_thumb1);
		imgSignContainer = (View) imgSign.getParent();
		framePass = (ViewGroup) findViewById(R.id.password_frame);
		layoutMask = (ViewGroup) findViewById(R.id.layout_mask);
		txtPassword = (EditText) findViewById(R.id.card_password);
		card = (TextView) findViewById(R.id.bankcard_no);
		framePass.setVisibility(View.GONE);
		layoutMask.setClickable(true);

		// Positional list of the swipe dialog's layout, style, animation view and note view, in
		// the order given to SwipeDialogController.
		int[] resources = { R.layout.swipe_dialog, R.style.dialog,
				R.id.dialog_anim, R.id.dialog_note };
		dialog = new SwipeDialogController(this, resources, mDevice);
		// Cancelling the swipe dialog aborts the reader's current command.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				mDevice.exitCommand();
				decideTheOkButton();
			}
		});
		imgSignContainer.setVisibility(View.INVISIBLE);
	}

	private void initNumPad() {
		txtInput = (EditText) findViewById(R.id.cash_input);
		btns = new Button[10];
		ViewGroup vg = (ViewGroup) findViewById(R.id.num_pad);
		ViewGroup row;
		// Expects num_pad to have four rows: the first three hold 1 to 9 from left to right, so i
		// = 4 reads row 1, column 1 into btns[5], and btns[i] is always the digit i.
		for (int i = 0; i < 9; ++i) {
			row = (ViewGroup) vg.getChildAt(i / 3);
			btns[i + 1] = (Button) row.getChildAt(i % 3);
		}
		ViewGroup lastRow = (ViewGroup) vg.getChildAt(3);
		// Last row is function key, 0, delete.
		btns[0] = (Button) lastRow.getChildAt(1);
		fnButton = (Button) lastRow.getChildAt(0);
		delButton = lastRow.getChildAt(2);
	}

	private void cancelErrText() {
		if (errorToast != null) {
			errorToast.cancel();
			errorToast = null;
		}
	}

	private void makeError(String err) {
		// Only the newest error toast stays on screen.
		cancelErrText();
		errorToast = Toast.makeText(this.getApplicationContext(), err,
				Toast.LENGTH_SHORT);
		errorToast.show();
	}

	private boolean doRequest(String password) {
		final POSSession pos = HttpManager.getLoginSession();
		// ci holds the card read by the swipe, set outside this class.
		if (ci == null || pos == null) {
			makeError("POS机出错！");
			return false;
		}
		CardInfo cardInfo = ci;
		// The text minus its first character is kept only as the amount printed on the voucher;
		// the request uses cents from cashIM.
		final String amount = txtInput.getText().toString().substring(1);

		String passwd = null;
		final String cardNo = cardInfo.getCard(false);
		if (password != null) {
			try {
				// The PIN is turned into its sent form using the card number; if that throws, no
				// request is made.
				passwd = HttpManager.getPIN(password, cardNo,
						false);
			} catch (Exception e) {
				makeError("请您输入密码！");
				return false;
			}
		}
		RechargerRequest req = new RechargerRequest();
		if (!PublicHelper.isDebug) {
			// Uses a 50-second socket timeout except in debug builds.
			req.setSoTimeout(50000);
		}
		req.setAmount(cashIM.getCashInCents())
				.setCardInfo(cardInfo.loadPswd(passwd))
				.needChecksumTail(mDevice
						.computingMacWithSelfRandom());

		String fileName = null;
		if (!mDevice.isDevicePrintable()) {
			// Non-printing readers rely on a signature having been taken, since signFile is read
			// here without a null check.
			fileName = signFile.getAbsolutePath();
			req.setSignature(signFile);
		}
		final String finalFileName = fileName;
		final ConsumeController controller = new ConsumeController(this, req);

		controller.startTrade(new ConsumeController.ConsumeResultListener() {
			@Override
			public String onSucess(Date date, Object isoFinal) {
				try {
					JSONObject isoParsed = (JSONObject) isoFinal;
					if (isoParsed != null) {
						Date tradeTime = IsoUtil.DATETIME.parse(isoParsed
								.getString("transTime"));
						String outFileName = new SimpleDateFormat(
								"yyyy_MM_dd_HH_mm_ss", Locale.US)
								.format(tradeTime);
						// Positional voucher fields, in the order ConsumeActivity receives them
						// from startVoucher, ending with the output file stem and the signature
						// path.
						String[] allMessage = {
								isoParsed.getString("merchantName"),
								isoParsed.getString("merchantNo"),
								isoParsed.getString("terminalNo"),
								isoParsed.getString("cardNoWipe"),
								isoParsed.getString("authNo"),
								isoParsed.getString("refNo"),
								isoParsed.getString("batchNo"),
								isoParsed.getString("voucherNo"),
								new SimpleDateFormat("yyyy/MM/dd", Locale.US)
										.format(tradeTime),
								new SimpleDateFormat("HH:mm:ss", Locale.US)
										.format(tradeTime),
								amount,
								"通过掌富通Android版本收款", outFileName,
								finalFileName };
						controller.startVoucher(ConsumeActivity.class,
								allMessage, mDevice.isDevicePrintable());
						PublicHelper.setImageBitmapOf(imgSign, null);
						return "收款成功！";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// A null response or a parse error gives no success message.
				return null;
			}

			@Override
			public void onFailure(Date date) {
				Log.i(TAG, "交易失败");
				// After a failure the button is again enabled only if a reader is plugged in.
				decideTheOkButton();
			}
		});
		return true;
	}
}
