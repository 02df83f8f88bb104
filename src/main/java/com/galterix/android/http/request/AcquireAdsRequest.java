/*
 * Builds a request for the "/banners" path, passing two true flags to BaseConnecter and setting no
 * parameters.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class AcquireAdsRequest extends BaseConnecter<AcquireAdsRequest>
{
    public AcquireAdsRequest()
    {
        super("/banners",true,true);
    }
}
