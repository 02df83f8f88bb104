/*
 * Shows a transaction voucher image and then either prints it through the attached device or saves
 * it as a JPEG on the SD card, closing the screen once that succeeds. onCreate loads the voucher
 * fields from a session and hands the signature path and the view to the subclass through
 * setSource. The close button and the back key both start the same print or save step. A disabled
 * close button marks an operation already running. A save builds the image on the UI thread,
 * writes it on a worker thread, and reports back to the UI thread through a Handler.
 */
package com.norlemex.android.wc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galterix.android.http.POSSession;
import com.galterix.android.utils.PublicHelper;
import com.galterix.android.utils.VoucherDraw;
import com.pellator.android.swiper.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public abstract class ConsumeBaseActivity extends ItronUIBaseActivity implements View.OnClickListener {
    public static final String TAG = "ConsumeBaseActivity";
    
	/**
	 * Subclasses cannot set their own layout, because onCreate installs the shared layout through
	 * super.setContentView and so skips this override.
	 */
	@Override
	public void setContentView(int layoutResID) {
		throw new RuntimeException("should not call in child activity");
	}

	/**
	 * Results of a print attempt; onKeyDown switches on them to decide whether the back key is
	 * consumed.
	 */
	private enum PRINT_STATE {
		IN_PROCESS, NOT_INIT, START_PRINT
	};

	/**
	 * Results of a save attempt; NO_SDCARD makes the back key offer an exit dialog instead of
	 * quietly consuming the press.
	 */
	private enum SAVE_STATE {
		IN_PROCESS, NO_SDCARD, NOT_INIT, START_SAVE
	};

	private Toast toast;

	/**
	 * Values read from the session for this activity class; the last entry is the signature image
	 * path.
	 */
	protected String[] voucherFields = null;
	private boolean isPrint;
	private boolean isQuery;
	private Button btnFinish;
	private VoucherDraw voucherView;
	private String voucherPath = null;
	private String voucherFileName = null;
	private String signaturePath = null;
	private String pathSD = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_consume);
		setActivityPara(true, false, true);
		voucherView = (VoucherDraw) findViewById(R.id.consume_ticket);
		Class cls = getClass();
		// The session is keyed by the string form of this class's hash code, and the entry inside
		// it by the class name; either one missing closes the activity.
		POSSession session = MainApp.getSession(cls.hashCode() + "");
		if (session == null) {
			finish();
		} else {
			isPrint = this.getIntent().getBooleanExtra("isPrint", false);
			isQuery = this.getIntent().getBooleanExtra("isQuery", false);
			try {
				voucherFields = (String[]) session.get(cls.getName());
			} catch (Exception e1) {
				e1.printStackTrace();
				finish();
				return;
			}
			if (voucherFields == null) {
				finish();
				return;
			}
			btnFinish = (Button) findViewById(R.id.charge_close);
			btnFinish.setOnClickListener(this);
			// The label depends on print versus save and on whether this is a repeat query; a save
			// that is not a query keeps the layout's own label.
			if (isPrint) {
				if (isQuery)
					btnFinish.setText("补打小票");
				else
					btnFinish.setText("打印小票");
			} else {
				if (isQuery)
					btnFinish.setText("补存交易小票");
			}
			// the last field carries the signature image path
			signaturePath = voucherFields[voucherFields.length - 1];
			setSource(voucherView, signaturePath);
		}
	}

	/**
	 * Holds the subdirectory under personInfo and the file base name without ".jpg"; the
	 * background save thread reads both.
	 */
	public void setFilePath(String savePath, String saveFileName) {
		voucherPath = savePath ;
		voucherFileName = saveFileName ;
	}

	
	protected abstract void setSource(VoucherDraw voucherView, String signaturePath);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The signature image is deleted whenever the activity is destroyed, whether or not the
		// voucher was printed or saved.
		if (signaturePath != null) {
			File f = new File(signaturePath);
			f.delete();
		}
		voucherView.recycle();
	}

	@Override
	public void onClick(View v) {
		if (isPrint)
			triggerPrintInUIThread();
		else
			triggerSaveInUIThread();
	}

	private void cancelNotice() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Takes an optional duration, used only when exactly one is passed, else LENGTH_SHORT; the
	 * earlier toast is cancelled first so notices replace each other instead of queuing.
	 */
	private void makeNotice(String err, int... showtime) {
		cancelNotice();
		int time = Toast.LENGTH_SHORT;
		if (showtime.length == 1)
			time = showtime[0];
		toast = Toast.makeText(getApplicationContext(), err, time);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private PRINT_STATE triggerPrintInUIThread() {
		// A disabled button means a print or save is already running, so repeated taps and back
		// presses return IN_PROCESS without acting.
		if (!btnFinish.isEnabled()) return PRINT_STATE.IN_PROCESS;
		btnFinish.setEnabled(false);
		if (isPlugged()) {
			// A false return is reported as a busy device and the button is re-enabled at once;
			// otherwise the outcome arrives later through onPrintResult.
			if (!mDevice.startPrint(getPrintFormat(), 2)) {
				makeNotice("设备忙，稍等片刻");
				btnFinish.setEnabled(true);
				return PRINT_STATE.NOT_INIT;
			}
			cancelNotice();
			makeNotice("准备打印小票，请稍后...", Toast.LENGTH_LONG);
			return PRINT_STATE.START_PRINT;
		} else {
			makeNotice("请插入设备打印小票");
			// Re-enabling is delayed 500 ms so rapid taps while unplugged don't fire repeated
			// notices.
			btnFinish.postDelayed(new Runnable() {
				@Override 
				public void run() {
					btnFinish.setEnabled(true);
				}
			}, 500);
			return PRINT_STATE.NOT_INIT;
		}
	}
	
	protected abstract String[] getPrintFormat();
	
	@Override
	public void onPrintResult(String errMessage) {
		// A null message means the job was cancelled, an empty one means success and the screen
		// closes, and any other text is an error; the non-success cases show the exit dialog and
		// re-enable the button.
		if(errMessage != null) {
			if(errMessage.length() == 0) {
				makeNotice("交易小票已打印完成，交易成功");
				this.finish();
				return;
			}
		} else {
			errMessage = "打印任务取消";
		}
		PublicHelper.getAlertDialogBuilder(this)
			.setMessage(errMessage + "\n\n是否退出，若退出，该笔消费的小票将无法生成")
			.setTitle("打印提示")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();	
		btnFinish.setEnabled(true);
	}

	private SAVE_STATE triggerSaveInUIThread() {
		if (!btnFinish.isEnabled()) return SAVE_STATE.IN_PROCESS;
		btnFinish.setEnabled(false);
		pathSD = getSDPath();
		Log.v(TAG, "pathSD = "+pathSD);
		if (pathSD == null) {
			makeNotice("没有SD卡无法保存");
			btnFinish.setEnabled(true);
			return SAVE_STATE.NO_SDCARD;
		}
		ByteArrayOutputStream bos = voucherView.getBitmapOutputStream(70);
		// A null stream means the view produced no image; the button stays disabled for 500 ms
		// before it can be retried.
		if(bos == null) {
    		btnFinish.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnFinish.setEnabled(true);
				}
			}, 500);
			return SAVE_STATE.NOT_INIT;
		} 
		new SaveInNonUIThreadTask().execute(bos);
		return SAVE_STATE.START_SAVE;
	}
	
	private class SaveInNonUIThreadTask {
		private Handler handler;
		public void execute(final ByteArrayOutputStream bos) {
    		// The Handler is created here, on the calling UI thread, so postExecute later runs on
    		// that thread.
    		handler = new Handler();
			new Thread() {
				@Override
				public void run() {
					String SavePath = pathSD + "/personInfo";
					// For example, pathSD "/mnt/sdcard", voucherPath "v" and file name "r" give
					// the file /mnt/sdcard/personInfo/v//r.jpg.
					String consumeHistory = SavePath + "/" + voucherPath + "/";
					Exception result = null;
					try {
						File fpath = new File(consumeHistory);
						if (!fpath.exists()) {
							fpath.mkdirs();
						}
						fpath = new File(consumeHistory + "/" + voucherFileName+".jpg");
						// A directory with the target file's name is removed so FileOutputStream
						// can create the file there.
						if (fpath.exists() && fpath.isDirectory()) {
							fpath.delete();
						}
						FileOutputStream fos = new FileOutputStream(fpath);
						try {
							bos.writeTo(fos);
						} finally {
							fos.close();
						}
						Log.w(TAG, "file write end: " + fpath.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
						result = e;
					} finally {
						try {
							if (bos != null) {
								bos.flush();
								bos.close();
							}
						} catch (Exception ee) {
							ee.printStackTrace();					
							// A close error is reported only when the write itself succeeded, so
							// the first failure is kept.
							if(result == null)
								result = ee;
						} 
					}
					final boolean success = result == null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							postExecute(success);
						}
					});
				}
			}.start();
    	}
    
    	/**
    	 * Success closes the screen; failure re-enables the button so the user can retry.
    	 */
    	private void postExecute(Boolean result) {
    		if(result) {
    			makeNotice("交易小票已经存储，交易成功");
    			finish();
    		} else {
    			makeNotice("交易小票存储错误");
    			btnFinish.setEnabled(true);    			
    		}
    	}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Outside query mode, back starts the print or save instead of leaving; in query mode it
    	// behaves normally.
    	if((keyCode == KeyEvent.KEYCODE_BACK) && !isQuery) {
    		if(isPrint) {
        		switch(triggerPrintInUIThread()) {
    			// IN_PROCESS shows a wait notice and falls through so the key is still consumed.
    			case IN_PROCESS:
    				makeNotice("稍等片刻...");
    				/* no break */
    			case NOT_INIT:
    			case START_PRINT:
    				return true;
    			}
    		} else {
	    		switch(triggerSaveInUIThread()) {
    			case IN_PROCESS:
    				makeNotice("稍等片刻...");
    				/* no break */
    			case NOT_INIT:
    			case START_SAVE:
    				return true;
    			// Without an SD card the user may leave without saving the voucher.
    			case NO_SDCARD:
	    			PublicHelper.getAlertDialogBuilder(this)
	    			    .setMessage("未检测到SD卡，无法存储小票。")
	    			    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
	    				.setNegativeButton(android.R.string.cancel, null)
	    				.show();
	    			return true;
    			}
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
