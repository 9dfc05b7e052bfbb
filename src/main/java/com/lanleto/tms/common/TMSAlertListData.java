/*
 * Pairs a string id and display text with an optional DataRow, and builds a Spannable whose
 * leading id part is bold.
 */
package com.lanleto.tms.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.lanleto.tms.data.DataRow;

public class TMSAlertListData {
	public String id;
	public String text = "N/A";
	public DataRow rawData;
	
	public TMSAlertListData() {}
	
	public TMSAlertListData(String id, String text) {
		this.id = id;
		this.text = text;
	}
	
	public TMSAlertListData(String id, String text, DataRow rawData) {
		this.id = id;
		this.text = text;
		this.rawData = rawData;
	}
	
    public String toString() {
    	return text;
    }
    
    /**
     * Bolds the first id.length()+1 characters of text, so text is expected to start with the id
     * plus one separator; e.g. id "42" bolds 3 characters. If text is shorter than that, setSpan
     * throws, and a null id throws NullPointerException.
     */
    public Spannable getSpannable() {
    	Spannable sb = new SpannableStringBuilder(toString());
    	sb.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return sb;
    }
}
