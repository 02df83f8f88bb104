/*
 * Stand-in, not the real paged-view library: written from the calls in TransactionsQueryActivity.
 * Gives TitleFlowIndicator the title of each page of a ViewFlow.
 */
package org.taptwo.android.widget;

public interface TitleProvider {
	String getTitle(int position);
}
