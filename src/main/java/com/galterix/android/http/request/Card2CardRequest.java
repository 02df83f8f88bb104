/*
 * Builds a card-to-card transfer request for "/transaction/transfer", preset with currency "CNY"
 * and transaction type "transfer". Callers chain setters for the amounts in cents, the payer, the
 * payee and the payee's account and bank number. CardInfo adds the card data, and callers can
 * attach a signature file and an optional PIN block.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.utils.CardInfo;

import java.io.File;

public class Card2CardRequest extends BaseConnecter<Card2CardRequest>
{
    public Card2CardRequest()
    {
        super("/transaction/transfer",true);
        // Currency and transaction type are set in the constructor, so callers do not need to
        // supply them.
        setParam("currency","CNY");
        setTransType("transfer");
    }

    public Card2CardRequest setTransferAmount(long amount_in_cents)
    {
        // Amounts are whole cents sent as decimal text: 12.50 yuan is passed as 1250 and sent as
        // "1250".
        setParam("transferAmount",String.valueOf(amount_in_cents));
        return this;
    }

    public Card2CardRequest setFeeAmount(long amount_in_cents)
    {
        setParam("feeAmount",String.valueOf(amount_in_cents));
        return this;
    }

    public Card2CardRequest setPayee(String remitee)
    {
        setParam("payee",remitee);
        return this;
    }

    public Card2CardRequest setPayeeCard(String card)
    {
        setParam("payeeAccount",card);
        return this;
    }

    public Card2CardRequest setPayeeUBID(String bankid)
    {
        setParam("payeeUnionBankNo",bankid);
        return this;
    }

    public Card2CardRequest setPayer(String remiter)
    {
        setParam("payer",remiter);
        return this;
    }

    public Card2CardRequest setCardInfo(CardInfo card_info)
    {
        // This is the same card-loading call the sale request makes, with a single true flag.
        card_info.loadCardInfo(this,true);
        return this;
    }

    public Card2CardRequest setSignature(File signature)
    {
        addFile("signature",signature);
        return this;
    }

    /**
     * 设置卡密码pinblock密文信息
     * @param pinHex 16进制字符串
     * */
    public Card2CardRequest setEncPinblock(String pinHex)
    {
        // A null or empty PIN block is ignored and adds no parameter.
        if(pinHex!=null && pinHex.length()>0) setParam("encPinblock",pinHex);
        return this;
    }
}
