/*
 * Builds reader requests for register, reset and change, each through a static factory that picks
 * its own "/swiper/..." path. The private constructor leaves those factories as the only way in.
 * Register passes false for needSession and sets product and app version, while reset and change
 * pass true. Callers then chain the license code, KSN and ID number.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

import java.util.Locale;

public class KSNVerifyRequest extends BaseConnecter<KSNVerifyRequest>
{
    private static final String REGISTER_PATH = "/swiper/register";
    private static final String RESET_PATH = "/swiper/reset";
    private static final String CHANGE_PATH = "/swiper/change";

    public static KSNVerifyRequest getRegisterRequest(String brand,String appVersion)
    {
        KSNVerifyRequest r = new KSNVerifyRequest(REGISTER_PATH,false);
        r.setParam("product",brand);
        r.setParam("appVersion",appVersion);
        return r;
    }

    public static KSNVerifyRequest getResetRequest()
    {
        return new KSNVerifyRequest(RESET_PATH,true);
    }

    public static KSNVerifyRequest getChangeRequest(String model)
    {
        KSNVerifyRequest r = new KSNVerifyRequest(CHANGE_PATH,true);
        // Lower-casing uses Locale.US so the result does not vary with the device locale; "M60" is
        // sent as "m60". A null model throws here.
        r.setParam("model",model.toLowerCase(Locale.US));
        return r;
    }

    private KSNVerifyRequest(String path,boolean needSession)
    {
        super(path,needSession);
    }

    public KSNVerifyRequest setLicenseCode(String code)
    {
        setParam("licenseCode",code);
        return this;
    }

    public KSNVerifyRequest setKsnNo(String ksn_clear)
    {
        setParam("ksnNo",ksn_clear);
        return this;
    }

    public KSNVerifyRequest setIdNumber(String id)
    {
        setParam("idNumber", id);
        return this;
    }
}
