/*
 * Copies the inherited card fields into a request's parameters, either as track data with a
 * checksum or as the bare card number, and formats the card number for display.
 */
package com.galterix.android.utils;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.basedevice.supplicant.lib.CardBox;

public class CardInfo extends CardBox {
	
	public CardInfo(){}
	
	public CardInfo loadPswd(String pswd){
		if(pswd != null) pin = pswd; 
		return this;
	}
	
	public void loadCardInfo(BaseConnecter<?> req, boolean withTrackInfo){
		loadCardInfo(req, withTrackInfo, true);
	}
	
	public void loadCardInfo(BaseConnecter<?> req, boolean withTrackInfo, boolean withMac){
		// With track info, checksum prefers the stored mac and otherwise comes from
		// HttpManager.getMAC over obj, track, rand and pin concatenated, where a null field enters
		// as "null".
		if(pin != null) req.setParam("encPinblock", pin);
		if(ter != null) req.setParam("terSerial", ter);
		if(withTrackInfo){
			if(rand != null)					
				req.setParam("encTracks", track + rand);
			else
				req.setParam("encTracks", track);
			req.setParam("ksn", ksn);
			if(withMac)
				if(mac != null)						
					req.setParam("checksum", mac);
				else if(obj != null) {
					String buff = new StringBuilder().append(obj).append(track).append(rand).append(pin).toString();
					req.setParam("checksum", HttpManager.getMAC(buff));
				}
		}else
			req.setParam("card", card);
	}
	
	/**
	 * Numbers of ten characters or fewer come back unmasked even when a mask is asked for.
	 */
	public String getCard(boolean withMask) {
		return card == null ? null:
			(!withMask || card.length() <= 10 ? card : PublicHelper.getMaskedString(card, 6, 4, 'X'));
	}
	
	/**
	 * Example: a 16-digit number ending 3456 gives "3456"; four characters or fewer come back
	 * whole.
	 */
	public String getCardTail(){
		return card == null ? null : 
			(card.length() > 4 ? card.substring(card.length() - 4) : card);
	}
	
	
}
