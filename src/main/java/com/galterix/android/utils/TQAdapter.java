/*
 * Feeds a list from a JSON array of transactions, turning each object's amount, transTime,
 * cardTail and transType into a HistoryItem row. setJsonData swaps the whole array and refreshes
 * the list.
 */
package com.galterix.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TQAdapter extends BaseAdapter {

	private Context mContext;

	private JSONArray json;

	public TQAdapter(Context context){
		mContext = context;
		json = new JSONArray();
	}

	public void setJsonData(JSONArray j){
		json = j;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return json.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return json.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Defaults cover missing or malformed fields: amount 0, the current time, "0000" and SALE.
		// Fields read before an exception keep their parsed values, and an unknown transType stays
		// SALE.
		long amount = 0;
		Date date = new Date();
		String card = "0000";
		HistoryItem.TYPE type = HistoryItem.TYPE.SALE;
		try {
			JSONObject j = json.getJSONObject(position);
			amount = j.getLong("amount");
			date = IsoUtil.DATETIME.parse(j.getString("transTime"));
			card = j.getString("cardTail");
			String t = j.getString("transType");
			if("sale".equals(t))
				type = HistoryItem.TYPE.SALE;
			else if("transfer".equals(t))
				type = HistoryItem.TYPE.TRANSFER;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		HistoryItem hi;
		// A recycled view is wrapped again, so its text views are looked up anew and refilled.
		if(convertView != null){
			hi = new HistoryItem(convertView, type);
		}else{
			hi = new HistoryItem(mContext, type, parent);
		}
		return hi.setAmount(amount).setCard(card).setTime(date).getView();
	}
}
