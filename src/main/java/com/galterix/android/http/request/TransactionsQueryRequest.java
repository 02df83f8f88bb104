/*
 * Builds transaction history requests. Three static factories choose the path, and the private
 * constructor passes two true flags to BaseConnecter.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.utils.IsoUtil;

import java.util.Date;

public class TransactionsQueryRequest extends BaseConnecter<TransactionsQueryRequest>
{
    private static final String PATH = "/transactions";

    public static TransactionsQueryRequest getTransactionQueryDaily(Date day)
    {
        // The day is formatted with IsoUtil.DATE and appended as one path segment after
        // "/transactions/".
        return new TransactionsQueryRequest(new StringBuilder(PATH)
                .append('/').append(IsoUtil.DATE.format(day))
                .toString());
    }

    /**
     * The last-ten query uses the bare path and adds no count parameter.
     */
    public static TransactionsQueryRequest getTransactionQueryLast10()
    {
        return new TransactionsQueryRequest(PATH);
    }

    public static TransactionsQueryRequest getTransactionQueryLast()
    {
        return new TransactionsQueryRequest(PATH+"/last");
    }

    private TransactionsQueryRequest(String path)
    {
        super(path,true,true);
    }
}
