/*
 * Tests LiveSupportActivity against data under LiveSupport/<uid> and
 * LiveSupportTypingStatus/<uid>. message writes a chat entry under a pushed key. send types text,
 * taps send, and finds the stored key by its trimmed text. row binds a single list row directly so
 * its views can be read without layout.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Map;

public class LiveSupportTest extends AppTestBase {

    private static String message(String uid, String text, long timestamp, boolean fromAdmin) {
        // push() is used here only to make a new unique key; put then writes the entry, whose seen
        // value always starts as Sent.
        String key = ref("LiveSupport/" + uid).push().getKey();
        put("LiveSupport/" + uid + "/" + key,
                Map.of("message", text, "timestamp", timestamp, "seen", "Sent", "fromAdmin", fromAdmin));
        return key;
    }

    /** Row i as the chat list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(LiveSupportActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // Creating and binding a holder by hand gives row i exactly as the adapter binds it,
        // whatever a laid-out list would show on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static int count(LiveSupportActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static String send(LiveSupportActivity a, String uid, String text) {
        ((EditText) a.findViewById(R.id.edtMessage)).setText(text);
        click(a, R.id.btnSend);
        Map<?, ?> all = (Map<?, ?>) read("LiveSupport/" + uid);
        // A null value means nothing is stored and is treated as an empty map. The method returns
        // null when no message equals the trimmed text, as happens after a blank send.
        for (Map.Entry<?, ?> e : all == null ? Map.of().entrySet() : all.entrySet()) {
            if (text.trim().equals(((Map<?, ?>) e.getValue()).get("message"))) return (String) e.getKey();
        }
        return null;
    }

    @Test
    public void lastFiftyThenSendAdminSeenNewMessagesAndTyping() {
        String uid = signUp("a@example.com", "123456", true);
        // Fifty user messages at timestamps 1000 to 1049, plus one from the admin at 2000, make
        // 51. The screen shows 50, dropping m0, the oldest.
        for (int i = 0; i < 50; i++) message(uid, "m" + i, 1000 + i, false);
        String admin = message(uid, "from admin", 2000, true);

        LiveSupportActivity a = start(LiveSupportActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.lottieAnimationView).getVisibility());
        assertEquals(50, count(a));
        assertEquals("m1", text(row(a, 0), R.id.tv_message));
        // Opening the chat marks the admin's message Seen in the database, and admin rows hide the
        // seen label.
        assertEquals("Seen", read("LiveSupport/" + uid + "/" + admin + "/seen"));
        assertEquals(View.GONE, row(a, 49).findViewById(R.id.tv_seen).getVisibility());

        // The text is stored trimmed, the input is cleared, and the list grows past 50 to 51 with
        // the new message.
        String mine = send(a, uid, "  hello ");
        assertEquals("", text(a, R.id.edtMessage));
        assertEquals(false, read("LiveSupport/" + uid + "/" + mine + "/fromAdmin"));
        assertEquals("Sent", read("LiveSupport/" + uid + "/" + mine + "/seen"));
        assertEquals(51, count(a));
        assertEquals("hello", text(row(a, 50), R.id.tv_message));
        assertEquals("Sent", text(row(a, 50), R.id.tv_seen));

        // currentTimeMillis plus 1 places the reply after the message just sent. Because it
        // arrives while the screen is open, it is appended and marked Seen.
        String reply = message(uid, "reply", System.currentTimeMillis() + 1, true);
        assertEquals(52, count(a));
        assertEquals("reply", text(row(a, 51), R.id.tv_message));
        assertEquals("Seen", read("LiveSupport/" + uid + "/" + reply + "/seen"));

        // The typing flag is followed live in both directions.
        put("LiveSupportTypingStatus/" + uid + "/isTyping", true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTypingIndicator).getVisibility());
        put("LiveSupportTypingStatus/" + uid + "/isTyping", false);
        assertEquals(View.GONE, a.findViewById(R.id.tvTypingIndicator).getVisibility());
    }

    @Test
    public void emptyChatRefusesBlankSendShowsTypingAndSeenState() {
        String uid = signUp("a@example.com", "123456", true);
        LiveSupportActivity a = start(LiveSupportActivity.class);
        assertEquals(0, count(a));
        put("LiveSupportTypingStatus/" + uid + "/isTyping", true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvTypingIndicator).getVisibility());

        // With spaces only, nothing is stored and the list stays empty.
        assertNull(send(a, uid, "   "));
        assertEquals(0, count(a));

        String mine = send(a, uid, "hi");
        // Marking the user's message Seen from outside the screen updates its label.
        put("LiveSupport/" + uid + "/" + mine + "/seen", "Seen");
        assertEquals(1, count(a));
        assertEquals("Seen", text(row(a, 0), R.id.tv_seen));
        assertEquals(0, listenersLeft(LiveSupportActivity.class));
    }
}
