/*
 * setContent works in two passes that must stay in step. It first wraps every text and adds up the
 * bitmap height. Then it allocates a bitmap of exactly that height and draws top to bottom: the
 * centred title, dashed rules, labelled fields, the signature box and the notes. onMeasure and
 * onDraw only size and scale that one stored bitmap. Nothing is redrawn until setContent runs
 * again, and recycle frees the bitmap.
 */
package com.galterix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment voucher (签购单): the transaction's fields and the cardholder's signature are
 * drawn once on a bitmap of a fixed width, which the view shows scaled to fit and which
 * can be saved as a JPEG.
 */
public class VoucherDraw extends View {
	/** Index of each field in the array given to setContent. */
	private static final int MERCHANT_NAME = 0, MERCHANT_NO = 1, TERMINAL_NO = 2, CARD_NO = 3,
			AUTH_NO = 4, REFERENCE_NO = 5, BATCH_NO = 6, VOUCHER_NO = 7, DATE = 8, TIME = 9,
			AMOUNT = 10, REMARK = 11, FILE_NAME = 12, SIGNATURE_PATH = 13;

	/**
	 * Width of the drawn bitmap in pixels, fixed whatever the screen; the view scales the bitmap.
	 */
	private static final int WIDTH = 576;
	private static final int MARGIN = 24;
	/**
	 * Height reserved for the signature, whether or not an image is given.
	 */
	private static final int SIGN_HEIGHT = 200;

	/**
	 * Owned by this view: replaced on each setContent and freed by recycle. Null or recycled means
	 * there is nothing to show or save.
	 */
	private Bitmap mVoucher;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public VoucherDraw(Context context) {
		super(context);
	}

	public VoucherDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws the voucher.
	 * @param fields 0 merchant name, 1 merchant no, 2 terminal no, 3 masked card, 4 auth no,
	 *            5 reference no, 6 batch no, 7 voucher no, 8 date, 9 time, 10 amount, 11 remark,
	 *            12 file name (not drawn), 13 signature image path (may be null)
	 */
	public void setContent(String[] fields) {
		String[][] items = {
				{ "商户名称（MERCHANT NAME）", field(fields, MERCHANT_NAME) },
				{ "商户编号（MERCHANT NO）", field(fields, MERCHANT_NO) },
				{ "终端编号（TERMINAL NO）", field(fields, TERMINAL_NO) },
				{ "卡号（CARD NO）", field(fields, CARD_NO) },
				{ "授权码（AUTH NO）", field(fields, AUTH_NO) },
				{ "参考号（REFERENCE NO）", field(fields, REFERENCE_NO) },
				{ "批次号（BATCH NO）", field(fields, BATCH_NO) },
				{ "凭证号（VOUCHER NO）", field(fields, VOUCHER_NO) },
				{ "日期/时间（DATE/TIME）", field(fields, DATE) + "  " + field(fields, TIME) },
				{ "金额（AMOUNT）", field(fields, AMOUNT) },
				{ "备注（REFERENCE）", field(fields, REMARK) } };
		// field returns "" for a missing entry, so no path means an empty signature box.
		String signPath = field(fields, SIGNATURE_PATH);
		Bitmap sign = signPath.length() == 0 ? null : loadBitmap(signPath);

		Paint title = textPaint(36, Color.BLACK, true);
		Paint label = textPaint(20, Color.DKGRAY, false);
		Paint value = textPaint(26, Color.BLACK, false);
		Paint note = textPaint(18, Color.DKGRAY, false);
		int textWidth = WIDTH - 2 * MARGIN;
		String[] notes = { "本人确认以上交易，同意将其计入本卡账户",
				"I ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES" };

		// The height is added up first, with the same steps as the drawing below.
		List<List<String>> wrapped = new ArrayList<List<String>>();
		// The title takes one and a half lines: drawLine's own line plus the half line added after
		// it. The 16 is the gap after the first dash.
		float height = MARGIN + lineHeight(title) * 1.5f + 16;
		for (String[] item : items) {
			// Values are drawn indented at 2*MARGIN, so they wrap one MARGIN narrower than the
			// text area. The line lists are kept so the drawing uses exactly the same breaks.
			List<String> lines = wrap(item[1], value, textWidth - MARGIN);
			wrapped.add(lines);
			// Each field adds one label line, its value lines and a 6 px gap. Any change to the
			// drawing loop must be mirrored here, or the bitmap cuts off the bottom or leaves a
			// blank tail.
			height += lineHeight(label) + lines.size() * lineHeight(value) + 6;
		}
		// Covers the 16 px after the second dash, the signature label line, the box and the 8 px
		// below it.
		height += 16 + lineHeight(label) + SIGN_HEIGHT + 8;
		List<String> noteLines = new ArrayList<String>();
		for (String n : notes) {
			noteLines.addAll(wrap(n, note, textWidth));
		}
		// Notes start at MARGIN, so they wrap at the full text width. A bottom margin closes the
		// height.
		height += noteLines.size() * lineHeight(note) + MARGIN;

		// Frees the previous voucher before allocating the new one, so two full bitmaps are never
		// held at once.
		recycle();
		// ceil keeps the fractional font spacings from cutting off the last line.
		mVoucher = Bitmap.createBitmap(WIDTH, (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mVoucher);
		c.drawColor(Color.WHITE);
		float y = MARGIN;
		// Centred by measured width: left = (576 - title width) / 2.
		y = drawLine(c, "POS签购单", title, (WIDTH - title.measureText("POS签购单")) / 2, y);
		y += lineHeight(title) * 0.5f;
		drawDash(c, y);
		y += 16;
		for (int i = 0; i < items.length; i++) {
			y = drawLine(c, items[i][0], label, MARGIN, y);
			for (String line : wrapped.get(i)) {
				y = drawLine(c, line, value, 2 * MARGIN, y);
			}
			y += 6;
		}
		drawDash(c, y);
		y += 16;
		y = drawLine(c, "持卡人签名（CARDHOLDER SIGNATURE）", label, MARGIN, y);
		if (sign != null) {
			// Scaled to fit the signature box, keeping its shape.
			float scale = Math.min((float) textWidth / sign.getWidth(), (float) SIGN_HEIGHT / sign.getHeight());
			float w = sign.getWidth() * scale, h = sign.getHeight() * scale;
			float left = MARGIN + (textWidth - w) / 2, top = y + (SIGN_HEIGHT - h) / 2;
			c.drawBitmap(sign, new Rect(0, 0, sign.getWidth(), sign.getHeight()),
					new RectF(left, top, left + w, top + h), mBitmapPaint);
			// This bitmap was loaded only for this drawing, so it is freed as soon as it is drawn.
			sign.recycle();
		}
		y += SIGN_HEIGHT + 8;
		for (String line : noteLines) {
			y = drawLine(c, line, note, MARGIN, y);
		}
		// The bitmap height has changed, so onMeasure must run again before onDraw shows it.
		requestLayout();
		invalidate();
	}

	/** Frees the drawn voucher. */
	public void recycle() {
		if (mVoucher != null && !mVoucher.isRecycled()) {
			mVoucher.recycle();
		}
		mVoucher = null;
	}

	/** The drawn voucher as a JPEG of the given quality (0-100); null when nothing is drawn. */
	public ByteArrayOutputStream getBitmapOutputStream(int quality) {
		// Also returns null when compress fails.
		if (mVoucher == null || mVoucher.isRecycled()) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!mVoucher.compress(Bitmap.CompressFormat.JPEG, quality, bos)) return null;
		return bos;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit the view asks for the bitmap's own 576. Otherwise it takes the width
		// it is offered.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? WIDTH
				: MeasureSpec.getSize(widthMeasureSpec);
		int h = 0;
		if (mVoucher != null && !mVoucher.isRecycled()) {
			// Height follows the bitmap's aspect ratio and is computed in long so the product
			// cannot overflow int. For example, width 1080 with a 2000 px tall bitmap gives 1080 *
			// 2000 / 576 = 3750.
			h = (int) ((long) w * mVoucher.getHeight() / mVoucher.getWidth());
		}
		// resolveSize lets an EXACTLY or AT_MOST height win over the wanted one. With no bitmap
		// the wanted height is 0.
		setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mVoucher == null || mVoucher.isRecycled()) return;
		// Scaled to fit the view, whole and centred across.
		float scale = Math.min((float) getWidth() / mVoucher.getWidth(), (float) getHeight() / mVoucher.getHeight());
		float w = mVoucher.getWidth() * scale, left = (getWidth() - w) / 2;
		canvas.drawBitmap(mVoucher, new Rect(0, 0, mVoucher.getWidth(), mVoucher.getHeight()),
				new RectF(left, 0, left + w, mVoucher.getHeight() * scale), mBitmapPaint);
	}

	/** Reads the image at path; null when it can't be read. */
	private static Bitmap loadBitmap(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			// decodeStream gives null for data it cannot decode. A missing file throws
			// FileNotFoundException, an IOException, and also ends in null.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String field(String[] fields, int index) {
		// Null arrays, short arrays and null entries all give "", so callers never see null and
		// the label is still drawn with an empty value.
		if (fields == null || index >= fields.length || fields[index] == null) return "";
		return fields[index];
	}

	private static Paint textPaint(float size, int color, boolean bold) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(size);
		p.setColor(color);
		if (bold) p.setTypeface(Typeface.DEFAULT_BOLD);
		return p;
	}

	private static float lineHeight(Paint p) {
		// Font spacing is the distance between baselines. Both the height sum and every drawLine
		// advance use it, which keeps the two passes equal.
		return p.getFontSpacing();
	}

	/** Draws one line of text whose top is at y; returns the top of the next line. */
	private static float drawLine(Canvas c, String text, Paint p, float x, float y) {
		// ascent is negative, so y - ascent puts the baseline below y and the text's top at y.
		c.drawText(text, x, y - p.ascent(), p);
		return y + lineHeight(p);
	}

	private static void drawDash(Canvas c, float y) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.GRAY);
		p.setStrokeWidth(2);
		p.setPathEffect(new DashPathEffect(new float[] { 8, 6 }, 0));
		c.drawLine(MARGIN, y, WIDTH - MARGIN, y, p);
	}

	/** Breaks text into lines no wider than width (at least one line, maybe empty). */
	private static List<String> wrap(String text, Paint p, float width) {
		List<String> lines = new ArrayList<String>();
		int start = 0;
		while (start < text.length()) {
			int n = p.breakText(text, start, text.length(), true, width, null);
			// When not even one character fits, one is taken anyway, so the loop always ends.
			if (n <= 0) n = 1;
			lines.add(text.substring(start, start + n));
			start += n;
		}
		// An empty text still yields one blank line, so its field keeps a value row in both the
		// height sum and the drawing.
		if (lines.isEmpty()) lines.add("");
		return lines;
	}
}
