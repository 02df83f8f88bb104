/*
 * Drives a card reader plugged into the headset jack: one controller watches headset plug
 * broadcasts, loads or unloads a driver Model on a background HandlerThread, and passes card,
 * print, reset and exit commands to it. Public command methods only post messages to the worker
 * handler, and handleMessage sends them to the underscore methods, which check driverState and
 * workingState before calling the model. Results go back through tellOuterListener to uiHandler on
 * the main looper, where DriverStateHandler turns driver states and EVENT_ID messages into
 * IUIListener calls. registerListener must run on the main looper to start plug detection, and
 * unRegisterListener tears the receiver and driver down on the worker thread, either after a delay
 * or at once.
 */
package com.galterix.basedevice.supplicant.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galterix.basedevice.supplicant.lib.Model.MODEL;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseDeviceController implements ICommand {
	private static BaseDeviceController controller;
	private IUIListener mListener;

	/**
	 * Builds the controller on the first call only; later calls ignore mod, ctx and threadname and
	 * return the existing instance. setModel runs after construction, when uiHandler is still
	 * null, so no model-changed event is sent.
	 */
	public static ICommand newCommand(MODEL mod, Context ctx, String threadname) {
		if (controller == null) {
			controller = new BaseDeviceController(ctx, threadname);
			controller.setModel(mod);
		}
		return controller;
	}

	/**
	 * Calls finalize directly to unregister the receiver, quit the worker thread and release the
	 * model; finalize returns early once ctx is null, so a second run by the collector does
	 * nothing.
	 */
	public static void releaseCommand() {
		if (controller != null) {
			controller.finalize();
		}
		controller = null;
	}

	public static final boolean DBG = false;

	// Soft Events
	public static final int MSG_RESET = 0;
	/**
	 * These are the what codes of worker messages, MSG_RESET 0 through MSG_PRINT 5; handleMessage
	 * passes any other code to the model.
	 */
	public static final int MSG_EXIT = MSG_RESET + 1;
	public static final int MSG_ENC_CARD = MSG_EXIT + 1;
	public static final int MSG_CLEAR_CARD = MSG_ENC_CARD + 1;
	public static final int MSG_ENC_CARD_PSWD = MSG_CLEAR_CARD + 1;
	public static final int MSG_PRINT = MSG_ENC_CARD_PSWD + 1;

	// Driver Callback Events with Message-Code
	/** 不支持的命令 */
	public static final int EVENT_NOT_SUPPORTED = 1;
	/** 忙的，或者命令返回错误 */
	public static final int EVENT_BUSY = EVENT_NOT_SUPPORTED - 1;
	/** 驱动正在刷卡回调，需要立即清理界面 */
	public static final int EVENT_SWIPING = EVENT_NOT_SUPPORTED + 1;
	/** Msg Obj是一个CardBox对象 */
	public static final int EVENT_CARDBOX = EVENT_NOT_SUPPORTED + 2;
	/** 刷卡出现重试，界面最好不用变化 */
	public static final int EVENT_SWIPE_RETRY = EVENT_NOT_SUPPORTED + 3;
	/** 安卓端无法解析的字符串。Msg Obj是个String */
	public static final int EVENT_DECODE_ERROR_STR = EVENT_NOT_SUPPORTED + 4;
	/** 设备进入解析状态。Msg Obj是个String */
	public static final int EVENT_DECODE_START = EVENT_NOT_SUPPORTED + 5;
	/** 错误信息。Msg Obj是个String */
	public static final int EVENT_ERROR_STR = EVENT_NOT_SUPPORTED + 6;
	/** 设备刷卡超时 */
	public static final int EVENT_CARD_TIMEOUT = EVENT_NOT_SUPPORTED + 7;
	/** 等待刷卡 */
	public static final int EVENT_READY_TO_SWIPE = EVENT_NOT_SUPPORTED + 8;
	/** 设备还未准备好 */
	public static final int EVENT_NOT_READY = EVENT_NOT_SUPPORTED + 9;
	/** 开始刷卡 */
	public static final int EVENT_SWIPE_START = EVENT_NOT_SUPPORTED + 10;
	/** 设备开始打印 */
	public static final int EVENT_PRINT = EVENT_NOT_SUPPORTED + 11;

	// Driver State
	public static final int DEVICE_STATE_FAILURE = -1;

	/**
	 * Driver states are also sent as the what of state messages to uiHandler: FAILURE -1, UNLOADED
	 * 0, LOADING 1, LOADED 2, matching the cases in DriverStateHandler. EVENT_ID (4096) stays
	 * outside this range.
	 */
	public static final int DEVICE_STATE_UNLOADED = 0;
	public static final int DEVICE_STATE_LOADING = DEVICE_STATE_UNLOADED + 1;
	public static final int DEVICE_STATE_LOADED = DEVICE_STATE_UNLOADED + 2;

	/**
	 * 设备驱动当前状态
	 * 
	 */
	private AtomicInteger driverState = new AtomicInteger(DEVICE_STATE_UNLOADED);

	// Working States
	public static final int WORK_STATE_IDLE = 0;
	/**
	 * Any value other than IDLE means a command is running, so driverOnAndIdle refuses new ones;
	 * EXIT marks an exit request sent to the model.
	 */
	public static final int WORK_STATE_GET_ENC_CARD = WORK_STATE_IDLE + 1;
	public static final int WORK_STATE_GET_CLEAR_CARD = WORK_STATE_IDLE + 2;
	public static final int WORK_STATE_GET_ENC_CARDPSWD = WORK_STATE_IDLE + 3;
	public static final int WORK_STATE_PRINTING = WORK_STATE_IDLE + 4;
	public static final int WORK_STATE_EXIT = WORK_STATE_IDLE + 5;

	/**
	 * 工作状态记录
	 * 
	 */
	private AtomicInteger workingState = new AtomicInteger(WORK_STATE_IDLE);

	/**
	 * custom handler runs in Main Thread
	 */
	private Handler uiHandler;

	/**
	 * 配置当前model
	 * 
	 * @param mod
	 */
	@Override
	public synchronized void setModel(MODEL mod) {
		// Sends a model-changed event whose boolean tells whether the new model differs from the
		// current one; with no current model it is true for any non-null mod.
		if (model != null) {
			tellOuterListener(DBG_MODEL_CHANGED, Boolean.valueOf(mod != model.getModel()));
		} else {
			tellOuterListener(DBG_MODEL_CHANGED, Boolean.valueOf(mod != null));
		}
		if (mod != null) {
			log("!!!!!-----setModel " + mod);
			model = mod.getInstance();
			// The model gets the worker handler, so codes it posts that are not MSG_* values reach
			// model.handleMessage through the default branch.
			model.initStaticData(handler);
		} else {
			model = null;
		}
	}

	/**
	 * 当前model
	 */
	private volatile Model model;
	/**
	 * ksn and terminal are written together in setKsn and read in hasKsn and getKsn, all holding
	 * the same lock.
	 */
	private volatile String ksn;
	private volatile String terminal;

	/**
	 * 后台线程
	 */
	private HandlerThread thread;

	/**
	 * Worker-thread handler; every underscore method runs on it, so commands, loading and
	 * unloading run one at a time in posting order.
	 */
	private Handler handler;

	/**
	 * Used for the main-looper checks and for the delayed unmute.
	 */
	private Handler mainHandler;

	/**
	 * Application context; cleared in finalize().
	 */
	private Context ctx;

	@SuppressLint("HandlerLeak")
	BaseDeviceController(Context ctx, String threadname) {
		// The application context is kept, so the static controller holds no Activity.
		this.ctx = ctx.getApplicationContext();
		mAudioManager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager == null) {
			throw new IllegalStateException("This Device cannot support Audio Manager Service");
		}
		Model.setController(this);
		mainHandler = new Handler(Looper.getMainLooper());
		thread = new HandlerThread(threadname);
		thread.start();
		// Forwards each worker message to the controller's handleMessage on the worker thread.
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				BaseDeviceController.this.handleMessage(msg);
			}
		};

		TAG = "C-" + threadname;
		// headsetState is static; -1 makes isPlugged ask AudioManager until a plug broadcast
		// arrives, so a new controller does not inherit an old plug state.
		headsetState = -1;
	}

	private void log(String log) {
		if (DBG) {
			Log.v(TAG, log == null ? "null" : log);
		}
	}

	private String TAG;

	@Override
	protected void finalize() {
		// releaseCommand has run it already when the collector runs it again.
		if (ctx == null)
			return;
		// The receiver exists only after registerListener; quitting the thread drops any messages
		// still queued.
		if (bcr != null) {
			ctx.unregisterReceiver(bcr);
		}
		ctx = null;
		thread.quit();
		if (model != null) {
			model.release();
		}
	}

	/**
	 * 当前cardBox
	 */
	private CardBox cardBox;

	/**
	 * whether the device answered as ready
	 */
	private boolean isPresent;

	/**
	 * The argument is expected to be a Class; null falls back to CardBox. If creation fails, the
	 * stack trace is printed and cardBox is cleared, so the command is refused.
	 */
	private synchronized void setCardBox(Object clazz) {
		// A failed cast is swallowed and leaves c null, so it falls back to CardBox. Example:
		// getEncCardTrack(other, null) posts {null, other}, args[0] is null, and a plain CardBox
		// is built.
		Class<?> c = null;
		if (clazz != null) {
			try {
				c = (Class<?>) clazz;
			} catch (Exception e) {
			}
		}
		if (c == null)
			c = CardBox.class;
		try {
			// CardBox's constructor is protected, so look it up as a declared one
			Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			cardBox = (CardBox) constructor.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			cardBox = null;
		}
	}

	/**
	 * 初始化获取密钥
	 */
	private void _init() {
		// With no model set, ms holds every MODEL value and index 0, so models are tried in order;
		// with a model already set, ms is empty and index -1, so only that model is tried.
		log("init");
		MODEL[] ms = new MODEL[0];
		int index = -1;
		if (model == null) {
			ms = MODEL.values();
			index = 0;
			setModel(ms[index]);
		}

		// try each model in turn until one loads
		for (;;) {
			try {
				// Creation errors are ignored; the isReady check below decides whether the device
				// answered.
				model.newInstance(ctx);
			} catch (Exception e1) {
			}
			driverState.set(DEVICE_STATE_LOADING);
			tellOuterListener();

			int detectCount = 0;
			// Retries while plugged and not ready, destroying and recreating the instance with a
			// 500 ms wait. Example: getDetectCount() 3 gives at most three isReady calls (1<3,
			// 2<3, then 3<3 stops). An unplug during the wait or any exception ends it with
			// isPresent false.
			for (;;) {
				detectCount++;
				try {
					log("ready");
					isPresent = model.isReady();
					log("ready done, isReady=" + isPresent);
					if (isPlugged() && !isPresent && detectCount < model.getDetectCount()) {
						model.destroyInstance();
						Thread.sleep(500);
						log("sleep 500 because device not presented");
						if (isPlugged()) {
							model.newInstance(ctx);
							continue;
						}
					}
				} catch (Exception e) {
					isPresent = false;
				}
				break;
			}

			// Stops as soon as the jack is unplugged or another step has moved driverState away
			// from LOADING.
			while (isPlugged() && driverState.get() == DEVICE_STATE_LOADING) {
				if (isPresent) {
					// At most two KSN attempts, fewer if a KSN arrives or loading is interrupted.
					int count = 2;
					do {
						log("get ksn count=" + count);
						count--;
						try {
							_getKSN();
						} catch (Exception e) {
							log(e.getMessage());
						}
					} while (!hasKsn() && isPlugged() && driverState.get() == DEVICE_STATE_LOADING && count > 0);

					if (hasKsn()) {
						log("ksn=" + ksn);
						if (!model.isTMKNeeded()) {
							log("none tmk need to be set");
							doReady();
							return;
						}
						log("must set tmk");
						try {
							if (_setTMK()) {
								doReady();
								return;
							}
						} catch (Exception e) {
							log(e.getMessage());
						}
						// A failed TMK sets index to the last position, so the failure branch's
						// index++ reaches ms.length and no other model is tried. Clearing
						// isPresent below sends the next pass into that failure branch.
						index = ms.length - 1;
					}
					setKsn(null, null);
					isPresent = false;
				} else {
					try {
						model.destroyInstance();
					} catch (Exception e) {
						log(e.toString());
					}
					driverState.set(DEVICE_STATE_FAILURE);
					// Moves to the next model and breaks to the outer loop, which retries since
					// the state is FAILURE. Example: with three models and the first not ready,
					// index becomes 1 and model 1 is loaded.
					index++;
					if (index < ms.length) {
						setModel(ms[index]);
					} else {
						// index above 0 means the whole list was walked, so the model is cleared
						// and the next load starts from the first value; a preset model (ms empty,
						// index 0) is kept.
						if (index > 0) {
							setModel(null);
						}
						tellOuterListener();
					}
					break;
				}
			}

			// Repeats only after a failure that left another model to try while still plugged;
			// success returns earlier, and an unplug leaves the rest to unLoadDriver.
			if (driverState.get() != DEVICE_STATE_FAILURE || !isPlugged() || index >= ms.length) {
				break;
			}
		}
		log("_init done");
	}

	/**
	 * Resets a busy driver; asks it to exit if the reset fails while plugged.
	 */
	private void _reset() {
		log("_reset");
		// Does nothing unless a driver instance exists and it is not loaded-and-idle. A refused
		// reset while plugged posts MSG_EXIT and keeps the work state, so _exit can hand it to
		// model.exit; otherwise the state goes idle.
		if (model != null && model.hasInstance()) {
			if (!driverOnAndIdle()) {
				if (!model.reset() && isPlugged()) {
					handler.sendEmptyMessage(MSG_EXIT);
				} else {
					workingState.set(WORK_STATE_IDLE);
					log("reset to idle state");
				}
			}
		}
	}

	/**
	 * Card commands are accepted only when loaded and idle. The work state is set before the model
	 * starts the command, whose answer may come at once, and set back if the model refuses it or
	 * its card box cannot be built.
	 */
	private void _getEncCard(Object obj) {
		log("_getEncCard");
		if (driverOnAndIdle()) {
			unPackObjectToCardBox(obj);
			workingState.set(WORK_STATE_GET_ENC_CARD);
			// cardBox.obj holds the other string from args[1].
			if (cardBox == null || !model.getEncCard(cardBox.obj)) {
				workingState.set(WORK_STATE_IDLE);
				tellOuterListener(EVENT_NOT_SUPPORTED);
			}
		} else {
			tellDriverNotReadyOrBusy();
		}
	}

	private void _getClearCard(Object obj) {
		log("_getClearCard");
		if (driverOnAndIdle()) {
			unPackObjectToCardBox(obj);
			workingState.set(WORK_STATE_GET_CLEAR_CARD);
			// The model call takes no arguments, but the box is still built, since
			// popCardBoxWithArgs delivers results only when cardBox is set.
			if (cardBox == null || !model.getClearCard()) {
				workingState.set(WORK_STATE_IDLE);
				tellOuterListener(EVENT_NOT_SUPPORTED);
			}
		} else {
			tellDriverNotReadyOrBusy();
		}
	}

	private void _getEncCardAndPswd(Object obj) {
		log("_getEncCardAndPswd");
		if (driverOnAndIdle()) {
			unPackObjectToCardBox(obj);
			workingState.set(WORK_STATE_GET_ENC_CARDPSWD);
			// The posted array is {clazz, other, cash}, so cash comes from args[2] and obj from
			// args[1].
			if (cardBox == null || !model.getEncCardAndPswd(cardBox.cash, cardBox.obj)) {
				workingState.set(WORK_STATE_IDLE);
				tellOuterListener(EVENT_NOT_SUPPORTED);
			}
		} else {
			tellDriverNotReadyOrBusy();
		}
	}

	private void _startPrint(Object obj) {
		log("_startPrint");
		if (driverOnAndIdle()) {
			// Printing builds no card box; obj is the {printwords, count} array, passed to the
			// model unchanged.
			workingState.set(WORK_STATE_PRINTING);
			if (!model.startPrint(obj)) {
				workingState.set(WORK_STATE_IDLE);
				tellOuterListener(EVENT_NOT_SUPPORTED);
			}
		} else {
			tellDriverNotReadyOrBusy();
		}
	}

	/**
	 * Releases the driver instance and marks it unloaded.
	 */
	private void _release() {
		log("_release");
		// The KSN is cleared first, and a busy driver is reset before its instance is destroyed;
		// errors from either are only logged, and the state still becomes UNLOADED and is
		// reported.
		setKsn(null, null);
		try {
			_reset();
			model.destroyInstance();
		} catch (Exception e) {
			log(e.getMessage());
		}
		isPresent = false;
		driverState.set(DEVICE_STATE_UNLOADED);
		tellOuterListener();
	}

	private void _exit() {
		log("_exit");
		// Skips when loaded and idle, already exiting, or without a model. Example: while printing
		// (4) the state becomes EXIT (5); if model.exit refuses, compareAndSet puts back 4 only if
		// nothing changed it meanwhile, then EVENT_NOT_SUPPORTED is sent.
		if (driverOnAndIdle() || workingState.get() == WORK_STATE_EXIT || model == null) {
			log("no need to exit state " + workingState);
		} else {
			int ws = workingState.get();
			workingState.set(WORK_STATE_EXIT);
			if (!model.exit(ws)) {
				workingState.compareAndSet(WORK_STATE_EXIT, ws);
				tellOuterListener(EVENT_NOT_SUPPORTED);
			}
		}
	}

	private void _getKSN() {
		log("getKSN");
		// A cached KSN is kept. Otherwise data[0] is the KSN and data[1] the optional terminal;
		// null or an empty array clears both, and with no instance nothing changes.
		if (ksn != null) {
			log("ksn is already acquired");
		} else {
			if (model.hasInstance()) {
				String[] data = model.getKsnAndTerminal();
				if (data != null) {
					int len = data.length;
					if (len > 0) {
						String _ksn = data[0];
						String _ter = null;
						if (len > 1) {
							_ter = data[1];
						}
						setKsn(_ksn, _ter);
					} else
						setKsn(null, null);
				} else
					setKsn(null, null);
			}
		}
		log("getKsn done");
	}

	private boolean _setTMK() {
		log("setTMK");
		boolean success = false;
		// Without a driver instance no TMK is set and false is returned.
		if (model != null && model.hasInstance()) {
			success = model.setTMK();
		} else
			log("setTMK done");
		return success;
	}

	private synchronized void setKsn(String k, String t) {
		ksn = k;
		terminal = t;
	}

	private void unPackObjectToCardBox(Object obj) {
		// Array layout is class, other, cash; a non-array or empty array leaves cardBox as it was,
		// and extra fields are filled only if the box was built.
		if (obj != null && (obj instanceof Object[])) {
			Object[] args = (Object[]) obj;
			if (args.length > 0) {
				setCardBox(args[0]);
				if (cardBox != null) {
					if (args.length > 1) {
						cardBox.obj = args[1];
						if (args.length > 2) {
							cardBox.cash = (String) args[2];
						}
					}
				}
			}
		}
	}

	/**
	 * Marks the driver loaded and idle, and notifies the listener.
	 */
	private void doReady() {
		// Both states are set before the listener is told, so a command sent in reaction to
		// onDevicePresent is accepted.
		driverState.set(DEVICE_STATE_LOADED);
		workingState.set(WORK_STATE_IDLE);
		tellOuterListener();
	}

	private void handleMessage(Message msg) {
		// Posted Runnables such as driverTransferRunnable run as message callbacks and never reach
		// this switch.
		switch (msg.what) {
		case MSG_EXIT:
			_exit();
			break;
		case MSG_RESET:
			_reset();
			break;
		case MSG_ENC_CARD:
			_getEncCard(msg.obj);
			break;
		case MSG_CLEAR_CARD:
			_getClearCard(msg.obj);
			break;
		case MSG_ENC_CARD_PSWD:
			_getEncCardAndPswd(msg.obj);
			break;
		case MSG_PRINT:
			_startPrint(msg.obj);
			break;
		default:
			model.handleMessage(msg);
			break;
		}
	}

	/**
	 * Give a hint when New Command been sent out but the driver is not
	 * loaded or is busy.
	 */
	void tellDriverNotReadyOrBusy() {
		// Loaded but working gives EVENT_BUSY; every other driver state gives EVENT_NOT_READY.
		if (driverOnButBusy()) {
			tellOuterListener(EVENT_BUSY);
		} else {
			tellOuterListener(EVENT_NOT_READY);
		}
	}

	/**
	 * tell outer the new driverState.
	 */
	void tellOuterListener() {
		// The driver state itself is the message code; without a registered listener the update is
		// dropped.
		if (uiHandler != null) {
			log("tell outer driverState=" + driverState);
			uiHandler.sendEmptyMessage(driverState.get());
		}
	}

	/** This event is driver real callback MsgCode */
	private static final int EVENT_ID = 1024 * 4;
	/** This event is internal MsgCode */
	private static final int DBG_MODEL_CHANGED = -1;

	/**
	 * tell outer the way out here.
	 * 
	 * @param eventId
	 * @see #EVENT_ID
	 */
	void tellOuterListener(final int eventId) {
		if (uiHandler != null) {
			// The event rides in arg1 under what EVENT_ID, so event 0 (EVENT_BUSY) or 1 is never
			// mistaken for a driver state with the same value.
			uiHandler.obtainMessage(EVENT_ID, eventId, 0, null).sendToTarget();
		}
	}

	/**
	 * tell outer the way out here.
	 * 
	 * @param eventId
	 * @see #EVENT_ID
	 * @param msgObj
	 */
	void tellOuterListener(final int eventId, Object msgObj) {
		if (uiHandler != null) {
			uiHandler.obtainMessage(EVENT_ID, eventId, 0, msgObj).sendToTarget();
		}
	}

	/**
	 * 
	 * @param args
	 *            FormatID, KSN, track, card, exp date, holder, rand, MAC,
	 *            PIN, terminal
	 * @throws IllegalStateException
	 */
	synchronized void popCardBoxWithArgs(String... args) {
		// Delivers the box once and clears it, so a second callback for the same command sends
		// nothing. If setArgs throws, the exception reaches the caller before any event is sent
		// and before cardBox is cleared. Empty args send EVENT_CARDBOX with a null object.
		if (cardBox != null) {
			if (args.length > 0) {
				cardBox.setArgs(args);
				controller.tellOuterListener(EVENT_CARDBOX, cardBox);
			} else
				controller.tellOuterListener(EVENT_CARDBOX);
			cardBox = null;
		}
	}

	boolean driverOnButBusy() {
		// The two checks are opposites only while the state is LOADED; in any other state both are
		// false.
		return (driverState.get() == DEVICE_STATE_LOADED) && (workingState.get() != WORK_STATE_IDLE);
	}

	boolean driverOnAndIdle() {
		return (driverState.get() == DEVICE_STATE_LOADED) && (workingState.get() == WORK_STATE_IDLE);
	}

	void setIdleWorkState() {
		workingState.set(WORK_STATE_IDLE);
	}

	/**
	 * 退出成功
	 */
	void setIdleWorkStateExceptOnExit() {
		// An exit in progress stays marked, so _exit still sees it as running.
		if (workingState.get() != WORK_STATE_EXIT) {
			workingState.set(WORK_STATE_IDLE);
		}
	}

	private void loadDriver() {
		log("loadDriver");
		// Only FAILURE and UNLOADED start detection; repeated plug events while loading or loaded
		// are ignored.
		switch (driverState.get()) {
		case DEVICE_STATE_FAILURE:
		case DEVICE_STATE_UNLOADED:
			_init();
			break;
		case DEVICE_STATE_LOADED:
		case DEVICE_STATE_LOADING:
		default:
			break;
		}
	}

	private void unLoadDriver() {
		log("unLoadDriver");
		switch (driverState.get()) {
		// FAILURE falls through on purpose: the state becomes UNLOADED and is then reported like
		// an already unloaded driver.
		case DEVICE_STATE_FAILURE:
			driverState.set(DEVICE_STATE_UNLOADED);
		case DEVICE_STATE_UNLOADED:
			tellOuterListener();
			break;
		case DEVICE_STATE_LOADING:
		case DEVICE_STATE_LOADED:
			_release();
			break;
		default:
			break;
		}
	}

	private Runnable driverTransferRunnable = new Runnable() {
		@Override
		public void run() {
			// Decides by the plug state when it runs on the worker thread, not when it was posted.
			if (isPlugged()) {
				loadDriver();
			} else {
				unLoadDriver();
			}
		}
	};

	private void onPlugStateChanged() {
		// Plugging in unmutes at once; unplugging mutes only if the model asks for it.
		if (isPlugged()) {
			resetVolume();
		} else
			muteVolume();
		if (handler != null) {
			handler.post(driverTransferRunnable);
		} else {
			log("handler NullPointException");
		}
	}

	private Runnable resetVolumeRunnable = new Runnable() {
		@Override
		public void run() {
			log("---------MUTE OFF--------");
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	};

	private void resetVolume() {
		// The pending delayed unmute is removed first so it cannot run again after this one, which
		// runs on the calling thread.
		mainHandler.removeCallbacks(resetVolumeRunnable);
		resetVolumeRunnable.run();
	}

	private void muteVolume() {
		if (model != null && model.needMuteWhenUnplug()) {
			log("---------MUTE ON--------");
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			// Music stays muted for 3 * 1000 = 3000 ms after an unplug, then resetVolumeRunnable
			// unmutes it on the main thread.
			mainHandler.postDelayed(resetVolumeRunnable, 3 * 1000);
		}
	}

	@Override
	public boolean reDetectModel(MODEL mod) {
		boolean ok = false;
		// With a listener, the model switches only when unplugged and unloaded or plugged and
		// failed, and detection is then re-run; plugged and LOADED returns false and keeps the
		// model. Without a listener the model is set unconditionally and detection starts at
		// registerListener.
		if (uiHandler != null) {
			// only when unplugged and unloaded, or plugged and failed
			if (((!isPlugged()) && driverState.get() == DEVICE_STATE_UNLOADED)
					|| (isPlugged() && driverState.get() == DEVICE_STATE_FAILURE)) {
				ok = true;
				setModel(mod);
				onPlugStateChanged();
			}
		} else {
			// no listener registered yet, so just set the model.
			setModel(mod);
			ok = true;
		}
		if (!ok) {
			return false;
		}
		log("OK to re detect");
		return ok;
	}

	@Override
	synchronized public MODEL getModel() {
		return (model == null) ? null : model.getModel();
	}

	@Override
	public int getDeviceState() {
		return driverState.get();
	}

	@Override
	public void getEncCardTrack(String other, Class<? extends CardBox> clazz) {
		// Commands only post to the worker; the array order must match unPackObjectToCardBox:
		// class, other, cash.
		handler.obtainMessage(MSG_ENC_CARD, new Object[] { clazz, other }).sendToTarget();
	}

	@Override
	public void getClearCardNo(Class<? extends CardBox> clazz) {
		handler.obtainMessage(MSG_CLEAR_CARD, new Object[] { clazz }).sendToTarget();
	}

	@Override
	public void getEncCardAndPswd(String cash, String other, Class<? extends CardBox> clazz) {
		handler.obtainMessage(MSG_ENC_CARD_PSWD, new Object[] { clazz, other, cash }).sendToTarget();
	}
	@Override
	public void startPrint(String[] printwords, int count) {
		handler.obtainMessage(MSG_PRINT, new Object[] { printwords, count }).sendToTarget();
	}

	@Override
	synchronized public boolean hasKsn() {
		// An empty string counts as no KSN.
		return ksn != null && ksn.length() > 0;
	}

	@Override
	synchronized public String[] getKsn() {
		// One element without a terminal, two with one; the KSN itself may be null.
		return terminal == null ? new String[] { ksn } : new String[] { ksn, terminal };
	}

	@Override
	public int getKsnLength() {
		return (model != null) ? model.getKsnLength() : -1;
	}

	/**
	 * model为null时返回-2
	 * 
	 * @return
	 */
	@Override
	public int getBattery() {
		return (model != null) ? model.getBattery() : -2;
	}

	/**
	 * Posts a reset to the worker thread.
	 */
	@Override
	public void reset() {
		// Posted, so it runs after any command already queued.
		handler.sendEmptyMessage(MSG_RESET);
	}

	@Override
	public int getWorkState() {
		return workingState.get();
	}

	@Override
	public boolean isIdleWorkState() {
		return workingState.get() == WORK_STATE_IDLE;
	}

	private AudioManager mAudioManager;

	/** 0: unplugged, 1: plugged, otherwise ask the AudioManager */
	private static volatile int headsetState = -1;

	@Override
	public boolean isPlugged() {
		// A value from a plug broadcast wins; before any broadcast (-1) AudioManager is asked.
		// unRegisterListener sets 0 to force unplugged.
		switch (headsetState) {
		case 1:
			return true;
		case 0:
			return false;
		default:
			return mAudioManager.isWiredHeadsetOn();
		}
	}

	@Override
	public void registerListener(IUIListener listener) {
		// DriverStateHandler is built with the no-argument Handler constructor, which binds to the
		// calling thread's looper, so this check keeps UI callbacks on the main thread.
		if (Looper.myLooper() != mainHandler.getLooper()) {
			throw new IllegalStateException("must be called at main looper");
		}
		mListener = listener;
		uiHandler = new DriverStateHandler();
		if (bcr == null) {
			bcr = new CardReaderStateReceiver();
			// For ACTION_HEADSET_PLUG a sticky intent, if present, is returned and also delivered
			// to the receiver, which starts detection; with none, detection is started directly.
			Intent intent = ctx.registerReceiver(bcr, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			if (intent != null) {
				// a sticky headset intent exists and is delivered to the receiver
				controller.log("an intent init about headset");
			} else {
				onPlugStateChanged();
			}
		} else {
			// Re-registering while a delayed unregistration is pending cancels it and just reports
			// the current state.
			handler.removeCallbacks(unRegBroadcast);
			tellOuterListener();
		}
	}

	private CardReaderStateReceiver bcr;

	private static class CardReaderStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (controller != null && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// A missing state extra reads as 0, meaning unplugged; any nonzero value means
				// plugged. The microphone extra is only logged.
				int state = intent.getIntExtra("state", 0);
				int hasMic = intent.getIntExtra("microphone", 0);
				controller.log(String.format("headset changed: state = %d, hasmicrophone = %d", state, hasMic));
				if (state == 0)
					headsetState = 0;
				else
					headsetState = 1;
				controller.onPlugStateChanged();
			}
		}
	};

	private static class DriverStateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Reads the static controller and drops the message if the controller is released or
			// the listener cleared. Model-changed events carry a Boolean in obj, unboxed below.
			if (controller != null) {
				IUIListener listener = controller.mListener;
				if (listener == null) {
					return;
				}
				switch (msg.what) {
				case DEVICE_STATE_FAILURE:
					listener.onDeviceFailure();
					break;
				case DEVICE_STATE_LOADED:
					listener.onDevicePresent();
					break;
				case DEVICE_STATE_LOADING:
					listener.onDeviceLoading();
					break;
				case DEVICE_STATE_UNLOADED:
					listener.onDeviceOffline();
					break;
				case EVENT_ID:
					int eventid = msg.arg1;
					if (eventid == DBG_MODEL_CHANGED) {
						listener.onDeviceChanged((boolean) msg.obj);
					} else
						listener.onHandleEvent(eventid, msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};

	private Runnable unRegBroadcast = new Runnable() {
		@Override
		public void run() {
			if (bcr != null) {
				log("un reg bcr");
				mListener = null;
				uiHandler = null;
				ctx.unregisterReceiver(bcr);
				// Releases only LOADING or LOADED drivers; FAILURE (-1) and UNLOADED (0) need no
				// release. Clearing bcr afterwards lets registerListener register again.
				if (driverState.get() > DEVICE_STATE_UNLOADED) {
					_release();
				}
				bcr = null;
			}
		}
	};

	@Override
	public void unRegisterListener(long delayed) {
		if (Looper.myLooper() != mainHandler.getLooper()) {
			throw new IllegalStateException("must be called at main looper");
		}
		// With a positive delay the listener goes at once but receiver and driver stay for the
		// delay, so a quick registerListener can cancel the teardown. With none, the plug state is
		// forced to unplugged, model threads are stopped, and exit then unregistration are queued
		// in that order.
		if (uiHandler != null) {
			mListener = null;
			uiHandler = null;
			if (driverState.get() == DEVICE_STATE_LOADED) {
				_reset();
			}
			if (delayed > 0) {
				handler.postDelayed(unRegBroadcast, delayed);
			} else {
				headsetState = 0;
				if (model != null) {
					model.stopAllSyncThread();
				}
				handler.sendEmptyMessage(MSG_EXIT);
				handler.post(unRegBroadcast);
			}
		} else {
			log("never register any listener");
		}
	}
}
