/*
 * Runs the conversation screen as one Android activity over the contact's ConversationBuffer and
 * the application's GtokService. onCreate checks that a contact list and a service exist and that
 * the contact is known, creates the chat room if needed, wires the views, and registers one
 * broadcast receiver. onResume silences notifications for this contact and redraws, and onPause
 * hands them back. Messages are copied from the buffer under its lock into MessagesAdapter, which
 * also reads file transfer states from the application and loads image thumbnails on a worker
 * thread. Text, buzzes, files and media go out through the service, the messages queue thread or
 * GoChatShareTools.
 */
package com.brivaria.gochat.yahoomessenger.activities;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.filemanager.CatFileActivity;
import com.brivaria.gochat.ConversationBuffer;
import com.brivaria.gochat.FileTransfer;
import com.brivaria.gochat.FriendRowAdapter;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokChat;
import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.GtokContactList;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.MessageGroup;
import com.brivaria.gochat.Person;
import com.brivaria.gochat.PreferencesMenu;
import com.brivaria.gochat.SmileyParser;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.ServerUrl;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.OpenChatsViewHelper;
import com.brivaria.gochat.yahoomessenger.R;
import com.brivaria.gochat.yahoomessenger.YahooMessengerConstants;

/**
 * The chat with one contact, whose id comes in the extra "contact": a header with the contact's
 * name, state, status and avatar, the messages of its conversation buffer with smileys as images,
 * a smiley picker, the input with its send button, and the open chats popup. Buzz, sending a file,
 * sharing an image, a video or a voice note, and closing the chat are in the options menu. A file
 * transfer shows as a row with its state, and Accept and Deny while offered; a shared image link
 * opens the image on tap. While the screen is shown the service raises no notification for the
 * contact's messages, and they appear as they come (GtokService.ACTION_UPDATE_CHAT).
 */
public class GoChatYahooConversationActivity extends Activity implements OpenChatsViewHelper {

	/** Id of the contact whose chat is shown. */
	public static final String EXTRA_CONTACT = "contact";

	/**
	 * Ids of the options menu items; onPrepareOptionsMenu finds the voice note entry by its id.
	 */
	private static final int MENU_BUZZ = 1;
	private static final int MENU_CLOSE_CHAT = 2;
	private static final int MENU_SEND_FILE = 3;
	private static final int MENU_SHARE_IMAGE = 4;
	private static final int MENU_SHARE_VIDEO = 5;
	private static final int MENU_VOICE_NOTE = 6;

	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int REQUEST_FILE = 1;
	private static final int REQUEST_IMAGE = 2;
	private static final int REQUEST_VIDEO = 3;

	private GtokApplication mApplication;
	/**
	 * Fixed for the life of the screen; mContact is refreshed from the contact list by
	 * updateHeader.
	 */
	private String mContactId;
	private Person mContact;
	/**
	 * Set in onCreate only after its early exits; onResume, onPause and onDestroy skip their work
	 * while it is null. updateMessages replaces it with the contact's current buffer.
	 */
	private ConversationBuffer mBuffer;
	private SmileyParser mSmileyParser;

	private View mHeader;
	private ImageView mHeaderAvatar;
	private ImageView mHeaderState;
	private TextView mHeaderName;
	private TextView mHeaderStatus;
	private ImageButton mOpenChatsButton;
	private ListView mList;
	private MessagesAdapter mAdapter;
	private GridView mSmileys;
	private EditText mInput;
	private OpenChatsView mOpenChats;
	/** Records the voice note while not null. */
	private MediaRecorder mRecorder;

	/**
	 * Checked in order: chat updates for this contact, the upload toast, file transfer broadcasts
	 * carrying a file id, and then any other registered action, which redraws the header.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (GtokService.ACTION_UPDATE_CHAT.equals(action)
					|| GtokService.ACTION_QUEUED_MESSAGES_SENT.equals(action)) {
				// Broadcasts for other contacts are ignored.
				if (mContactId.equals(intent.getStringExtra(GtokService.EXTRA_ID)))
					updateMessages();
			} else if (GtokService.ACTION_UPLOAD_COMPLETED.equals(action)) {
				Toast.makeText(GoChatYahooConversationActivity.this, R.string.upload_completed, Toast.LENGTH_SHORT)
						.show();
			} else if (intent.hasExtra(GtokService.EXTRA_FILE_ID)) {
				// A file transfer moved on: its row reads the new state
				if (mContactId.equals(intent.getStringExtra(GtokService.EXTRA_ID)))
					mAdapter.notifyDataSetChanged();
			} else {
				// Reached by ACTION_UPDATE_LIST, ACTION_UPDATE_HEADER and file transfer broadcasts
				// that carry no file id.
				updateHeader();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme calls come before super.onCreate and setContentView, which build the views.
		ThemesHelper.changeThemeActivity(this);
		GtokApplication.loadThemedResources(this);
		super.onCreate(savedInstanceState);
		mApplication = (GtokApplication) getApplication();
		mContactId = getIntent().getStringExtra(EXTRA_CONTACT);
		GtokContactList contactList = mApplication.getContactListInstance();
		// Without a contact list or a service, no chat can be shown.
		if (contactList == null || mApplication.mService == null) {
			// Not signed in (any more): back to the login screen
			startActivity(new Intent(this, mApplication.getLoginActivityClass()));
			finish();
			return;
		}
		// A missing or unknown contact closes the screen.
		mContact = mContactId == null ? null : contactList.getContact(mContactId);
		if (mContact == null) {
			finish();
			return;
		}
		// A contact opened with no conversation yet gets its chat room here; its buffer is read on
		// the next line.
		if (mContact.conversation == null)
			mApplication.mService.createChatRoom(mContact);
		mBuffer = mContact.conversation;
		mSmileyParser = mApplication.getSmileyMap();

		setContentView(R.layout.conversation);
		// Portrait and landscape use different drawables for the popup, the input and the send
		// bar.
		boolean portrait = isPortrait();

		mHeader = findViewById(R.id.header);
		mHeaderAvatar = (ImageView) findViewById(R.id.header_avatar);
		mHeaderAvatar.setBackgroundDrawable(ThemesHelper.get_ic_frame_avatar_conversation_header());
		mHeaderState = (ImageView) findViewById(R.id.header_state);
		mHeaderName = (TextView) findViewById(R.id.header_name);
		mHeaderStatus = (TextView) findViewById(R.id.header_status);

		mOpenChats = (OpenChatsView) findViewById(R.id.open_chats);
		mOpenChats.setOpenChatsViewHelper(this);
		mOpenChats.setNoCountPerson(mContact);
		findViewById(R.id.open_chats_list_container).setBackgroundDrawable(portrait
				? ThemesHelper.get_bg_openchats_bubble_conversation()
				: ThemesHelper.get_bg_openchats_bubble_conversation_land());
		mOpenChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mOpenChats.setInvisible();
				String receiverId = mOpenChats.getItem(position).getReceiverId();
				// Tapping another contact's chat starts this screen for that contact and finishes
				// this one, so one conversation screen stays on the stack; tapping the current
				// chat only hides the popup.
				if (receiverId != null && !receiverId.equals(mContactId)) {
					startActivity(new Intent(GoChatYahooConversationActivity.this, getClass())
							.putExtra(EXTRA_CONTACT, receiverId));
					finish();
				}
			}
		});
		mOpenChatsButton = (ImageButton) findViewById(R.id.button_open_chats);
		mOpenChatsButton.setImageDrawable(ThemesHelper.get_ic_openchats_conversation());
		mOpenChatsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOpenChats.getVisibility() == View.VISIBLE)
					mOpenChats.setInvisible();
				else
					mOpenChats.setVisible();
			}
		});

		mList = (ListView) findViewById(R.id.listview_conversation);
		mList.setBackgroundDrawable(ThemesHelper.get_bg_conversation_activity());
		mAdapter = new MessagesAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows with a shared image link open a dialog.
				String image = getSharedImageId((MessageGroup) mAdapter.getItem(position));
				if (image != null)
					showSharedImage(image);
			}
		});

		mInput = (EditText) findViewById(R.id.input_message);
		mInput.setBackgroundDrawable(ThemesHelper.get_input_send_conversation(portrait));
		// Sentences are capitalized unless the "auto_caps" preference, on by default, is turned
		// off.
		mInput.setKeyListener(TextKeyListener.getInstance(false,
				getSharedPreferences(PreferencesMenu.PREFERENCES, MODE_PRIVATE).getBoolean("auto_caps", true)
						? Capitalize.SENTENCES : Capitalize.NONE));
		findViewById(R.id.send_bar).setBackgroundDrawable(portrait ? ThemesHelper.get_bg_send_conversation()
				: ThemesHelper.get_bg_send_conversation_land());
		View send = findViewById(R.id.button_send);
		send.setBackgroundDrawable(ThemesHelper.get_button_send_conversation());
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});

		mSmileys = (GridView) findViewById(R.id.grid_smileys);
		mSmileys.setAdapter(new SmileysAdapter());
		mSmileys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Editable text = mInput.getText();
				// No selection gives -1, which is clamped to 0; min and max order a selection made
				// backwards, e.g. start 5 and end 2 replace 2 to 5. The smiley text replaces any
				// selected text, and the picker closes.
				int start = Math.max(mInput.getSelectionStart(), 0);
				int end = Math.max(mInput.getSelectionEnd(), 0);
				text.replace(Math.min(start, end), Math.max(start, end), mSmileyParser.getSmileysText(position));
				mSmileys.setVisibility(View.GONE);
			}
		});
		ImageButton smileysButton = (ImageButton) findViewById(R.id.button_smileys);
		smileysButton.setImageDrawable(ThemesHelper.get_ic_smileys_conversation());
		smileysButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSmileys.setVisibility(mSmileys.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		// The receiver gets only the actions listed here; its else branch covers the ones it does
		// not name.
		IntentFilter filter = new IntentFilter(GtokService.ACTION_UPDATE_CHAT);
		filter.addAction(GtokService.ACTION_QUEUED_MESSAGES_SENT);
		filter.addAction(GtokService.ACTION_UPDATE_LIST);
		filter.addAction(GtokService.ACTION_UPDATE_HEADER);
		filter.addAction(GtokService.ACTION_FILE_TRANSFER_INIT);
		filter.addAction(GtokService.ACTION_FILE_TRANSFER_PROGRESS);
		filter.addAction(GtokService.ACTION_FILE_TRANSFER_COMPLETED);
		filter.addAction(GtokService.ACTION_ACCEPT_FILE_TRANSFER);
		filter.addAction(GtokService.ACTION_DENY_FILE_TRANSFER);
		filter.addAction(GtokService.ACTION_UPLOAD_COMPLETED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null when onCreate exited early.
		if (mBuffer == null)
			return;
		GtokService service = mApplication.mService;
		if (service != null) {
			// The messages of this contact are read here: no notification for them
			service.setNotifications(mContactId);
			service.setNotificationSound(false);
			service.deleteMessageIndicator();
		}
		mBuffer.resetNumNewMessages();
		// The popup is resumed only when it is shown.
		if (mOpenChats.getVisibility() == View.VISIBLE)
			mOpenChats.onResume();
		updateHeader();
		updateMessages();
	}

	@Override
	protected void onPause() {
		if (mBuffer != null) {
			GtokService service = mApplication.mService;
			// The service's notification-off contact is cleared only if it is still this one, so
			// another contact's setting is left alone; sound comes back on in any case.
			if (service != null && mContactId.equals(service.getIdNotificationOff()))
				service.setNotifications(null);
			if (service != null)
				service.setNotificationSound(true);
			mOpenChats.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The receiver was registered only by runs that also set mBuffer. A recording still
		// running when the screen closes is released and not sent.
		if (mBuffer != null)
			unregisterReceiver(mReceiver);
		if (mRecorder != null)
			mRecorder.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Buzz and file items appear only when the application supports them; the share items
		// always appear.
		if (mApplication.supportsSendBuzz())
			menu.add(Menu.NONE, MENU_BUZZ, Menu.NONE, R.string.send_buzz);
		if (mApplication.supportsFileTransfer())
			menu.add(Menu.NONE, MENU_SEND_FILE, Menu.NONE, R.string.send_file);
		menu.add(Menu.NONE, MENU_SHARE_IMAGE, Menu.NONE, R.string.share_image);
		menu.add(Menu.NONE, MENU_SHARE_VIDEO, Menu.NONE, R.string.share_video);
		menu.add(Menu.NONE, MENU_VOICE_NOTE, Menu.NONE, R.string.record_voice_note);
		menu.add(Menu.NONE, MENU_CLOSE_CHAT, Menu.NONE, R.string.close_chat).setIcon(
				ThemesHelper.get_ic_slider_menu_close_x());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem voiceNote = menu.findItem(MENU_VOICE_NOTE);
		// The same item starts and stops a recording, and its title follows mRecorder.
		if (voiceNote != null)
			voiceNote.setTitle(mRecorder == null ? R.string.record_voice_note : R.string.stop_voice_note);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BUZZ:
			sendBuzz();
			return true;
		case MENU_CLOSE_CHAT:
			// The chat is removed from the application before the screen closes.
			mApplication.removeChat(mContact);
			finish();
			return true;
		case MENU_SEND_FILE:
			startActivityForResult(new Intent(this, mApplication.getFileManagerActivityClass()), REQUEST_FILE);
			return true;
		case MENU_SHARE_IMAGE:
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
			return true;
		case MENU_SHARE_VIDEO:
			// The service moves a shared video into its cache: it is recorded for the chat.
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO);
			return true;
		case MENU_VOICE_NOTE:
			if (mRecorder == null)
				startVoiceNote();
			else
				sendVoiceNote();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or one with no data, does nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		switch (requestCode) {
		case REQUEST_FILE:
			// The file manager returns the chosen path in its EXTRA_PATH extra.
			mApplication.sendFileTransferRequest(mContactId, data.getStringExtra(CatFileActivity.EXTRA_PATH));
			break;
		case REQUEST_IMAGE:
			GoChatShareTools.uploadImage(mContactId, data.getData(), null, false, this);
			break;
		case REQUEST_VIDEO:
			GoChatShareTools.uploadVideo(mContactId, data.getData(), null, false, this);
			break;
		}
	}

	/**
	 * Records from the microphone to the file that GtokService.uploadAudio sends.
	 */
	private void startVoiceNote() {
		// AMR narrowband in a 3GPP file, always written to the same name in the audio cache, so
		// each note replaces the last. On failure the recorder is released and mRecorder stays
		// null, so the menu still offers to record.
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(GtokApplication.getAudioCacheDir() + "voice");
			recorder.prepare();
			recorder.start();
			mRecorder = recorder;
		} catch (Exception e) {
			recorder.release();
			Toast.makeText(this, R.string.error_could_not_complete_operation, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops the recording and has the service upload it and send its link to the contact.
	 */
	private void sendVoiceNote() {
		MediaRecorder recorder = mRecorder;
		// mRecorder is cleared first, so the menu offers recording again whatever stop does.
		mRecorder = null;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Nothing was recorded
			recorder.release();
			Toast.makeText(this, R.string.error_could_not_complete_operation, Toast.LENGTH_SHORT).show();
			return;
		}
		// The file is complete once stop has returned, so the recorder is released before the
		// upload starts.
		recorder.release();
		GoChatShareTools.uploadAudio(mContactId, null, this);
	}

	/**
	 * Id of the image that a message of the group links to (the link GtokService.uploadImage
	 * sends), or null.
	 */
	private static String getSharedImageId(MessageGroup group) {
		// Groups with special data never count as links.
		if (group.containsSpecialData() != MessageGroup.SPECIAL_DATA_NONE)
			return null;
		String prefix = ServerUrl.of("http://media.example/p");
		// The first line that starts with the prefix and goes past it gives the id: the text after
		// the prefix up to the first whitespace, e.g. the prefix followed by "abc hi" gives "abc".
		String[] lines = group.getMessages().split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith(prefix) && line.length() > prefix.length())
				return line.substring(prefix.length()).split("\\s")[0];
		}
		return null;
	}

	/**
	 * Shows the shared image in a dialog: its thumbnail first, then the full image, as the
	 * service downloads them.
	 */
	private void showSharedImage(final String id) {
		final GtokService service = mApplication.mService;
		// Without the service no image can be downloaded, so no dialog is shown.
		if (service == null)
			return;
		final ImageView image = new ImageView(this);
		final Observer observer = new Observer() {
			public void update(Observable observable, Object data) {
				GtokService.DownloadImageUpdate update = (GtokService.DownloadImageUpdate) data;
				// Only updates for this id that carry a bitmap count, so a later update replaces
				// the earlier thumbnail.
				if (id.equals(update.id) && update.bitmap != null)
					image.setImageBitmap(update.bitmap);
			}
		};
		Dialog dialog = new Dialog(this);
		dialog.setContentView(image);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// The observer is removed when the dialog goes, so it does not outlive the dialog.
				service.stopObserveImageDownloads(observer);
			}
		});
		// Observing starts before the download is requested, so no update is missed.
		service.startObserveImageDownloads(observer);
		dialog.show();
		GoChatShareTools.downloadImageAsync(this, id, false);
	}

	/**
	 * The open chats popup hides when its last chat closes.
	 */
	public boolean hideOpenChatsWhenEmpty() {
		return true;
	}

	private boolean isPortrait() {
		// Any orientation other than landscape counts as portrait.
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Sends the text typed, on the messages queue. The buffer shows it, queued while the contact
	 * is offline.
	 */
	private void sendMessage() {
		String message = mInput.getText().toString();
		// Blank input is left in place and nothing is sent; the same holds for any input while the
		// service is gone.
		if (message.trim().length() == 0 || mApplication.mService == null)
			return;
		// The input is cleared before sending; the uid is read now and the report is sent on
		// another thread.
		mInput.setText("");
		mApplication.mService.sendMessageAsync(mContact, message);
		final String uid = mApplication.uid;
		mApplication.runInThread(new Runnable() {
			public void run() {
				Report.messageSent(uid);
			}
		});
	}

	/**
	 * Sends a buzz on the messages queue; it is shown in the conversation once sent, or as a
	 * message that could not be sent.
	 */
	private void sendBuzz() {
		// The buffer is captured now, since mBuffer may be replaced before the queued task runs.
		final ConversationBuffer buffer = mBuffer;
		GtokApplication.getMessagesQueueThreadInstance().put(new Runnable() {
			public void run() {
				GtokChat chat = buffer.getChat();
				// A chat made here is stored in the buffer for later sends.
				if (chat == null) {
					chat = mApplication.getNewChat(mContactId);
					buffer.setChat(chat);
				}
				int sent = 0;
				try {
					if (chat != null)
						sent = chat.sendMessage(YahooMessengerConstants.BUZZING, mContactId, false);
				} catch (GtokConnectionException e) {
				}
				// A null chat, an exception or a return of 0 all add the error entry with the buzz
				// label.
				if (sent != 0)
					mApplication.addBuzz(mContactId, mApplication.uid, chat);
				else
					mApplication.addErrorMessage(mContactId, getString(R.string.buzz));
			}
		});
	}

	/**
	 * Shows the contact as the contact list has it now.
	 */
	private void updateHeader() {
		GtokContactList contactList = mApplication.getContactListInstance();
		// With no contact list, the header keeps its last state.
		if (contactList == null)
			return;
		Person contact = contactList.getContact(mContactId);
		// A contact no longer listed keeps its last known data; state 5 counts as offline.
		if (contact != null)
			mContact = contact;
		boolean online = mContact.getState() != 5;
		mHeader.setBackgroundDrawable(ThemesHelper.get_bg_header_conversation_nick(isPortrait(), online));
		mOpenChatsButton.setBackgroundDrawable(ThemesHelper.get_button_header_conversation(online, isPortrait()));
		mHeaderName.setText(mContact.getName());
		mHeaderState.setImageDrawable(FriendRowAdapter.getStateDrawable(mContact.getState()));
		String status = mContact.getSubnick();
		mHeaderStatus.setText(status != null ? status : "");
		mHeaderAvatar.setImageBitmap(mContact.getAvatarBitmap());
	}

	/**
	 * Shows the messages of the conversation as it is now; when the chat has been closed, the
	 * screen closes too.
	 */
	private void updateMessages() {
		// Read through mContact, which updateHeader may have refreshed from the contact list.
		ConversationBuffer buffer = mContact.conversation;
		if (buffer == null) {
			finish();
			return;
		}
		mBuffer = buffer;
		ArrayList<MessageGroup> groups = new ArrayList<MessageGroup>();
		// The groups are copied while holding the buffer's monitor and handed over as a list of
		// the adapter's own.
		synchronized (buffer) {
			for (int i = 0; i < buffer.size(); i++) {
				groups.add(buffer.get(i));
			}
		}
		mAdapter.setGroups(groups);
	}

	/**
	 * One row per message group: its author and time, then its messages with smileys as images,
	 * the text of its special entry, or a file transfer's file name and state, with Accept and Deny
	 * while it is offered. A shared image link shows the image's thumbnail while "Show image
	 * thumbnails" is on.
	 */
	private class MessagesAdapter extends BaseAdapter {

		/**
		 * Replaced as a whole by setGroups and never changed in place.
		 */
		private ArrayList<MessageGroup> mGroups = new ArrayList<MessageGroup>();
		/** Thumbnails by image id; null while one is fetched or when it could not be. */
		private final HashMap<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();
		/**
		 * The date pattern comes from the date_hour string resource.
		 */
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat(getString(R.string.date_hour));

		void setGroups(ArrayList<MessageGroup> groups) {
			mGroups = groups;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mGroups.size();
		}

		public Object getItem(int position) {
			return mGroups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and given their text sizes; reused rows keep theirs.
			if (convertView == null) {
				convertView = LayoutInflater.from(GoChatYahooConversationActivity.this).inflate(
						R.layout.conversation_row, parent, false);
				((TextView) convertView.findViewById(R.id.message_author))
						.setTextSize(mApplication.mConversationDateTextSize);
				((TextView) convertView.findViewById(R.id.message_text))
						.setTextSize(mApplication.mConversationTextSize);
			}
			MessageGroup group = mGroups.get(position);
			// The author's name, the time in brackets and, while the message waits in the queue,
			// the queued label.
			String author = group.getAuthorName() + " (" + mDateFormat.format(new Date(group.getDate())) + ")";
			if (group.sendState == MessageGroup.SEND_STATE_QUEUED)
				author += " " + getString(R.string.message_queued);
			((TextView) convertView.findViewById(R.id.message_author)).setText(author);

			TextView text = (TextView) convertView.findViewById(R.id.message_text);
			View buttons = convertView.findViewById(R.id.file_transfer_buttons);
			// Rows are reused, so the buttons are hidden on every bind and shown only for an
			// unanswered offer.
			buttons.setVisibility(View.GONE);
			byte specialData = group.containsSpecialData();
			// Only file transfer groups with an id look up their transfer; one whose transfer is
			// unknown falls to the last branch.
			FileTransfer transfer = specialData == MessageGroup.SPECIAL_DATA_FILE_TRANSFER
					&& group.getFileTransferId() != null ? mApplication.getFileTransferState(group.getFileTransferId())
					: null;
			if (transfer != null) {
				text.setText(transfer.fileName + " (" + getFileTransferStateText(transfer) + ")");
				// In YahooManager, outgoing transfers get their path when sent and incoming ones
				// when accepted, so state 1 with no path is an offer not yet answered.
				if (transfer.state == 1 && transfer.path == null) {
					// Offered to the user, not answered yet
					final Long id = group.getFileTransferId();
					buttons.setVisibility(View.VISIBLE);
					buttons.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mApplication.acceptFileTransfer(id);
							refreshWhenAnswered();
						}
					});
					buttons.findViewById(R.id.button_deny).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mApplication.denyFileTransfer(id);
							refreshWhenAnswered();
						}
					});
				}
			} else if (specialData == MessageGroup.SPECIAL_DATA_NONE) {
				text.setText(mSmileyParser.putSmileys(group.getMessages(), GoChatYahooConversationActivity.this));
			} else {
				// Error entries show their messages instead of the special text.
				String special = specialData == MessageGroup.SPECIAL_DATA_ERROR ? null : group.getSpecialDataString();
				text.setText(special != null ? special : group.getMessages());
			}
			// containsKey sees the null placeholder that loadThumbnail puts, so each id is fetched
			// once while the adapter lives.
			String image = GtokApplication.showThumbnails ? getSharedImageId(group) : null;
			if (image != null && !mThumbnails.containsKey(image))
				loadThumbnail(image);
			Bitmap thumbnail = image != null ? mThumbnails.get(image) : null;
			ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.message_thumbnail);
			thumbnailView.setImageBitmap(thumbnail);
			// The thumbnail view is hidden while its image is absent or still loading.
			thumbnailView.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
			return convertView;
		}

		/**
		 * Fetches the thumbnail off the main thread, from the thumbnails cache or else from the
		 * media server into that cache (where opening the image finds it), then redraws the rows.
		 */
		private void loadThumbnail(final String id) {
			// The null placeholder stops a second fetch while this one runs; a fetch that fails
			// leaves null, so it is not retried.
			mThumbnails.put(id, null);
			mApplication.runInThread(new Runnable() {
				public void run() {
					Bitmap thumbnail = null;
					try {
						thumbnail = GoChatShareTools.downloadThumbnail(id);
					} catch (FileNotFoundException e) {
					}
					final Bitmap fetched = thumbnail;
					// The map is written and the rows are redrawn only on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							mThumbnails.put(id, fetched);
							notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	private String getFileTransferStateText(FileTransfer transfer) {
		// State 0 shows the percent sent: 512 of 2048 bytes gives 25, and a total of 0 gives 0.
		// Any state not listed, -3 among them, reads as failed.
		switch (transfer.state) {
		case 0:
			return getString(R.string.file_transfer_progress,
					transfer.bytesTotal > 0 ? (int) (transfer.bytesSent * 100 / transfer.bytesTotal) : 0);
		case 1:
			return getString(R.string.file_transfer_waiting);
		case 2:
			return getString(R.string.file_transfer_completed);
		case -2:
			return getString(R.string.file_transfer_denied);
		default:
			return getString(R.string.file_transfer_failed);
		}
	}

	/**
	 * Redraws the rows once the answer to a file transfer, which goes out on the general purpose
	 * thread, has changed its state.
	 */
	private void refreshWhenAnswered() {
		// The redraw goes through the general purpose thread and then back to the UI thread, where
		// the views may be touched.
		GtokApplication.getGeneralPurposeThreadInstance().post(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * The smileys the user can pick, as images.
	 */
	private class SmileysAdapter extends BaseAdapter {

		/**
		 * One cell per short smiley; the position picks both its image and the text inserted.
		 */
		public int getCount() {
			return mSmileyParser.getShortSmileysMap().length;
		}

		public Object getItem(int position) {
			return mSmileyParser.getSmileysText(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled ImageView is reused; otherwise a new one is made.
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView
					: new ImageView(GoChatYahooConversationActivity.this);
			image.setImageResource(mSmileyParser.getSmileysDrawable(position));
			return image;
		}
	}
}
