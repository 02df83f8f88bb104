/*
 * Builds a sale request for "/transaction/sale", preset with currency "CNY" and type "sale".
 * CardInfo supplies the card data, and a signature file can be attached.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.utils.CardInfo;

import java.io.File;

public class RechargerRequest extends BaseConnecter<RechargerRequest>
{
    public RechargerRequest()
    {
        super("/transaction/sale",true);
        setParam("currency","CNY");
        setTransType("sale");
    }

    public RechargerRequest setCardInfo(CardInfo card_info)
    {
        // This card-loading call is the same one the transfer request makes, with a single true
        // flag.
        card_info.loadCardInfo(this,true);
        return this;
    }

    public RechargerRequest setSignature(File signature)
    {
        addFile("signature",signature);
        return this;
    }

}
