package com.norlemex.android.wc;

/**
 * Callback that receives the bank name and CNAPS code from a query.
 */
public interface OnCNAPSResultListener {

	/**
	 * 通知Caller有查询结果
	 * @param surePayBank BANK名称
	 * @param sureCnaps	CNAPS
	 */
	public void onCNAPSResult(String surePayBank, String sureCnaps);
}
