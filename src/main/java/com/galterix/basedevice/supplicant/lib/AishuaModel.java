/*
 * Connects a CSwiper card reader to the Model base class. initStaticData builds one listener that
 * turns reader callbacks into controller events and work-state changes, and newInstance hands that
 * listener to CSwiper, so initStaticData must run first or GetInstance receives a null listener.
 * Most callbacks report to the outer listener only while controller.driverOnButBusy() is true.
 * Finishing callbacks (decode completed, interrupted, and busy-time errors and timeouts) return
 * the controller to idle. Swipes start on background threads, so results arrive only through the
 * listener, and the retry field carries a swipe failure forward to the next wait-for-swipe
 * callback.
 */
package com.galterix.basedevice.supplicant.lib;

import android.content.Context;
import android.os.Handler;

import com.itron.cswiper4.CSwiper;
import com.itron.cswiper4.CSwiperStateChangedListener;
import com.itron.cswiper4.DecodeResult;

public class AishuaModel extends Model {
    AishuaModel(MODEL model) {
        super(model);
    }

    @Override
    protected void initStaticData(final Handler handler) {
        stateListener = new CSwiperStateChangedListener() {

            @Override
            public void onCardSwipeDetected() {
                log("onCardSwipeDetected");
                // Swipe detection is reported whether or not the controller is busy.
                controller.tellOuterListener(BaseDeviceController.EVENT_SWIPING);
            }

            @Override
            public void onDecodeCompleted(String formatID, String ksn, String encTracks,
                                          int track1Length, int track2Length, int track3Length, String randomNumber,
                                          String maskedPAN,
                                          String expiryDate, String cardHolderName,
                                          String mac) {
                log("onDecodeCompleted card=" + maskedPAN);

                // When busy, the decoded fields are passed on in a different order from the
                // callback: randomNumber moves after cardHolderName and the three track lengths
                // are dropped. Otherwise the card box is closed with no data, and the state goes
                // idle in both cases.
                if (controller.driverOnButBusy()) {
                    controller.popCardBoxWithArgs(formatID, ksn, encTracks, maskedPAN,
                            expiryDate, cardHolderName, randomNumber, mac);
                } else {
                    controller.popCardBoxWithArgs();
                }
                controller.setIdleWorkState();
            }

            @Override
            public void onDecodeError(DecodeResult err) {
                log("onDecodeError err=" + err);
                if (controller.driverOnButBusy()) {
                    // DECODE_SWIPE_FAIL leaves the work state busy and only sets retry, so the
                    // reader's next wait is reported as a retry. Any DecodeResult not listed here
                    // falls through the switch and does nothing.
                    switch (err) {
                        case DECODE_SWIPE_FAIL:
                            log("retry swipe");
                            retry = true;
                            break;
                        case DECODE_CRC_ERROR:
                        case DECODE_COMM_ERROR:
                        case DECODE_UNKNOWN_ERROR:
                            controller.tellOuterListener(BaseDeviceController.EVENT_DECODE_ERROR_STR, "解码错误");
                            controller.popCardBoxWithArgs();
                            controller.setIdleWorkState();
                            break;

                    }
                }
            }

            @Override
            public void onDecodingStart() {
                log("onDecodingStart");
                if (controller.driverOnButBusy()) {
                    controller.tellOuterListener(BaseDeviceController.EVENT_DECODE_START);
                }
            }

            @Override
            public void onDevicePlugged() {
                log("Internal plugged, only for reference");
            }

            @Override
            public void onDeviceUnplugged() {
                log("Internal unplugged, only for reference");
            }

            @Override
            public void onError(int errCode, String errString) {
                log("onError err=" + errCode + " errString=" + errString);

                // When busy, the library's error text goes to the outer listener and the state
                // goes idle. While the device is loading, the error is only logged.
                if (controller.driverOnButBusy()) {
                    controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, errString);
                    controller.setIdleWorkState();
                } else if (controller.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADING) {
                    //只能是getKsn阻塞在这里了
                    log("getKSN is blocking");
                }
            }

            @Override
            public void onInterrupted() {
                log("onInterrupted");
                // Runs without checking driverOnButBusy, so an interrupt always closes the card
                // box and sets idle.
                controller.popCardBoxWithArgs();
                controller.setIdleWorkState();
            }

            @Override
            public void onNoDeviceDetected() {
                log("onNoDeviceDetected");
            }

            @Override
            public void onTimeout() {
                log("onTimeout");
                if (controller.driverOnButBusy()) {
                    // A timeout in any of the three card-reading work states is reported as a card
                    // timeout and closes the card box. Any other busy work state gets a generic
                    // error string instead, and all of these end idle.
                    switch (controller.getWorkState()) {
                        case BaseDeviceController.WORK_STATE_GET_ENC_CARD:
                        case BaseDeviceController.WORK_STATE_GET_CLEAR_CARD:
                        case BaseDeviceController.WORK_STATE_GET_ENC_CARDPSWD:
                            controller.tellOuterListener(BaseDeviceController.EVENT_CARD_TIMEOUT);
                            controller.popCardBoxWithArgs();
                            break;
                        default:
                            controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "超时错误");
                            break;
                    }
                    controller.setIdleWorkState();

                }
            }

            @Override
            public void onWaitingForCardSwipe() {
                log("onWaitingForCardSwipe");
                if (controller.driverOnButBusy()) {
                    // retry is used up here. For example, a swipe fails and retry becomes true, so
                    // the next wait reports EVENT_SWIPE_RETRY and clears the flag, and later waits
                    // report EVENT_SWIPE_START.
                    if (retry) {
                        retry = false;
                        controller.tellOuterListener(BaseDeviceController.EVENT_SWIPE_RETRY);
                    } else {
                        controller.tellOuterListener(BaseDeviceController.EVENT_SWIPE_START);
                    }
                }


            }

            @Override
            public void onWaitingForDevice() {
                log("onWaitingForDevice");
                if (controller.driverOnButBusy()) {
                    controller.tellOuterListener(BaseDeviceController.EVENT_READY_TO_SWIPE);
                }

            }


        };

    }

    private CSwiper cs;
    private CSwiperStateChangedListener stateListener;
    /**
     * Non-null only while getKsnAndTerminal is running, which lets stopAllSyncThread stop a
     * pending KSN read.
     */
    private SyncThread<String> syncThread;
    /**
     * Shared between onDecodeError, which sets it, and onWaitingForCardSwipe, which clears it.
     */
    private boolean retry = false;

    @Override
    protected void newInstance(Context ctx) {
        cs = CSwiper.GetInstance(ctx, stateListener);
    }

    @Override
    protected void destroyInstance() {
        // The null check makes repeated destroy calls harmless. Clearing cs makes hasInstance and
        // isReady report false afterwards.
        if (cs != null) {
            cs.deleteCSwiper();
            cs = null;
        }
    }

    @Override
    protected boolean hasInstance() {
        return cs != null;
    }

    @Override
    protected boolean isReady() {
        // Needs both a live instance and the reader's own device-present check.
        return cs != null && cs.isDevicePresent();
    }

    @Override
    protected boolean isTMKNeeded() {
        return false;
    }


    @Override
    protected String[] getKsnAndTerminal() {
        log("aishua get ksn");
        // The returned array holds only the KSN. cs.getKSN runs inside a SyncThread, and the
        // reference is cleared afterwards so stopAllSyncThread no longer reaches a finished read.
        String[] ksn = new String[1];
        syncThread = new SyncThread<String>() {
            @Override protected String run() {
                return cs.getKSN();
            }
        };
        ksn[0] = syncThread.makeSyncThread(6000L);
        syncThread = null;
        log("aishua get ksn done");
        return ksn;
    }

    @Override
    protected int getKsnLength() {
        // The reported KSN length is a fixed 16.
        return 16;
    }

    @Override
    protected boolean isDevicePrintable() {
        return false;
    }

    @Override
    protected boolean hasHardwarePasswordPad() {
        return false;
    }

    @Override
    protected int getDeviceSubType() {
        return 0;
    }

    @Override
    protected boolean needMuteWhenUnplug() {
        return true;
    }

    @Override
    protected boolean reset() {
        try {
            // If the reader is plugged in and busy, the current swipe is stopped before the reset.
            // If it is unplugged, a pending KSN read is stopped instead. Exceptions are printed
            // and swallowed, and the method returns true either way.
            if (controller.isPlugged()) {
                if (controller.driverOnButBusy()) {
                    cs.stopCSwiper();
                }
            } else {
                stopAllSyncThread();
            }
            cs.resetCSwiper();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean getEncCard(Object obj) {
        // obj must be a String or null. Any other type throws ClassCastException here on the
        // caller's thread, before any thread starts.
        final String random = (String) obj;
        // ctrl mode 2 sends the append data along; mode 0 when there is none
        final byte ctrl = random != null ? (byte)2 : (byte)0;
        // getBytes uses the platform default charset.
        final byte[] append = random != null ? random.getBytes() : null;
        // The swipe starts on a new thread, so this method returns true at once. Exceptions from
        // startCSwiper are only logged.
        new Thread() {
            @Override public void run() {
                try {
                    cs.startCSwiper(ctrl, null, append, 30);
                } catch (Exception e) {log(e.toString());}
            }
        }.start();

        return true;
    }

    @Override
    protected boolean getClearCard() {
        // A clear-card read uses ctrl mode 0 with no append data, on its own thread like
        // getEncCard.
        new Thread() {
            @Override public void run() {
                try {
                    cs.startCSwiper((byte) 0, null, null, 30);
                } catch (Exception e) {log(e.getMessage());}
            }
        }.start();
        return true;
    }

    @Override
    protected void stopAllSyncThread() {
        // Stops only the KSN read thread. Swipes started on plain threads are not tracked here.
        if (syncThread != null) {
            syncThread.stop();
            syncThread = null;
        }
    }

}
