/*
 * Shows an update-required message that names the version read once from apkUptade/V in the
 * database. The text is filled only when that single read returns. A cancelled read does nothing,
 * leaving the text view as the layout set it.
 */
package com.pelvania.ettehad;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class EttehadUserApkActivity extends AppCompatActivity {

    private TextView tvUpdateMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ettehad_user_apk);

        tvUpdateMessage = findViewById(R.id.tv_update_message);

        FirebaseDatabase.getInstance().getReference("apkUptade").child("V")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node gives null, and string concatenation then shows the word
                        // null inside the brackets.
                        String requiredVersion = snapshot.getValue(String.class);
                        tvUpdateMessage.setText("আপনার অ্যাপের এই ভার্সনটি পুরোনো হয়ে গেছে। অ্যাপটি চালিয়ে যেতে নতুন ভার্সন ("
                                + requiredVersion + ") ইনস্টল করুন।");
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }
}
