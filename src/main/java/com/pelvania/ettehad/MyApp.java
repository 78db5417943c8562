package com.pelvania.ettehad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;

/**
 * App-wide tracker. It keeps the signed-in user's online status and total usage time in the
 * database, and opens the no-internet screen when the default network is lost.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppUsageTracker";
    /**
     * Held weakly so the application never keeps a finished activity alive.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Counts activities that are started but not yet stopped. A move from 0 to 1 means the app
     * came to the foreground, and back to 0 means it went to the background.
     */
    private int activityCount = 0;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private static boolean isNetworkConnected = false;
    private DatabaseReference userRef;
    /**
     * True from a background transition until its duration is added. A session started meanwhile
     * waits, so its login time does not replace the one the duration is read from.
     */
    private boolean sessionClosing;
    private ValueEventListener connectedListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MyApp onCreate: Application started.");
        registerActivityLifecycleCallbacks(this);
        setupFirebaseAuthStateListener();
        setupNetworkListener();
    }

    private void setupFirebaseAuthStateListener() {
        // Runs on sign-in and sign-out, and once with the current state when registered.
        FirebaseAuth.getInstance().addAuthStateListener(firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // A sign-in while a screen is open starts the session as coming to the foreground
                // does. A repeated sign-in of the same user (a password check) keeps it running.
                boolean startsSession = userRef == null && activityCount > 0;
                userRef = FirebaseDatabase.getInstance().getReference().child("EttehadUserManage").child(user.getUid());
                Log.d(TAG, "Firebase user authenticated. Initializing database references.");

                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The duration is only seeded when absent, so an existing total is never
                        // reset.
                        if (!snapshot.child("totalAppUsageTime").child("duration").exists()) {
                            userRef.child("totalAppUsageTime").child("duration").setValue(0L);
                            Log.d(TAG, "New user detected. Initialized usage duration to 0.");
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e(TAG, "Failed to check for user data: " + error.getMessage());
                    }
                });

                // These writes are held by the server and run if the connection drops without a
                // clean background transition. They set status and logout time but add no
                // duration. The server runs them once, so each reconnection holds them again and
                // shows a user on an open screen Online again.
                userRef.child("userOnlineOfflineStatus").onDisconnect().setValue("Offline");
                userRef.child("totalAppUsageTime").child("logoutTime").onDisconnect().setValue(ServerValue.TIMESTAMP);
                if (connectedListener == null) {
                    connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (userRef == null || !Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) return;
                            userRef.child("userOnlineOfflineStatus").onDisconnect().setValue("Offline");
                            userRef.child("totalAppUsageTime").child("logoutTime").onDisconnect().setValue(ServerValue.TIMESTAMP);
                            if (activityCount > 0) userRef.child("userOnlineOfflineStatus").setValue("Online");
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {}
                    });
                }
                if (startsSession) startSession();

            } else {
                // On sign-out, the previous user's reference is used once more to mark them
                // offline and, on an open screen, to add the session's duration. After it is
                // cleared, the lifecycle callbacks write nothing.
                if (userRef != null) {
                    userRef.child("userOnlineOfflineStatus").setValue("Offline");
                    userRef.child("totalAppUsageTime").child("logoutTime").setValue(ServerValue.TIMESTAMP);
                    if (activityCount > 0) calculateAndSetTotalDuration();
                    userRef = null;
                    sessionClosing = false;
                }
                Log.d(TAG, "Firebase user is null.");
            }
        });
    }

    private void setupNetworkListener() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        isNetworkConnected = connectivityManager.getActiveNetwork() != null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // The flag limits logging and redirection to real transitions between connected
                // and lost.
                if (!isNetworkConnected) {
                    isNetworkConnected = true;
                    Log.d(TAG, "Network is available.");
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                if (isNetworkConnected) {
                    isNetworkConnected = false;
                    Log.d(TAG, "Network lost. Navigating to NoInternetConnectionActivity.");
                    handleNetworkLost();
                }
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void handleNetworkLost() {
        if (currentActivity != null && currentActivity.get() != null) {
            Activity activity = currentActivity.get();
            // Avoids opening another copy of the no-internet screen over itself.
            if (!(activity instanceof NoInternetConnectionActivity)) {
                Intent intent = new Intent(activity, NoInternetConnectionActivity.class);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The most recently started activity is the one redirected on network loss.
        currentActivity = new WeakReference<>(activity);
        activityCount++;
        Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName() + ", Count: " + activityCount);

        if (activityCount == 1) {
            Log.d(TAG, "App is in foreground. Setting status to Online.");
            if (userRef != null && !sessionClosing) startSession();
        }
        // The flag starts from the default network at launch, so only an app started offline is
        // redirected before the first network callback.
        if (!isNetworkConnected) {
            handleNetworkLost();
        }
    }

    private void startSession() {
        userRef.child("userOnlineOfflineStatus").setValue("Online");
        userRef.child("totalAppUsageTime").child("loginTime").setValue(ServerValue.TIMESTAMP);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        activityCount--;
        Log.d(TAG, "onActivityStopped: " + activity.getClass().getSimpleName() + ", Count: " + activityCount);

        if (activityCount == 0) {
            Log.d(TAG, "App is in background. Setting status to Offline and calculating duration.");
            if (userRef != null) {
                userRef.child("userOnlineOfflineStatus").setValue("Offline");
                // The duration is computed once the logout time write completes, so the read that
                // follows sees it.
                sessionClosing = true;
                userRef.child("totalAppUsageTime").child("logoutTime").setValue(ServerValue.TIMESTAMP)
                        .addOnCompleteListener(task -> calculateAndSetTotalDuration());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}

    private void calculateAndSetTotalDuration() {
        if (userRef == null) return;
        DatabaseReference totalUsageRef = userRef.child("totalAppUsageTime");
        totalUsageRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Long loginTime = dataSnapshot.child("loginTime").getValue(Long.class);
                Long logoutTime = dataSnapshot.child("logoutTime").getValue(Long.class);
                long previousTotalDuration = 0;

                // The duration may be stored as a Long or a numeric String. Any other type, or an
                // unparsable string, counts as 0.
                Object durationValue = dataSnapshot.child("duration").getValue();
                if (durationValue != null) {
                    if (durationValue instanceof Long) {
                        previousTotalDuration = (Long) durationValue;
                    } else if (durationValue instanceof String) {
                        try {
                            previousTotalDuration = Long.parseLong((String) durationValue);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Failed to parse duration from string, it might be an invalid number: " + e.getMessage());
                        }
                    }
                }

                // Integer division to whole seconds. For example, login 1,000,000 and logout
                // 1,065,500 adds 65. If the logout time is not after the login time, or the login
                // time is the 0 that registration writes, nothing is added.
                if (loginTime != null && loginTime > 0 && logoutTime != null && logoutTime > loginTime) {
                    long sessionDurationInSeconds = (logoutTime - loginTime) / 1000;
                    long newTotalDuration = previousTotalDuration + sessionDurationInSeconds;
                    totalUsageRef.child("duration").setValue(newTotalDuration);
                    Log.d(TAG, "Total duration updated: " + newTotalDuration + " seconds.");
                } else {
                    Log.d(TAG, "Login or logout time missing, or logout time is not greater than login time. Not updating duration.");
                }
                // A session started while this one was closing begins now.
                if (sessionClosing && activityCount > 0) startSession();
                sessionClosing = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Failed to read data for duration calculation: " + databaseError.getMessage());
                if (sessionClosing && activityCount > 0) startSession();
                sessionClosing = false;
            }
        });
    }

    /**
     * Reflects the last network callback, or before the first one, the default network at launch.
     */
    public static boolean isNetworkConnected() {
        return isNetworkConnected;
    }
}
