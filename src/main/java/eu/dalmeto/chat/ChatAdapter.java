/*
 * Feeds a list view with chat rows built from a list of Conversation objects, which it holds
 * without copying. For each row it checks whether the logged-in Parse user sent the message, then
 * builds the incoming layout or the outgoing one. Outgoing rows also show a delivery status from
 * the message's status code.
 */
package eu.dalmeto.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.dalmeto.findmygirl.R;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
    Context context;
    ArrayList<Conversation> values;

    public ChatAdapter(ArrayList<Conversation> c, Context ctx) {
        values=c;
        context=ctx;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Conversation getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row positions serve as item ids, so an id stays tied to a message only while the list
        // order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     // convertView is never reused: every call inflates a new row, so a recycled incoming row can
     // never show up where an outgoing row belongs.
     LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       Conversation c=getItem(position);

        // isSent compares the sender with the current user's username, so it needs a non-null
        // sender and a logged-in user.
        if(!c.isSent()) {
            convertView=inflater.inflate(R.layout.incoming_message, null);
            TextView tvMsg=(TextView) convertView.findViewById(R.id.txtMessage);
            TextView tvDate=(TextView) convertView.findViewById(R.id.txtDate);

            tvMsg.setText(""+c.message);
            tvDate.setText(""+c.msgDate.toString());

        }else {
            convertView=inflater.inflate(R.layout.outgoing_message, null);
            TextView tvMsg=(TextView) convertView.findViewById(R.id.txtMessage);
            TextView tvDate=(TextView) convertView.findViewById(R.id.txtDate);
            TextView tvStatus=(TextView) convertView.findViewById(R.id.txtStatus);

            tvMsg.setText(""+c.message);
            tvDate.setText(""+c.msgDate);

            // INCOMING (2), or any code other than these three, sets no status text, so the field
            // keeps whatever the outgoing layout gives it.
            if(c.status==Conversation.SENDING) {
                tvStatus.setText("Sending...");
            }else if(c.status==Conversation.SENT) {
                tvStatus.setText("Sent");
            }else if(c.status==Conversation.FAILED) {
                tvStatus.setText("Failed");
            }
        }

        return convertView;
    }
}
