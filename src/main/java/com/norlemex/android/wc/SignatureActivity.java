/*
 * Collects a hand-drawn signature in a CalligraphyView and returns it to the calling Activity as a
 * PNG file path. The finish button starts disabled and is enabled only when the view's
 * SignatureReady callback fires. Pressing it writes the bitmap to app-private storage and finishes
 * with RESULT_OK plus the absolute path in the "EXTRA" extra, or with RESULT_CANCELED when no path
 * was obtained. The clear button wipes the drawing and disables finish again. The intent extras
 * needSession and signOnly only change the button and notice texts.
 */
package com.norlemex.android.wc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.galterix.android.utils.PublicHelper;
import com.galterix.views.CalligraphyView;
import com.galterix.views.CalligraphyView.SignatureReady;
import com.pellator.android.swiper.R;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends Activity implements OnClickListener {
	private static final String TAG = "SignatureActivity";
	/**
	 * 签名CalligraphyView类
	 */
	private CalligraphyView signature;
	/**
	 * 完成按钮
	 */
	private Button btnFinish;
	/**
	 * 重新签名按钮
	 */
	private Button cleanSignName;
	/**
	 * 签名文件保存时的文件名
	 */
	private static final String FILE = "signature.png";
	/**
	 * 签名完成监听，当签名完成后，签名完成按钮才可用
	 */
	private SignatureReady signatureListener = new SignatureReady() {
		@Override
		public void onSignatureReady() {
			// The listener object exists before onCreate assigns btnFinish, so a callback arriving
			// that early is ignored rather than throwing.
			if (btnFinish != null) {
				btnFinish.setEnabled(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_sign);
		setTitle("签名凭据");
		// 通过needSession参数来控制，是否显示注册人签名页面，还是结算-签单页面
		boolean needSession = getIntent().getBooleanExtra("needSession", true);
		// With the defaults (needSession true, signOnly false), the layout's texts are kept. The
		// alternate texts apply when either needSession is false or signOnly is true.
		boolean makeOnlySign = getIntent().getBooleanExtra("signOnly", false);

		cleanSignName = (Button) findViewById(R.id.clean_sign);
		btnFinish = (Button) findViewById(R.id.upload_ticket);
		signature = (CalligraphyView) findViewById(R.id.signature_draw);
		/**
		 * 拟笔迹范围大小，根据不同屏幕大小设置合适参数
		 */
		signature.setStrokeRange(1.0f, PublicHelper.fixInchSquare2px(45.0f));
		btnFinish.setOnClickListener(this);
		cleanSignName.setOnClickListener(this);
		// Must run after both views are found, since it touches btnFinish and signature.
		resetButton();
		if (!needSession || makeOnlySign) {
			this.btnFinish.setText("确认签名");
			((TextView) findViewById(R.id.sign_notice_detail))
					.setText("手机端若无内置内存，必须插入SD卡，否则将无法进行签名提交以及后续的操作。");
			((TextView) findViewById(R.id.sign_title)).setText("注册人请签名");
		}
	}

	/**
	 * 重置签名完成按钮部分，使其状态为不可用并添加监听
	 */
	private void resetButton() {
		this.btnFinish.setEnabled(false);
		this.signature.setOnSignatureReadyListener(signatureListener);

	}

	/**
	 * 保存签名图片
	 * 在保存成功后 返回SignatureActivity的父Activity 传递一个签名结果的Extra 如果签名失败 返回签名失败的RESULT
	 */
	private void saveSignature() {
		String filepath = null;
		FileOutputStream fos = null;
		try {
			Bitmap bitmap = this.signature.getBitmap();
			// MODE_PRIVATE replaces any earlier signature.png, so each save overwrites the
			// previous file.
			fos = this.openFileOutput(FILE, Context.MODE_PRIVATE);
			if (fos != null) {
				bitmap.compress(CompressFormat.PNG, 100, fos);
				File file = this.getFileStreamPath(FILE);
				filepath = file.getAbsolutePath();
				if (PublicHelper.isDebug)
					Log.d(TAG, "signature: " + FILE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not saving succeeded, so the drawing is discarded in both cases.
			this.signature.clear();
		}
		// filepath is set only when the stream opened and the compress call returned without
		// throwing. Any exception before that leaves it null, which selects the cancel branch.
		if (filepath != null) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA", filepath);
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.clean_sign:
			this.signature.clear();
			// Disabling finish again means a new stroke must fire the ready callback before saving
			// is possible.
			this.resetButton();
			break;

		case R.id.upload_ticket:
			this.saveSignature();
			break;
		}
	}

	/**
	 * 当onResume时，CalligraphyView刷新
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.signature.requestLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.signature.recycle();
	}
}
