/*
 * Drives a brand-new merchant through the qualification overview end to end, and checks that an
 * already verified merchant sees every item as verified. register creates the account with the
 * app's own requests, and openOverview signs in and reaches the overview from the home menu. Each
 * upload screen is then opened from the overview, filled in, given photos through a simulated
 * camera, and uploaded. After each upload, assertSent resumes the overview and compares the item's
 * background and the account's status on the server. The helpers share Robolectric's static toast
 * and dialog records, so each one resets or clears what it reads before the action it waits on.
 */
package com.norlemex.android.wc;

import static com.norlemex.android.wc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galterix.android.http.request.GetIdCodeRequest;
import com.galterix.android.http.request.RegisterRequest;
import com.galterix.android.http.request.ValidateRequest;
import com.pellator.android.swiper.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** Jobs 14-18: the qualification overview and its four uploads, as a newly registered merchant runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualifyTest extends ServerTest {
	/** A new account on an activated MPOS3 reader that no account holds (registered with no signature). */
	static final String NEW_PHONE = "13700000001", NEW_KSN = "3000000000000001";
	/**
	 * The four overview items in the order their uploads run. The account status gains one "1" per
	 * item in this same order, from "1000" after the first upload to "1111" after the last.
	 */
	static final int[] ITEMS = { R.id.qualify_realname, R.id.qualify_merchant, R.id.qualify_account,
			R.id.qualify_signature };
	/**
	 * SENT is the toast for an item already submitted and VERIFIED the one for an item already
	 * approved. tap returns the toast text so the tests can compare it with these.
	 */
	static final String SENT = "您已经提交，请耐心等待", VERIFIED = "您已经通过了该项审核";

	@Test
	public void newAccountSendsAllFourItems() throws Exception {
		// register returns NEW_PHONE, so the overview opens for the account just created on the
		// base class's server.
		ActivityController<QualifyActivity> overview = openOverview(register(server));
		Class<?>[] screens = { IDPhotoActivity.class, MerchantPhotoActivity.class, AccountPhotoActivity.class,
				AgreementSignatureActivity.class };
		// Before anything is sent, each item shows status_0 and tapping it starts its own upload
		// screen. Each intent is only checked and taken off the queue here, so the later open
		// calls see only their own.
		for (int i = 0; i < 4; i++) {
			assertEquals(R.drawable.status_0, shadowOf(overview.get().findViewById(ITEMS[i]).getBackground())
					.getCreatedFromResId());
			overview.get().findViewById(ITEMS[i]).performClick();
			Intent started = shadowOf(overview.get()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}

		// The name shown comes from the registration, where register set it to 赵六.
		IDPhotoActivity id = open(overview, R.id.qualify_realname, IDPhotoActivity.class);
		assertEquals("赵六", text(id, R.id.idphoto_name));
		type(id, R.id.idphoto_idnumber, "11010119900307803X");
		photo(id, R.id.idphoto_1);
		photo(id, R.id.idphoto_2);
		upload(id, R.id.upload_idphoto);
		// After the first upload, only the first digit of the status has turned to 1.
		assertSent(overview, R.id.qualify_realname, "1000");

		MerchantPhotoActivity m = open(overview, R.id.qualify_merchant, MerchantPhotoActivity.class);
		type(m, R.id.mphoto_company_name, "赵六小吃店");
		type(m, R.id.mphoto_business_license, "110105012345678");
		type(m, R.id.mphoto_place, "北京市朝阳区建国路1号");
		photo(m, R.id.mphoto_1);
		upload(m, R.id.upload_mphoto);
		assertSent(overview, R.id.qualify_merchant, "1100");

		AccountPhotoActivity a = open(overview, R.id.qualify_account, AccountPhotoActivity.class);
		swipe(a, "6228480402564890018");
		// The swiped number is shown masked: the first six digits (622848) and the last four
		// (0018) stay, the nine between become X, and the whole is split into groups of four,
		// giving 6228 48XX XXXX XXX0 018.
		assertEquals("6228 48XX XXXX XXX0 018", text(a, R.id.aphoto_card));
		a.findViewById(R.id.aphoto_bank).performClick();
		// Row 1 is the second row of the first page of results for the keyword.
		chooseBank(search("农业银行"), 1);
		assertEquals("中国农业银行深圳南山支行", text(a, R.id.aphoto_bank));
		photo(a, R.id.aphoto_1);
		upload(a, R.id.upload_aphoto);
		assertSent(overview, R.id.qualify_account, "1110");
		// The swiped card and the chosen branch's bank number end up on the account as accountNo
		// and unionBankNo.
		JSONObject account = account(NEW_PHONE);
		assertEquals("6228480402564890018", account.getString("accountNo"));
		assertEquals("103584000022", account.getString("unionBankNo"));

		AgreementSignatureActivity s = open(overview, R.id.qualify_signature, AgreementSignatureActivity.class);
		// sign completes the signature screen that the agreement screen started for a result and
		// hands its answer back, which leaves the agreement box checked.
		sign(s);
		assertTrue(((CheckBox) s.findViewById(R.id.agree_sign_agreement)).isChecked());
		upload(s, R.id.agree_sign_submit);
		assertSent(overview, R.id.qualify_signature, "1111");

		// Once all four items are sent, every item answers with the SENT toast and starts no
		// screen.
		for (int item : ITEMS)
			assertEquals(SENT, tap(overview.get(), item));
		// Files stored per item: two for the ID item (its two photo slots) and one for each of the
		// others.
		int[] files = { 2, 1, 1, 1 };
		for (int i = 0; i < 4; i++)
			assertEquals(files[i], account(NEW_PHONE).getJSONArray("files" + i).length());
	}

	@Test
	public void verifiedMerchantSeesItemsVerified() {
		// Storing the base key for this phone and reader lets the sign-in go straight to the home
		// menu, where without it ReaderBindingTest shows the reset screen opening.
		TestSupport.storeBaseKey(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD, TestSupport.AISHUA_KSN);
		QualifyActivity overview = openOverview(TestSupport.AISHUA_PHONE).get();
		for (int item : ITEMS) {
			assertEquals(VERIFIED, tap(overview, item));
			// A verified item only shows its toast, starts no screen, and has the status_2
			// background.
			assertNull(shadowOf(overview).getNextStartedActivity());
			assertEquals(R.drawable.status_2, shadowOf(overview.findViewById(item).getBackground()).getCreatedFromResId());
		}
	}

	// ---- the steps a user takes ----

	/** Registers NEW_PHONE on NEW_KSN through the app's requests, as the registration screens do. */
	static String register(ServerStandIn server) throws Exception {
		// The three requests run in the order of the registration screens: ask for an SMS code,
		// validate it with the code the server sent, then register. Each request must both
		// complete and come back successful.
		assertTrue(new GetIdCodeRequest().setLoginName(NEW_PHONE).setKsnNo(NEW_KSN).request());
		ValidateRequest v = new ValidateRequest().setLoginName(NEW_PHONE).setIdCode(server.smsCode(NEW_PHONE))
				.setKsnNo(NEW_KSN);
		assertTrue(v.request() && v.getResponse().success);
		// RegisterRequest takes a Location, so a fixed GPS position is given.
		Location loc = new Location("gps");
		loc.setLatitude(39.9);
		loc.setLongitude(116.4);
		RegisterRequest r = new RegisterRequest().setKSN(NEW_KSN).setName("赵六").setLoginName(NEW_PHONE)
				.setPassword(TestSupport.PASSWORD).setPosition(loc);
		assertTrue(r.request() && r.getResponse().success);
		return NEW_PHONE;
	}

	/** Signs in and opens the overview from the home menu. */
	static ActivityController<QualifyActivity> openOverview(String phone) {
		LoginActivity login = TestSupport.typeSignIn(phone, TestSupport.PASSWORD);
		// Sign-in answers asynchronously, so this polls for up to ten seconds until a screen has
		// been started.
		waitFor("the home menu", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		ManagerActivity home = TestSupport.next(login, ManagerActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.manager_grid);
		// Position 3 of the home grid is the item that starts QualifyActivity, as the next
		// assertion checks.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(QualifyActivity.class.getName(), i.getComponent().getClassName());
		// Robolectric does not launch started activities by itself, so the overview is built from
		// the captured intent and taken through setup.
		return Robolectric.buildActivity(QualifyActivity.class, i).setup();
	}

	/** Taps an item of the overview and opens the screen it starts. */
	static <T extends Activity> T open(ActivityController<QualifyActivity> overview, int item, Class<T> cls) {
		overview.get().findViewById(item).performClick();
		// Pausing here pairs with the resume in assertSent, so after the upload the overview goes
		// through onResume again, as it does when the user comes back to it.
		overview.pause();
		return TestSupport.next(overview.get(), cls);
	}

	/** Taps an item and returns the toast it shows ("" for none). */
	static String tap(Activity a, int id) {
		// Both records are cleared first so that a toast or started screen from an earlier tap
		// cannot be taken for this tap's.
		ShadowToast.reset();
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(id).performClick();
		return ShadowToast.getLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast();
	}

	void assertSent(ActivityController<QualifyActivity> overview, int item, String status) throws Exception {
		// Resuming first lets the overview reload its item states before the tap and background
		// checks.
		overview.resume();
		assertEquals(SENT, tap(overview.get(), item));
		assertNull(shadowOf(overview.get()).getNextStartedActivity());
		assertEquals(R.drawable.status_1, shadowOf(overview.get().findViewById(item).getBackground()).getCreatedFromResId());
		assertEquals(status, account(NEW_PHONE).getString("status"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	/** Taps the photo slot; the camera writes a small JPEG where it was told and answers OK. */
	static void photo(Activity a, int slot) throws Exception {
		// camera sends the capture request and shoot answers it. The slot then holds a drawable
		// made from the written file.
		shoot(a, camera(a, slot));
		assertNotNull(((ImageView) a.findViewById(slot)).getDrawable());
	}

	/** Taps the photo slot: the camera is asked to write into external storage. */
	static ShadowActivity.IntentForResult camera(Activity a, int slot) {
		a.findViewById(slot).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// The request carries EXTRA_OUTPUT, so the screen expects the picture in the file it named
		// rather than in the result data.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		return camera;
	}

	/** The camera's answer, to the screen a (the one that asked, or the screen rebuilt meanwhile). */
	static void shoot(Activity a, ShadowActivity.IntentForResult camera) throws Exception {
		// The output Uri's path must lie in personInfo under external storage.
		File f = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(f.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/personInfo/"));
		// The photo is a 64 by 48 RGB image with a filled 40 by 24 rectangle. ImageIO.write
		// returns false when no JPEG writer is found, and the assertion turns that into a failure.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(8, 8, 40, 24);
		assertTrue(ImageIO.write(img, "jpg", f));
		// The result carries no data Intent because the picture is already in the file.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Taps upload, waits for the success alert and confirms it; the screen closes. */
	static void upload(Activity a, int button) {
		a.findViewById(button).performClick();
		// The upload answers asynchronously, so this waits up to ten seconds for the alert to be
		// showing.
		waitFor("the upload", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", a::isFinishing, 1000);
		// Without this reset the dialog just confirmed would stay the latest alert and could be
		// matched by the next upload's wait.
		ShadowAlertDialog.reset();
	}

	/** Plugs the account's reader, taps the card field and swipes the card when the reader asks for it. */
	static void swipe(AccountPhotoActivity a, String card) {
		// The reader plugged is the account's own, NEW_KSN.
		TestSupport.plug("MPOS3", NEW_KSN);
		waitFor("the reader", a::isPlugged, 10000);
		a.findViewById(R.id.aphoto_card).performClick();
		// The card is fed only once the latest dialog is showing and its note is the swipe prompt.
		waitFor("the swipe prompt", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& "请刷卡...".equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_note)), 10000);
		TestSupport.card(card, null);
		waitFor("the card number", () -> text(a, R.id.aphoto_card).length() > 0, 10000);
		// Reading the card closes the prompt dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Types the keyword into the bank search and waits for its page of banks; returns the dialog. */
	static Dialog search(String keyword) {
		// The latest dialog is the bank search that tapping the bank field opened.
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.input_keyword, keyword);
		return searchPage(d, R.id.find_button);
	}

	/** Taps find, next or previous and waits for the answer. */
	static Dialog searchPage(Dialog d, int button) {
		TextView page = (TextView) d.findViewById(R.id.now_page);
		// The page label is emptied first, so a non-empty label means this request's answer has
		// arrived rather than the previous page's.
		page.setText("");
		d.findViewById(button).performClick();
		waitFor("the banks", () -> page.length() > 0, 10000);
		return d;
	}

	static void chooseBank(Dialog d, int row) {
		ListView list = (ListView) d.findViewById(R.id.cnaps_list);
		// The row's view is taken from the adapter, so the row need not be laid out on screen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The signature screen that s opened: a stroke on the pad, confirmed, its answer handed back. */
	static void sign(Activity s) {
		// The screen s started the signature pad for a result; that request is taken from its
		// queue and the pad is built from it.
		ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
		SignatureActivity sig = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
		View pad = sig.findViewById(R.id.signature_draw);
		long t = SystemClock.uptimeMillis();
		// One stroke: down at (20,20), then ten moves each 20 ms apart, each 15 right and 5 down,
		// reaching (170,70) at 200 ms, then up at (170,70) at 240 ms.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 10; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 70, 0));
		// The confirm button finishes the pad with its result, which is then delivered to s as the
		// system would deliver it.
		sig.findViewById(R.id.upload_ticket).performClick();
		assertTrue(sig.isFinishing());
		shadowOf(s).receiveResult(started.intent, shadowOf(sig).getResultCode(), shadowOf(sig).getResultIntent());
	}
}
