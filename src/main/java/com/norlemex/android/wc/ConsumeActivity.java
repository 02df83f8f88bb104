/*
 * Supplies the content of the sale voucher to the shared voucher screen. The same normalised
 * fields feed both the drawn voucher and the printer text, and the drawn voucher is saved under
 * VOUCHER_DIR, named by field 12.
 */
package com.norlemex.android.wc;

import android.os.Bundle;

import com.galterix.android.utils.VoucherDraw;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The voucher of a payment (after the trade, or for a history row): drawn on screen to be saved,
 * or printed on a reader with a printer. The fields, by index: 0 merchant name, 1 merchant no,
 * 2 terminal no, 3 masked card, 4 auth no, 5 reference no, 6 batch no, 7 voucher no, 8 date,
 * 9 time, 10 amount (yuan), 11 remark, 12 file name, 13 signature path.
 */
public class ConsumeActivity extends ConsumeBaseActivity {
	/** folder under personInfo that holds the saved vouchers */
	private static final String VOUCHER_DIR = "consumeHistory";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("交易小票");
	}

	@Override
	protected void setSource(VoucherDraw voucherView, String signaturePath) {
		String[] fields = getFields();
		// The signature path given by the caller replaces the one stored in the fields.
		fields[13] = signaturePath;
		voucherView.setContent(fields);
		setFilePath(VOUCHER_DIR, fields[12]);
	}

	@Override
	protected String[] getPrintFormat() {
		String[] f = getFields();
		// Each entry is a two-digit code followed by its text. The first two entries are the
		// headers of the merchant copy and the cardholder copy.
		return new String[] {
				"11    商户名称：" + f[0] + "\n商户存根            请妥善保管\n",
				"12    商户名称：" + f[0] + "\n持卡人存根           请妥善保管\n",
				"00商户编号（MERCHANT NO） " + f[1],
				"00终端编号（TERMINAL NO） " + f[2],
				"00卡号（CARD NO）" + f[3],
				"00交易类型（TRANS TYPE）",
				"00    消费（SALE）",
				"00授权码（AUTH NO）" + f[4],
				"00参考号（REFERENCE NO）" + f[5],
				"00批次号（BATCH NO）" + f[6],
				"00凭证号（VOUCHER NO）" + f[7],
				"00交易时间（DATE/TIME）",
				"00    " + f[8] + "   " + f[9],
				"00交易金额（RMB）￥ " + f[10],
				"00备注（REFERENCE）：" + f[11],
				"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易，同意将其计入本卡账户\nI ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES",
				"22" };
	}

	/** A copy of the fields: missing ones empty, the amount with two decimals (as typed it may read "12."). */
	private String[] getFields() {
		String[] f = new String[14];
		for (int i = 0; i < f.length; i++)
			f[i] = i < voucherFields.length && voucherFields[i] != null ? voucherFields[i] : "";
		// The signature path stays null rather than empty when there is none.
		f[13] = voucherFields.length > 13 ? voucherFields[13] : null;
		try {
			// Example: "12." becomes "12.00" and "12.345" becomes "12.35". An empty amount throws
			// and stays empty.
			f[10] = new BigDecimal(f[10]).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			// not a number: shown as it came
		}
		return f;
	}
}
