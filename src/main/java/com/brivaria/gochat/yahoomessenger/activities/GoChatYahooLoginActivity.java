/*
 * Runs a password login screen. On creation it turns YahooManager's supported states into spinner
 * labels. populateFields then fills the id and password from the user and pass fields or, failing
 * that, from preferences, where the password is kept encrypted with SimpleCrypto. Text watchers
 * copy every edit into user and pass, so a later run of populateFields keeps what was typed.
 * authorize hands the id, the encrypted password and the chosen state to the application, saves
 * the spinner position and calls login().
 */
package com.brivaria.gochat.yahoomessenger.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivaria.gochat.LoginActivity;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.R;
import com.brivaria.gochat.yahoomessenger.YahooManager;
import com.brivaria.gochat.yahoomessenger.YahooMessengerConstants;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.utils.SimpleCrypto;

public class GoChatYahooLoginActivity extends LoginActivity {
	TextView mUid;
	TextView mPass;
	/**
	 * These mirror the text fields through watchers. A non-null user tells populateFields the
	 * fields were filled before.
	 */
	String user;
	String pass;
	private Spinner mSpinner;
	private int state;
	/**
	 * Parallel arrays: initialStatesStr[i] is the label shown for state value initialStatesInt[i].
	 */
	private Integer[] initialStatesInt;
	private String[] initialStatesStr;
	private boolean mWatchingFields;
	

	/**
	 * Stores the spinner position, not the state value. It therefore restores the same state only
	 * while getSupportedStates keeps the same order.
	 */
	private static final String PREFS_LAST_SESSION_INITIAL_STATE =
	"LAST_SESSION_INITIAL_STATE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View todoView = findViewById(R.id.todo);
        if (todoView != null) {
            todoView.getBackground().setDither(true);
        }
		
        initialStatesInt = new Integer[1];
        // toArray fills the one-slot array if the collection fits in it and otherwise returns a
        // new array of the collection's size.
        initialStatesInt = YahooManager.getInstance().getSupportedStates().toArray(initialStatesInt);
        initialStatesStr = new String[initialStatesInt.length];
        
        for (int i = 0; i < initialStatesInt.length; i++){
        	initialStatesStr[i] = mResources.getString(YahooManager.getInstance().translateStateToStringId(initialStatesInt[i]));
        }
        
        mSpinner = (Spinner) findViewById(R.id.spinner_states);
		
		populateFields();
	}// onCreate

	@Override
    protected int getLayoutResource() {
        return R.layout.login_password;
    }

    @Override
    protected boolean hasPasswordLogin() {
        return true;
    }
    
    private void populateFields() {

		mUid = (EditText) findViewById(R.id.uid);
		mPass = (EditText) findViewById(R.id.password);
		mSpinner = (Spinner) findViewById(R.id.spinner_states);
				
		// get the previous values, if any
		String lastUid;
		// Values already held in memory take priority over the ones saved in preferences.
		if (user != null) {
			mUid.setText(user);
			mPass.setText(pass);			
		} else {
			lastUid = mPrefs.getString("last_session_uid", null);
			if (lastUid != null) {
				String encPass;
				if (mUid != null) {
					mUid.setText(lastUid);
					user = lastUid;
				}
				if (mPass != null) {
					try {
						encPass = mPrefs.getString("last_session_key", "");
						// Any exception from decryption blanks both the field and pass instead of
						// aborting the screen.
						String dec = SimpleCrypto.decrypt(YahooMessengerConstants.crypto, encPass);
						mPass.setText(dec);
						pass = dec;
					} catch (Exception e) {
						mPass.setText("");
						pass="";
					}
				}
			}
	     }
		
       if(mSpinner != null){
	   		// -1 means no position was saved, and the spinner falls back to the first state.
	   		state = mPrefs.getInt(PREFS_LAST_SESSION_INITIAL_STATE, -1);
	   		initializeSpinner();
	   		if(state != -1){
	   			mSpinner.setSelection(state);
	   		}
	   		else{
	   			mSpinner.setSelection(0);
	   		}
		
       }
       
       Button debugLoginB = (Button) findViewById(R.id.button_login);
        if (debugLoginB != null) {
            debugLoginB.setVisibility(View.VISIBLE);
            debugLoginB.setText(R.string.login);
        }
        Button clearLoginB = (Button) findViewById(R.id.button_clear_login);
        if (clearLoginB != null) {
            clearLoginB.setVisibility(View.GONE);
        }
        
        // The flag lets only the first run attach watchers. It is set below even if a field was
        // missing, so that field never gets a watcher later.
        if (mUid != null && !mWatchingFields) {
	        mUid.addTextChangedListener(new TextWatcher() {		
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					user = mUid.getText().toString();
					return;
				}					
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}					
				@Override
				public void afterTextChanged(Editable s) {}
	         });
        }
        
        if (mPass != null && !mWatchingFields) {
	         mPass.addTextChangedListener(new TextWatcher() {			 
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
						pass = mPass.getText().toString();
						return;					
				}				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}				
				@Override
				public void afterTextChanged(Editable s) {}
		     });
        }
        mWatchingFields = true;
        
        
	}
    
   private void initializeSpinner() {
		ArrayAdapter<String> statesAdapter =
		new ArrayAdapter<String>(this, R.layout.spinner, initialStatesStr);
		statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(statesAdapter);
   }



	@Override
	public void authorize() {
		DebugLog.addLog("Pasa por el authorize!");
		mApplication.uid = mUid.getText().toString();
		try {
			// The application only ever receives the encrypted password, or an empty string if
			// encryption throws.
			mApplication.password =
			SimpleCrypto.encrypt(YahooMessengerConstants.crypto,
			mPass.getText().toString());
		} catch (Exception e) {
			mApplication.password = "";
		}
		
		// The position indexes initialStatesInt, so position 2 hands initialStatesInt[2] to the
		// application. commit writes the preference synchronously before login() starts.
		state = mSpinner.getSelectedItemPosition();
		((GoChatYahooApplication) mApplication).setHostInitialState(initialStatesInt[state]);
		mPrefs.edit().putInt(PREFS_LAST_SESSION_INITIAL_STATE,state).commit();
		login();
	}
	
	@Override
    protected void onClearLoginFinished() {}
	

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
           super.onConfigurationChanged(newConfig);
           // Looks the views up again and refills them from user, pass and the saved spinner
           // position.
           populateFields();
   }
   
}// class
