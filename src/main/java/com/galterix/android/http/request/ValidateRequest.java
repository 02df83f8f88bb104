/*
 * Builds a "/validate" request that carries the phone as "mobile", the code as "idCode" and the
 * KSN, passing false as the constructor flag.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class ValidateRequest extends BaseConnecter<ValidateRequest>
{
    public ValidateRequest()
    {
        super("/validate",false);
    }

    public ValidateRequest setLoginName(String phone)
    {
        setParam("mobile",phone);
        return this;
    }

    public ValidateRequest setIdCode(String code)
    {
        // The code is sent exactly as given; nothing here trims or checks its format.
        setParam("idCode",code);
        return this;
    }

    public ValidateRequest setKsnNo(String ksnNo)
    {
        setParam("ksnNo",ksnNo);
        return this;
    }

}
