/*
 * Builds a request whose path is "/user/" followed by the enum constant's name, so mobileRecharge
 * gives "/user/mobileRecharge".
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class TempRequest extends BaseConnecter<TempRequest>
{
    public static enum TempFunction
    {
        creditRepayment,mobileRecharge,transTransfer
    }

    public TempRequest(TempFunction path)
    {
        super("/user/"+path.toString(),true);
    }
}
