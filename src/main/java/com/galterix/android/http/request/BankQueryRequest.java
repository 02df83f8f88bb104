/*
 * Builds a paged bank lookup for "/bank/query". Callers chain the keyword, page index and page
 * size setters, and each value is stored as a string parameter.
 */
package com.galterix.android.http.request;

import com.galterix.android.http.BaseConnecter;

public class BankQueryRequest extends BaseConnecter<BankQueryRequest>
{
    public BankQueryRequest()
    {
        super("/bank/query", false);
    }

    public BankQueryRequest setKeywords(String keywords)
    {
        setParam("keyword",keywords);
        return this;
    }

    public BankQueryRequest setPageIndex(long page_id)
    {
        // Numbers become text by concatenation with an empty string, so page 3 is sent as "3".
        setParam("p",""+page_id);
        return this;
    }

    public BankQueryRequest setPageSize(int size)
    {
        setParam("max",""+size);
        return this;
    }
}
