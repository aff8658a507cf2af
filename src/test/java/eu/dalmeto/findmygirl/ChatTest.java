/*
 * Drives the chat screens and ParseService against the live server. message() writes ChatMessages
 * rows directly with sender, recipient, msgBody and notified. The tests then watch the service
 * pick up rows whose notified flag is false, post a notification for each, forward it to
 * registered clients and mark it notified. The state shared between test and code is the service's
 * client list, the NotificationManager read through its Robolectric shadow, and the "preferences"
 * login flags. waitFor and idle() run the main looper so that Parse callbacks and the service's
 * repeated checks can happen.
 */
package eu.dalmeto.findmygirl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import eu.dalmeto.chat.Conversation;
import eu.dalmeto.utils.ServiceStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The chat, the message service, contacts, logging out and ServiceStatus. */
public class ChatTest extends AppTestCase {

    /**
     * Saves a row as another device would. notified=true makes it history only, which the service
     * must not announce; false makes it pending.
     */
    static void message(String from, String to, String body, boolean notified) throws Exception {
        ParseObject row = new ParseObject("ChatMessages");
        row.put("sender", from);
        row.put("recipient", to);
        row.put("msgBody", body);
        row.put("notified", notified);
        row.save();
    }

    /**
     * Counts the recipient's rows the service has not handled yet; zero means each one was marked
     * notified.
     */
    static int unnotified(String recipient) throws Exception {
        return ParseQuery.getQuery("ChatMessages").whereEqualTo("recipient", recipient).whereEqualTo("notified", false).count();
    }

    /**
     * All notifications posted so far, read from the shadow of the system NotificationManager.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Renders a row through the adapter, as the ListView would, and reads one TextView. It returns
     * null when that row's layout has no such view, which is how an incoming message shows no
     * status.
     */
    static String row(MessagesActivity chat, int position, int id) {
        TextView text = (TextView) chat.adapter.getView(position, null, chat.chatMessagesList).findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void chatShowsTheHistorySendsAndTakesNewMessagesFromTheBuddyOnly() throws Exception {
        String me = unique("cust"), buddy = unique("bea"), other = unique("olga");
        signUp(me, false);
        message(buddy, me, "hi", true);
        message(me, buddy, "hello", true);
        // The service is bound before the activity starts, so the activity's bindService connects
        // and toService gets set.
        final ParseService service = bindParseService();
        Intent open = new Intent(app(), MessagesActivity.class).putExtra("buddy", buddy);
        ActivityController<MessagesActivity> controller = Robolectric.buildActivity(MessagesActivity.class, open).setup();
        final MessagesActivity chat = controller.get();
        // The history query and the service connection both finish asynchronously, and the test
        // needs both before it sends.
        waitFor(() -> chat.values.size() == 2 && chat.toService != null);
        assertEquals("hi", row(chat, 0, R.id.txtMessage));
        assertNull(row(chat, 0, R.id.txtStatus));
        assertEquals("hello", row(chat, 1, R.id.txtMessage));
        assertEquals("Sent", row(chat, 1, R.id.txtStatus));

        chat.etMessageBody.setText("how are you");
        chat.btnSendMessage.performClick();
        // The new row shows Sending... at once, before the save completes; the wait below sees it
        // change to Sent.
        assertEquals("Sending...", row(chat, 2, R.id.txtStatus));
        waitFor(() -> "Sent".equals(row(chat, 2, R.id.txtStatus)));
        // The sent row is stored unnotified, so it stays pending for the buddy's service.
        assertEquals(1, ParseQuery.getQuery("ChatMessages").whereEqualTo("sender", me).whereEqualTo("recipient", buddy)
                .whereEqualTo("msgBody", "how are you").whereEqualTo("notified", false).count());

        // One message from a stranger and one from the buddy: both get notifications, but only the
        // buddy's joins this chat.
        message(other, me, "spam", false);
        message(buddy, me, "fine", false);
        waitFor(() -> notifications().size() == 2);
        waitFor(() -> chat.values.size() == 4);
        // Five extra looper rounds give a duplicate or the stranger's message time to show up
        // before the size is checked again.
        idle(5);
        assertEquals(4, chat.values.size());
        assertEquals("fine", row(chat, 3, R.id.txtMessage));

        // Destroying the activity must remove its Messenger from the service's client list.
        controller.destroy();
        waitFor(() -> service.clients.isEmpty());
    }

    @Test
    public void aFailedHistoryIsShownAndAFailedPollIsTriedAgain() throws Exception {
        String me = unique("cust"), buddy = unique("bea");
        signUp(me, false);
        // Revoking the session makes the history query fail, which shows as a toast. After a fresh
        // login, the service is still checking, so it finds the new row and the chat and
        // notifications both receive it.
        revokeSession();
        bindParseService();
        Intent open = new Intent(app(), MessagesActivity.class).putExtra("buddy", buddy);
        final MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
        waitForToast("Invalid session token");
        ParseUser.logIn(me, PASSWORD);
        message(buddy, me, "late", false);
        waitFor(() -> chat.values.size() == 1 && notifications().size() == 1);
    }

    /**
     * Runs the looper for the given number of waitFor rounds. The counter is checked and
     * decremented on each call, so idle(5) checks 5, 4, 3, 2 and 1 as false, idling about 100 ms
     * plus 20 ms each time, and stops at 0.
     */
    static void idle(int rounds) throws Exception {
        final int[] left = {rounds};
        waitFor(() -> left[0]-- == 0);
    }

    @Test
    public void serviceNotifiesEachNewMessageOnceForwardsItAndStopsOnStopWork() throws Exception {
        String me = unique("cust"), anna = unique("anna"), bea = unique("bea");
        signUp(me, false);
        message(anna, me, "one", false);
        message(bea, me, "two", false);
        final List<Message> received = new ArrayList<Message>();
        // Each message is copied with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        // The service is created without binding; the client registers by sending
        // MSG_REGISTER_CLIENT to the service's incoming Messenger with replyTo set.
        ParseService service = Robolectric.buildService(ParseService.class).create().get();
        Message register = Message.obtain(null, ParseService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        service.fromClient.send(register);

        // Both pending rows must reach the client and be marked notified; idle(30) then shows that
        // neither is delivered a second time.
        waitFor(() -> received.size() == 2 && unnotified(me) == 0);
        idle(30);
        assertEquals(2, received.size());
        assertEquals(2, notifications().size());
        for (int i = 0; i < 2; i++) {
            Conversation conversation = (Conversation) received.get(i).obj;
            assertEquals(ParseService.MSG_ANSWER_FROM_SERVICE, received.get(i).what);
            assertEquals(me, conversation.recipient);
            Notification shown = notifications().get(i);
            // The notification order is not assumed: the title names the sender, the text must be
            // that sender's message, and tapping must open the chat with that sender.
            String sender = shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            assertEquals(sender.equals(anna) ? "one" : "two", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(MessagesActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(sender, tap.getStringExtra("buddy"));
        }

        // STOP_WORK is answered with MSG_SERVICE_STOPPED. After that, a new row must stay
        // unnotified and no notification may be added.
        Message stop = Message.obtain(null, ServiceConst.STOP_WORK);
        stop.replyTo = client;
        service.fromClient.send(stop);
        waitFor(() -> received.size() == 3);
        assertEquals(ParseService.MSG_SERVICE_STOPPED, received.get(2).what);
        idle(30);
        message(anna, me, "three", false);
        idle(50);
        assertEquals(1, unnotified(me));
        assertEquals(2, notifications().size());
    }

    @Test
    public void contactsListEveryoneIWroteToOrHeardFromOnce() throws Exception {
        String me = unique("cust"), anna = unique("anna"), bea = unique("bea");
        signUp(me, false);
        // Three rows involve two partners, with messages both ways with anna, so the contacts list
        // must name each partner once.
        message(me, anna, "hi", true);
        message(anna, me, "hello", true);
        message(bea, me, "hey", true);
        final UsersChatActivity contacts = Robolectric.buildActivity(UsersChatActivity.class).setup().get();
        // The adapter is set only when the query returns, so its presence marks the load as done.
        waitFor(() -> contacts.lvUsersChat.getAdapter() != null);
        ListView list = contacts.lvUsersChat;
        assertEquals(2, list.getCount());
        assertTrue(contacts.connectedUsers.contains(anna) && contacts.connectedUsers.contains(bea));
        shadowOf(list).performItemClick(1);
        // Tapping the second entry must open the chat with exactly that name as buddy.
        assertEquals(list.getItemAtPosition(1), waitForStarted(contacts, MessagesActivity.class).getStringExtra("buddy"));
    }

    @Test
    public void logoutStopsTheServiceForgetsTheUserAndReturnsToLogin() throws Exception {
        String me = unique("cust");
        signUp(me, false);
        SharedPreferences prefs = app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // These stored flags match what a login leaves; logout must clear both of them.
        prefs.edit().putString("username", me).putBoolean("loggedIn", true).commit();
        final ParseService service = bindParseService();
        ActivityController<UsersMapActivity> controller = Robolectric.buildActivity(UsersMapActivity.class).setup();
        final UsersMapActivity map = controller.get();
        waitFor(() -> map.toService != null);
        // Leaving for the contacts screen unbinds the map, so the client list empties. Pausing and
        // resuming the map binds it again, giving exactly one client.
        map.drawerChat.performClick();
        waitForStarted(map, UsersChatActivity.class);
        waitFor(() -> service.clients.isEmpty());
        controller.pause().resume();
        waitFor(() -> service.clients.size() == 1);
        map.drawerLogout.performClick();
        waitForStarted(map, LoginActivity.class);
        assertTrue(map.isFinishing());
        // Logout must clear the service's continue_ flag, stop the service, log out of Parse and
        // reset both preference keys.
        assertFalse(service.continue_);
        assertEquals(ParseService.class.getName(), shadowOf(map).getNextStoppedService().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertNull(prefs.getString("username", null));
        assertFalse(prefs.getBoolean("loggedIn", true));
    }

    @Test
    public void mapClosedBeforeTheServiceConnectsStillUnbinds() throws Exception {
        signUp(unique("cust"), false);
        bindParseService();
        // The map is created and destroyed without idling, so the connection never arrives.
        // toService stays null, and destroy must still leave isBound false.
        UsersMapActivity map = Robolectric.buildActivity(UsersMapActivity.class).create().destroy().get();
        assertNull(map.toService);
        assertFalse(map.isBound);
    }

    @Test
    public void serviceStatusKeepsTheFlagsInServiceData() {
        // ServiceStatus needs a context first; its flags are stored in the "serviceData"
        // preferences file, where "running" is checked.
        ServiceStatus.setContext(app());
        ServiceStatus.isRunning(true);
        ServiceStatus.isBound(false);
        assertTrue(ServiceStatus.isRunning());
        assertFalse(ServiceStatus.isBound());
        assertTrue(app().getSharedPreferences("serviceData", Context.MODE_PRIVATE).getBoolean("running", false));
    }
}
