/*
 * Builds a "/swiper/check" request. The app version is required at construction, and the KSN is
 * chained afterwards.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class SwiperCheckRequest extends BaseConnecter<SwiperCheckRequest>
{
    public SwiperCheckRequest(String appVersion)
    {
        super("/swiper/check",false);
        setParam("appVersion",appVersion);
    }

    public SwiperCheckRequest setKsn(String ksn)
    {
        setParam("ksnNo",ksn);
        return this;
    }
}
