/*
 * Wraps one history row view, caching its three text views and filling them with amount, card tail
 * and time. The labels and the amount colour depend on whether the entry is a sale or a transfer.
 * Setters return this, so a row can be filled in one chain.
 */
package com.galterix.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellator.android.swiper.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryItem {

	public enum TYPE {
		SALE, TRANSFER
	}
	
	/**
	 * One formatter is shared by every row.
	 */
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("时间：yyyy年MM月dd日 HH:mm:ss", Locale.US);

	private final TYPE type;

	private View item;

	private TextView title;
	private TextView time;
	private TextView card;
	
	public HistoryItem(View convertView, TYPE t){
		item = convertView;
		type = t;
		init();
	}

	/**
	 * Inflates a fresh row without attaching it to parent.
	 */
	public HistoryItem(Context ctx, TYPE t, ViewGroup parent){
		item = View.inflate(ctx.getApplicationContext(), R.layout.history_item, null);
		type = t;
		init();
	}
	
	private void init(){
		title = (TextView)item.findViewById(R.id.his_item_title);
		time = (TextView)item.findViewById(R.id.his_item_time);
		card = (TextView)item.findViewById(R.id.his_item_card);
	}
	
	public View getView(){
		return item;
	}
	
	public HistoryItem setAmount(long cents){
		switch(type){
			case SALE:{
				title.setText("收款金额：￥" + getMoney(cents));
				title.setTextColor(0xFFEE0000);
				break;
			}
			case TRANSFER:{
				title.setText("付款金额：￥" + getMoney(cents));
				title.setTextColor(0xFF00EE00);
				break;
			}
		}
		return this;
	}
	
	public HistoryItem setTime(Date date){
		time.setText(DateFormat.format(date));
		return this;
	}

	public HistoryItem setCard(String cardTail){
		switch(type){
			case SALE:{
				card.setText("消费银行卡末四位：" + cardTail);
				break;
			}
			case TRANSFER:{
				card.setText("付款银行卡末四位：" + cardTail);
				break;
			}
		}
		return this;
	}
	
	/**
	 * Splits cents into whole units and a two-digit remainder: 12345 gives "123.45" and 5 gives
	 * "0.05".
	 */
	public static String getMoney(long v){
		String yuan = String.valueOf(v / 100);
		String fen = String.valueOf(v % 100);
		if(fen.length() < 2) fen = "0" + fen;
		return new StringBuilder(yuan).append(".").append(fen).toString();
	}
	
}
