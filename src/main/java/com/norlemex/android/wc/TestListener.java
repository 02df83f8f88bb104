package com.norlemex.android.wc;

/**
 * 测试监听器接口
 */
public interface TestListener {
	/**
	 * 测试成功返回true 失败返回false
	 */
	public boolean test(String value);
}
