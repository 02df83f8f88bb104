/*
 * Drives the app's ICommand reader commander directly. A listener appends every callback to told
 * as a pair of name and object, and waitTold consumes that queue in order until the wanted entry
 * arrives. scanFindsTheModelThenKeepsIt covers model detection and that a found model stays until
 * reDetectModel. aishuaCardReadBusyResetAndRefusals covers the AISHUA swipe, busy, reset, card,
 * unsupported print and not-ready events. mposKeysFromLoginCardAndPinResetAndPrinter covers the
 * MPOS reader, which needs the login's keys before it returns a card, then reset and its printer
 * message.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galterix.android.utils.CardInfo;
import com.galterix.basedevice.supplicant.lib.BaseDeviceController;
import com.galterix.basedevice.supplicant.lib.ICommand;
import com.galterix.basedevice.supplicant.lib.IUIListener;
import com.galterix.basedevice.supplicant.lib.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: the reader driver through ICommand, as the screens use it, with both reader stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest extends ServerTest {
	private ICommand command;
	/** what the driver told: present, loading, offline, failure, or the event number with its object */
	private final List<Object[]> told = new ArrayList<Object[]>();

	private final IUIListener listener = new IUIListener() {
		public void onDevicePresent() { told.add(new Object[] { "present", null }); }
		public void onDeviceLoading() { told.add(new Object[] { "loading", null }); }
		public void onDeviceOffline() { told.add(new Object[] { "offline", null }); }
		public void onDeviceFailure() { told.add(new Object[] { "failure", null }); }
		// Not recorded, so no waitTold can wait for it.
		public void onDeviceChanged(boolean changed) {}
		public void onHandleEvent(int event, Object obj) { told.add(new Object[] { String.valueOf(event), obj }); }
	};

	@Before
	public void start() throws Exception {
		command = ((MainApp) RuntimeEnvironment.getApplication()).getCommander();
	}

	/** Waits until the driver tells what (an event number or a state), passing over what it told before; its object. */
	private Object waitTold(Object what) {
		String w = String.valueOf(what);
		// A one-element array lets the lambda store the match, since a lambda cannot assign a
		// local variable.
		Object[][] found = new Object[1][];
		TestSupport.waitFor("the driver to tell " + w, () -> {
			while (found[0] == null && !told.isEmpty()) {
				Object[] t = told.remove(0);
				if (t[0].equals(w))
					found[0] = t;
			}
			return found[0] != null;
		}, 10000);
		return found[0][1];
	}

	@Test
	public void scanFindsTheModelThenKeepsIt() {
		command.registerListener(listener);
		waitTold("offline");
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		waitTold("present"); // AISHUA tried first, then MPOS
		assertEquals(Model.MODEL.MPOS, command.getModel());
		// For MPOS getKsn returns two strings: the plugged KSN, and the same KSN with its first
		// six characters replaced by "4D5017".
		assertArrayEquals(new String[] { TestSupport.MPOS3_KSN, "4D5017" + TestSupport.MPOS3_KSN.substring(6) },
				command.getKsn());
		assertTrue(command.getModel().isDevicePrintable());
		assertTrue(command.getModel().isDeviceHasHardInput());
		TestSupport.unplug();
		waitTold("offline");
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		// The expected failure shows that a plugged AISHUA is not detected again by itself;
		// reDetectModel(null) must return true before it is present.
		waitTold("failure"); // the model found stays until it is detected again
		assertTrue(command.reDetectModel(null));
		waitTold("present");
		assertEquals(Model.MODEL.AISHUA, command.getModel());
		assertArrayEquals(new String[] { TestSupport.AISHUA_KSN }, command.getKsn());
		assertFalse(command.getModel().isDevicePrintable());
	}

	@Test
	public void aishuaCardReadBusyResetAndRefusals() {
		command.registerListener(listener);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		waitTold("present");
		command.getEncCardTrack(TestSupport.AISHUA_KSN + "1", CardInfo.class);
		waitTold(BaseDeviceController.EVENT_READY_TO_SWIPE);
		// A second read while the first still waits for a swipe is answered with EVENT_BUSY.
		command.getEncCardTrack(TestSupport.AISHUA_KSN + "1", CardInfo.class);
		waitTold(BaseDeviceController.EVENT_BUSY);
		// reset ends the waiting read with a null card; the test waits for the idle work state
		// before starting the next read.
		command.reset(); // as a cancelled swipe dialog does
		assertNull(waitTold(BaseDeviceController.EVENT_CARDBOX));
		TestSupport.waitFor("idle", command::isIdleWorkState, 10000);
		// The card is queued before the read starts, so the read returns it at once.
		TestSupport.card("6222021234567890", null);
		command.getEncCardTrack(TestSupport.AISHUA_KSN + "2", CardInfo.class);
		CardInfo card = (CardInfo) waitTold(BaseDeviceController.EVENT_CARDBOX);
		assertEquals("6222021234567890", card.getCard(false));
		// AISHUA is not printable, so print is answered with EVENT_NOT_SUPPORTED.
		command.startPrint(new String[] { "00x" }, 1);
		waitTold(BaseDeviceController.EVENT_NOT_SUPPORTED);
		TestSupport.unplug();
		waitTold("offline");
		// With no reader plugged, a read is refused with EVENT_NOT_READY.
		command.getEncCardTrack(null, CardInfo.class);
		waitTold(BaseDeviceController.EVENT_NOT_READY);
	}

	@Test
	public void mposKeysFromLoginCardAndPinResetAndPrinter() {
		command.registerListener(listener);
		TestSupport.plug("MPOS2", "2000000000000077"); // a reader no login gave keys
		waitTold("present");
		TestSupport.card("6222021234567890", "123456");
		command.getEncCardAndPswd("100", "20000000000000771", CardInfo.class);
		assertNull("no keys, no card", waitTold(BaseDeviceController.EVENT_CARDBOX));
		TestSupport.unplug();
		waitTold("offline");

		// Signing in gives MPOS2_KSN its keys; the listener is registered again before the reader
		// is plugged.
		TestSupport.signIn(TestSupport.MPOS2_PHONE, TestSupport.MPOS2_KSN);
		command.registerListener(listener);
		TestSupport.plug("MPOS2", TestSupport.MPOS2_KSN);
		waitTold("present"); // the login's keys loaded into the reader
		command.getEncCardAndPswd("100", TestSupport.MPOS2_KSN + "1", CardInfo.class);
		CardInfo card = (CardInfo) waitTold(BaseDeviceController.EVENT_CARDBOX);
		assertNull("the number stays in the reader", card.getCard(false));
		assertTrue(card.hasMac());

		// An empty card number keeps the read waiting at ready-to-swipe until reset ends it with a
		// null card.
		TestSupport.card("", null);
		command.getEncCardAndPswd("100", TestSupport.MPOS2_KSN + "2", CardInfo.class);
		waitTold(BaseDeviceController.EVENT_READY_TO_SWIPE);
		command.reset();
		assertNull(waitTold(BaseDeviceController.EVENT_CARDBOX));
		TestSupport.waitFor("idle", command::isIdleWorkState, 10000);

		command.startPrint(new String[] { "00x" }, 1);
		// The MPOS2 print request is answered with an EVENT_PRINT carrying the no-printer message.
		assertEquals("没有打印机", waitTold(BaseDeviceController.EVENT_PRINT));
	}
}
