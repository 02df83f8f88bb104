/*
 * Runs the account registration screen for a card-swiper device. onCreate reads the device KSN,
 * phone number, base key, model and signature flag from a session keyed by this class's hash code,
 * then wires up the form. Ticking the agreement opens a signature screen, and the box stays ticked
 * only once a readable signature image comes back. submit checks the form in a fixed order, then
 * starts a worker thread that waits for a location, sends a RegisterRequest and posts SUCCESS or
 * FAILURE to mHandler. Cancelling the progress dialog clears lock, shuts the request down and
 * interrupts the worker.
 */
package com.norlemex.android.wc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.AlertDialogBuilderWrapper;
import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.RegisterRequest;
import com.galterix.android.location.LocationUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RegisterActivity extends ItronUIBaseActivity implements View.OnClickListener, DialogInterface.OnCancelListener, CheckBox.OnCheckedChangeListener {
  
  private static final String TAG = "RegisterActivity";
  
  /**
   * Message codes the worker posts to mHandler: SUCCESS carries the server message and FAILURE
   * carries the error text.
   */
  private static final int SUCCESS = 0;
  private static final int FAILURE = 1;
  
  private String ksn;
  private Model.MODEL model;
  private Toast errToast;
  private String phoneNo;
  
  private EditText txtPname;
  private TextView txtPhone;
  private EditText txtPwd;
  private EditText txtRePwd;
  private Button btnCreate;
  private CheckBox deal;
  private TextView link;
  private String baseKey;
  private String mod;
  private boolean needSignature;
  /**
   * Signature image returned by SignatureActivity. It is set only when the image at the returned
   * path decodes, and it is deleted in onDestroy.
   */
  private File signFile;
  private static final int SIGNATURE = 0;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reg);
    
    setTitle("账户注册");
    
    btnSubmit.setOnClickListener(this);
    
    // The caller must store a session under this key before starting the activity; without one the
    // screen closes at once.
    POSSession POS = MainApp.getSession(RegisterActivity.class.hashCode()+"");
    if (POS == null) {
      finish();
      return;
    }
    PublicHelper.getAlertDialogBuilder(this)
      .setTitle("账户注册提示")
      .setIcon(android.R.drawable.ic_dialog_info)
      .setMessage("请认真填写企业和个人账户相关信息，一经注册成功、实名认证通过，将不得更改。")
      .setPositiveButton(android.R.string.ok, null)
      .setCancelable(true)
      .show();
    
    ksn = POS.getString("ksn");
    needSignature = POS.getBoolean("signatureFlag");
    phoneNo = POS.getString("phone");
    baseKey = POS.getString("baseKey");
    mod = POS.getString("mod");
    model = Model.MODEL.valueOf(mod);
    // The values are copied into fields first because the session is destroyed here.
    POS.destroy();
    if (model == null) {
      finish();
      return;
    }
    // The listener checks data read from the swiper: empty data shows a read-error toast, and it
    // returns true only when the data equals the KSN taken from the session.
    setActivityPara(false, true, false, new TestListener() {
      
      @Override
      public boolean test(String data) {
        if (PublicHelper.isEmptyString(data))
          errText("读取刷卡器错误");
        return ksn.equals(data);
      }});
    
    txtPname = (EditText)findViewById(R.id.reg_username);    
    txtPhone = (TextView)findViewById(R.id.reg_phone);
    txtPwd = (EditText)findViewById(R.id.first_pwd_reg); 
    txtRePwd = (EditText)findViewById(R.id.second_pwd_reg);
    deal = (CheckBox)findViewById(R.id.reg_agreement);
    link = (TextView)findViewById(R.id.reg_agreement_link);
    
    txtPhone.setText(phoneNo);
    deal.setChecked(false);
    btnCreate = (Button)findViewById(R.id.reg_submit);
    btnCreate.setOnClickListener(this);
    link.setOnClickListener(this);
    // The agreement box has only a click listener, so setChecked calls made in code never reach
    // onCheckedChanged; onClick forwards taps there itself.
    deal.setOnClickListener(this);
    
    // Runs on the UI thread and receives the worker's result; every message ends by enabling the
    // submit button again.
    mHandler = new Handler(){
      public void handleMessage(Message msg){
        switch(msg.what){
        case SUCCESS:
          // On success the toast shows the server's message and the screen closes; nothing happens
          // here if the dialog was already cleared.
          if(progressDialog!=null && msg.obj != null){
            progressDialog.dismiss();
            progressDialog = null;
            errText((String)msg.obj);
            finish();
          }
          break;
        case FAILURE:
          if(progressDialog!=null){
            progressDialog.cancel();
            errText((String)msg.obj);
          }
          break;
        }
        btnCreate.setEnabled(true);
      }};
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The submit button follows the agreement box each time the screen returns, so the form cannot
    // be submitted while the box is unticked.
    if (deal.isChecked()) {
      btnCreate.setEnabled(true);
    } else {
      btnCreate.setEnabled(false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (progressDialog != null) {
      progressDialog.cancel();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SIGNATURE) {
      // The do/while(false) acts as a breakable block: each break means there is no usable result,
      // and signFile is cleared after the loop.
      do {
        if (resultCode != RESULT_OK || data == null)
          break;
        String path = data.getStringExtra("EXTRA");
        if (path == null)
          break;
        // The box is ticked only when the returned path decodes to a bitmap; a path that does not
        // decode also clears signFile.
        Bitmap bmp = PublicHelper.getLocalBitmap(path);
        if (bmp != null) {
          deal.setChecked(true);
          btnCreate.setEnabled(true);
          signFile = new File(path);
          return;
        }
        signFile = null;
        return;
      } while (false);
      signFile = null;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()){
    case R.id.reg_agreement_link:
      startWebSite("注册须知", BaseConnecter.POST_URL + "/agreement.html");
      break;
    case R.id.reg_submit:
      submit();
      break;
    case R.id.reg_agreement:
      // The box toggles itself on click, and its new state is passed on as if it were a
      // checked-change event.
      onCheckedChanged(deal, deal.isChecked());
      break;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    progressDialog = null;
    // Copied to a local because the worker thread also reads and clears lock. Notifying wakes a
    // thread waiting on it, and the null field ends the worker's location loop and marks the
    // failure as a cancel with a null error.
    Object waiting = lock;
    if(waiting != null){
      synchronized(waiting){
        waiting.notify();
      }
      lock = null;
    }
    // The same local copy is made for registerRequest, which the worker both sets and clears.
    RegisterRequest running = registerRequest;
    if(running!=null)
      running.shutdown();
    if(requestThread!=null && requestThread.isAlive())
      requestThread.interrupt();
  }

  @Override
  public void onCheckedChanged(CompoundButton view, boolean isChecked) {
    if (isChecked) {
      // The box is unticked straight away; it becomes ticked only in onActivityResult, after a
      // valid signature comes back.
      view.setChecked(false);
      AlertDialogBuilderWrapper builder = PublicHelper.getAlertDialogBuilder(this);
      builder.setTitle("确认协议")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage("如同意该协议，注册人需签名同意此协议的有效性。\n\n是否继续？")
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(RegisterActivity.this, SignatureActivity.class);
            intent.putExtra("needSession", false);
            startActivityForResult(intent, SIGNATURE);
          }});
      builder.create().show();
    } else {
      // Unticking disables submit but leaves signFile in place.
      btnCreate.setEnabled(false);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The signature image is removed along with the activity, whether or not registration
    // succeeded.
    if (signFile != null)
      signFile.delete();
  }

  /**
   * Moves focus to the field at fault and shows the error. submit disabled the button, and it is
   * enabled again after ENABLE_TIMEOUT (1000 ms), which spaces out repeated taps.
   */
  private void verify_failure(View view, String err) {
    if (view != null)
      view.requestFocus();
    btnCreate.postDelayed(new Runnable() {
      @Override
      public void run() {
        btnCreate.setEnabled(true);
      }
    }, RegisterActivity.ENABLE_TIMEOUT);
    errText(err);
  }
  /**
   * Only one error toast shows at a time, because the previous one is cancelled first.
   */
  private void errText(String txt){
    cancelErrText();
    errToast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT);
    errToast.show();
  }
  private void cancelErrText(){
    if(errToast != null){
      errToast.cancel();
      errToast = null;
    }
  }
  
  /**
   * Accepts one or more ASCII letters or digits: "abc123" matches, but "abc 12" and "" do not.
   */
  private boolean testPwd(String pwd){
    Pattern pwdPattern = Pattern.compile("^[a-zA-Z0-9]+$");
    Matcher pwdMatcher = pwdPattern.matcher(pwd);
    return pwdMatcher.matches();
  }
  
  /**
   * Accepts exactly 11 characters that start with 13, 14, 15 or 18: "15912345678" passes, while
   * "16912345678" and the 10-character "1591234567" fail. Characters after the prefix are not
   * checked.
   */
  private boolean testPhone(String phone){
    int[] prefixes = {13,14,15,18};
    if(phone.length()!=11)
      return false;
    boolean matched = false;
    for(int i=0; i<prefixes.length; i++){
      if(phone.startsWith(prefixes[i]+"")){
        matched = true;
        break;
      }
    }
    return matched;
  }
  
  private Handler mHandler;
  private CustomProgressDialog progressDialog;
  /**
   * Set before the worker starts and cleared by either the worker or onCancel; a null value is the
   * cancel signal the worker checks.
   */
  private Object lock = null;
  private Thread requestThread = null;
  private RegisterRequest registerRequest;
  private static final int ENABLE_TIMEOUT = 1000;
  
  private void setProgressDialogMessage(CharSequence message) {
    CustomProgressDialog dialog = progressDialog;
    if(dialog!=null){
      dialog.setMessage(message);
    }
  }
  
  /**
   * Hides the keyboard and disables submit, then checks the fields in this order and stops at the
   * first failure.
   */
  private void submit(){
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    btnCreate.setEnabled(false);
    
    final String pname = txtPname.getText().toString(); 
    final String phone = txtPhone.getText().toString();
    final String password = txtPwd.getText().toString();
    String repassword = txtRePwd.getText().toString();
    if (phone == null || phone.length() == 0) {
      verify_failure(txtPhone, "请输入帐号信息");
    } else if (!testPhone(phone)) {
      verify_failure(txtPhone, "帐号输入有误，请检查是否为11位手机号");
    } else if (password == null || password.length()<6){
      verify_failure(txtPwd, "请输入至少6位密码");
    } else if(password.length()>16){
      verify_failure(txtPwd, "您的密码有"+password.length()+"位，超过了16位");
    } else if(!testPwd(password)){
      verify_failure(txtPwd, "密码必须由字母和数字组成，区分大小写");
    } else if(!password.equals(repassword)){
      verify_failure(txtRePwd, "两次输入密码不一致，密码区分大小写");
      // The confirmation field is cleared so the user types it again.
      txtRePwd.setText("");
    } else if(pname.length()==0){
      verify_failure(txtPname, "需要输入您的真是姓名");
    } else if(pname.length()>10){
      verify_failure(txtPname, "姓名输入不能超过十位");
    } else if(!PublicHelper.isChineseStr(pname)){
      verify_failure(txtPname, "请输入中文姓名");
    } else if (needSignature && (signFile == null || !signFile.exists() || !signFile.isFile())) {
      deal.setChecked(false);
      verify_failure(txtPname, "请签名确认协议，签名需要SD卡支持");
    } else {
      progressDialog = PublicHelper.getProgressDialog(this, "", "获取注册位置...", true, true, this);
      // Made before the worker starts, so that a cancel before it runs is seen.
      lock = new Object();
      requestThread = new Thread(){
        @Override
        public void run() {
          boolean isOK = false;
          String err = "";
          String message = null;
          // Each wait gives up after 15 s (15*1000 ms). The loop retries until a location arrives
          // or onCancel sets lock to null, and it changes the dialog text to say the user can
          // cancel.
          Location loc = LocationUtil.waitForLocation(lock, 15*1000);
          while(loc==null && lock!=null){
            setProgressDialogMessage("获取注册位置...\n获取时间较长，返回可取消注册");
            loc = LocationUtil.waitForLocation(lock, 15*1000);
          }
          // A null lock here means the user cancelled, so err is null rather than the
          // location-failure text.
          if(loc==null){
            if(lock!=null)
              err = "获取位置失败";
            else // cancel
              err = null;
            lock = null;
          } else {
            // Cleared once the location is known, so a later cancel no longer changes the worker's
            // path.
            lock = null;
            if(DBG) Log.i(TAG, "location acquired from: "+loc.getProvider());
            
            // The request is sent only when the 500 ms sleep returns true; otherwise the thread
            // falls through and posts FAILURE with an empty error.
            if(PublicHelper.sleep(500)){ // sleep
              setProgressDialogMessage("位置已获取\n账户注册中...");
              registerRequest = new RegisterRequest();
              registerRequest.setReqTime()
                      .setKSN(ksn)
                      .setName(pname)
                      .setLoginName(phone)
                      .setPassword(password)
                      .setPosition(loc)
                      .setAppVersion(MainApp.getVersion(model.toDetailedString()))
                      .setProductBrand(MainApp.getProductBrand());
              if(needSignature && signFile != null)
                registerRequest.setSignature(signFile);
              try {
                if(registerRequest.request()){
                  BaseConnecter.Resp resp = registerRequest.getResponse();
                  if(resp.success){
                    message = resp.respMsg;
                    // When the model does not keep the base key in firmware, an encrypted POS
                    // store keyed by the phone number is initialised with the KSN, password and
                    // base key before success is reported.
                    if (!model.isBaseKeyInFirmware()) {
                      ItronPOS POS = ItronPOS.getPOSEncrypt(RegisterActivity.this, phone);
                      POS.init(ksn, password, baseKey);
                      Log.i(TAG, "register sucessfully for acount: " + phone);
                      POS.close();
                    }
                    isOK = true;
                  } else {
                    err = resp.respMsg;
                  }
                } else {
                  err = registerRequest.getErrorMessage();
                }
              } catch (JSONException e) {
                err = "系统错误";
                e.printStackTrace();
              }
              // Cleared so a later onCancel does not shut down a finished request.
              registerRequest = null;
            }
          }
          // Results go through mHandler so that the dialog, toasts and button are touched on the
          // UI thread.
          if(!isOK)
            mHandler.obtainMessage(FAILURE, err).sendToTarget();
          else
            mHandler.obtainMessage(SUCCESS, message).sendToTarget();
        }
      };
      requestThread.start();
    }
  }
}
