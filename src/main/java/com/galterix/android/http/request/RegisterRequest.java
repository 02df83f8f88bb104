/*
 * Builds the user registration request for "/user/register", preset with idType "personal".
 * Callers chain setters for the reader KSN, company details, identity, phone login and password,
 * settlement bank and card, position, app version, brand and a signature file. Each setter stores
 * one named parameter and returns this so the calls can be chained.
 */
package com.galterix.android.http.request;

import android.location.Location;

import com.galterix.android.http.BaseConnecter;

import java.io.File;

public class RegisterRequest extends BaseConnecter<RegisterRequest>
{
    private static final String PATH = "/user/register";

    public RegisterRequest()
    {
        super(PATH,false);
        // Every registration starts with the personal ID type, and no setter in this class changes
        // it.
        setParam("idType","personal");
    }

    public RegisterRequest setKSN(String ksn)
    {
        setParam("ksnNo",ksn);
        return this;
    }

    public RegisterRequest setCompanyName(String company)
    {
        setParam("companyName",company);
        return this;
    }

    public RegisterRequest setBusinessLicense(String license)
    {
        setParam("businessLicense",license);
        return this;
    }

    public RegisterRequest setBusinessPlace(String bp)
    {
        setParam("businessPlace",bp);
        return this;
    }

    public RegisterRequest setName(String realname)
    {
        setParam("name",realname);
        return this;
    }

    public RegisterRequest setID(String id)
    {
        setParam("idNumber",id);
        return this;
    }

    /**
     * The phone number is the login name and is sent as "mobile", the same key the code and
     * validate requests use.
     */
    public RegisterRequest setLoginName(String phone)
    {
        setParam("mobile",phone);
        return this;
    }

    public RegisterRequest setPassword(String passwd)
    {
        setParam("password",passwd);
        return this;
    }

    public RegisterRequest setBankName(String bank)
    {
        setParam("bankDeposit",bank);
        return this;
    }

    public RegisterRequest setBankNo(String unionid)
    {
        setParam("unionBankNo",unionid);
        return this;
    }

    /**
     * The card number goes under "accountNo", and the bank under "bankDeposit" and "unionBankNo".
     * These are the same keys the account auth upload uses.
     */
    public RegisterRequest setCardNo(String card)
    {
        setParam("accountNo",card);
        return this;
    }
    
    /**
     * Overrides BaseConnecter's setPosition to send the location as a single "registPosition"
     * parameter.
     */
    @Override
    public RegisterRequest setPosition(Location p)
    {
        // Joins latitude and longitude with a comma, so 31.23 and 121.47 give "31.23,121.47". A
        // null location throws here.
        setParam("registPosition",new StringBuilder().append(p.getLatitude())
                .append(',').append(p.getLongitude()).toString());
        return this;
    }

    public RegisterRequest setAppVersion(String version)
    {
        setParam("appVersion",version);
        return this;
    }

    public RegisterRequest setProductBrand(String product)
    {
        setParam("product",product);
        return this;
    }

    public RegisterRequest setSignature(File signature)
    {
        addFile("signature",signature);
        return this;
    }
}
