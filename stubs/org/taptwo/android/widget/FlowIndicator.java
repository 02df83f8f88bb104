/*
 * Stand-in, not the real paged-view library: written from the calls in TransactionsQueryActivity.
 * A view that follows the page a ViewFlow shows (ViewFlow.setFlowIndicator).
 */
package org.taptwo.android.widget;

import android.view.View;

/**
 * The library's interface also has onScrolled, which reports the flow's scroll between switches.
 * Without it, an indicator here hears only of finished page switches.
 */
public interface FlowIndicator {
	/** Called by ViewFlow.setFlowIndicator. */
	void setViewFlow(ViewFlow view);

	/** The flow moved to the page at position, shown by view. */
	void onSwitched(View view, int position);
}
