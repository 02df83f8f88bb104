/*
 * Stand-in, not the real MPOS reader SDK: the MPOS reader (PIN pad; MPOS3 also a printer) in the
 * headset jack, read from system properties at call time: reader.model (MPOS2 or MPOS3 when this
 * reader is plugged), reader.ksn, reader.card / reader.exp (default 3012) for the card swiped,
 * reader.pin for the PIN typed on its pad (absent: none), reader.printout for the file the MPOS3
 * printer appends to (default <java.io.tmpdir>/reader-printout.txt). The reader's firmware holds
 * the base key standin.ReaderKeys.baseKey(ksn); Get_RenewKey loads the work keys under it.
 */
package com.itron.protol.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;

import standin.CardSlot;
import standin.ReaderKeys;

public class CommandController {
	private static final byte OK = 0x00;
	private static final byte KEY_ERROR = 0x01;
	private static final byte PRINTER_ABSENT = 66;
	private static final byte PRINTER_FAULT = 69;

	/** Work keys {PIN, MAC, data} each reader (by KSN) holds; kept across plugs, as in its memory. */
	private static final Map<String, byte[][]> workKeys = new HashMap<String, byte[][]>();

	private final CommandStateChangedListener listener;
	private volatile boolean released;
	private final CardSlot slot = new CardSlot();

	public CommandController(Context ctx, CommandStateChangedListener listener) {
		this.listener = listener;
	}

	/** Throws unless an MPOS reader answers. */
	public void Init(byte[] checkKey) {
		model();
	}

	public void ReleaseDevice() {
		released = true;
		slot.cancel();
	}

	public void comm_reset() {
		slot.cancel();
	}

	public void Get_CommExit() {
		slot.cancel();
	}

	/** KSN (BCD), terminal serial and version. */
	public CommandReturn Get_ExtPsamNo() {
		String model = model();
		String ksn = CardSlot.prop("reader.ksn");
		CommandReturn r = new CommandReturn();
		fillIds(r, model, ksn);
		r.Return_TerVersion = (model + " 1.0").getBytes(StandardCharsets.US_ASCII);
		if (ksn != null)
			listener.onGetKsn(ksn);
		return r;
	}

	/** Each key: 16 bytes encrypted under the base key, then its 4-byte check value. */
	public CommandReturn Get_RenewKey(byte[] pik, byte[] mak, byte[] dek) {
		model();
		String ksn = CardSlot.prop("reader.ksn");
		byte[] base = ReaderKeys.baseKey(ksn);
		byte[][] keys = { pik, mak, dek };
		CommandReturn r = new CommandReturn();
		for (int i = 0; i < keys.length; i++) {
			byte[] k = ReaderKeys.tdes(Arrays.copyOf(keys[i], 16), base, false);
			byte[] check = Arrays.copyOfRange(keys[i], 16, 20);
			if (!Arrays.equals(check, ReaderKeys.unhex(ReaderKeys.checkValue(k)))) {
				listener.OnKeyError();
				r.Return_Result = KEY_ERROR;
				return r;
			}
			keys[i] = k;
		}
		synchronized (workKeys) {
			workKeys.put(ksn, keys);
		}
		r.Return_Result = OK;
		return r;
	}

	/** The clear card number; null when no card came in timeout seconds or the wait was cancelled. */
	public CommandReturn Get_CardNo(int timeout) {
		model();
		listener.OnWaitingcard();
		String card = waitCard(timeout);
		if (card == null)
			return null;
		listener.onGetCardNo(card);
		CommandReturn r = new CommandReturn();
		r.Return_CardNo = card.getBytes(StandardCharsets.US_ASCII);
		return r;
	}

	/**
	 * Card and PIN: track and PIN block encrypted under the work keys, their MAC, KSN and terminal
	 * serial. Without work keys Return_Result is not 0; null when no card came or the wait was
	 * cancelled.
	 */
	public CommandReturn Get_ExtCtrlConOperator(int mode, int keyIndex, int pinIndex, int macIndex, byte ctrlMode,
			byte[] random, byte[] cash, byte[] appendData, int timeout) {
		String model = model();
		String ksn = CardSlot.prop("reader.ksn");
		byte[][] keys;
		synchronized (workKeys) {
			keys = workKeys.get(ksn);
		}
		CommandReturn r = new CommandReturn();
		if (keys == null) {
			r.Return_Result = KEY_ERROR;
			return r;
		}
		listener.OnWaitingOper();
		String card = waitCard(timeout);
		if (card == null)
			return null;
		String exp = CardSlot.prop("reader.exp");
		String pin = CardSlot.prop("reader.pin");
		r.Return_PSAMTrack = ReaderKeys.tdes(ReaderKeys.track(card, exp == null ? "3012" : exp), keys[2], true);
		String macData = ReaderKeys.hex(r.Return_PSAMTrack);
		if (pin != null) {
			listener.OnWaitingPin();
			r.Return_PSAMPIN = ReaderKeys.tdes(ReaderKeys.pinBlock(pin, card), keys[0], true);
			macData += ReaderKeys.hex(r.Return_PSAMPIN);
		}
		r.Return_PSAMMAC = ReaderKeys.unhex(ReaderKeys.mac(keys[1], macData));
		fillIds(r, model, ksn);
		r.Return_Result = OK;
		return r;
	}

	/** Prints the lines (two-character format code, then text) count times; MPOS2 has no printer. */
	public CommandReturn Set_PtrData(int count, String[] lines, int timeout) {
		String model = model();
		CommandReturn r = new CommandReturn();
		if (!"MPOS3".equals(model)) {
			r.Return_Result = PRINTER_ABSENT;
			return r;
		}
		listener.OnPrinting();
		StringBuilder paper = new StringBuilder();
		for (int c = 0; c < count; c++)
			for (String line : lines)
				paper.append(line.length() > 2 ? line.substring(2) : "").append('\n');
		System.out.print(paper);
		String path = System.getProperty("reader.printout",
				new File(System.getProperty("java.io.tmpdir"), "reader-printout.txt").getPath());
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
			w.write(paper.toString());
			r.Return_Result = OK;
		} catch (IOException e) {
			r.Return_Result = PRINTER_FAULT;
		}
		return r;
	}

	/** The plugged MPOS model, MPOS2 or MPOS3; throws when none answers. */
	private String model() {
		String m = System.getProperty("reader.model");
		if (released || !("MPOS2".equals(m) || "MPOS3".equals(m)))
			throw new IllegalStateException("no MPOS reader answers");
		return m;
	}

	/** KSN as BCD; terminal serial: product 4D50, subtype (11 MPOS2, 17 MPOS3), last 10 KSN digits. */
	private static void fillIds(CommandReturn r, String model, String ksn) {
		if (ksn == null)
			return;
		r.Return_PSAMNo = ReaderKeys.unhex(ksn);
		r.Return_TerSerialNo = ReaderKeys.unhex("4D50" + ("MPOS3".equals(model) ? "17" : "11")
				+ ksn.substring(ksn.length() - 10));
	}

	/**
	 * Waits up to timeout seconds for a card (reader.card). Null when cancelled, or when the time
	 * runs out (after OnTimeout).
	 */
	private String waitCard(int timeout) {
		String card = slot.await(timeout);
		if (slot.wasCancelled())
			return null;
		if (card == null)
			listener.OnTimeout();
		return card;
	}
}
