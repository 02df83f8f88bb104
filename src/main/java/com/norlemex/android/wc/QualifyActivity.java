/*
 * Shows four qualification checks (real name, merchant, account, signature) and colours each one
 * by the status held in the login session. A tap opens the matching upload or signing screen only
 * while that check still needs action. onResume links each button to its status by array index, so
 * the order in btn must match ItronPOS.StatusString. Each view's tag is a message that both blocks
 * the navigation and gives the toast text. onDestroy deletes the local photo files left under
 * personInfo.
 */
package com.norlemex.android.wc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.pellator.android.swiper.R;

import java.io.File;

public class QualifyActivity extends ItronUIBaseActivity implements View.OnClickListener {
	/**
	 * Index i here pairs with ItronPOS.StatusString[i] in onResume.
	 */
	private View[] btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qualify);
		setTitle("资质审核");

		setActivityPara(true, false, true);

		btn = new View[4];
		btn[0] = findViewById(R.id.qualify_realname);
		btn[1] = findViewById(R.id.qualify_merchant);
		btn[2] = findViewById(R.id.qualify_account);
		btn[3] = findViewById(R.id.qualify_signature);
	}

	@Override
	protected void onResume() {
		super.onResume();
		POSSession pos = HttpManager.getLoginSession();
		// With no session, no click listeners are attached on this resume, so the entries stay
		// inert until a later resume finds a session.
		if (pos == null)
			return;

		for (int i = 0; i < 4; i++) {
			btn[i].setOnClickListener(this);
			// Any status other than the three listed, including a not-yet-submitted one, falls to
			// the default branch and stays clickable.
			switch ((ItronPOS.Status) pos.get(ItronPOS.StatusString[i])) {
			case SUBMITTED:
				btn[i].setBackgroundResource(R.drawable.status_1);
				// A non-null tag makes onClick show this text instead of opening the screen.
				btn[i].setTag("您已经提交，请耐心等待");
				break;
			case INVALID:
				btn[i].setBackgroundResource(R.drawable.status_3);
				btn[i].setTag(null);
				break;
			case VERIFIED:
				btn[i].setBackgroundResource(R.drawable.status_2);
				btn[i].setTag("您已经通过了该项审核");
				break;
			default:
				btn[i].setBackgroundResource(R.drawable.status_0);
				btn[i].setTag(null);
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (int i = 0; i < 4; i++) {
			// Backgrounds are set again in onResume, but only while a login session exists.
			// The backgrounds' bitmaps belong to the resources' cache, shared with every later
			// use of the same drawable, so they are not recycled here.
			Drawable d = btn[i].getBackground();
			if (d != null) {
				// Clearing the callback stops the drawable from keeping a reference to the paused
				// view.
				d.setCallback(null);
			}
		}
	}

	protected void makeToast(String m) {
		// A null or empty message shows nothing, so an unlocked tap that opens nothing stays
		// silent.
		if (m != null && m.length() > 0)
			Toast.makeText(this.getApplicationContext(), m, Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		String p = getSDPath();
		if (p != null) {
			File d = new File(p + "/personInfo");
			PhotoUploadActivity.deleteFilesByName(d, "realname", 2);
			PhotoUploadActivity.deleteFilesByName(d, "merchant", 1);
			PhotoUploadActivity.deleteFilesByName(d, "account", 1);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.qualify_realname:
			intent = new Intent(this, IDPhotoActivity.class);
			break;
		case R.id.qualify_merchant:
			intent = new Intent(this, MerchantPhotoActivity.class);
			break;
		case R.id.qualify_account:
			intent = new Intent(this, AccountPhotoActivity.class);
			break;
		case R.id.qualify_signature:
			intent = new Intent(this, AgreementSignatureActivity.class);
			break;
		default:
			break;
		}
		String tag = (String)v.getTag();
		// Navigation happens only when the entry is unlocked (null tag) and the view id matched
		// one of the four cases.
		if (tag == null && intent != null) {
			startActivity(intent);
		} else {
			makeToast(tag);
		}
	}
}
