/*
 * Builds a password reset request for "/user/resetPassword". It is identified by phone, card
 * number and KSN, and also carries the app version and product brand. It passes false as the
 * constructor flag, as sign-in and registration do.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class ResetPasswordRequest extends BaseConnecter<ResetPasswordRequest>
{
    public ResetPasswordRequest()
    {
        super("/user/resetPassword",false);
    }

    public ResetPasswordRequest setCardNo(String card)
    {
        setParam("accountNo",card);
        return this;
    }

    public ResetPasswordRequest setKsnNo(String ksnNo)
    {
        setParam("ksnNo",ksnNo);
        return this;
    }

    public ResetPasswordRequest setLoginName(String phone)
    {
        setParam("mobile",phone);
        return this;
    }

    public ResetPasswordRequest setAppVersion(String version)
    {
        setParam("appVersion",version);
        return this;
    }

    public ResetPasswordRequest setProductBrand(String product)
    {
        setParam("product", product);
        return this;
    }

    public ResetPasswordRequest setRequireBasekey()
    {
        // This flag is only ever set to the text "true"; nothing in this class sets it to false.
        setParam("requireBasekey","true");
        return this;
    }
}
