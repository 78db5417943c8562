/*
 * Shows a live support chat for the signed-in user, backed by a per-user node in Firebase Realtime
 * Database, and offers dial and WhatsApp shortcuts. onCreate wires the views, then runs three
 * database readers in order: a one-time load of recent messages, a child listener for messages
 * stamped from that moment on, and a value listener on a separate typing flag. All three share
 * chatList and the adapter, so every change to the list is followed by the matching adapter
 * notification. onDestroy detaches the two lasting listeners.
 */
package com.pelvania.ettehad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class LiveSupportActivity extends AppCompatActivity {

    private DatabaseReference chatRef;
    private List<SimplifiedMessage> chatList;
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private EditText edtMessage;
    private ImageButton btnSend;

    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView lottieWhatsApp;
    private LottieAnimationView lottieCall;

    private TextView tvTypingIndicator;
    private DatabaseReference typingStatusRef;
    /**
     * Kept as fields so onDestroy can pass the same listener objects back to removeEventListener.
     */
    private ChildEventListener newMessagesListener;
    private ValueEventListener typingStatusListener;

    private String currentUserId;

    /**
     * Caps the one-time history load: with 80 stored messages, only the last 50 in the query's
     * default key order are fetched.
     */
    private final int INITIAL_MESSAGE_LIMIT = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_support);

        recyclerView = findViewById(R.id.recyclerView);
        edtMessage = findViewById(R.id.edtMessage);
        btnSend = findViewById(R.id.btnSend);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        lottieWhatsApp = findViewById(R.id.lottieWhatsApp);
        lottieCall = findViewById(R.id.lottieCall);
        tvTypingIndicator = findViewById(R.id.tvTypingIndicator);

        // getCurrentUser() is dereferenced directly, so the activity must only be opened while a
        // user is signed in.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        chatRef = FirebaseDatabase.getInstance()
                .getReference("LiveSupport")
                .child(currentUserId);

        // Typing status updates live in a separate node
        typingStatusRef = FirebaseDatabase.getInstance()
                .getReference("LiveSupportTypingStatus")
                .child(currentUserId)
                .child("isTyping");


        // The animation stays up as the loading state until loadMessagesInitially finishes, on
        // success or on cancel.
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tvTypingIndicator.setVisibility(View.GONE);

        chatList = new ArrayList<>();
        // The adapter holds the same list instance that the listeners mutate, which is why each
        // mutation is paired with a notify call.
        adapter = new ChatAdapter(this, chatList, currentUserId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        btnSend.setOnClickListener(v -> sendMessage());

        lottieCall.setOnClickListener(v -> initiateCall());
        lottieWhatsApp.setOnClickListener(v -> openWhatsApp());

        // History is read once and new messages are streamed by a separate query, rather than by
        // one listener on the whole node.
        loadMessagesInitially();
        listenForNewMessages();
        listenForTypingStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listener fields are set in onCreate, so this relies on onCreate having completed.
        chatRef.removeEventListener(newMessagesListener);
        typingStatusRef.removeEventListener(typingStatusListener);
    }

    private void sendMessage() {
        String message = edtMessage.getText().toString().trim();
        // Whitespace-only input is dropped because of the trim above.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        btnSend.setEnabled(false); // Disable to prevent double sending

        // push() yields a new unique key locally, so the message gets its id before any network
        // round trip.
        String msgId = chatRef.push().getKey();
        SimplifiedMessage simplifiedMessage = new SimplifiedMessage(
                message,
                System.currentTimeMillis(),
                "Sent",
                false
        );

        // The input is cleared before the write completes, so a failed send loses the typed text
        // and only shows a toast.
        edtMessage.setText(""); // Clear input immediately

        // Use addOnCompleteListener to re-enable button after sending
        chatRef.child(msgId).setValue(simplifiedMessage)
                .addOnCompleteListener(task -> {
                    // The button is re-enabled on both success and failure.
                    btnSend.setEnabled(true); // Re-enable after send attempt
                    if (!task.isSuccessful()) {
                        Toast.makeText(LiveSupportActivity.this, "Failed to send message.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadMessagesInitially() {
        chatRef.limitToLast(INITIAL_MESSAGE_LIMIT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first means a repeated delivery would replace the list rather than
                // append to it.
                chatList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    SimplifiedMessage msg = ds.getValue(SimplifiedMessage.class);
                    if (msg != null) {
                        chatList.add(msg);
                        // Admin messages still marked "Sent" are flipped to "Seen" in the database
                        // as they are read, one write per message.
                        if (msg.isFromAdmin() && msg.getSeen().equals("Sent")) {
                            String messageKey = ds.getKey();
                            chatRef.child(messageKey).child("seen").setValue("Seen");
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                if (chatList.size() > 0) {
                    // Posting the scroll defers it until the RecyclerView has handled the data
                    // change.
                    recyclerView.post(() -> recyclerView.smoothScrollToPosition(chatList.size() - 1));
                }
                lottieAnimationView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(LiveSupportActivity.this, "Failed to load messages: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                lottieAnimationView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void listenForNewMessages() {
        // Only messages with timestamp at or after this moment are streamed. If the screen opens
        // at t=1000, a message stamped 1500 arrives here, while one stamped 900 comes only from
        // the initial load. Messages sent from this screen use System.currentTimeMillis() at send
        // time, so they appear through this listener.
        long lastLoadedTimestamp = System.currentTimeMillis();
        newMessagesListener = chatRef.orderByChild("timestamp").startAt(lastLoadedTimestamp).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                SimplifiedMessage msg = snapshot.getValue(SimplifiedMessage.class);
                if (msg != null) {
                    chatList.add(msg);
                    adapter.notifyItemInserted(chatList.size() - 1);
                    recyclerView.post(() -> recyclerView.smoothScrollToPosition(chatList.size() - 1)); // Smooth scroll
                    // Writing "Seen" here changes a child already in this query, so it comes back
                    // through onChildChanged.
                    if (msg.isFromAdmin() && msg.getSeen().equals("Sent")) {
                        String messageKey = snapshot.getKey();
                        chatRef.child(messageKey).child("seen").setValue("Seen");
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                SimplifiedMessage updatedMsg = snapshot.getValue(SimplifiedMessage.class);
                if (updatedMsg != null) {
                    for (int i = 0; i < chatList.size(); i++) {
                        // Entries are matched by timestamp, not by database key, so the first list
                        // item with an equal timestamp is the one replaced.
                        if (chatList.get(i).getTimestamp() == updatedMsg.getTimestamp()) {
                            chatList.set(i, updatedMsg);
                            adapter.notifyItemChanged(i);
                            // If a message changes (e.g., seen status updates), *do not* auto-scroll here
                            break;
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                SimplifiedMessage removedMsg = snapshot.getValue(SimplifiedMessage.class);
                if (removedMsg != null) {
                    for (int i = 0; i < chatList.size(); i++) {
                        // Removal uses the same timestamp match and stops at the first hit, so at
                        // most one item leaves the list per callback.
                        if (chatList.get(i).getTimestamp() == removedMsg.getTimestamp()) {
                            chatList.remove(i);
                            adapter.notifyItemRemoved(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void listenForTypingStatus() {
        typingStatusListener = typingStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The indicator shows only when the flag exists and is boolean true. A missing
                // node, false, or null all hide it.
                if (snapshot.exists() && Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) {
                    tvTypingIndicator.setVisibility(View.VISIBLE);
                    // Scrolls to the last message so the indicator is not shown above an
                    // off-screen conversation end.
                    if (chatList.size() > 0) recyclerView.post(() -> recyclerView.smoothScrollToPosition(chatList.size() - 1));
                } else {
                    tvTypingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(LiveSupportActivity.this, "Typing status error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initiateCall() {
        String phoneNumber = "01700000000";
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "ফোন কল করা সম্ভব হচ্ছে না।", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWhatsApp() {
        String phoneNumber = "+8801700000001";
        String message = "আসসালামু আলাইকুম, আমি নমুনার লাইভ সাপোর্ট চাই!";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The whatsapp: scheme only resolves if an app handles it. Otherwise startActivity
            // throws ActivityNotFoundException, which leads to the web fallback below.
            intent.setData(Uri.parse("whatsapp://send?phone=" + phoneNumber + "&text=" + message));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + message));
                // resolveActivity checks for a handler before starting, so the no-handler case
                // gets its own toast instead of an exception.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "আপনার ডিভাইসে হোয়াটসঅ্যাপ বা কোনো ব্রাউজার নেই।", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e2) {
                Toast.makeText(this, "হোয়াটসঅ্যাপ খোলার সময় একটি সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "হোয়াটসঅ্যাপ খোলার সময় একটি সমস্যা হয়েছে।", Toast.LENGTH_SHORT).show();
        }
    }
}
