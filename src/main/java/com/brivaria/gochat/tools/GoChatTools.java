/*
 * Provides two static helpers that build and show a CustomDialog for a contact: a profile dialog
 * found by id and an alias (or group subject) editor. launchProfileDialog looks the id up in the
 * contact list held by the GtokApplication singleton. A group with zero or several members opens a
 * members dialog instead, and a group with exactly one member is replaced by that member.
 * launchChangeAliasDialog reports a change only through the caller's Runnable, which runs after
 * newAlias.
 */
package com.brivaria.gochat.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaria.gochat.CustomDialog;
import com.brivaria.gochat.Group;
import com.brivaria.gochat.GroupChatMembersDialog;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.R;

public class GoChatTools {

	public static void launchProfileDialog(final Activity activity, String id){
		
		if(id!=null){
		
			Person contact = GtokApplication.getInstance().getContactListInstance().getContact(id);
			
			if(contact!=null){
				
				int groupSize = 0;
				// groupSize is assigned inside the condition only when the contact is a Group, so
				// for a group of 3 or 0 the members dialog opens, while a group of 1 falls
				// through.
				if((contact instanceof Group) && ( (groupSize = ((Group) contact).size()) > 1 || groupSize == 0) ){
					
					GroupChatMembersDialog groupChatDialog = new GroupChatMembersDialog(activity, (Group) contact);
					groupChatDialog.show();
					return; // Groups show their members dialog instead of a profile
					
				}
					
				if(contact instanceof Group){
					
					if(groupSize != 1)
						return;
					
					Group g = (Group) contact;
					// The sole member replaces both contact and id, so the name, message and email
					// below come from that member; any exception from getMembers leaves no dialog
					// shown.
					try{
						contact = g.getMembers().get(0);
						id = contact.mId;
					} catch(Exception e){
						return;
					}
					
				}
					
				CustomDialog.Builder alert = new CustomDialog.Builder(activity);
				final LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.profile_contact, null);
				final GtokApplication app = GtokApplication.getInstance();
				
				TextView name = (TextView) view.findViewById(R.id.name_profile);
				name.setText(contact.getName());
				
				TextView personalMessage = (TextView) view.findViewById(R.id.status_profile);
				String subnick = contact.getSubnick();
				if(subnick!=null){
					// A quote pair is added only when the message lacks a leading quote: Busy
					// becomes "Busy", and "Busy" stays as it is.
					if(subnick.startsWith("\""))
						personalMessage.setText(subnick);
					else
						personalMessage.setText("\"" + subnick + "\"");
				} else
					personalMessage.setVisibility(View.GONE);
				
				Button emailButton = (Button) view.findViewById(R.id.mail_button_profile);
				// Uses the possibly replaced id; a null email hides the button instead of leaving
				// it empty.
				String email = app.getEmail(id);
				if(email!=null){
									
					// Intent.EXTRA_EMAIL takes a String array, so the single address is wrapped in
					// one.
					final String[] emails = {email};
					
					emailButton.setText(email);
					
				    emailButton.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							
					        Intent i = new Intent(Intent.ACTION_SEND);
					        // The message/rfc822 type steers the chooser toward email
					        // applications.
					        i.setType("message/rfc822");
					        i.putExtra(Intent.EXTRA_EMAIL, emails);
					        activity.startActivity(Intent.createChooser(i, "Select email application."));
							
						}
				    });
				    
				    
				} else
					emailButton.setVisibility(View.GONE);		
				
				alert.setContentView(view);
				CustomDialog dialog = alert.create();
				dialog.show();
				
			}
			
		}
		
	}
	
	public static void launchChangeAliasDialog(final Person contact, final Activity activity, final Runnable onCompleteCallback) {

		if (contact != null) {

			CustomDialog.Builder alert = new CustomDialog.Builder(activity);
			alert.setTitle(contact instanceof Group ? R.string.change_subject
					: R.string.change_alias);

			LayoutInflater mInflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.new_automessage_dialog, null);
			final EditText input = (EditText) view.findViewById(R.id.edit_text);
			SharedPreferences settings = activity.getSharedPreferences(
					PreferencesMenu.PREFERENCES, Context.MODE_PRIVATE);
			// Sentence capitalization is the default when auto_caps has never been stored.
			if (settings.getBoolean("auto_caps", true)) {
				input.setKeyListener(TextKeyListener.getInstance(false,
						Capitalize.SENTENCES));
			} else {
				input.setKeyListener(TextKeyListener.getInstance(false,
						Capitalize.NONE));
			}

			String name = contact.getName();
			// Names longer than 22 characters are cut for the hint, so a 30-character name shows
			// its first 22 plus "...".
			if (name.length() > 22)
				input.setHint(name.substring(0, 22) + "...");
			else
				input.setHint(name);

			alert.setContentView(view);

			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							String value = input.getText().toString();
							// Empty input skips both newAlias and the callback, but the dialog
							// still closes.
							if (!value.equals("")) {
								contact.newAlias(value);
								onCompleteCallback.run();
							}
							dialog.cancel();
						}
					});

			alert.setNegativeButton(R.string.revert,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Revert always passes an empty alias and always runs the callback,
							// unlike OK with empty input.
							contact.newAlias("");
							onCompleteCallback.run();
							dialog.cancel();
						}
					});

			CustomDialog dialog = alert.create();
			dialog.show();

		}
	}
	
}
