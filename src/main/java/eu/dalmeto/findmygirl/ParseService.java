/*
 * Background service that polls Parse for ChatMessages addressed to the current user and not yet
 * marked notified. For each row it shows a notification, marks the row notified and pushes a
 * Conversation to every registered client Messenger. Polling starts in onCreate and schedules
 * itself again one second after each query completes, as long as continue_ is true; STOP_WORK and
 * onDestroy clear that flag. Clients register and unregister through IncomingHandler, and
 * sendMessageToUI drops any client whose send throws.
 */
package eu.dalmeto.findmygirl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import eu.dalmeto.chat.Conversation;
import eu.dalmeto.utils.Notifications;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseService extends Service {

	
	Notifications notifications;	
	/**
	 * Read after each poll completes; false ends the polling chain once the current query
	 * finishes.
	 */
	boolean continue_ = true;
	int c = 0;
	int delay = 3000;
	String lastID = "";
	/**
	 * Later polls ask only for rows created after this value, on top of the notified filter.
	 */
	Date lastMsgDate;
	static final int MSG_REGISTER_CLIENT = 3;
	static final int MSG_SEND_TO_SERVICE = 4;
	/**
	 * Shares the value 4 with MSG_SEND_TO_SERVICE; the two are told apart only by direction,
	 * service to client or client to service.
	 */
	static final int MSG_ANSWER_FROM_SERVICE = 4;
	static final int MSG_SERVICE_STOPPED = 7;
	static final int MSG_UNREGISTER_CLIENT = 0;
	/**
	 * Last bundle a client sent with MSG_SEND_TO_SERVICE; it is attached to every message sent to
	 * clients.
	 */
	Bundle b;
	IBinder binder;
	
	final Messenger fromClient = new Messenger(new IncomingHandler());
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Every client gets the same Messenger, so all of them feed one IncomingHandler.
		return fromClient.getBinder();
	}
	
	private void doJob(){
		getNewMessages();
	}
	
	protected void getNewMessages(){
			Log.d("ParseService", "running");
			FindCallback<ParseObject> findCallback = new FindCallback<ParseObject>() {
				
				@Override
				public void done(List<ParseObject> messages, ParseException e) {
					if (e == null){
						for (ParseObject obj : messages){
							// Takes each row's createdAt in turn and ends with that of the last
							// row returned.
							lastMsgDate = obj.getCreatedAt();
							Map<String, String> msg = new HashMap<String, String>();
							msg.put("sender", obj.getString("sender"));
							msg.put("message", obj.getString("msgBody"));
							Log.d("Received from parse", ""+msg);
							notifications = new Notifications();
							Bundle extras = new Bundle();
							extras.putString("buddy", msg.get("sender"));
							extras.putString("message", msg.get("message"));
							notifications.showNotification(getBaseContext(), ""+obj.getString("sender"), obj.getString("msgBody"), MessagesActivity.class, extras, true, true);
			 				// Marking the row notified lets later polls skip it even when
			 				// lastMsgDate is unset, as after the service is recreated.
			 				obj.put("notified",true);
			 				obj.saveEventually();
			 				Conversation conv = new Conversation();
			 				conv.setSender(""+obj.get("sender"));
			 				conv.setMessage(""+obj.get("msgBody"));
			 				conv.setDate(obj.getCreatedAt());
			 				conv.setStatus(Conversation.INCOMING);
			 				// The query only returns rows addressed to the current user, so that
			 				// user is the recipient.
			 				conv.setRecipient(""+(ParseUser.getCurrentUser().getUsername()));
							sendMessageToUI(conv,MSG_ANSWER_FROM_SERVICE);
						}
					}else
						Log.e("ParseService.done","Error:"+e.getMessage());
					// A failed poll is tried again like any other.
					Log.d("continue_", ""+continue_);
					// The next poll is scheduled only after this one completes, so queries never
					// overlap; a cleared continue_ ends the chain here.
					if (continue_)
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								getNewMessages();
							}
						}, 1000);
				}
			};	
		try{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("ChatMessages");
			// With no logged-in user getCurrentUser() is null; the exception is logged below and
			// no callback runs, so polling does not continue.
			query.whereEqualTo("recipient", ParseUser.getCurrentUser().getUsername());
			query.whereEqualTo("notified", false);
			// The first poll has no date filter and relies only on the notified flag.
			if (lastMsgDate != null)
				query.whereGreaterThan("createdAt", lastMsgDate);
			query.findInBackground(findCallback);	
		}
		catch(Exception ex){
			Log.e("ParseService", ""+ex.toString());
		}
	}
	
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	                clients.add(msg.replyTo);
	                break;
	            case MSG_UNREGISTER_CLIENT:
	                clients.remove(msg.replyTo);
	                Log.d("MyService", "Should be unbound");                
	                break;
	            case MSG_SEND_TO_SERVICE:
	            	b = msg.getData();
	            	break;
	            // Only sets the flag; no poll is scheduled here.
	            case ServiceConst.START_WORK:
	            	continue_ = true;
	            	break;
	            case ServiceConst.STOP_WORK:
	            	continue_ = false;
	            	Log.d("ParseService-StopWork", "continue: "+continue_);
	            	// Tells clients that the service has stopped; obj is null.
	            	sendMessageToUI(null, MSG_SERVICE_STOPPED);
	            	break;
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}
	
	private void sendMessageToUI(Object msgcontent, int what) {
        // Walks backward so that removing the client at index i does not shift clients not yet
        // visited.
        for (int i=clients.size()-1; i>=0; i--) {
            try {                          
                Messenger toClient = clients.get(i);
                Message msg = Message.obtain(null, what, msgcontent);
                Log.d("ObjContentService", ""+msgcontent);
                msg.setData(b);
                toClient.send(msg);
            } catch (Exception e) {
                // Any failure to send drops that client for good.
                clients.remove(i);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("MyService", "onStartCommand");
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}

	
	
	@Override
	public void onDestroy() {
		// A poll already in flight still completes but does not schedule another.
		continue_ = false;
		Log.d("ParseService", "onDestroy");
	}

	@Override
	public void onCreate() {
		Log.d("MyService", "onCreate");
		// Polling begins as soon as the service is created, whether by binding or by a start.
		doJob();
	}

}
