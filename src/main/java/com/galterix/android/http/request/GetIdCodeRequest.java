/*
 * Builds a "/getIdCode" request for a verification code. It carries the phone number as "mobile",
 * together with the app version, product brand and KSN.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class GetIdCodeRequest extends BaseConnecter<GetIdCodeRequest>
{
    public GetIdCodeRequest()
    {
        super("/getIdCode",false);
    }

    public GetIdCodeRequest setLoginName(String phone)
    {
        // The login name here is the phone number, sent under "mobile" rather than under
        // "loginName" as SignInRequest does.
        setParam("mobile",phone);
        return this;
    }

    public GetIdCodeRequest setAppVersion(String version)
    {
        setParam("appVersion",version);
        return this;
    }

    public GetIdCodeRequest setProductBrand(String product)
    {
        setParam("product",product);
        return this;
    }

    public GetIdCodeRequest setKsnNo(String ksnNo)
    {
        setParam("ksnNo",ksnNo);
        return this;
    }
}
