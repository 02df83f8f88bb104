/*
 * Verifies a phone number by requesting an SMS code from a server and validating it, then opens
 * RegisterActivity. onCreate copies device values (ksn, serialType, signature flag, baseKey, mod)
 * out of a session keyed by this class's hash and wires both buttons. Fetching runs
 * GetIdCodeRequest on a background thread and posts a Runnable through mHandler that starts a
 * 60-second resend countdown. Submitting runs ValidateRequest on another thread and reports back
 * with SUCCESS or FAILURE messages. An SMS receiver, registered only between onResume and onPause,
 * pulls a 4-digit code from an incoming message and presses verify itself.
 */
package com.norlemex.android.wc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.GetIdCodeRequest;
import com.galterix.android.http.request.ValidateRequest;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class VerifyPhoneActivity extends ItronUIBaseActivity implements View.OnClickListener,DialogInterface.OnCancelListener{
	private EditText txtPhone, txtVeri;
	private Button btnVerify;
	private Button btnFetch;
	private SMSReceiver   mSMSReceiver;
	private ValidateRequest validateRequest;
	private String ksn;
	private boolean needSignature;
	private String phoneNo;
	private String serialType;
	private Model.MODEL model;
	private String baseKey;
	private String mod;
    private  Thread requestThread = null;
	private  Thread fetchThread = null;

	private Toast errToast;
	private CustomProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Message codes sent to mHandler by the validation thread; handleMessage switches on them.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	/**
	 * Milliseconds used both as the countdown tick and as the delay before re-enabling the verify
	 * button.
	 */
	private static final int ENABLE_TIMEOUT=1000;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone);
		setTitle("手机号验证");
		// The session is keyed by this class's hash code as a string; without it there is no
		// device data, so the activity closes at once.
		POSSession pos = MainApp.getSession(String.valueOf(VerifyPhoneActivity.class.hashCode()));
		if(pos == null){
			finish();
			return;
		}
		mSMSReceiver = new SMSReceiver();
		ksn =pos.getString("ksn");
		serialType = pos.getString("serialType");
		needSignature = pos.getBoolean("signatureFlag");
		baseKey = pos.getString("baseKey");
		mod = pos.getString("mod");
		// The session is destroyed only after every needed value has been copied into fields.
		pos.destroy();
		model = Model.MODEL.valueOf(mod);
		if(model == null){
			finish();
			return;
		}
		// The listener returns true only when the ksn read from the device equals the one from the
		// session; an empty read also shows an error toast.
		setActivityPara(false, true, false, new TestListener() {
			
			@Override
			public boolean test(String readKsn) {
				if(PublicHelper.isEmptyString(readKsn))
					errText("读取刷卡器错误");
				return ksn.equals(readKsn);

			}
		});

		txtPhone = (EditText) findViewById(R.id.reg_veri_phone);
		txtVeri = (EditText) findViewById(R.id.reg_veri_no);
		
		btnVerify = ((Button) findViewById(R.id.reg_veri_submit));
		btnVerify.setOnClickListener(this);
		btnFetch = (Button) findViewById(R.id.reg_veri_fetch);
		btnFetch.setOnClickListener(this);
		btnFetch.setText("发送验证码");
		btnFetch.setEnabled(true);
		
		
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and may
		// touch widgets sent from worker threads.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SUCCESS:
					// onCancel sets progressDialog to null, so a success that arrives after the
					// user cancelled the dialog is ignored here.
					if (progressDialog != null && msg.obj != null) {

						progressDialog.dismiss();
						progressDialog = null;
						errText((String) msg.obj);
						
						Class<?> clazz = RegisterActivity.class;
     					// Data goes to RegisterActivity through a new session keyed by that
     					// class's hash, the same scheme this activity uses to read its own
     					// session.
     					POSSession pos = MainApp.newSession(String.valueOf(clazz.hashCode()), 5000);
						pos.put("ksn", ksn);
						pos.put("serialType", serialType);
						pos.put("phone", phoneNo);
						pos.put("signatureFlag", needSignature);
						pos.put("baseKey", baseKey);
						pos.put("mod", mod);
						Intent intent = new Intent(VerifyPhoneActivity.this,clazz);
						VerifyPhoneActivity.this.startActivity(intent);
						finish();
					}

					break;
				case FAILURE:
					if (progressDialog != null)
						progressDialog.cancel();
					if(msg.obj!=null)
						errText((String) msg.obj);
					break;
				}
				// Runs after every message, undoing the disable done at the start of submit.
				btnVerify.setEnabled(true);
			}
		};
	}
   
	/**
	 * Hides the keyboard, locks the fetch button and clears any old code before the request thread
	 * starts.
	 */
	private void fetchVerifyNo(final String phone){
		
		InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		btnFetch.setEnabled(false);
		btnFetch.setText("验证码发送中");
		txtVeri.setText("");
		fetchThread = new Thread(){
			@Override
			public void run(){
				GetIdCodeRequest idCodeRequest = new GetIdCodeRequest();

		        idCodeRequest
				.setLoginName(phone)
				.setProductBrand(MainApp.getProductBrand())
				.setAppVersion(MainApp.getVersion(model.toDetailedString()))
				.setKsnNo(ksn)
				.setReqTime();

		        boolean isOK = false;
		        // error starts as "" rather than null, so the failure callback always shows a
		        // toast, even an empty one.
		        String error="";
		        String msg=null;
				try {
					if(idCodeRequest.request()){
						BaseConnecter.Resp resp = idCodeRequest.getResponse();
						if(resp.success){
							msg=resp.respMsg;
							isOK=true;
						}else{
							error=resp.respMsg;
						}
					}else{
						error=idCodeRequest.getErrorMessage();
					}
				} catch (JSONException e) {
					 error="系统错误";
					e.printStackTrace();
				}
				final String str=msg;
				final String err=error;
				
				
				 // The outcome is fixed here on the worker thread; the chosen Runnable then runs
				 // on the UI thread through mHandler.
				 final Runnable callback=isOK?new Runnable() {
						
						@Override
						public void run() {
							btnFetch.setEnabled(false);
							btnFetch.setText("重发请等待60");
							// The tag holds the seconds left. Example: it starts at 60, the first
							// tick after 1000 ms stores 59 and shows "重发请等待59", and so on until it
							// reaches 0 and the button is re-enabled.
							btnFetch.setTag(60);
							if (str != null)
								 errText(str);							
							// count down once per second before allowing a resend
							btnFetch.postDelayed(new Runnable() {
								public void run() {
									int sec = (Integer) btnFetch.getTag();
									--sec;
									btnFetch.setTag(sec);
									if (sec > 0) {
										// The same Runnable reposts itself, so there is at most
										// one pending tick per countdown.
										btnFetch.postDelayed(this, ENABLE_TIMEOUT);
										btnFetch.setText("重发请等待"+sec);
									} else {
										btnFetch.setEnabled(true);
										btnFetch.setText("重发验证码");
										 
									}
								}
							}, ENABLE_TIMEOUT);
							
						}
					}:new Runnable() {
						
						@Override
						public void run() {
							btnFetch.setText("重发验证码");
							// On failure the button stays disabled for 2 seconds, which blocks
							// instant repeated requests.
							btnFetch.postDelayed(new Runnable() {

								@Override
								public void run() {
									btnFetch.setEnabled(true);
								}

							}, 2000);
							if (err != null)
								errText(err);
							
							
						}
					};
					mHandler.post(callback);				
			}
		};
		fetchThread.start();
	}	
	
	
	@Override
	protected void onResume(){
		super.onResume();
		// Only senders holding BROADCAST_SMS can deliver to this receiver; registering here and
		// unregistering in onPause keeps the two calls paired.
		registerReceiver(mSMSReceiver,new IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION),"android.permission.BROADCAST_SMS",null);
	}
	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(mSMSReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_veri_fetch:
			final String phone = txtPhone.getText().toString();
			// Empty input is checked before the format check so each case gets its own message.
			if(phone == null || phone.length() == 0)
				verify_failure(txtPhone,"请输入帐号信息");
			else if(!testPhone(phone))
				verify_failure(txtPhone,"帐号输入有误，请检查是否为11位手机号");
			else
				fetchVerifyNo(phone);
			break;
		case R.id.reg_veri_submit:
			submit();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Focuses the faulty field, shows the error and re-enables verify after ENABLE_TIMEOUT,
	 * because submit disabled it before validating.
	 */
	private void verify_failure(View v,String err){
		if(v != null)
			v.requestFocus();
		btnVerify.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				btnVerify.setEnabled(true);
			}
		}, ENABLE_TIMEOUT);		
		errText(err);
	}
	
	private void errText(String txt){
		// Any toast still showing is cancelled first, so messages replace each other instead of
		// queueing.
		cancelErrText();
		errToast = Toast.makeText(getApplicationContext(), txt,
				Toast.LENGTH_SHORT);
		errToast.show();
	}
	private void cancelErrText(){
		if(errToast!=null){
			errToast.cancel();
			errToast=null;
		}
	}
	// accepts 11-digit numbers starting with one of the known mobile prefixes
	private boolean testPhone(String phone){
		boolean result = false;
		// Example: "13812345678" has 11 characters and starts with "13", so it passes;
		// "17812345678" matches no prefix and fails.
		int prefixes[] = { 13, 14, 15, 18 };
		if (phone.length() != 11)
			return result;
		for (int i = 0; i < prefixes.length; i++)
			if (phone.startsWith(String.valueOf(prefixes[i]))) {
				result = true;
				break;
			}
		return result;
	}
	private void submit(){
		
		InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Disabled before validation; every early return below goes through verify_failure, which
		// turns it back on.
		btnVerify.setEnabled(false);
		final String phone = txtPhone.getText().toString();
		final String verino = txtVeri.getText().toString();
		if (phone == null || phone.length()==0) {
			verify_failure(txtPhone,"请输入帐号信息");
			return;
		} else if (!testPhone(phone)) {
			verify_failure(txtPhone,"帐号输入有误，请检查是否为11位手机号");
			return;
		} else if (verino==null || verino.length() < 4) {
			verify_failure(txtVeri,"请输入至少4位验证码");
			return;
		}

		// The dialog can be cancelled, and this activity is its cancel listener, so cancelling
		// reaches onCancel.
		progressDialog = PublicHelper.getProgressDialog(this, "", "手机验证中...", true,true,this);
		requestThread = new Thread() {
			@Override
			public void run() {
				boolean isOK = false;
				String msg = null;
				String error = "";

				// Kept in a field so onCancel can shut down a request that is still running; it is
				// set back to null once the request finishes.
				validateRequest = new ValidateRequest();

				validateRequest.setLoginName(phone)
				.setIdCode(verino)
				.setKsnNo(ksn)
				.setReqTime();


				try {
					if (validateRequest.request()) {
						BaseConnecter.Resp resp = validateRequest.getResponse();
						if (resp.success) {
							msg = resp.respMsg;
							// Set only on success; the SUCCESS branch of mHandler passes it on to
							// RegisterActivity.
							phoneNo = phone;
							isOK = true;
						} else {
							error = resp.respMsg;
						}
					} else
						error = validateRequest.getErrorMessage();
				} catch (JSONException e) {
					error = "系统错误";
					e.printStackTrace();
				}
				validateRequest = null;
				if (!isOK)
					mHandler.obtainMessage(FAILURE, error).sendToTarget();
				else
					mHandler.obtainMessage(SUCCESS, msg).sendToTarget();
			}
		};
		requestThread.start();
	
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		progressDialog=null;
		// The field is copied to a local once because the request thread may set it to null at any
		// moment.
		ValidateRequest running = validateRequest;
		if(running!=null)
			running.shutdown();
	}
	/**
	 * Fills in the code from an incoming SMS and submits it without user input.
	 */
	private class SMSReceiver extends BroadcastReceiver{
		  public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
		  public static final String TAG = "ImiChatSMSReceiver";
		  // picks the 4-digit code that precedes the app name tag in the SMS text
		  public final Pattern pattern = Pattern.compile("："+"(\\d{4})"+"【"+getString(R.string.app_name)+"】");

		  @Override
		  public void onReceive(Context context, Intent intent) 
		  {
		    if (SMS_RECEIVED_ACTION.equals(intent.getAction())) 
		    {        
		      SmsMessage[] messages = getMessagesFromIntent(intent);
		      for (SmsMessage message : messages)
		      {
		        Log.d(TAG, message.getOriginatingAddress() + " : " 
		            + message.getDisplayOriginatingAddress() + " : "
		            		+ message.getTimestampMillis());
		        final String str = message.getDisplayMessageBody();
		        final Matcher m = pattern.matcher(str);
		        // Only the first matching part is used: the code is filled in, verify is clicked
		        // (running submit), the broadcast is aborted so it goes no further, and the loop
		        // ends.
		        if(m.find()){
		        	final String vericode = m.group(1);
		        	txtVeri.setText(vericode);
		        	errText("已收到一条验证短信");
		        	btnVerify.performClick();
		        	abortBroadcast();
		        	break;
		        }
		      }   
		    }
		  }
		  /**
		   * Turns the "pdus" extra into SmsMessage objects, one per byte array; a missing extra
		   * yields an empty array, so onReceive's loop does nothing.
		   */
		  private final SmsMessage[] getMessagesFromIntent(Intent intent) {
			    Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
			    if (messages == null) {
			      return new SmsMessage[0];
			    }
			    byte[][] pduObjs = new byte[messages.length][];
			    for (int i = 0; i < messages.length; i++) {
			      pduObjs[i] = (byte[]) messages[i];
			    }
			    byte[][] pdus = new byte[pduObjs.length][];
			    int pduCount = pdus.length;
			    SmsMessage[] msgs = new SmsMessage[pduCount];
			    for (int i = 0; i < pduCount; i++) {
			      pdus[i] = pduObjs[i];
			      msgs[i] = SmsMessage.createFromPdu(pdus[i]);
			    }
			    return msgs;
			  }
	}

	
}
