/*
 * Subclasses call setParameters during setup, which wires each image to takePhoto and the button
 * to upload. takePhoto stores the typed fields in a timed MainApp session named after the class,
 * then starts the camera with request code REQUEST_PHOTO + i. onActivityResult restores those
 * fields and redraws photo i. upload checks the fields and every photo file, runs the subclass's
 * request on a worker thread, and returns to the UI thread through runOnUiThread. A non-null
 * progressDialog marks an upload in flight: cancelling the dialog or destroying the screen stops
 * it, and a late result is then dropped.
 */
package com.norlemex.android.wc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.POSSession;
import com.galterix.android.http.request.FileUploadRequest;
import com.galterix.android.utils.PublicHelper;

import java.io.File;

import org.json.JSONException;

/**
 * Base of the qualification screens that upload photos: tapping image i takes photo i with the
 * camera into <sd>/personInfo/<prefix><i>.jpg; the upload button checks the subclass's fields and
 * the photos, then sends the subclass's request and marks its status SUBMITTED.
 */
public abstract class PhotoUploadActivity extends ItronUIBaseActivity {
	private static final String PHOTO_DIR = "/personInfo";
	/** request code of photo i is REQUEST_PHOTO + i */
	private static final int REQUEST_PHOTO = 0x5100;
	/** how long typed text is kept while the camera is open */
	private static final long SAVE_TIMEOUT = 30 * 60 * 1000L;

	private String prefix;
	private int statusIndex;
	private View uploadButton;
	private ImageView[] images;
	private Toast infoToast;
	private CustomProgressDialog progressDialog;
	private FileUploadRequest uploadRequest;
	private Thread uploadThread;

	/** Keeps the screen's typed data before the camera opens (the screen may be rebuilt meanwhile). */
	protected abstract void onSave(POSSession saveTo);

	/** Puts back what onSave kept, after the camera returns. */
	protected abstract void onRestore(POSSession restoreFrom);

	/** @return the request that sends the fields and the photos (files[i] is photo i) */
	protected abstract FileUploadRequest onUpload(File[] files);

	/** Checks the typed fields, reporting a failure itself; false stops the upload. */
	protected abstract boolean onDataTestPassed();

	/** @return the message shown when photo index is missing */
	protected abstract String getErrorString(int index);

	/** @return the verified real name that the upload sets in the login session, null for none */
	protected String getRealName() {
		return null;
	}

	/**
	 * @param prefix the photos' file name prefix
	 * @param statusIndex index into ItronPOS.StatusString of the status this upload submits
	 */
	protected void setParameters(String prefix, int statusIndex, View uploadButton, ImageView[] images) {
		this.prefix = prefix;
		this.statusIndex = statusIndex;
		this.uploadButton = uploadButton;
		this.images = images;
		// Each listener captures its own final copy of i, so every image opens its own photo.
		for (int i = 0; i < images.length; i++) {
			final int index = i;
			images[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto(index);
				}
			});
			// photos taken on an earlier visit are still there
			showPhoto(i);
		}
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}

	/** Deletes <dir>/<prefix><i>.jpg for i below count. */
	public static void deleteFilesByName(File dir, String prefix, int count) {
		for (int i = 0; i < count; i++) {
			File f = new File(dir, prefix + i + ".jpg");
			if (f.exists())
				f.delete();
		}
	}

	protected void makeInfo(String info) {
		cancelInfo();
		infoToast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
		infoToast.setGravity(Gravity.CENTER, 0, 0);
		infoToast.show();
	}

	protected void cancelInfo() {
		if (infoToast != null) {
			infoToast.cancel();
			infoToast = null;
		}
	}

	/** @return photo index's file, null without external storage */
	private File getPhotoFile(int index) {
		// The photo path is getSDPath() + PHOTO_DIR / prefix + index + ".jpg"; with no SD path
		// there is no file.
		String sd = getSDPath();
		if (sd == null)
			return null;
		return new File(sd + PHOTO_DIR, prefix + index + ".jpg");
	}

	private String getSaveSessionId() {
		// The class name keys the saved data, so each subclass keeps one saved set apart from the
		// others.
		return getClass().getName();
	}

	private void takePhoto(int index) {
		File f = getPhotoFile(index);
		if (f == null) {
			makeInfo("没有SD卡，无法拍照");
			return;
		}
		// The directory is created before the camera is asked to write into it.
		f.getParentFile().mkdirs();
		// Saved before leaving, because the screen may be rebuilt while the camera is open and
		// onActivityResult then restores from this session.
		onSave(MainApp.newSession(getSaveSessionId(), SAVE_TIMEOUT));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		try {
			// A RuntimeException, such as no activity handling the capture intent, only shows a
			// message.
			startActivityForResult(intent, REQUEST_PHOTO + index);
		} catch (RuntimeException e) {
			e.printStackTrace();
			makeInfo("无法启动相机");
		}
	}

	/** Shows photo index, or clears its image when the file is missing or unreadable. */
	private void showPhoto(int index) {
		File f = getPhotoFile(index);
		// An existing file that cannot be decoded is deleted, so upload later reports that photo
		// as missing.
		Bitmap bm = f == null ? null : PublicHelper.getLocalBitmap(f.getAbsolutePath());
		if (bm == null && f != null && f.exists())
			f.delete();
		PublicHelper.setImageBitmapOf(images[index], bm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int index = requestCode - REQUEST_PHOTO;
		// Any other request code goes to super. The images check covers a result that arrives
		// before setParameters has run.
		if (images != null && index >= 0 && index < images.length) {
			POSSession saved = MainApp.getSession(getSaveSessionId());
			if (saved != null) {
				onRestore(saved);
				// Destroyed once restored, so a later camera return cannot restore stale fields.
				saved.destroy();
			}
			// The photo is redrawn even when the camera was cancelled, so the image always matches
			// what is on disk.
			if (resultCode == Activity.RESULT_OK)
				cancelInfo();
			showPhoto(index);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void upload() {
		// the subclass's failed checks enable the button again after a while
		uploadButton.setEnabled(false);
		cancelInfo();
		if (!onDataTestPassed())
			return;
		File[] files = new File[images.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = getPhotoFile(i);
			// The first photo that has no storage path, is not a regular file, or has zero bytes
			// stops the upload with that index's message and re-enables the button.
			if (files[i] == null || !files[i].isFile() || files[i].length() == 0) {
				makeInfo(getErrorString(i));
				uploadButton.setEnabled(true);
				return;
			}
		}
		final FileUploadRequest request = onUpload(files);
		request.setReqTime();
		// Read here on the UI thread, before the worker starts, and handed on to onUploadResult.
		final String realName = getRealName();
		uploadRequest = request;
		uploadThread = new Thread("PhotoUpload") {
			@Override
			public void run() {
				boolean done = false;
				String msg;
				// Only JSONException is caught here; it becomes a generic error message.
				try {
					if (request.request()) {
						BaseConnecter.Resp resp = request.getResponse();
						done = resp.success;
						msg = resp.respMsg;
					} else {
						msg = request.getErrorMessage();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msg = "系统错误";
				}
				final boolean success = done;
				final String message = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onUploadResult(success, message, realName);
					}
				});
			}
		};
		progressDialog = PublicHelper.getProgressDialog(this, "", "上传照片...", true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while an upload is still pending, that is, while
						// progressDialog is set.
						if (progressDialog != null) {
							stopUpload();
							uploadButton.setEnabled(true);
							makeInfo("上传已取消");
						}
					}
				});
		// A touch outside the dialog does not cancel it; only an explicit cancel stops the upload.
		progressDialog.setCanceledOnTouchOutside(false);
		uploadThread.start();
	}

	/** Aborts the upload in flight; a result that still arrives is dropped. */
	private void stopUpload() {
		// progressDialog is nulled before the request is shut down, so a result already posted is
		// ignored by onUploadResult.
		CustomProgressDialog d = progressDialog;
		progressDialog = null;
		d.dismiss();
		uploadRequest.shutdown();
		uploadThread.interrupt();
	}

	private void onUploadResult(boolean success, String message, String realName) {
		// A null dialog means the upload was cancelled or the screen destroyed, so the result is
		// dropped.
		if (progressDialog == null)
			return;
		progressDialog.dismiss();
		progressDialog = null;
		if (!success) {
			uploadButton.setEnabled(true);
			makeInfo(message == null || message.length() == 0 ? "上传失败" : "上传出现问题\n" + message);
			return;
		}
		// Without a login session the new status cannot be recorded, so the user is signed off.
		POSSession session = HttpManager.getLoginSession();
		if (session == null) {
			signoff();
			return;
		}
		// Marks the status at statusIndex as SUBMITTED in the login session, so other screens
		// reading it see the submission.
		session.put(ItronPOS.StatusString[statusIndex], ItronPOS.Status.SUBMITTED);
		if (realName != null)
			session.put("name", realName);
		PublicHelper.getAlertDialogBuilder(this).setTitle("上传成功")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("您的资料已经上传成功，请耐心等待审核，审核可能需要1-3日。")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null)
			stopUpload();
		cancelInfo();
		// Saved fields are dropped only when the screen is leaving for good; on a rebuild while
		// the camera is open they must survive for onRestore.
		if (isFinishing()) {
			POSSession saved = MainApp.getSession(getSaveSessionId());
			if (saved != null)
				saved.destroy();
		}
		// Clears every image's bitmap as the screen is destroyed.
		if (images != null) {
			for (ImageView image : images)
				PublicHelper.setImageBitmapOf(image, null);
		}
	}
}
