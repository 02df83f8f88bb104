/*
 * Device operations that an activity uses through ItronBaseActivity.mDevice, implemented by its
 * DeviceInterface. They cover capability queries, swipe, card-number and print requests, reset,
 * KSN and model validation listeners, and model selection.
 */
package com.norlemex.android.wc;

import com.galterix.basedevice.supplicant.lib.Model;

public interface ItronBaseInterface {	
	/** 判断当前设备是否支持打印 */
	boolean isDevicePrintable();
	/** 判断当前设备是否包含硬件密码键盘 */
	boolean isDeviceHasHardInput();
	/** 判断当前设备是否启动在检测模式下 */
	boolean isDeviceTesting();
	/** 判断是否使用设备自身随机数计算MAC */
	boolean computingMacWithSelfRandom();
	
	/** 开始刷卡，带密码键盘的设备同时获取用户输入密码 */
	boolean startSwipe(String random, String cash);
	/** 获取所刷卡的卡号 */
	boolean getBankCard();
	/** 开始打印 */
	boolean startPrint(String[] content, int num);
	/** 重置相关设备命令 */
	void exitCommand();
	/** 设置用于判断设备号是否有效的监听  */
	void setKsnTestListener(TestListener listener);
	/** 设置用于判断设备型号是否有效的监听 */
	void setModelTestListener(TestListener listener);
	/** 获取当前连接上设备的KSN串号长度 */
	int getKsnLength();
	/** 重新指定当前手机链接的设备型号 */
	boolean setModel(Model.MODEL model);
}
