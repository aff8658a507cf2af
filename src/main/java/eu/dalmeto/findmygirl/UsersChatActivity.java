package eu.dalmeto.findmygirl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class UsersChatActivity extends FragmentActivity {

    ListView lvUsersChat;
    ArrayList<String> connectedUsers;
    Context context;
    AdapterView.OnItemClickListener onItemClickListener; //performed on item click in lvUsersChat

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_chat);
        init();
        // Must run after init(), because the callback uses connectedUsers, context and
        // lvUsersChat.
        getConnections();
    }

    protected void init() {
        this.lvUsersChat = (ListView) findViewById(R.id.lvUsersChat);
        this.connectedUsers = new ArrayList<String>(); //contacts of the current user
        this.context = this;

        //PERFORMED WHEN CERTAIN CONTACT IS CLICKED
        this.onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row text is the contact's username, passed on as "buddy".
                String girlName = lvUsersChat.getItemAtPosition(position).toString(); //contact name
                Bundle bundle = new Bundle();
                bundle.putString("buddy", girlName); //pass girl's names through the intent
                Intent intent = new Intent(UsersChatActivity.this, MessagesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        lvUsersChat.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Retrieves current user contacts list
     */
    protected void getConnections(){
        //looks for messages for select user
        ParseQuery<ParseObject> sentQuery = ParseQuery.getQuery("ChatMessages" );
        ParseQuery<ParseObject> receivedQuery = ParseQuery.getQuery("ChatMessages" );

        //finds messages sent by the current user
        sentQuery.whereEqualTo("sender", ParseUser.getCurrentUser().getUsername());
        //finds messages received by the current user
        receivedQuery.whereEqualTo("recipient", ParseUser.getCurrentUser().getUsername());
        //retrieving records from one of two queries created above
        ArrayList<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(sentQuery);
        queries.add(receivedQuery);

        // The OR matches every message where the current user is either sender or recipient.
        final ParseQuery<ParseObject> conversations = ParseQuery.or(queries);
        // Parse runs the query off the main thread and delivers done() on the main thread, so the
        // views can be touched here.
        conversations.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> conversationList, ParseException e) {
                //no results when the query failed
                if (conversationList == null) {
                    // On failure the error is shown and the list is left without an adapter.
                    Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                for (ParseObject po : conversationList){
                    String un = ParseUser.getCurrentUser().getUsername();
                    String po_sender=po.getString("sender");
                    String po_recipient=po.getString("recipient");

                    //puts retrieve user's contacts list (buddies) into arrayList
                    if (!connectedUsers.contains(po_sender) && !(po_sender.equals(un))) {
                        connectedUsers.add(po_sender);
                    }
                    if (!connectedUsers.contains(po_recipient) && !(po_recipient.equals(un))) {
                        connectedUsers.add(po_recipient);
                    }
                }

                //displays user's contacts list
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.text_item, connectedUsers);
                // Set once after the loop; with no messages the list simply stays empty.
                lvUsersChat.setAdapter(adapter);

            }
        });

    }
}
