/*
 * Callback taking an event id and value, installed via HolaPay.setPlayRL.
 */
package com.norbelor.pay;

public interface PlayReportListener {
	void onReport(String eventId, String eventValue);
}
