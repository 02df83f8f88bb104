/*
 * Builds a balance query request for "/transaction/query". The card details are added by CardInfo
 * through setCardInfo.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.utils.CardInfo;

public class BalanceQueryRequest extends BaseConnecter<BalanceQueryRequest>
{
    public BalanceQueryRequest()
    {
        super("/transaction/query", true);
    }

    public BalanceQueryRequest setCardInfo(CardInfo card_info)
    {
        // This call passes two flags, true and false, where the transfer and sale requests pass a
        // single true.
        card_info.loadCardInfo(this,true,false);
        return this;
    }
}
