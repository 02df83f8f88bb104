/*
 * Builds a password change request for "/user/changePassword". It carries the old password as
 * "password" and the new one as "newPassword".
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class ChangePasswordRequest extends BaseConnecter<ChangePasswordRequest>
{
    public ChangePasswordRequest()
    {
        super("/user/changePassword", true);
    }

    public ChangePasswordRequest setOldPasswd(String oldPswd)
    {
        // The old password goes under the plain "password" key, the same key that sign-in uses.
        setParam("password",oldPswd);
        return this;
    }

    public ChangePasswordRequest setNewPasswd(String newPswd)
    {
        setParam("newPassword",newPswd);
        return this;
    }
}
