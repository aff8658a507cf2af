/*
 * Shows a chat with one buddy, whose username comes from the launching intent's "buddy" extra, and
 * sends new messages as ChatMessages rows on Parse. On creation it loads the whole history between
 * the current user and the buddy. It then binds to ParseService and registers its own Messenger,
 * so the service can push incoming Conversation objects; addMessageToList keeps those only when
 * they come from the buddy. History, sent messages and pushed messages are all appended to the
 * values list, and showMessages rebuilds the adapter from it. onDestroy unregisters from the
 * service before unbinding.
 */
package eu.dalmeto.findmygirl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import eu.dalmeto.chat.ChatAdapter;
import eu.dalmeto.chat.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesActivity extends FragmentActivity {
	
	/**
	 * Username of the chat partner: the recipient of every message sent here and the filter for
	 * pushed messages.
	 */
	String buddy;
	ListView chatMessagesList;
	Context context;
	SharedPreferences storedData;
	EditText etMessageBody;
	Button btnSendMessage;
	ChatAdapter adapter;
	ArrayList<Conversation> values;
	/**
	 * createdAt of the newest row loaded from Parse; getLastMessages asks only for buddy messages
	 * created after it.
	 */
	Date lastMsgDate;
	Intent serviceIntent;
	SharedPreferences.Editor editor;
	/**
	 * Passed to the service as replyTo on register and unregister, so replies reach
	 * IncomingHandler.
	 */
	final Messenger fromService = new Messenger(new IncomingHandler());
	Messenger toService = null;
	Conversation receivedObject;
	/**
	 * Set right after bindService so that onDestroy knows to call unbindService.
	 */
	boolean isBound = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		// The launching intent must carry a "buddy" extra; with no extras at all, getExtras()
		// returns null.
		buddy = getIntent().getExtras().getString("buddy");
		init();
		// lastMsgDate is set only by the fetch callbacks, so a new instance always fetches the
		// full history here.
		if (lastMsgDate == null)
			getAllMessages();
		// BIND_AUTO_CREATE creates ParseService if needed; registration waits until mConnection
		// reports the connection.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}
	
	public void init(){
		serviceIntent = new Intent(this, ParseService.class);
		chatMessagesList = (ListView)findViewById(R.id.chatList);
		// Keeps the list scrolled to the newest row whenever its data changes.
		chatMessagesList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		context = this;
		
		if (values == null)
			values = new ArrayList<Conversation>();
		adapter = new ChatAdapter(values, context);
		storedData = context.getSharedPreferences("storedData", Context.MODE_PRIVATE);
		editor = storedData.edit();
		btnSendMessage = (Button)findViewById(R.id.btnSendMessage);
		etMessageBody = (EditText)findViewById(R.id.etNewMessage);
		
		btnSendMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends as the logged-in Parse user; an empty field is still sent as an empty
				// message.
				sendMessage(ParseUser.getCurrentUser().getUsername(), buddy, etMessageBody.getText().toString());
				etMessageBody.setText("");
				hideKeyboard();
			}
		});
		
	}
	
	protected void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(etMessageBody.getWindowToken(), 0);
	}
	
	/**
	 * Shows the message at once with status SENDING, then saves a ChatMessages row with notified
	 * set to false. The recipient's ParseService polls for exactly such rows. The save callback
	 * sets the status to SENT or FAILED.
	 */
	protected void sendMessage(String myname, String buddyname, String msg){
		final Conversation conversation = new Conversation();
		conversation.setSender(myname);
		conversation.setRecipient(buddyname);
		conversation.setMessage(msg);
		conversation.setStatus(Conversation.SENDING);
		ParseObject obj = new ParseObject("ChatMessages");
		obj.put("sender",conversation.sender);
		obj.put("recipient", conversation.recipient);
		obj.put("msgBody", conversation.message);
		obj.put("notified", false);
		values.add(conversation);
		showMessages();
		
		// saveEventually lets Parse queue the save while offline; the callback runs once the save
		// succeeds or fails.
		obj.saveEventually(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e == null)
					conversation.setStatus(Conversation.SENT);
				else
					conversation.setStatus(Conversation.FAILED);
				// Redraws the rows so the new status becomes visible.
				adapter.notifyDataSetChanged();
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// If the list exists but is empty, the adapter is rebuilt from values; otherwise the
		// service is bound again only when the stored running flag is true.
		if (chatMessagesList != null){
			if (chatMessagesList.getCount()==0)			
			showMessages();
		}		
		else{
			if (isRunning()){
				bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
				isBound = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering first stops the service from pushing to this Messenger; a RemoteException
		// means the service is gone and is ignored.
		if (toService != null)
			try {
				Message msg = Message.obtain(null, ParseService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = fromService;
				toService.send(msg);
			} catch (RemoteException e) {
			}
		if (isBound)
			unbindService(mConnection);
	}

	/**
	 * Both sender and recipient must be one of the two users, so messages in both directions come
	 * back. They are sorted oldest first, which leaves lastMsgDate at the newest createdAt. With
	 * no rows, lastMsgDate stays null.
	 */
	protected void getAllMessages(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessages");
		ArrayList<String> options = new ArrayList<String>();
		options.add(ParseUser.getCurrentUser().getUsername());
		options.add(buddy);
		query.whereContainedIn("sender", options);
		query.whereContainedIn("recipient", options);
		query.orderByAscending("createdAt");
		FindCallback<ParseObject>findCallback = new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> messages, ParseException e) {
					if (e != null) {
						Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
					for(ParseObject obj : messages){
						Conversation conversation = new Conversation();
						conversation.setSender(obj.getString("sender"));
						conversation.setRecipient(obj.getString("recipient"));
						conversation.setDate(obj.getCreatedAt());
						conversation.setMessage(obj.getString("msgBody"));
						lastMsgDate = obj.getCreatedAt();
						values.add(conversation);
					}
					showMessages();
			}
		};
		query.findInBackground(findCallback);
	}
	
	/**
	 * Needs lastMsgDate from an earlier fetch; each matching row advances lastMsgDate and is
	 * appended to values.
	 */
	protected void getLastMessages(){
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessages");
		query.whereEqualTo("sender", buddy);
		query.whereEqualTo("recipient", ParseUser.getCurrentUser().getUsername());
		query.whereGreaterThan("createdAt", lastMsgDate);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> messages, ParseException e) {
				if (e != null) {
					Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				for (ParseObject obj : messages){
						Conversation conversation = new Conversation();
						if (obj.getString("sender").equals(buddy)){
							conversation.setSender(buddy);
							conversation.setRecipient(ParseUser.getCurrentUser().getUsername());
							conversation.setMessage(obj.getString("msgBody"));
							conversation.setDate(obj.getCreatedAt());
							lastMsgDate = obj.getCreatedAt();
							values.add(conversation);
						}
				}
				showMessages();
			}
		});
	}
	
	/**
	 * Installs a fresh adapter over values, so the whole list redraws; sendMessage's callback
	 * refreshes whichever adapter this last stored.
	 */
	protected void showMessages(){
		adapter = new ChatAdapter(values, context);
		chatMessagesList.setAdapter(adapter);
	}
	
	/**
	 * The service pushes every new message to every registered client, so messages from users
	 * other than buddy are dropped here.
	 */
	public void addMessageToList(Conversation conv){
		if (conv.sender.equals(buddy)) {
			values.add(conv);
			adapter = new ChatAdapter(values, context);
			chatMessagesList.setAdapter(adapter);
		}
	}	
	
	/**
	 * Reads the running flag from the "serviceData" preferences; false when it was never written.
	 */
	public boolean isRunning(){
		SharedPreferences store = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
		return store.getBoolean("running", false);
	}
	
	/**
	 * Writes the flag synchronously with commit.
	 */
	public void isRunning(boolean flag){
		SharedPreferences store = context.getSharedPreferences("serviceData", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = store.edit();
		ed.putBoolean("running", flag);
		ed.commit();
	}

	private ServiceConnection mConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder to reach the service's handler, then registers fromService so
			// new-message pushes arrive here.
			toService = new Messenger(service);
			Log.d("MainActivity", "Attached.");
			try {
				Message msg = Message.obtain(null, ParseService.MSG_REGISTER_CLIENT);
				msg.replyTo = fromService;
				toService.send(msg);
			} catch (RemoteException e) {
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {		
			// A null toService makes onDestroy skip the unregister message.
			toService = null;
			Log.d("MainActivity", "Disconnected.");
		}
	};
	
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        // The service puts a Conversation in obj, which is appended only if it comes from
	        // buddy.
	        case ParseService.MSG_ANSWER_FROM_SERVICE:	
	        	try{
	            receivedObject = (Conversation)msg.obj;
	        	} catch (Exception wtf){
	        		Toast.makeText(context, "" + wtf.toString(), Toast.LENGTH_LONG).show();
	        	}
	        	addMessageToList(receivedObject);
	            break;	        
	        default:
	            super.handleMessage(msg);
	        }
	    }
	}
}
