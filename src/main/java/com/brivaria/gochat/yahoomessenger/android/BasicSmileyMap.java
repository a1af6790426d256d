/*
 * Turns chat text into a styled string where each known emoticon is drawn as an image. Two static
 * tables map emoticon text to drawable ids. The constructor copies their keys into arrays sorted
 * longest first. putSmileys then scans a lowercased copy of the text with those arrays, puts an
 * ImageSpan over each match and blanks the matched characters so no later, shorter key or the
 * second table can match them again. The constructor must run before putSmileys or the index
 * getters, since it fills the static arrays they read.
 */
package com.brivaria.gochat.yahoomessenger.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.brivaria.gochat.SmileyParser;
import com.brivaria.gochat.yahoomessenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class BasicSmileyMap implements SmileyParser{

	/**
	 * Primary table from emoticon text to drawable id. Keys are lowercase because putSmileys
	 * searches a lowercased copy, so ":D" in a message is found by ":d". A put with a key already
	 * present replaces the earlier value.
	 */
	public static final HashMap<String, Integer> mMapSmileys = new HashMap<String, Integer>(){{
        put("o:-)", 	 R.drawable.yh_sm_angel);
        put(">:d<", 	 R.drawable.yh_sm_bighug);
        put("#:-s", 	 R.drawable.yh_sm_whew);
        put("<:-p", 	 R.drawable.yh_sm_party);
        put(":-ss", 	 R.drawable.yh_sm_nailbiting);
        put("<):)", 	 R.drawable.yh_sm_cowboy);
        put("3:-o", 	 R.drawable.yh_sm_cow);
        put(":(|)", 	 R.drawable.yh_sm_monkey);
        put("#:-s", 	 R.drawable.yh_sm_whew);
        put("@};-", 	 R.drawable.yh_sm_rose);
        put("**==", 	 R.drawable.yh_sm_flag);
        put("(~~)", 	 R.drawable.yh_sm_pumpkin);
        put("*-:)", 	 R.drawable.yh_sm_idea);
        put("[-o<", 	 R.drawable.yh_sm_praying);
        put(":)>-", 	 R.drawable.yh_sm_peacesign);
        put("\\:d/", 	 R.drawable.yh_sm_dancing);
        put(":-??", 	 R.drawable.yh_sm_idontknow);
        put(":-bd", 	 R.drawable.yh_sm_thumbsup);
        put("^#(^", 	 R.drawable.yh_sm_wasntme);
        put(";;)", 	 R.drawable.yh_sm_battingeyelashes);
        put(":-/", 	 R.drawable.yh_sm_confused);
        put(":x", 	 R.drawable.yh_sm_lovestruck);
        put(":\">", 	 R.drawable.yh_sm_blushing);
        put("=((", 	 R.drawable.yh_sm_brokenheart);
        put(":-s", 	 R.drawable.yh_sm_worried);
        put(">:)", 	 R.drawable.yh_sm_devil);
        put(":((", 	 R.drawable.yh_sm_crying);
        put(":))", 	 R.drawable.yh_sm_laughing);
        put(":-o", 	 R.drawable.yh_sm_surprise);
        put(":-*", 	 R.drawable.yh_sm_kiss);
        put("b-)", 	 R.drawable.yh_sm_cool);
        put("/:)", 	 R.drawable.yh_sm_raisedeyebrow);
        put("=))", 	 R.drawable.yh_sm_rollingonthefloor);
        put(":-b", 	 R.drawable.yh_sm_nerd);
        put("[-(", 	 R.drawable.yh_sm_sleepy);
        put("8-|", 	 R.drawable.yh_sm_rollingeyes);
        put("l-)", 	 R.drawable.yh_sm_loser);
        put(":-&", 	 R.drawable.yh_sm_sick);
        put(":-$", 	 R.drawable.yh_sm_donttellanyone);
        put("[-(", 	 R.drawable.yh_sm_nottalking);
        put(":o)", 	 R.drawable.yh_sm_clown);
        put("8-}", 	 R.drawable.yh_sm_silly);
        put("(:|", 	 R.drawable.yh_sm_yawn);
        put("=p~", 	 R.drawable.yh_sm_drooling);
        put(":-?", 	 R.drawable.yh_sm_thinking);
        put("#-o", 	 R.drawable.yh_sm_doh);
        put("=d>", 	 R.drawable.yh_sm_applause);
        put("@-)", 	 R.drawable.yh_sm_hypnotized);
        put(":^o", 	 R.drawable.yh_sm_liar);
        put(":-w", 	 R.drawable.yh_sm_waiting);
        put(":-<", 	 R.drawable.yh_sm_sigh);
        put(">:p", 	 R.drawable.yh_sm_phbbbbt);
        put(":@)", 	 R.drawable.yh_sm_pig);
        put("~:>", 	 R.drawable.yh_sm_chicken);
        put("%%-", 	 R.drawable.yh_sm_goodluck);
        put("~o)", 	 R.drawable.yh_sm_coffee);
        put("8-x", 	 R.drawable.yh_sm_skull);
        put("=:)", 	 R.drawable.yh_sm_bug);
        put(">-)", 	 R.drawable.yh_sm_alien);
        put(":-l", 	 R.drawable.yh_sm_frustrated);
        put("$-)", 	 R.drawable.yh_sm_moneyeyes);
        put(":-\"", 	 R.drawable.yh_sm_whistling);
        put("b-(", 	 R.drawable.yh_sm_feelingbeatup);
        put("[-x", 	 R.drawable.yh_sm_shameonyou);
        put(">:/", 	 R.drawable.yh_sm_bringiton);
        put(";))", 	 R.drawable.yh_sm_heehee);
        put("o->", 	 R.drawable.yh_sm_hiro);
        put("o=>", 	 R.drawable.yh_sm_billy);
        put("o-+", 	 R.drawable.yh_sm_april);
        put("(%)", 	 R.drawable.yh_sm_yinyang);
        put(":-@", 	 R.drawable.yh_sm_chatterbox);
        put(":-j", 	 R.drawable.yh_sm_ohgoon);
        put("(*)", 	 R.drawable.yh_sm_star);
        put(":)]", 	 R.drawable.yh_sm_onthephone);
        put(":-c", 	 R.drawable.yh_sm_callme);
        put("-x(", 	 R.drawable.yh_sm_atwitsend);
        put(":-h", 	 R.drawable.yh_sm_wave);
        put(":-t", 	 R.drawable.yh_sm_timeout);
        put("8->", 	 R.drawable.yh_sm_daydreaming);
        put("%-(", 	 R.drawable.yh_sm_notlistening);
        put(":o3", 	 R.drawable.yh_sm_dog);
        put("x_x", 	 R.drawable.yh_sm_dontwanttosee);
        put(":!!", 	 R.drawable.yh_sm_hurryup);
        put("\\m/", 	 R.drawable.yh_sm_rockon);
        put(":-q", 	 R.drawable.yh_sm_thumbsdown);
        put(":bz", 	 R.drawable.yh_sm_bee);
        put(":-d", 	 R.drawable.yh_sm_biggrin);
        put(":>", 	 R.drawable.yh_sm_smug);
        put(":)", 	 R.drawable.yh_sm_happy);
        put(":(", 	 R.drawable.yh_sm_sad);
        put(";)", 	 R.drawable.yh_sm_winking);
        put(":p", 	 R.drawable.yh_sm_tongue);
        put("x(", 	 R.drawable.yh_sm_angry);
        put(":|", 	 R.drawable.yh_sm_straightface);
        put("=;", 	 R.drawable.yh_sm_talktothehand);
        put(":d", 	 R.drawable.yh_sm_biggrin);
		}};
	
	/**
	 * Second table, scanned only after every key of the primary table, so its entries match only
	 * text the first pass left unblanked; most of its entries point at drawables the primary table
	 * also uses.
	 */
	public static final HashMap<String, Integer> mRepeatedMapSmileys = new HashMap<String, Integer>(){{
        put(":-)", 	 R.drawable.yh_sm_happy);
        put(":-(", 	 R.drawable.yh_sm_sad);
        put(";-)", 	 R.drawable.yh_sm_winking);
        put(":-p", 	 R.drawable.yh_sm_tongue);
        put(":-$", 	 R.drawable.yh_sm_donttellanyone);
        put(":'(", 	 R.drawable.yh_sm_crying);
        put(":-\\", 	 R.drawable.yh_sm_confused);
        put(":o", 	 R.drawable.yh_sm_surprise);
		}};
	
	/**
	 * Filled and sorted longest first by the constructor; being static, each new instance rebuilds
	 * and replaces them for every user.
	 */
	public static String []mShortSmileysMap;
	public static String []mRepeatedShortSmileysMap;

	/**
	 * Built once at class load from the primary key set in HashMap order, not the length order of
	 * mShortSmileysMap, so a position in one list does not name the same emoticon in the other.
	 */
	public static ArrayList<String> mKeys = new ArrayList<String>(mMapSmileys.keySet());
	
	public BasicSmileyMap(){
		Iterator<String> it = mMapSmileys.keySet().iterator();
		String key;
		int i = 0;
		
		mShortSmileysMap = new String[mMapSmileys.keySet().size()];
		
		while (it.hasNext()){
			key = it.next();
			
			mShortSmileysMap[i] = key;
			i++;
		}
		
		it = mRepeatedMapSmileys.keySet().iterator();
		
		mRepeatedShortSmileysMap = new String[mRepeatedMapSmileys.keySet().size()];
		i = 0;
		
		while (it.hasNext()){
			key = it.next();
			
			mRepeatedShortSmileysMap[i] = key;
			i++;
		}
		
		// Longest smileys first so shorter ones don't match inside them
		Comparator<String> myComparator = new Comparator<String>() {
			@Override
			public int compare(String str1, String str2) {
				// Descending by length, e.g. ":))" (3) before ":)" (2); Arrays.sort on objects is
				// stable, so keys of equal length keep their key-set order.
				return str2.length() - str1.length();
			}
		};
		
		Arrays.sort(mShortSmileysMap, myComparator);
		Arrays.sort(mRepeatedShortSmileysMap, myComparator);
	}
	
	@Override
	public SpannableStringBuilder putSmileys(String str, Context mParentContext) {
		// The span target keeps the original text, while myBuilder is a same-length working copy
		// used only for searching, so indices found in the copy are valid positions in the result.
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(str);
		
		StringBuilder myBuilder = new StringBuilder(str);//Deberemos de sustituir los caracteres por espacios para dejarlo " " y volverlo inservible
		String smileyStr;
		int idIcon,idAux, u;
		
		// Lowercased a char at a time, so that the copy keeps the length of str and its indices
		// (str.toLowerCase() turns a dotted capital I into two chars).
		for (u=0; u<myBuilder.length(); u++){
			myBuilder.setCharAt(u, Character.toLowerCase(myBuilder.charAt(u)));
		}
		
		// Example: "Hi :)) :D" lowercases to "hi :)) :d"; ":))" is tried before ":)", found at 3,
		// spanned over 3..6 and blanked, so ":)" no longer matches there, and ":d" is later found
		// at 7 and spans the original ":D".
		for (int i=0; i < mShortSmileysMap.length; i++)
		{
			smileyStr = mShortSmileysMap[i];
			
			idAux = 0;
			idIcon = myBuilder.indexOf(smileyStr, idAux);
			
			while (idIcon != -1)
			{
				// A fresh Drawable per match, sized to its intrinsic bounds, because ImageSpan
				// measures and draws by those bounds, which start out empty.
				Drawable d = mParentContext.getResources().getDrawable(mMapSmileys.get(smileyStr));
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				ImageSpan myImage = new ImageSpan(d);
				// EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the image
				// span.
				builder.setSpan(myImage, idIcon, idIcon+smileyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// The next search starts after the match end; in ":):)" the second ":)" is then
				// found at 2.
				idAux = idIcon + smileyStr.length();
				
				for (u=0; u<smileyStr.length(); u++)
				{
					myBuilder.setCharAt(idIcon+u, ' ');
				}
				
				idIcon = myBuilder.indexOf(smileyStr, idAux);
			}			
		}
		
		// Same scan for the second table, run on the copy already blanked by the first pass.
		for (int i=0; i < mRepeatedShortSmileysMap.length; i++)
		{
			smileyStr = mRepeatedShortSmileysMap[i];
			
			idAux = 0;
			idIcon = myBuilder.indexOf(smileyStr, idAux);
			
			while (idIcon != -1)
			{
				Drawable d = mParentContext.getResources().getDrawable(mRepeatedMapSmileys.get(smileyStr));
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				ImageSpan myImage = new ImageSpan(d);
				builder.setSpan(myImage, idIcon, idIcon+smileyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				idAux = idIcon + smileyStr.length();
				
				for (u=0; u<smileyStr.length(); u++){
					myBuilder.setCharAt(idIcon+u, ' ');
				}
				
				idIcon = myBuilder.indexOf(smileyStr, idAux);
			}			
		}
		
		return builder;
	}
	
	@Override
	public String getSmileysText(int idSmiley) {
		// The index is into the length-sorted array; one outside 0..length-1 throws
		// ArrayIndexOutOfBoundsException.
		return mShortSmileysMap[idSmiley];
	}
	
	@Override
	public int getSmileysDrawable(int idSmiley) {
		// The text always comes from the primary table's keys, so the lookup finds a value to
		// unbox.
		return mMapSmileys.get(getSmileysText(idSmiley));
	}
	
	@Override
	public String[] getShortSmileysMap() {
		// Returns the shared static array itself, so a caller's changes are seen by putSmileys.
		return mShortSmileysMap;
	}
	
	@Override
	public ArrayList<String> getKeys() {
		return mKeys;
	}

}
