/*
 * Runs a card balance query against a card-swiping device. Plugging in the device enables the
 * query button and, on first entry, starts a swipe automatically. A finished swipe either sends
 * the request at once, when the device reports its own input, or first shows an on-screen PIN pad
 * whose submit calls doRequest. doRequest runs the network call on a worker thread and posts a
 * SUCCESS or FAILURE message to mHandler, which updates the screen on the UI thread. Cancelling
 * the progress dialog shuts the running request down through the shared balanceRequest field.
 */
package com.norlemex.android.wc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.dialog.SwipeDialogController;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.BalanceQueryRequest;
import com.galterix.android.utils.CardInfo;
import com.galterix.android.utils.PublicHelper;
import com.pellator.android.swiper.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceQueryActivity extends ItronUIBaseActivity implements
        View.OnClickListener, DialogInterface.OnCancelListener,
        PasswordInputMethod.PasswordInputMethodListener {

    final private String TAG = "BalanceEnquiryActivity";
    /**
     * Created in onCreate; the worker thread in doRequest posts results to it, so UI changes
     * happen on the thread that created the activity.
     */
    private Handler mHandler;
    private Button btnQuery;
    private CustomProgressDialog progressDialog;
    /**
     * Shows swipe progress text from the onWaitingCard, onSwiping and onDecodingStart callbacks,
     * and is dismissed in onComplete.
     */
    private SwipeDialogController dialog;
    /**
     * Set true in onCreate and cleared on the first plug-in or any plug-out, so the automatic
     * swipe in onPlugin happens at most once per activity.
     */
    private boolean firstEnterPendingSwipe;
    private Toast errToast;
    private TextView txtAmount;
    private EditText txtPassword;
    private TextView card;
    private Button[] btns;
    private Button fnButton;
    private View delButton;
    private PasswordInputMethod passwdIM;
    private ViewGroup layoutMask;
    private ViewGroup framePass;
    private ViewGroup numPad;
    private final static int SUCCESS = 0;
    private final static int FAILURE = 1;

    /**
     * Written by the worker thread and read by onCancel on the UI thread; it is non-null only
     * while a request is being built or sent.
     */
    private BalanceQueryRequest balanceRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_query);
        setTitle("余额查询");
        setActivityPara(true, false, true);
        initUI();
        passwdIM = new PasswordInputMethod(btns, fnButton, delButton,
                txtPassword, this);
        // Both cases finish by hiding the password frame and pad and re-enabling the button only
        // while the device is plugged in.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SUCCESS:
                        String amount = (String) msg.obj;
                        // onCancel nulls progressDialog, so a success that arrives after the user
                        // cancelled is dropped and the balance is not shown.
                        if (progressDialog != null && amount != null) {
                            progressDialog.cancel();
                            progressDialog = null;
                            if (amount.length() != 0) {
                                Log.i(TAG, amount);
                                txtAmount.setText(amount);
                            } else {
                                makeError("error");
                            }
                        }
                        break;
                    case FAILURE:
                        String err = (String) msg.obj;
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        card.setText("");
                        // A null message hides the PIN entry without showing a toast.
                        if (err != null) {
                            makeError(err);
                        }
                        break;
                }
                framePass.setVisibility(View.GONE);
                numPad.setVisibility(View.GONE);
                // Only relabels the button to ask again while a device is still attached; after a
                // plug-out the plug-out label stays.
                if (isPlugged()) {
                    btnQuery.setText("再次查询");
                }
                decideQueryBtnShow();
            }
        };
        firstEnterPendingSwipe = true;
    }

    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.balance_submit:
                if (isPlugged()) {
                    // startSwipe returning false means the device cannot start a swipe now, so the
                    // busy message is shown and the button stays enabled.
                    if (mDevice.startSwipe(null, "")) {
                        cancelErrText();
                        txtAmount.setText("");
                        // Disabled until the swipe ends; onComplete, the dialog's cancel listener
                        // or the result handler turn it back on through decideQueryBtnShow.
                        btnQuery.setEnabled(false);
                    } else {
                        makeError("设备忙，请稍后");
                    }
                } else {
                    makeError("请插入刷卡器");
                }
                break;
        }
    }

    private void initUI() {
        initNumPad();
        setTitleSubmitText("确认刷卡");
        btnQuery = (Button) findViewById(R.id.balance_submit);
        btnQuery.setText("请插入刷卡器");
        btnQuery.setOnClickListener(this);
        framePass = (ViewGroup) findViewById(R.id.password_frame);
        layoutMask = (ViewGroup) findViewById(R.id.layout_mask);
        txtPassword = (EditText) findViewById(R.id.card_password);
        card = (TextView) findViewById(R.id.bankcard_no);
        framePass.setVisibility(View.GONE);
        layoutMask.setClickable(true);
        final int[] attrs = {R.layout.swipe_dialog, R.style.dialog,
                R.id.dialog_anim, R.id.dialog_note};
        dialog = new SwipeDialogController(this, attrs, mDevice);
        // Cancelling the swipe dialog stops the device command and restores the button to match
        // the plug state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDevice.exitCommand();
                decideQueryBtnShow();
            }
        });
    }

    private void initNumPad() {
        txtAmount = (TextView) findViewById(R.id.balance_enquiry_amount);
        btns = new Button[10];
        numPad = (ViewGroup) findViewById(R.id.num_pad);
        // rows 0..2 hold digits 1..9
        for (int i = 0; i < 9; i++) {
            ViewGroup row = (ViewGroup) numPad.getChildAt(i / 3);
            btns[i + 1] = (Button) row.getChildAt(i % 3);

        }
        // last row: function key, digit 0, delete key
        ViewGroup lastRow = (ViewGroup) numPad.getChildAt(3);
        // In the last row the middle child is digit 0, the left child is the function key and the
        // right child is the delete view.
        btns[0] = (Button) lastRow.getChildAt(1);
        Log.e(TAG, ((TextView) (lastRow.getChildAt(1))).getText().toString());
        fnButton = (Button) lastRow.getChildAt(0);
        delButton = lastRow.getChildAt(2);
        numPad.setVisibility(View.GONE);
    }

    @Override
    public void onPasswordCancel() {
        Log.v(TAG, "onPasswordCancel");
        card.setText("");
        framePass.setVisibility(View.GONE);
        numPad.setVisibility(View.GONE);
        btnQuery.setEnabled(true);
        decideQueryBtnShow();
    }

    @Override
    public void onSubmit(String password) {
        Log.v(TAG, "onSubmit");
        // A false return means no request was sent (no card data, no session, or the PIN could not
        // be encoded), so the PIN entry is closed.
        if (!doRequest(password)) {
            passwdIM.cancelPassword();
        }
    }

    @Override
    public void onComplete(String cardNo) {
        dialog.dismiss();
        if (cardNo != null) {
            // Devices that report their own input skip the on-screen PIN pad and send the request
            // with no password.
            if (mDevice.isDeviceHasHardInput()) {
                if (!doRequest(null))
                    decideQueryBtnShow();
            } else {
                card.setText(PublicHelper.makeReadableBankCard(cardNo));
                framePass.setVisibility(View.VISIBLE);
                numPad.setVisibility(View.VISIBLE);
                btnQuery.setEnabled(false);
                passwdIM.init();
            }
        } else {
            decideQueryBtnShow();
        }
    }

    @Override
    public void onError(String error) {
        // Errors that arrive after the device was unplugged are not shown.
        if (isPlugged())
            makeError(error);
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
    }

    @Override
    public void onPlugin() {
        super.onPlugin();
        // While the PIN frame is visible the button stays as it is, so re-plugging does not enable
        // a new query during PIN entry.
        if (framePass.getVisibility() == View.GONE) {
            decideQueryBtnShow();
        }
        btnQuery.setText("开始查询余额");
        if (firstEnterPendingSwipe) {
            firstEnterPendingSwipe = false;
            // Reuses the button's click path, so the first plug-in behaves exactly as if the user
            // pressed the query button.
            onClick(btnQuery);
        }
    }

    @Override
    public void onPlugout() {
        super.onPlugout();
        // The on-screen PIN entry is only open for devices without their own input, so it is
        // closed only in that case.
        if (!mDevice.isDeviceHasHardInput()) {
            passwdIM.cancelPassword();
        }
        firstEnterPendingSwipe = false;
        decideQueryBtnShow();
        btnQuery.setText("请插入刷卡器");
    }

    @Override
    public void onDeviceInvalid() {
        super.onDeviceInvalid();
        decideQueryBtnShow();
        btnQuery.setText("刷卡器无法识别");
    }

    @Override
    public void onDeviceKsnError() {
        super.onDeviceKsnError();
        decideQueryBtnShow();
        btnQuery.setText("非用户绑定的刷卡器");
    }

    @Override
    public void onDeviceDetecting() {
        super.onDeviceDetecting();
        decideQueryBtnShow();
        btnQuery.setText("正在识别刷卡器");
    }

    private void decideQueryBtnShow() {
        // The button is enabled exactly when a device is plugged in, whatever the query or swipe
        // state.
        btnQuery.setEnabled(isPlugged());
    }

    private void cancelErrText() {
        if (errToast != null) {
            errToast.cancel();
            errToast = null;
        }
    }

    private void makeError(String err) {
        // Cancels any toast still showing, so a new error replaces the old one instead of queueing
        // behind it.
        cancelErrText();
        errToast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT);
        errToast.show();
    }

    private boolean doRequest(String password) {
        final POSSession session = HttpManager.getLoginSession();
        // Copied to a final local so the worker thread uses the card data captured at the moment
        // of the call.
        final CardInfo cardInfo = ci;
        if (cardInfo == null || session == null) {
            Log.d(TAG, "刷卡失败或者会话过期");
            makeError("POS机出错！");
            return false;
        }
        if (password != null) {
            try {
                // Encodes the PIN with the card number; any exception is treated as a badly formed
                // PIN and nothing is sent.
                password = HttpManager.getPIN(password, cardInfo.getCard(false), true);
            } catch (Exception e) {
                makeError("请输入4到6位银行卡密码，没有密码请留空！");
                return false;
            }
        }
        final String passwd = password;
        // Passes this activity as the cancel listener, so cancelling the progress dialog reaches
        // onCancel below.
        progressDialog = PublicHelper.getProgressDialog(this, "", "查询中...",
                true, true, this);
        new Thread() {

            @Override
            public void run() {
                boolean isOk = false;
                // The session is read again on the worker thread; if it has expired by then, the
                // timeout message goes through the FAILURE path.
                POSSession session = HttpManager.getLoginSession();
                String result;
                if (session != null) {
                    // request numbers wrap around after 999999
                    int reqNo = session.getInt("nextReqNo", 0);
                    // The number used is the stored one and the next is stored modulo 1000000; for
                    // example 999999 is sent and 0 is stored for the next query.
                    session.put("nextReqNo", (reqNo + 1) % 1000000);
                    balanceRequest = new BalanceQueryRequest();
                    balanceRequest.setReqTime().setReqNo(reqNo)
                            .setCardInfo(cardInfo.loadPswd(passwd));
                    try {
                        if (balanceRequest.request()) {
                            BaseConnecter.Resp resp = balanceRequest.getResponse();
                            JSONObject json = resp.json;
                            if (resp.success) {
                                String balance = json.getString("balance");
                                String currency = json.optString("currency", null);
                                // A missing currency or CNY shows the yuan sign; any other code is
                                // placed before the amount as given, for example USD5 00.
                                if (currency == null || currency.equalsIgnoreCase("CNY")) {
                                    currency = "￥";
                                }
                                // balance is given in cents
                                long cents = Long.parseLong(balance);
                                // The amount is in cents, so "12345" is shown as 123.45 after the
                                // currency sign.
                                result = String.format("余额:" + currency + "%d.%02d", cents / 100, cents % 100);
                                isOk = true;
                            } else {
                                // The server rejected the query, so its own message is shown as
                                // the error.
                                result = resp.respMsg;
                            }
                        } else {
                            result = balanceRequest.getErrorMessage();
                        }
                    } catch (JSONException e) {
                        result = "系统错误";
                        e.printStackTrace();
                    }
                    balanceRequest = null;
                } else {
                    result = "服务超时，请重新登录";
                }
                // Every path sends exactly one message, so the handler always hides the PIN entry
                // and updates the button.
                if (!isOk) {
                    mHandler.obtainMessage(FAILURE, result).sendToTarget();
                } else {
                    mHandler.obtainMessage(SUCCESS, result).sendToTarget();
                }

            }
        }.start();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        progressDialog = null;
        // The field is read once into a local because the worker thread may set it to null between
        // the check and the shutdown call.
        BalanceQueryRequest running = balanceRequest;
        if (running != null) {
            running.shutdown();
        }
    }

}
