/*
 * Builds the login request for "/user/login" from the login name, password, app version and
 * product brand, passing false as the constructor flag.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class SignInRequest extends BaseConnecter<SignInRequest>
{
    private static final String PATH = "/user/login";
    public SignInRequest()
    {
        super(PATH,false);
    }

    public SignInRequest setLoginName(String name)
    {
        // Here the name goes under "loginName", whereas registration and the code requests send
        // the phone as "mobile".
        setParam("loginName",name);
        return this;
    }

    public SignInRequest setPassword(String passwd)
    {
        setParam("password",passwd);
        return this;
    }

    public SignInRequest setAppVersion(String version)
    {
        setParam("appVersion",version);
        return this;
    }

    public SignInRequest setProductBrand(String product)
    {
        setParam("product",product);
        return this;
    }
}
