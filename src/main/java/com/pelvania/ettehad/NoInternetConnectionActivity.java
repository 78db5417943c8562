/*
 * Keeps an offline screen up until a tap on retry finds the network back, then finishes to reveal
 * the screen beneath it. Each tap checks MyApp.isNetworkConnected() again.
 */
package com.pelvania.ettehad;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class NoInternetConnectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);

        Button btnRetry = findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(v -> {
            if (MyApp.isNetworkConnected()) {
                finish();
            } else {
                Toast.makeText(this, "ডিভাইসটি এখনও অফলাইনে আছে।", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
