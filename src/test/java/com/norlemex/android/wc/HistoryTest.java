/*
 * Drives the sales history screen end to end on top of the ServerTest server: payments are made
 * first, then the list of the last ten sales and the per-day list are read and compared against
 * rows built from the server's own transaction records. rows() reads what the lists show and row()
 * builds the matching text from a transaction, so both sides share one "title|time|card" format.
 * pickDay() works the date dialog the daily list depends on. The tests also cover what stays on
 * screen when the server stops, and reopening a sale's voucher to save or print it again.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellator.android.swiper.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

import me.maxwin.view.XListView;

/** Job 13: the last ten sales and a day's, each row opening its voucher again. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ServerTest {
	/**
	 * Gives each test a fresh folder, whose files stand in as the printer's paper through the
	 * reader.printout property.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		// System properties live for the whole JVM, so a printout path left set would reach the
		// next test run in the same process.
		System.clearProperty("reader.printout");
	}

	/** The texts of the list's rows, top first. */
	private static List<String> rows(ListView list) {
		// Pending main-looper work runs first, so adapter updates posted by the screen are laid
		// out before the children are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.his_item_title);
			// Children without a title view are skipped, so a list child that is not a sale adds
			// nothing, and the count equals the number of sales shown.
			if (title != null)
				rows.add(title.getText() + "|" + ((TextView) row.findViewById(R.id.his_item_time)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.his_item_card)).getText());
		}
		return rows;
	}

	/**
	 * The amount is passed in already formatted (for example "12.50" for the 12#5 payment), since
	 * the transaction record is not used for it here.
	 */
	private static String row(JSONObject sale, String amount) throws Exception {
		String t = sale.getString("transTime");
		// transTime is read as yyyyMMddHHmmss: characters 0-4 give the year, 4-6 the month, 6-8
		// the day, then hour, minute, and the rest as seconds. The card suffix 7890 matches the
		// card number every payment in this class uses.
		return "收款金额：￥" + amount + "|时间：" + t.substring(0, 4) + "年" + t.substring(4, 6) + "月" + t.substring(6, 8)
				+ "日 " + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12) + "|消费银行卡末四位：7890";
	}

	@Test
	public void salesListedAndVoucherSavedAgain() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		// On the amount pad "#" is the decimal point, so "12#5" pays 12.50; two payments make two
		// rows to order.
		for (String amount : new String[] { "3", "12#5" }) {
			TestSupport.pay(home, amount, "6222021234567890", "123456").findViewById(R.id.charge_close).performClick();
			assertEquals("交易小票已经存储，交易成功", TestSupport.toast(5000));
		}
		// The server appends sales in order, so index 1 is the newer 12.50 sale and index 0 the
		// older 3.00 one; expected lists them newest first, as the screen must.
		JSONArray sales = server.state().getJSONArray("transactions");
		List<String> expected = new ArrayList<String>();
		expected.add(row(sales.getJSONObject(1), "12.50"));
		expected.add(row(sales.getJSONObject(0), "3.00"));

		TransactionsQueryActivity history = TestSupport.open(home, 2, TransactionsQueryActivity.class).get();
		ListView last10 = history.findViewById(R.id.transquery_list);
		// The list fills asynchronously, so the count is polled before the contents are compared.
		TestSupport.waitFor("the last ten", () -> rows(last10).size() == 2, 10000);
		assertEquals(expected, rows(last10));

		((ViewFlow) history.findViewById(R.id.transquery_flow)).setSelection(1);
		ListView daily = history.findViewById(R.id.transquery_date_list);
		String day = sales.getJSONObject(0).getString("transTime");
		// The month is decreased by one because the date dialog counts months from zero, as
		// Calendar does; a transTime month of "03" becomes 2.
		pickDay(history, Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
				Integer.parseInt(day.substring(6, 8)));
		TestSupport.waitFor("the day's sales", () -> rows(daily).size() == 2, 10000);
		assertEquals(expected, rows(daily));
		// A fixed day with no sales must leave the daily list empty, which shows that a new query
		// replaces the rows instead of adding to them.
		pickDay(history, 2020, 0, 1);
		TestSupport.waitFor("an empty day", () -> rows(daily).isEmpty(), 10000);

		server.stop(); // a refresh that fails keeps the rows and what they open
		// Clearing old toasts makes the wait below see only the toast raised by the failed
		// refresh.
		ShadowToast.reset();
		((XListView) last10).startRefresh();
		TestSupport.waitFor("the failure", () -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(expected, rows(last10));
		// the older sale's row: its voucher again, saved once the card is back
		last10.performItemClick(last10.getChildAt(2), 2, last10.getItemIdAtPosition(2));
		ConsumeActivity voucher = TestSupport.next(history, ConsumeActivity.class);
		View save = voucher.findViewById(R.id.charge_close);
		// A voucher reopened from the history offers to save again, rather than the plain close it
		// has after a fresh payment.
		assertEquals("补存交易小票", ((TextView) save).getText().toString());
		// With the storage reported as removed, the save is refused with a toast and the screen
		// stays open for a second attempt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		save.performClick();
		assertEquals("没有SD卡无法保存", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		save.performClick();
		assertEquals("交易小票已经存储，交易成功", TestSupport.toast(5000));
		// Only a successful save closes the voucher screen.
		assertTrue(voucher.isFinishing());
	}

	@Test
	public void reprintAfterPrinterFault() throws Exception {
		// The printer writes to this file, which the assertion at the end reads back.
		File paper = tmp.newFile();
		System.setProperty("reader.printout", paper.getPath());
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		ConsumeActivity first = TestSupport.pay(home, "8", "6222021234567890", "123456");
		// The print button is only pressed once the reader reports itself plugged in.
		TestSupport.waitFor("the reader", first::isPlugged, 10000);
		first.findViewById(R.id.charge_close).performClick();
		TestSupport.waitFor("the printout", first::isFinishing, 10000);

		TransactionsQueryActivity history = TestSupport.open(home, 2, TransactionsQueryActivity.class).get();
		ListView last10 = history.findViewById(R.id.transquery_list);
		TestSupport.waitFor("the sale", () -> rows(last10).size() == 1, 10000);
		// Position 0 is the untitled child again, so position 1 is the single sale.
		last10.performItemClick(last10.getChildAt(1), 1, last10.getItemIdAtPosition(1));
		ConsumeActivity voucher = TestSupport.next(history, ConsumeActivity.class);
		View print = voucher.findViewById(R.id.charge_close);
		assertEquals("补打小票", ((TextView) print).getText().toString());
		TestSupport.waitFor("the reader", voucher::isPlugged, 10000);
		System.setProperty("reader.printout", tmp.getRoot().getPath()); // a folder: the printer fails
		print.performClick();
		// The print button is enabled again once the printer's attempt has ended, and only then is
		// the fault dialog read.
		TestSupport.waitFor("the printer's answer", () -> print.isEnabled(), 10000);
		assertEquals("打印机故障\n\n是否退出，若退出，该笔消费的小票将无法生成",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative answer keeps the voucher open instead of leaving, so the same button can
		// print again once the path is a file.
		TestSupport.answer(AlertDialog.BUTTON_NEGATIVE);
		System.setProperty("reader.printout", paper.getPath());
		print.performClick();
		assertEquals("交易小票已打印完成，交易成功", TestSupport.toast(10000));
		// A reprint carries a reference line that marks it as a reprint, which sets it apart from
		// the first printout.
		assertTrue(new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8)
				.contains("备注（REFERENCE）：补打小票"));
	}

	@Test
	public void noSalesThenServerOutOfReach() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS2_PHONE, TestSupport.MPOS2_KSN);
		TransactionsQueryActivity history = TestSupport.open(home, 2, TransactionsQueryActivity.class).get();
		View none = history.findViewById(R.id.transquery_last10_none);
		// With no sales on this account, the last-ten page shows its "none" view instead of rows.
		TestSupport.waitFor("no sales", () -> none.getVisibility() == View.VISIBLE, 10000);
		server.stop();
		((ViewFlow) history.findViewById(R.id.transquery_flow)).setSelection(1);
		Calendar today = Calendar.getInstance();
		ShadowToast.reset();
		// Today's date is picked so the query would be a normal one; only the stopped server makes
		// it fail.
		pickDay(history, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		TestSupport.waitFor("the failure", () -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		// The date button is enabled again after the failure, so another day can be asked for.
		assertTrue(history.findViewById(R.id.transquery_date_btn).isEnabled());
	}

	private static void pickDay(TransactionsQueryActivity history, int year, int month, int day) {
		history.findViewById(R.id.transquery_date_btn).performClick();
		// The dialog opened by the button is taken as the latest dialog, which requires that
		// nothing else opened a dialog in between.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming only posts the query; idling the main looper lets it start before the caller
		// begins waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
