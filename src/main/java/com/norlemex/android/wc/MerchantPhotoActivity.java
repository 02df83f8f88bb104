/*
 * Collects a merchant's company name, registered address, business licence number and one licence
 * photo, then builds the upload request for them. onCreate hands the single image view and the
 * upload button to setParameters. onDataTestPassed validates the three fields and copies them into
 * name, license and place, which onUpload reads when building the merchant auth request. onSave
 * and onRestore keep the typed text in the POSSession under matching keys.
 */
package com.norlemex.android.wc;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.FileUploadRequest;
import com.pellator.android.swiper.R;

import java.io.File;

/**
 * 商户提交注册照片的Activity
 */
public class MerchantPhotoActivity extends PhotoUploadActivity {
	private View		btnUpload;
	private EditText	bName;
	private EditText	bPlace;
	private EditText	bLicense;

	private String		name;
	private String		license;
	private String		place;

	private static final long ENABLE_TIMEOUT = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchantphoto);
		setTitle("商户认证");
		setActivityPara(true, false, true);
		ImageView[] images = new ImageView[] {
			(ImageView) this.findViewById(R.id.mphoto_1)
		};

		this.bName		= (EditText) this.findViewById(R.id.mphoto_company_name);
		this.bPlace		= (EditText) this.findViewById(R.id.mphoto_place);
		this.bLicense	= (EditText) this.findViewById(R.id.mphoto_business_license);
		this.btnUpload	= this.findViewById(R.id.upload_mphoto);
		// The count of 1 matches the one-element images array.
		this.setParameters("merchant", 1, this.btnUpload, images);
	}

	@Override
	protected void onSave(POSSession ss) {
		// These keys must stay identical to the ones read in onRestore, or restored fields come
		// back empty.
		ss.put("bname",		this.bName.getText().toString());
		ss.put("bplace",	this.bPlace.getText().toString());
		ss.put("blicense",	this.bLicense.getText().toString());
	}

	@Override
	protected void onRestore(POSSession ss) {
		this.bName.setText(ss.getString("bname"));
		this.bPlace.setText(ss.getString("bplace"));
		this.bLicense.setText(ss.getString("blicense"));
	}

	@Override
	protected FileUploadRequest onUpload(File[] files) {
		// Uses the values captured by the last onDataTestPassed call, not the current text fields.
		FileUploadRequest fur = FileUploadRequest.getMerchantAuthRequest(name, license, place);
		fur.setFile("business", files[0]);
		// A 60 * 1000 ms, or 60 second, socket timeout.
		fur.setSoTimeout(60 * 1000);
		return fur;
	}

	@Override
	protected boolean onDataTestPassed() {
		boolean	bDataTestPassed = false;

		// Only the first failing check is reported, in the order name, licence, address.
		this.name = this.bName.getText().toString();
		this.license = this.bLicense.getText().toString();
		this.place = this.bPlace.getText().toString();

		if (this.name == null || this.name.length() == 0) {
			this.verify_failure(this.bName, "请输入企业名称");
		} else if (this.name.length() > 64) {
			this.verify_failure(this.bName, "企业名称过长，名称不能超过64字");
		} else if (this.license == null || this.license.length() == 0) {
			this.verify_failure(this.bLicense, "需要提供营业执照号");
		} else if (this.license.length() >= 7 && this.license.length() <= 30) {
			if (this.place == null || this.place.length() == 0) {
				this.verify_failure(this.bPlace, "请输入企业的注册地址");
			} else if (this.place == null || this.place.length() > 200) {
				this.verify_failure(this.bPlace, "企业地址过长，地址不能超过200字");
			} else {
				bDataTestPassed = true;
			}
		} else {
			this.verify_failure(this.bLicense, "营业执照号输入有误，请提供证件上的真实信息");
		}

		return bDataTestPassed;
	}

	private void verify_failure(View view, String message) {
		if (view != null) {
			view.requestFocus();
		}

		// Sets the upload button enabled again after ENABLE_TIMEOUT, 1000 ms.
		this.btnUpload.postDelayed(new Runnable() {
			public void run() {
				MerchantPhotoActivity.this.btnUpload.setEnabled(true);
			}
		}, ENABLE_TIMEOUT);
		this.makeInfo(message);
	}

	@Override
	protected String getErrorString(int index) {
		String result;

		switch (index) {
		case 0:
			result = "请选择企业营业执照照片";
			break;
		default:
			// Photos are numbered from one, so index 2 names the third photo.
			result = "缺少第" + (index + 1) + "照片，请上传";
			break;
		}
		return result;
	}
}
