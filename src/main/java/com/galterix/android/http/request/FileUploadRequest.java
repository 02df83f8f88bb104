/*
 * Builds identity and account verification uploads. Each static factory picks one of four
 * "/user/...Auth" paths and fills its text fields through the private setPair helper. Callers then
 * attach files with setFile before sending. Because the constructor is private, the factories are
 * the only way to get an instance.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

import java.io.File;

public class FileUploadRequest extends BaseConnecter<FileUploadRequest>
{
    private static final String ACCOUNT_AUTH = "/user/accountAuth";
    private static final String MERCHANT_AUTH = "/user/merchantAuth";
    private static final String REALNAME_AUTH = "/user/realnameAuth";
    private static final String SIGNATURE_AUTH = "/user/signatureAuth";

    public static FileUploadRequest getRealnameAuthRequest(String name,String id)
    {
        return new FileUploadRequest(REALNAME_AUTH)
                .setPair("name",name)
                .setPair("idNumber",id);
    }

    public static FileUploadRequest getMerchantAuthRequest(String name,String license,String place)
    {
        return new FileUploadRequest(MERCHANT_AUTH)
                .setPair("companyName",name)
                .setPair("businessLicense",license)
                .setPair("regPlace",place);
    }

    public static FileUploadRequest getAccountAuthRequest(String name,String card,String bank,String bankid)
    {
        // The bank name goes under "bankDeposit" and the card number under "accountNo", the same
        // keys RegisterRequest uses.
        return new FileUploadRequest(ACCOUNT_AUTH)
                .setPair("name",name)
                .setPair("bankDeposit",bank)
                .setPair("unionBankNo",bankid)
                .setPair("accountNo",card);
    }

    /**
     * The signature request has no text fields and carries only the files added with setFile.
     */
    public static FileUploadRequest getSignatureAuthRequest()
    {
        return new FileUploadRequest(SIGNATURE_AUTH);
    }

    private FileUploadRequest(String path)
    {
        super(path,true);
    }

    /**
     * Returns this so that factory chains can continue. Because it is private, only the factories
     * can set text fields.
     */
    private FileUploadRequest setPair(String key,String value)
    {
        setParam(key,value);
        return this;
    }

    /**
     * This is the only public mutator, so callers can add files but cannot change the fields a
     * factory set.
     */
    public FileUploadRequest setFile(String key, File file)
    {
        addFile(key, file);
        return this;
    }
}
