/*
 * Lets a logged-in user sign an agreement and upload the signature image. onCreate opens
 * SignatureActivity at once. onActivityResult keeps the returned file only if it loads as a
 * bitmap, and then ticks the checkbox and enables upload. submit sends the file on a worker
 * thread, which reports back to mHandler on the UI thread with what set to UPLOAD_SUCCESS or
 * UPLOAD_FAILURE and arg2 holding an error code. Cancelling the progress dialog, which onPause
 * also does, shuts the request down and interrupts the thread. After a success alert the session
 * status is marked SUBMITTED and the activity finishes, and onDestroy deletes the signature file.
 */
package com.norlemex.android.wc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.AlertDialogBuilderWrapper;
import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.FileUploadRequest;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import java.io.File;

import org.json.JSONException;

public class AgreementSignatureActivity extends ItronUIBaseActivity implements View.OnClickListener,
		DialogInterface.OnCancelListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "AgreementSignatureActivity";
	/**
	 * This is an error code carried in arg2 of failure messages. It is kept apart from the what
	 * codes and the SIGNATURE request code, which reuse the same small numbers.
	 */
	private static final int PERMISSION_DENIED = 1;
	private final static int SIGNATURE = 0;
	private static final int UNKOWN_FAILURE = 0;
	private static final int UPLOAD_FAILURE = 1;
	private static final int UPLOAD_SUCCESS = 0;
	private TextView txtName;
	private CheckBox deal;
	private CustomProgressDialog progressDialog;
	private FileUploadRequest uploadRequest;
	private Thread requestThread = null;
	private File signFile;
	private Handler mHandler;
	private TextView link;
	private Button btnUpload;
	private Toast errToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreesign);

		setTitle("协议签名");
		btnSubmit.setOnClickListener(this);

		POSSession session = HttpManager.getLoginSession();
		// A missing session, or a session without a name, signs off and leaves the views and
		// mHandler unset.
		if(session == null || session.getString("name") == null) {
			signoff();
		} else {
			txtName = (TextView) findViewById(R.id.agree_sign_name);
			txtName.setText(session.getString("name"));

			setActivityPara(true, false, true);

			deal = (CheckBox) findViewById(R.id.agree_sign_agreement);
			link = (TextView) findViewById(R.id.agree_sign_agreement_link);
			deal.setChecked(false);

			btnUpload = (Button) findViewById(R.id.agree_sign_submit);
			btnUpload.setOnClickListener(this);
			link.setOnClickListener(this);
			deal.setOnClickListener(this);

			Intent intent = new Intent(this, SignatureActivity.class);
			intent.putExtra("signOnly", true);
			startActivityForResult(intent, SIGNATURE);

			// The handler is created on the UI thread in onCreate, so messages posted by the
			// upload thread are handled there.
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					String info = (String) msg.obj;
					int err = msg.arg2;
					// Results are handled only while the progress dialog is live. onCancel nulls
					// it, so a result that arrives after cancellation only re-enables the button.
					if(progressDialog != null) {
						switch(msg.what) {
						case UPLOAD_SUCCESS:
							progressDialog.dismiss();
							makeSuccessAlert("您的签名已经上传成功，请耐心等待审核，审核可能需要1-3日。");
							break;
						case UPLOAD_FAILURE:
							// A PERMISSION_DENIED response is treated as an upload already done
							// and gets the success alert.
							if(err == PERMISSION_DENIED) {
								progressDialog.dismiss();
								makeSuccessAlert("您已经完成上传操作。");
							} else {
								progressDialog.dismiss();
								if(info != null)
									errText("上传出现问题\n" + info);
								else
									errText("上传已取消");
							}
							progressDialog = null;
							break;
						}
					}
					btnUpload.setEnabled(true);
				};
			};
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The button follows the checkbox, which only onActivityResult ticks, after a signature
		// that loads as a bitmap.
		if(deal.isChecked()) {
			btnUpload.setEnabled(true);
		} else {
			btnUpload.setEnabled(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// submit creates the dialog with this activity as its cancel listener, so cancelling here
		// reaches onCancel and stops the upload.
		if(progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case SIGNATURE:
			if(resultCode == Activity.RESULT_OK && data != null) {
				// The signature activity returns the saved image path in the EXTRA extra. A path
				// whose bitmap does not load clears signFile.
				String fileName = data.getStringExtra("EXTRA");
				if(fileName != null) {
					Bitmap bitmap = PublicHelper.getLocalBitmap(fileName);
					if(bitmap != null) {
						deal.setChecked(true);
						btnUpload.setEnabled(true);
						signFile = new File(fileName);
					} else {
						signFile = null;
					}
					return;
				}
			}
			signFile = null;
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.agree_sign_submit:
			submit();
			break;
		case R.id.agree_sign_agreement:
			// The checkbox is wired as a click listener, so its new state is passed to
			// onCheckedChanged by hand.
			onCheckedChanged(deal, deal.isChecked());
			break;
		case R.id.agree_sign_agreement_link:
			startWebSite("协议须知", BaseConnecter.POST_URL + "/agreement.html");
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		progressDialog = null;
		// Stops the network request and interrupts the worker. Since progressDialog is now null,
		// the handler ignores any later result.
		if(uploadRequest != null)
			uploadRequest.shutdown();
		if(requestThread != null && requestThread.isAlive()) {
			requestThread.interrupt();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			// Ticking is undone at once. The box ends up checked only when a new signature comes
			// back through onActivityResult, and unticking disables upload.
			buttonView.setChecked(false);

			AlertDialogBuilderWrapper builder = PublicHelper.getAlertDialogBuilder(this);
			builder.setTitle("确认协议").setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("如同意该协议，用户需签名同意此协议的有效性。\n\n是否继续？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(AgreementSignatureActivity.this, SignatureActivity.class);
							intent.putExtra("signOnly", true);
							startActivityForResult(intent, SIGNATURE);
							deleteAPI3(true);
						}
					});
			builder.create().show();
		} else {
			btnUpload.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The signature file is removed when the activity is destroyed, whether or not it was
		// uploaded.
		if(signFile != null)
			signFile.delete();
	}

	private void errText(String txt) {
		// Any earlier toast is cancelled first, so messages replace each other instead of
		// queueing.
		cancelErrText();
		errToast = Toast.makeText(this.getApplicationContext(), txt, Toast.LENGTH_SHORT);
		errToast.show();
	}

	private void cancelErrText() {
		if(errToast != null) {
			errToast.cancel();
			errToast = null;
		}
	}

	private void makeSuccessAlert(String result_text) {
		// Null or empty text shows no alert, so finishUpload is not reached.
		if(result_text == null || result_text.length() <= 0) {
			return;
		}
		AlertDialogBuilderWrapper builder = PublicHelper.getAlertDialogBuilder(this);
		// Both cancelling the alert and pressing OK lead to finishUpload.
		builder.setTitle("上传成功").setIcon(android.R.drawable.ic_dialog_info)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finishUpload();
					}
				}).setMessage(result_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishUpload();
					}
				}).show();
	}

	private void finishUpload() {
		POSSession session = HttpManager.getLoginSession();
		if(session == null) {
			signoff();
			return;
		} else {
			// The session entry keyed by ItronPOS.StatusString[3] is set to SUBMITTED before the
			// activity closes.
			session.put(ItronPOS.StatusString[3], ItronPOS.Status.SUBMITTED);
			finish();
		}
	}

	private boolean uploadFile(FileUploadRequest request) {
		boolean done = false;
		try {
			// Returns true only when the request completes and the response reports success. The
			// response message is stored on the request either way, so on success it carries the
			// server text that is sent to the handler.
			if(request.request()) {
				BaseConnecter.Resp resp = request.getResponse();
				if(resp.success)
					done = true;
				request.setErrorMessage(resp.respMsg);
			}
		} catch(JSONException e) {
			// A JSON parse failure counts as a failed upload with a generic system error message.
			request.setErrorMessage("系统错误");
			e.printStackTrace();
		}
		return done;
	}

	private void submit() {
		// 检查签名是否OK
		if(signFile == null || !signFile.exists() || !signFile.isFile()) {
			deal.setChecked(false);
			errText("请签名确认协议，签名需要SD卡支持");
		} else {
			// 提交
			btnUpload.setEnabled(false);
			progressDialog = PublicHelper.getProgressDialog(this, "", "上传签名...", true, true, this);
			progressDialog.setCanceledOnTouchOutside(false);
			requestThread = new Thread(TAG) {

				@Override
				public void run() {
					// A fresh request is built for each submit, with the request time set and the
					// signature attached under the signature field.
					uploadRequest = FileUploadRequest.getSignatureAuthRequest();
					uploadRequest.setReqTime();
					uploadRequest.setFile("signature", signFile);
					if(uploadFile(uploadRequest)) {
						mHandler.obtainMessage(UPLOAD_SUCCESS, uploadRequest.getErrorMessage()).sendToTarget();
					} else {
						// Failures default to UNKOWN_FAILURE. Only a response code of
						// PERMISSION_DENIED maps to the PERMISSION_DENIED arg2 code.
						int error = UNKOWN_FAILURE;
						BaseConnecter.Resp resp = uploadRequest.getResponse();
						if(resp != null) {
							if("PERMISSION_DENIED".equals(resp.respCode)) {
								error = PERMISSION_DENIED;
							}
						}
						mHandler.obtainMessage(UPLOAD_FAILURE, 0, error, uploadRequest.getErrorMessage())
								.sendToTarget();
					}
				};
			};
			requestThread.start();
		}
	}

}
