package com.brivaria.gochat;

import java.util.ArrayList;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * The smileys of a protocol: turns the smiley codes in a text into images and lists the smileys
 * the user can pick. GtokApplication.getSmileyMap() hands out the protocol's one.
 */
public interface SmileyParser {

	/**
	 * Returns str with every smiley code in it shown as its image.
	 */
	public SpannableStringBuilder putSmileys(String str, Context context);

	/**
	 * Code of the smiley at position idSmiley of getShortSmileysMap().
	 */
	public String getSmileysText(int idSmiley);

	/**
	 * Drawable resource of the smiley at position idSmiley of getShortSmileysMap().
	 */
	public int getSmileysDrawable(int idSmiley);

	/**
	 * Codes of the smileys, longest first.
	 */
	public String[] getShortSmileysMap();

	/**
	 * Codes of the smileys.
	 */
	public ArrayList<String> getKeys();
}
