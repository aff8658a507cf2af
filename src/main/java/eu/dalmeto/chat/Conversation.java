/*
 * Holds one chat message in public fields with setters. status takes the int constants below.
 * isSent decides a message's direction by comparing its sender with the logged-in Parse user's
 * username.
 */
package eu.dalmeto.chat;

import com.parse.ParseUser;

import java.util.Date;

public class Conversation {
    public static final int SENDING=1;
    public static final int SENT=0;
    public static final int INCOMING=2;
    public static final int FAILED=3;

    public Date msgDate;
    public int status;
    public String message;
    public String recipient;
    public String sender;

    public void setSender(String m) {
        sender=m;
    }
    public void setDate(Date d) {
        msgDate=d;
    }
    public void setStatus(int s) {
        status=s;
    }

    public void setMessage(String m) {
        message=m;
    }
    public void setRecipient(String m) {
        recipient=m;
    }
    /**
     * The match is exact and case-sensitive. For example, a sender "Anna" against the username
     * "anna" counts as incoming.
     */
    public boolean isSent() {
        return sender.equals(ParseUser.getCurrentUser().getUsername());

    }

}
