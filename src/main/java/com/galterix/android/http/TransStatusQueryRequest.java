/*
 * Queries /transaction/status for an earlier transaction, identified by its original request time,
 * number, type and amount; setOriginalArgument returns this for chaining.
 */
package com.galterix.android.http;

public class TransStatusQueryRequest extends BaseConnecter<TransStatusQueryRequest> {

	TransStatusQueryRequest() {
		super("/transaction/status", true);
	}

	TransStatusQueryRequest setOriginalArgument(String oReqTime, String oReqNo, String oTransType, String amount) {
		setParam("origReqTime", oReqTime);
		setParam("origReqNo", oReqNo);
		setParam("origTransType", oTransType);
		setParam("amount", amount);
		return this;
	}

}
