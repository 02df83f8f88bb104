/*
 * Collects the data for an account authentication upload. It takes the holder name from the login
 * session, reads a settlement card number by swiping on the attached reader, gets a bank name and
 * bank id through onCNAPSResult, and takes one card photo. Reader callbacks update the swipe
 * dialog, and onComplete copies ci into mCardInfo so that onSave can keep the card.
 * onDataTestPassed checks the fields and stores name, card and bank, which onUpload then puts into
 * the request. onSave and onRestore carry card, bank and bankid across a POSSession.
 */
package com.norlemex.android.wc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galterix.android.dialog.AlertDialogBuilderWrapper;
import com.galterix.android.dialog.SwipeDialogController;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.FileUploadRequest;
import com.galterix.android.utils.CardInfo;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import java.io.File;

public class AccountPhotoActivity extends PhotoUploadActivity implements View.OnClickListener, OnCNAPSResultListener {
	private static final long ENABLE_TIMEOUT = 1000L;
	private String name;
	private TextView txtName;
	private String bank, bankid;
	private TextView txtBank;
	private CardInfo mCardInfo;
	private TextView txtCard;
	private String card;
	private View btnUpload;
	private SwipeDialogController dialog;

	@Override
	protected void onSave(POSSession session) {
		session.put("card", mCardInfo);
		// The bank name is read back from the label, because onCNAPSResult writes the chosen name
		// only into txtBank.
		bank = txtBank.getText().toString();
		session.put("bank", bank);
		session.put("bankid", bankid);
	}

	@Override
	protected void onRestore(POSSession session) {
		// Both mCardInfo and ci are set, because onDataTestPassed reads the card from ci.
		mCardInfo = ci = (CardInfo) session.get("card");
		if(ci != null)
			txtCard.setText(ci.getCard(true));
		bank = session.getString("bank");
		txtBank.setText(bank);
		bankid = session.getString("bankid");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountphoto);
		setTitle("账户认证");
		setActivityPara(true, false, true);
		setOnCNAPSResultListener(this);

		int[] resources = { R.layout.swipe_dialog, R.style.dialog, R.id.dialog_anim, R.id.dialog_note };
		dialog = new SwipeDialogController(this, resources, mDevice);
		// Cancelling the swipe dialog tells the device to exit its current command.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				mDevice.exitCommand();
			}
		});

		ImageView[] imgViews = new ImageView[1];

		imgViews[0] = (ImageView) findViewById(R.id.aphoto_1);

		POSSession session = HttpManager.getLoginSession();
		// Without a login session the activity signs off and returns before any view is bound.
		if(session == null) {
			signoff();
			return;
		}
		name = session.getString("name");
		txtName = (TextView) findViewById(R.id.aphoto_name);
		txtName.setText(name);

		txtCard = (TextView) findViewById(R.id.aphoto_card);
		txtCard.setOnClickListener(this);

		txtBank = (TextView) findViewById(R.id.aphoto_bank);
		txtBank.setOnClickListener(this);

		btnUpload = findViewById(R.id.upload_aphoto);
		setParameters("account", 2, btnUpload, imgViews);
	}

	@Override
	protected FileUploadRequest onUpload(File[] files) {
		FileUploadRequest request = FileUploadRequest.getAccountAuthRequest(name, card, bank, bankid);
		request.setFile("card", files[0]);
		request.setSoTimeout(60000);
		return request;
	}

	@Override
	protected boolean onDataTestPassed() {
		boolean isOK = false;
		// Copies the current field text into name and bank, which onUpload reads when it builds
		// the request.
		name = txtName.getText().toString();
		bank = txtBank.getText().toString();

		if(txtCard.getText().length() == 0 || ci == null) {
			verify_failure(txtCard, "请刷卡获取结算卡号");
		} else {
			card = ci.getCard(false);
			// The checks run in order and stop at the first failure. For example, an 11-character
			// bankid passes the empty check but fails the 12-character rule.
			if(bank.length() == 0 || bankid.length() == 0) {
				verify_failure(txtBank, "银行信息不完整");
			} else if(bankid.length() != 12) {
				verify_failure(txtBank, "联行号通过您的发卡银行客服获取");
			} else {
				isOK = true;
			}
		}
		return isOK;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.aphoto_card:
			if(isPlugged()) {
				// getBankCard returning false is reported as a busy device. On success any info
				// message is cleared, and the swipe callbacks take over.
				if(!mDevice.getBankCard()) {
					makeInfo("设备忙，请稍后");
				} else
					cancelInfo();
			} else
				makeInfo("请插入刷卡器");
			break;
		case R.id.aphoto_bank:
			// If a bank is already chosen, its name and id are shown for confirmation before the
			// chooser opens again.
			if(bankid != null && bankid.length() > 0) {
				AlertDialogBuilderWrapper builder = PublicHelper.getAlertDialogBuilder(this);
				builder.setTitle("开户银行信息").setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(txtBank.getText().toString() + "\n联行号：" + bankid + "\n\n是否修改？")
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								chooseBank();
							}
						});
				builder.create().show();
			} else
				chooseBank();

			break;
		case R.id.reg_agreement_link:
			startWebSite("注册须知", BaseConnecter.POST_URL + "/agreement.html");
			break;
		default:
			break;
		}
	}

	// 刷卡返回
	@Override
	public void onComplete(String cn) {
		dialog.dismiss();
		// The dialog closes either way. A null number leaves the shown card and mCardInfo as they
		// were.
		if(cn != null) {
			txtCard.setText(PublicHelper.makeReadableBankCard(cn));
			mCardInfo = ci;
		}
	}

	// 刷卡错误，请重试
	@Override
	public void onError(String errInfo) {
		if(isPlugged())
			makeInfo(errInfo);
	}

	// 刷卡失败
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

	// 刷卡器已就绪
	@Override
	public void onSwiperReady() {
		dialog.setText("启动刷卡器");
		dialog.show();
	}

	private void verify_failure(View v, String err) {
		if(v != null)
			v.requestFocus();
		// The upload button is enabled again ENABLE_TIMEOUT (1000 ms) after a failed check, and
		// then the message is shown.
		btnUpload.postDelayed(new Runnable() {

			@Override
			public void run() {
				btnUpload.setEnabled(true);
			}
		}, ENABLE_TIMEOUT);
		makeInfo(err);
	}

	@Override
	public void onCNAPSResult(String bank_name, String bank_id) {
		// A null bank name leaves both the label and bankid unchanged.
		if(bank_name != null) {
			txtBank.setText(bank_name);
			bankid = bank_id;
		}
	}

	@Override
	protected String getErrorString(int index) {
		switch(index) {
		// Index 0 is the card front photo. Other indexes are counted from one, so index 1 asks for
		// photo 2.
		case 0:
			return "请选择银行卡正面照";
		default:
			return "缺少第" + (index + 1) + "照片，请上传";
		}
	}

}
