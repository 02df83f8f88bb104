/*
 * Gathers a real name, an ID number and two ID card photos, then uploads them through the
 * photo-upload flow it extends. onCreate fills the name from the login session, or signs off if
 * there is none. onDataTestPassed validates the fields and stores them. onUpload builds the
 * request from those stored values and the two image files. onSave and onRestore keep the two text
 * fields in a session.
 */
package com.norlemex.android.wc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.FileUploadRequest;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import java.io.File;
import java.util.Locale;

public class IDPhotoActivity extends PhotoUploadActivity {
	private View btnUpload;
	private EditText txtIdnumber;
	private EditText txtName;
	private String idnumber;
	private String name;
	/**
	 * Milliseconds before the upload button is re-enabled after a validation failure.
	 */
	private static final long ENABLE_TIMEOUT = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idphoto);
		setTitle("实名认证");
		setActivityPara(true, false, true);
		// Slot 0 is the front of the ID card and slot 1 is the back, matching onUpload and
		// getErrorString.
		ImageView imglist[] = new ImageView[2];
		imglist[0] = (ImageView) findViewById(R.id.idphoto_1);
		imglist[1] = (ImageView) findViewById(R.id.idphoto_2);

		POSSession session = HttpManager.getLoginSession();
		if (session == null) {
			signoff();
		} else {
			name = session.getString("name");
			txtName = (EditText) findViewById(R.id.idphoto_name);
			txtName.setText(name);
			txtIdnumber = (EditText) findViewById(R.id.idphoto_idnumber);
			btnUpload = findViewById(R.id.upload_idphoto);
			setParameters("realname", 0, btnUpload, imglist);
		}
	}

	@Override
	protected void onSave(POSSession saveTo) {
		saveTo.put("name", txtName.getText().toString());
		saveTo.put("id", txtIdnumber.getText().toString());
	}

	@Override
	protected void onRestore(POSSession restoreFrom) {
		txtName.setText(restoreFrom.getString("name"));
		txtIdnumber.setText(restoreFrom.getString("id"));
	}

	@Override
	protected FileUploadRequest onUpload(File data[]) {
		// Uses the name and number stored by the most recent onDataTestPassed, with a 60-second
		// socket timeout.
		FileUploadRequest r = FileUploadRequest.getRealnameAuthRequest(name, idnumber);
		r.setFile("personal", data[0]);
		r.setFile("personalBack", data[1]);
		r.setSoTimeout(60 * 1000);
		return r;
	}

	@Override
	protected boolean onDataTestPassed() {
		name = txtName.getText().toString();
		idnumber = txtIdnumber.getText().toString();
		// Checks run in order: name present, at most 10 characters, Chinese only; ID length 15 or
		// 18; only 18-character IDs get the checksum test.
		if (name.length() == 0) {
			verify_failure(txtName, "需要输入您的真是姓名");
			return false;
		} else if (name.length() > 10) {
			verify_failure(txtName, "姓名输入不能超过十位");
			return false;
		} else if (!PublicHelper.isChineseStr(name)) {
			verify_failure(txtName, "请输入中文姓名");
			return false;
		} else if (idnumber == null || (idnumber.length() != 15 && idnumber.length() != 18)) {
			verify_failure(txtIdnumber, "身份证号码长度应该是15位或者18位");
			return false;
		} else if (idnumber.length() == 18 && !testID(idnumber)) {
			verify_failure(txtIdnumber, "非法身份证号码，请检查您的输入");
			return false;
		}
		return true;
	}

	@Override
	protected String getRealName() {
		return name;
	}

	/**
	 * Focuses the field at fault, re-enables the button after ENABLE_TIMEOUT and shows the
	 * message.
	 */
	private void verify_failure(View focusView, String err) {
		if (focusView != null)
			focusView.requestFocus();
		btnUpload.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnUpload.setEnabled(true);
			}
		}, ENABLE_TIMEOUT);
		makeInfo(err);
	}

	// checks the weighted checksum digit of an 18-digit ID number ('X' stands for 10)
	private boolean testID(String id) {
		// Weights for the first 17 digits, which must all be numeric.
		int[] wi = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		id = id.toUpperCase(Locale.US);
		if (id.length() != 18) {
			return false;
		}
		for (int i = 0; i < 17; i++) {
			char c = id.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			sum += (c - '0') * wi[i];
		}
		sum %= 11;
		// For example, sum % 11 of 2 gives (12 - 2) % 11 = 10, which needs 'X'; a remainder of 0
		// gives 1, and 1 gives 0.
		sum = (12 - sum) % 11;
		char c = id.charAt(17);
		if (c == 'X') {
			// ':' follows '9' in character order, so c - '0' becomes 10 and can match a check
			// value of 10.
			c = ':';
		}
		return c - '0' == sum;
	}

	@Override
	protected String getErrorString(int index) {
		switch (index) {
		case 0:
			return "请选择身份证正面照";
		case 1:
			return "请选择身份证背面照";
		default:
			// Indexes count from 0, so index 2 asks for photo number 3.
			return "缺少第" + (index + 1) + "照片，请上传";
		}
	}
}
