/*
 * Adapts a card reader driven through CommandController to the Model interface. A state listener
 * turns driver callbacks into controller events, and each command's result is reported back to the
 * controller. Key setup and serial reads block the caller through SyncThread, for up to 4 s and 6
 * s. Card reading, encrypted card-and-PIN reading and printing run on their own threads, report
 * through controller events, then return the work state to idle. The ksn and terminal fields are
 * filled by getKsnAndTerminal and reused or checked by the card reads, and the terminal serial
 * also sets the subtype that gates printing and the PIN pad.
 */
package com.galterix.basedevice.supplicant.lib;

import android.content.Context;
import android.os.Handler;

import com.itron.android.ftf.Util;
import com.itron.protol.android.CommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommandStateChangedListener;

public class MPosModel extends Model {
	
	/**
	 * SUB_TYPE_2 and SUB_TYPE_2_PLUS share the value 0, so getDeviceSubType returns the same
	 * number for both.
	 */
	public final static int SUB_TYPE_2 = 0;
	public final static int SUB_TYPE_2_PLUS = 0;
	public final static int SUB_TYPE_3 = 1;
	public final static int SUB_TYPE_UNKNOWN = -1;
	
	/**
	 * Stays SUB_TYPE_UNKNOWN until getKsnAndTerminal reads a terminal serial of at least six
	 * characters; a shorter or missing serial leaves the earlier value in place.
	 */
	private int subtype = SUB_TYPE_UNKNOWN;
	
	/**
	 * Passed to cs.Init on every isReady call.
	 */
	private final byte[] check_key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	private CommandController cs;
	private CommandStateChangedListener listener;
	/**
	 * Each holds the blocking call in progress so stopAllSyncThread can stop it, and is null when
	 * none is running.
	 */
	private SyncThread<String[]> syncThreadForKsn;
	private SyncThread<Boolean> syncThreadForTmk;
	
	/**
	 * Last values from getKsnAndTerminal; they are cleared at the start of each such read, and
	 * getEncCardAndPswd compares the device's reply against them.
	 */
	private String ksn;
	private String terminal;
	MPosModel(Model.MODEL model) {
		super(model);
	}
	
	@Override
	protected void initStaticData(Handler handler) {
		// The listener is only built here, so this must run before newInstance, or
		// CommandController receives a null listener.
		listener = new CommandStateChangedListener() {
			@Override
			public void OnCheckCRCErr() {
				controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "校验错误");
			}

			@Override
			public void OnConnectErr() {
				controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "设备连接失败，请确认安装SD卡");
			}

			@Override
			public void OnDevicePlug() {
				log("internal onDevicePlug");
			}

			@Override
			public void OnDevicePresent() {
				log("internal onDevicePresent");
			}

			@Override
			public void OnDeviceUnPlug() {
				log("internal onDeviceUnPlug");
				// Stopping the sync threads on unplug releases a caller blocked in setTMK or
				// getKsnAndTerminal instead of leaving it to its timeout.
				stopAllSyncThread();
			}

			@Override
			public void OnDeviceUnPresent() {
				log("internal onDeviceUnPresent");
			}

			@Override
			public void OnKeyError() {
				log("internal onKeyError");
			}

			@Override
			public void OnNoAck() {
				log("internal onNoAck");
			}

			@Override
			public void OnPrinting() {
				log("internal onPrinting");
			}

			@Override
			public void OnTimeout() {
				// Timeouts during the three card work states are reported as EVENT_CARD_TIMEOUT;
				// in any other state they become a generic error string.
				switch (controller.getWorkState()) {
				// card, password and extended operations report a timeout event
				case BaseDeviceController.WORK_STATE_GET_ENC_CARD:
				case BaseDeviceController.WORK_STATE_GET_CLEAR_CARD:
				case BaseDeviceController.WORK_STATE_GET_ENC_CARDPSWD:
					controller.tellOuterListener(BaseDeviceController.EVENT_CARD_TIMEOUT);
				break;
				default:
					controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "超时错误");
				break;
				}
			}

			@Override
			public void OnWaitingOper() {
				log("OnWaitingOper");
				// The swipe events are sent only while the driver is on but busy, so a stray
				// callback in idle state is just logged.
				if (controller.driverOnButBusy()) {
					controller.tellOuterListener(BaseDeviceController.EVENT_READY_TO_SWIPE);
					controller.tellOuterListener(BaseDeviceController.EVENT_SWIPE_START);
				}
			}

			@Override
			public void OnWaitingPin() {
				log("OnWaitingPin");
			}

			@Override
			public void OnWaitingcard() {
				log("OnWaitingcard");
				if (controller.driverOnButBusy()) {
					controller.tellOuterListener(BaseDeviceController.EVENT_READY_TO_SWIPE);
					controller.tellOuterListener(BaseDeviceController.EVENT_SWIPE_START);
				}
			}

			@Override
			public void onGetCardNo(String card) {
				log("card="+card);
			}

			@Override
			public void onGetKsn(String ksn) {
				log("onGetKsn="+ksn);
			}
		};
	}

	@Override
	protected void newInstance(Context ctx) {
		cs = new CommandController(ctx, listener);
	}
	
	@Override
	protected void destroyInstance() {
		if (cs != null) {
			// Releasing and nulling cs makes hasInstance false, and a later newInstance creates a
			// fresh controller.
			cs.ReleaseDevice();
			cs = null;
		}
	}

	@Override
	protected boolean hasInstance() {
		return cs != null;
	}

	@Override
	protected boolean isReady() {
		if (cs != null) {
			try {
				log("isReady");
				// Init runs on every call; it counts as ready only if Init throws nothing.
				cs.Init(check_key);
				return true;
			} catch (Exception e) {
				log(e.toString());
			}
		}
		return false;
	}

	@Override
	protected boolean setTMK() {
		syncThreadForTmk = new SyncThread<Boolean>() {

			@Override
			protected Boolean run() {
				log("set tmk now");
				try {
					String[] tmk = getTMK();
					// Exactly three hex strings are required, converted and passed to Get_RenewKey
					// in array order.
					if (tmk==null || tmk.length!=3)
						return false;
					
					byte pik[] = Util.HexToBin(tmk[0]);
					byte mak[] = Util.HexToBin(tmk[1]);
					byte dek[] = Util.HexToBin(tmk[2]);
					
					log("tmk setting...");
					CommandReturn cmdret = cs.Get_RenewKey(pik, mak, dek);
					if (cmdret != null) {
						byte result = cmdret.Return_Result;
						// clearTMK runs only after a 0x00 result; any other result, a null reply
						// or an exception falls through to return false.
						if (result == 0x00) {
							log("tmk result: ok");
							clearTMK();
							return true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				log("tmk result: fail");
				return false;
			}
		};
		// Blocks the caller for at most 4000 ms, and clears the field afterwards so
		// stopAllSyncThread no longer targets it.
		boolean result = syncThreadForTmk.makeSyncThread(4000).booleanValue();
		log("tmk setting thread return");
		syncThreadForTmk = null;
		return result;
	}

	@Override
	protected boolean isTMKNeeded() {
		return getTMK() != null;
	}

	@Override
	protected String[] getKsnAndTerminal() {
		log("mpos get ksn");
		syncThreadForKsn = new SyncThread<String[]>() {
			
			@Override
			protected String[] run() {
				// Reset first so a failed read returns nulls rather than values from an earlier
				// device.
				ksn = null;
				terminal = null;
				
				try {
					CommandReturn cmdret = cs.Get_ExtPsamNo();
					if (cmdret != null) {
						byte[] data = cmdret.Return_PSAMNo;
						if (data != null) {
							// The KSN comes from BCD digits and the terminal serial from hex
							// encoding, so the two fields use different text forms.
							ksn = Util.BcdToString(data);
						}

						data = cmdret.Return_TerSerialNo;
						if (data != null) {
							terminal = Util.BinToHex(data, 0, data.length);
						}
						
						data = cmdret.Return_TerVersion;
						if (data != null) {
							try {
								log("version: "+new String(data));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// characters 4..6 of the terminal serial identify the device model
				if (terminal != null && terminal.length() >= 6) {
					String id = terminal.substring(4,6);
					if (id.equals("17"))
						subtype = SUB_TYPE_3;
					else if (id.equals("11"))
						subtype = SUB_TYPE_2;
					else if (id.equals("01"))
						subtype = SUB_TYPE_2_PLUS;
					else 
						subtype = SUB_TYPE_UNKNOWN;
				}
				
				return new String[]{ksn, terminal};
			}
		};
		// Blocks the caller for up to 6000 ms; the array always holds two entries, either of which
		// may be null.
		String[] data = syncThreadForKsn.makeSyncThread(6*1000);
		syncThreadForKsn = null;
		log("mpos get ksn done");
		return data;
	}

	@Override
	protected int getKsnLength() {
		return 16;
	}

	/**
	 * @return true for mpos3 only
	 */
	@Override
	protected boolean isDevicePrintable()
	{
		return subtype == SUB_TYPE_3;
	}

	/**
	 * @return true if the mpos subtype is known
	 */
	@Override
	protected boolean hasHardwarePasswordPad()
	{
		return subtype != SUB_TYPE_UNKNOWN;
	}

	/**
	 * @return mpos type
	 */
	@Override
	protected int getDeviceSubType()
	{
		return subtype;
	}

	@Override
	protected boolean reset() {
		try {
			cs.comm_reset();
			// stop waiting threads if the device got unplugged
			if (!controller.isPlugged())
				stopAllSyncThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected boolean exit(final int origWorkState) {
		// if state goto idle, no need to exit;
		// otherwise, we must wait the exit until it timeout or done;

	  	if (controller.driverOnButBusy()) {
			new Thread("exit"){
				@Override
				public void run() {
			  		try{
			  			cs.Get_CommExit();
			  		}catch(Exception e){		  	    	
			  			log(e.toString());
			  		} finally {
			  			log("exit finished, wait for state "+origWorkState+" to get finished");
			  			// In finally, so the work state returns to idle even if Get_CommExit
			  			// throws.
			  			controller.setIdleWorkState();
			  		}
				}
			}.start();
		}
		return true;
	}
	
	/**
	 * Reads the card number in the background and pushes the result to the app via the controller
	 */
	@Override
	protected boolean getClearCard() {
		// Only a loaded device starts a read; true is returned either way, and the result arrives
		// later through popCardBoxWithArgs.
		if (controller.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADED) {
			new Thread("getClearCard") {
				@Override
				public void run() {
					boolean succ = false;
					
					String cardNo = null;
					try {
						CommandReturn cmdret = cs.Get_CardNo(30);
						if (cmdret != null) {
							byte[] data = cmdret.Return_CardNo;
							if (data != null) {
								cardNo = new String(data);
								succ = true;
							}
						}
					} catch (Exception e) {
						log(e.toString());
					} finally {
						// for broadcast the event
						if (succ && controller.driverOnButBusy())
							controller.popCardBoxWithArgs(null, ksn, null, cardNo);
						else
							controller.popCardBoxWithArgs();

						controller.setIdleWorkStateExceptOnExit();
					}
				}
			}.start();
		}
		return true;
	}

	/**
	 * Reads the encrypted card and password in the background and pushes the result to the app via the controller
	 */
	@Override
	protected boolean getEncCardAndPswd(final String cash, final Object obj) {
		if (controller.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADED) {
			new Thread("getEncCardAndPswd") {
				@Override
				public void run() {
					boolean succ = false;

					String[] returnStr = null;
					// obj must be a String or null; it becomes the extra data passed to the
					// device, while cash is sent as its raw bytes.
					String apdata = (String) obj;
					byte[] cashbin = cash.getBytes();
					byte[] appendData = apdata == null ? null : apdata.getBytes();
					try {
						byte ctrl_mode = 7;
						CommandReturn cmdret = cs.Get_ExtCtrlConOperator(1, 0, 0, 0, ctrl_mode, null, cashbin, appendData, 30);
						if (cmdret != null) {
							byte result = cmdret.Return_Result;
							if (result == 0x00) {
								byte[] psamTrack = cmdret.Return_PSAMTrack;
								if (psamTrack != null) {
									String track = Util.BinToHex(psamTrack, 0, psamTrack.length);

									byte[] psamKsn = cmdret.Return_PSAMNo;
									// Each early return still passes through finally with succ
									// false, so the app gets the empty popCardBoxWithArgs call.
									if (psamKsn == null)
										return;
									String rksn = Util.BcdToString(psamKsn);

									// A KSN differing from the stored one raises an error event
									// and aborts; if none is stored yet, the device's KSN is
									// adopted.
									if (ksn != null && !ksn.equals(rksn)) {
										controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "设备异常");
										return;
									} else {
										ksn = rksn;
									}

									byte[] ter = cmdret.Return_TerSerialNo;
									if (ter == null)
										return;
									String terSerial = Util.BinToHex(ter, 0, ter.length);
									// The serial is only checked when one was stored; unlike the
									// KSN, a new serial is never saved into terminal.
									if (terminal != null && !terminal.equals(terSerial)) {
										controller.tellOuterListener(BaseDeviceController.EVENT_ERROR_STR, "设备异常");
										return;
									}

									// A missing PIN block still counts as success, with an empty
									// password.
									String password = "";
									byte[] psampin = cmdret.Return_PSAMPIN;
									if (psampin != null)
										password = Util.BinToHex(psampin, 0, psampin.length);

									byte[] macData = cmdret.Return_PSAMMAC;
									if (macData == null)
										return;
									String mac = Util.BinToHex(macData, 0, macData.length);

									// Slots are track, password, MAC, serial; popCardBoxWithArgs
									// receives them as track, then MAC, password and serial.
									returnStr = new String[4];
									returnStr[0] = track;
									returnStr[1] = password;
									returnStr[2] = mac;
									returnStr[3] = terSerial;

									succ = true;
								}
							}

						}
					} catch (Exception e) {
						log(e.toString());
					} finally {
						// for broadcast the event
						if (succ && controller.driverOnButBusy())
							controller.popCardBoxWithArgs(null, ksn, returnStr[0], null, null, null, null, returnStr[2], returnStr[1], returnStr[3]);
						else
							controller.popCardBoxWithArgs();

						controller.setIdleWorkStateExceptOnExit();
					}
				}
			}.start();
		}
		return true;
	}
	
	/**
	 * @param obj Object[] { String[] lines to print, Integer count passed to the printer }
	 */
	@Override
	protected boolean startPrint(Object obj) {
		if (controller.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADED) {
			// obj must be an Object[] holding a String[] of lines (or null) and an Integer count,
			// which is passed to Set_PtrData as its first argument.
			final Object[] objs = (Object[]) obj;
			final String[] lines = (String[]) objs[0];
			final int num = (Integer) objs[1];
			new Thread("startPrint") {
				@Override
				public void run() {
					int TimeOut = 60;
					String returnStr = null;
					String[] print = lines;
					// sample receipt used when no lines are given
					if (print == null) {
						print = new String[] {
								"11      商户名称：XX支付\n商户存根            请妥善保管\n",
								"12    商户名称：XX支付\n持卡人存根             请妥善保管\n",
								"00商户编号（MERCHAANT NO） 123456",
								"00终端编号（TERMINAL NO） 123456",
								"00发卡行：中国银行",
								"00卡号（CARD NO）622209******6620",
								"00交易类型（TRANS TYPE）",
								"00    消费（SALE）", "00交易时间（DATE/TIME）",
								"00    2012/12/02   19:05:26",
								"00参考号（REFERENCE NO）P000000000324",
								"00交易金额（RMB）￥ 200.00",
								"00交易金额：1000.00元",
								"00备注（REFERENCE）：",
								"00交易时间（DATE/TIME）",
								"00    2012/12/02   19:05:26",
								"00参考号（REFERENCE NO）P000000000324",
								"00交易金额（RMB）￥ 200.00",
								"00交易金额：1000.00元",
								"00备注（REFERENCE）：",
								"21持卡人签名\n\n\n\n\n\n\n本人确认以上交易，同意将其计入本卡账户\nI ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES",
								"22" };
					}
					try {
						CommandReturn cmdret = cs.Set_PtrData(num, print, TimeOut);
						if (cmdret != null) {
							byte result = cmdret.Return_Result;
							// Result 0 gives an empty string meaning success; 64 to 69 map to
							// fixed printer messages, and any other code is reported in hex.
							switch (result) {
							case 0:
								returnStr = "";
								break;
							case 64:
								returnStr = "打印机缺纸";
								break;
							case 65:
								returnStr = "打印机离线";
								break;
							case 66:
								returnStr = "没有打印机";
								break;
							case 67:
								returnStr = "没有黑标";
								break;
							case 68:
								returnStr = "打印机关闭";
								break;
							case 69:
								returnStr = "打印机故障";
								break;
							default:
								returnStr = "打印错误：0x" + Util.toHex(result);
								break;
							}

						}
					} catch (Exception e) {
						log(e.toString());
					} finally {
						// returnStr stays null when there was no reply or Set_PtrData threw, and
						// that null is what the print event carries.
						controller.tellOuterListener(BaseDeviceController.EVENT_PRINT, returnStr);

						controller.setIdleWorkStateExceptOnExit();
					}
				}
			}.start();
		}
		return true;
	}

	@Override
	protected void stopAllSyncThread() {
		// Each thread is stopped and its field nulled, so a second call does nothing.
		if (syncThreadForKsn != null) {
			syncThreadForKsn.stop();
			syncThreadForKsn = null;
		}
		
		if (syncThreadForTmk != null) {
			syncThreadForTmk.stop();
			syncThreadForTmk = null;
		}
	}

}
