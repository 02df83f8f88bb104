/*
 * Builds the "/user/hello" request and overrides getBadResponse so that HTTP 503 gets its own
 * login-timeout message.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class KeepAliveRequest extends BaseConnecter<KeepAliveRequest>
{
    public KeepAliveRequest()
    {
        super("/user/hello",true,true);
    }

    @Override
    protected String getBadResponse(int http_code)
    {
        switch(http_code)
        {
            case 503:
                return "503错误，长时间没有操作导致登录超时，服务无效";
            default:
                // Any code other than 503 falls to the default case, so 500 yields the fixed
                // prefix followed by "500".
                return "服务器错误："+http_code;
        }
    }

}
