/*
 * Keeps a live watch on the signed-in user's record under the user-management node and turns it
 * into LiveData for the profile screen. Each change to an existing record leads to one outcome: a
 * block-navigation flag, a prompt to fill required fields, or loading the linked member's profile
 * from the managers tree plus a balance summed from the members tree. Profile submission checks
 * the entered member id against the stored link and the username against other records, and writes
 * only if both pass. The one user listener is attached in the constructor and detached in
 * onCleared.
 */
package com.pelvania.ettehad;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class ProfileViewModel extends ViewModel {

    private static final String TAG = "ProfileViewModelDebug";
    private final FirebaseAuth mAuth;
    private final DatabaseReference usersDbRef;
    private final DatabaseReference membersDbRef;
    private final DatabaseReference managersDbRef;
    /**
     * Kept together with userListenerRef so the listener can be removed from the exact node it was
     * attached to.
     */
    private ValueEventListener userListener;
    private DatabaseReference userListenerRef;

    /**
     * These fields are changed only inside this class, and observers get read-only LiveData
     * through the getters. Every write uses setValue, which LiveData allows only on the main
     * thread, where Firebase Database callbacks run by default.
     */
    private final MutableLiveData<String> _username = new MutableLiveData<>();
    private final MutableLiveData<String> _memberId = new MutableLiveData<>();
    private final MutableLiveData<String> _profileImageUrl = new MutableLiveData<>();
    private final MutableLiveData<Double> _totalBalance = new MutableLiveData<>();
    private final MutableLiveData<String> _linkedMemberId = new MutableLiveData<>();
    private final MutableLiveData<String> _linkedManagerName = new MutableLiveData<>();
    /**
     * Starts false so observers can tell no balance has arrived yet. It becomes true after a
     * successful sum or when defaults are shown, and false again if the investments read is
     * cancelled.
     */
    private final MutableLiveData<Boolean> _isBalanceDataLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<String> _errorMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> _showRequiredFieldsDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> _navigateToBlockActivity = new MutableLiveData<>();

    /**
     * Listening starts only if a user is signed in when this instance is built. A user who signs
     * in later gets no updates from this instance.
     */
    public ProfileViewModel() {
        mAuth = FirebaseAuth.getInstance();
        usersDbRef = FirebaseDatabase.getInstance().getReference("EttehadUserManage");
        membersDbRef = FirebaseDatabase.getInstance().getReference("members");
        managersDbRef = FirebaseDatabase.getInstance().getReference("managers");

        if (mAuth.getCurrentUser() != null) {
            startListeningForUserChanges(mAuth.getCurrentUser().getUid());
        }
    }

    public LiveData<String> getUsername() { return _username; }
    public LiveData<String> getMemberId() { return _memberId; }
    public LiveData<String> getProfileImageUrl() { return _profileImageUrl; }
    public LiveData<Double> getTotalBalance() { return _totalBalance; }
    public LiveData<String> getLinkedMemberId() { return _linkedMemberId; }
    public LiveData<String> getLinkedManagerName() { return _linkedManagerName; }
    public LiveData<Boolean> isBalanceDataLoaded() { return _isBalanceDataLoaded; }
    public LiveData<String> getErrorMessage() { return _errorMessage; }
    public LiveData<Boolean> getShowRequiredFieldsDialog() { return _showRequiredFieldsDialog; }
    public LiveData<Boolean> getNavigateToBlockActivity() { return _navigateToBlockActivity; }

    /**
     * Detaches any earlier listener before attaching a new one, so at most one user listener is
     * active per instance.
     */
    private void startListeningForUserChanges(String uid) {
        if (userListener != null) {
            userListenerRef.removeEventListener(userListener);
        }

        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: User data listener triggered.");
                // A missing record under this uid is reported as an error, not treated as an
                // incomplete profile.
                if (dataSnapshot.exists()) {
                    String username = dataSnapshot.child("username").getValue(String.class);
                    String ettehadMemberId = dataSnapshot.child("ettehadMemberId").getValue(String.class);
                    String ettehadMemberBirthday = dataSnapshot.child("ettehadMemberBirthday").getValue(String.class);
                    String activeStatus = dataSnapshot.child("managementBlock").child("ActiveStatus").getValue(String.class);
                    String linkedMemberId = dataSnapshot.child("linkedMemberId").getValue(String.class);
                    String linkedManagerName = dataSnapshot.child("linkedManagerName").getValue(String.class);

                    Log.d(TAG, "Username from DB: " + username);
                    Log.d(TAG, "MemberId from DB: " + ettehadMemberId);
                    Log.d(TAG, "Birthday from DB: " + ettehadMemberBirthday);

                    // With the literal on the left, a missing ActiveStatus (null) counts as not
                    // blocked. Case is ignored, so "BLOCKED" also navigates. A blocked user skips
                    // the field check and no member data loads.
                    if ("blocked".equalsIgnoreCase(activeStatus)) {
                        _navigateToBlockActivity.setValue(true);
                        Log.d(TAG, "User is blocked, navigating to BlockUserActivity.");
                    } else {
                        // One null or empty field is enough to show the dialog. For example,
                        // username "a", member id "12" and birthday "" shows it. The linked ids
                        // are not published on this branch, so reloadBalanceData then reports
                        // nothing linked.
                        if ((username == null || username.isEmpty()) || (ettehadMemberId == null || ettehadMemberId.isEmpty()) || (ettehadMemberBirthday == null || ettehadMemberBirthday.isEmpty())) {
                            _showRequiredFieldsDialog.setValue(true);
                            Log.d(TAG, "One or more required fields are empty. Setting showRequiredFieldsDialog to true.");
                        } else {
                            // The listener is persistent, so every later change to the user record
                            // re-runs this branch and reloads member and balance data. That
                            // includes the write made by validateAndSubmitProfileData.
                            _linkedMemberId.setValue(linkedMemberId);
                            _linkedManagerName.setValue(linkedManagerName);
                            _showRequiredFieldsDialog.setValue(false);
                            Log.d(TAG, "Required fields are complete. Loading member data.");
                            loadMemberData(linkedManagerName, linkedMemberId);
                        }
                    }
                } else {
                    _errorMessage.setValue("আপনার ইউজার ডেটা পাওয়া যায়নি।");
                    Log.d(TAG, "User data snapshot does not exist.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                _errorMessage.setValue("ইউজার ডেটা লোড করতে সমস্যা হয়েছে: " + databaseError.getMessage());
                Log.e(TAG, "Database error: " + databaseError.getMessage());
            }
        };
        // addValueEventListener fires once with the current data and then on each change until it
        // is removed.
        userListenerRef = usersDbRef.child(uid);
        userListenerRef.addValueEventListener(userListener);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removal uses the node the listener was attached to, so a sign-out or a switch of account
        // since then does not keep it attached.
        if (userListenerRef != null && userListener != null) {
            userListenerRef.removeEventListener(userListener);
            Log.d(TAG, "ViewModel cleared, listener removed.");
        }
    }

    /**
     * The checks run in order through nested one-shot reads: empty fields, then the stored
     * linkedMemberId, then username ownership, and only then the write. Each failure posts a
     * message and ends the chain. The arguments must be non-null because isEmpty is called on them
     * directly.
     */
    public void validateAndSubmitProfileData(String username, String ettehadMemberId, String ettehadMemberBirthday) {
        if (username.isEmpty() || ettehadMemberId.isEmpty() || ettehadMemberBirthday.isEmpty()) {
            _errorMessage.setValue("অনুগ্রহ করে সবগুলি ঘর পূরণ করুন।");
            return;
        }

        usersDbRef.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String linkedMemberId = snapshot.child("linkedMemberId").getValue(String.class);
                // The match is exact and case-sensitive, and a record with no linkedMemberId
                // always fails here.
                if (linkedMemberId == null || !ettehadMemberId.equals(linkedMemberId)) {
                    _errorMessage.setValue("আপনার দেওয়া সদস্য আইডি আপনার লিঙ্ক করা আইডির সাথে মিলছে না। সঠিক আইডি দিন।");
                    return;
                }

                // The username must be unused or already belong to the current user
                usersDbRef.orderByChild("username").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot usernameSnapshot) {
                        boolean isOwnedByCurrentUser = false;
                        // An empty result skips this block and goes straight to the write. A match
                        // keyed by the current uid also passes, so resubmitting one's own username
                        // is allowed.
                        if (usernameSnapshot.exists()) {
                            for (DataSnapshot data : usernameSnapshot.getChildren()) {
                                if (data.getKey().equals(mAuth.getCurrentUser().getUid())) {
                                    isOwnedByCurrentUser = true;
                                    break;
                                }
                            }
                            if (!isOwnedByCurrentUser) {
                                _errorMessage.setValue("এই ব্যবহারকারীর নাম আগে থেকেই নেওয়া হয়েছে। দয়া করে একটি ইউনিক নাম দিন।");
                                return;
                            }
                        }

                        // updateChildren replaces only these three keys. Other children such as
                        // linkedMemberId and managementBlock stay as they are.
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("username", username);
                        updates.put("ettehadMemberId", ettehadMemberId);
                        updates.put("ettehadMemberBirthday", ettehadMemberBirthday);

                        usersDbRef.child(mAuth.getCurrentUser().getUid()).updateChildren(updates)
                                .addOnSuccessListener(aVoid -> {
                                    // The success text goes out through the same LiveData as
                                    // errors. Setting false dismisses the dialog.
                                    _errorMessage.setValue("প্রোফাইল সফলভাবে আপডেট করা হয়েছে।");
                                    _showRequiredFieldsDialog.setValue(false);
                                })
                                .addOnFailureListener(e -> _errorMessage.setValue("প্রোফাইল আপডেট করতে ব্যর্থ: " + e.getMessage()));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        _errorMessage.setValue("ডেটা যাচাই করতে সমস্যা হয়েছে: " + error.getMessage());
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                _errorMessage.setValue("লিঙ্ক করা আইডি লোড করতে সমস্যা হয়েছে: " + error.getMessage());
            }
        });
    }

    /**
     * Parameters are manager name first, then member id. The profile read and the balance read
     * start together and may finish in either order. If either id is null, no reads are made; the
     * defaults and an error are shown instead.
     */
    private void loadMemberData(String managerName, String ettehadMemberId) {
        if (managerName != null && ettehadMemberId != null) {
            managersDbRef.child(managerName).child("members").child(ettehadMemberId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        _username.setValue(dataSnapshot.child("name").getValue(String.class));
                        _memberId.setValue(dataSnapshot.child("memberId").getValue(String.class));
                        _profileImageUrl.setValue(dataSnapshot.child("imageUrl").getValue(String.class));
                    } else {
                        _username.setValue("নাম পাওয়া যায়নি");
                        _memberId.setValue("N/A");
                        _profileImageUrl.setValue(null);
                        _errorMessage.setValue("ম্যানেজার নোডে সদস্য ডেটা পাওয়া যায়নি।");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    _errorMessage.setValue("ম্যানেজার ডেটা লোড করতে সমস্যা হয়েছে: " + error.getMessage());
                }
            });

            // Sum all investment amounts, which may be stored as numbers or numeric strings
            membersDbRef.child(ettehadMemberId).child("investments").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // For example, amounts 500 (number), "250.5" and "abc" give 750.5. Unparsable
                    // strings and children without an amount add nothing. An empty or absent
                    // investments node gives 0.0.
                    double total = 0.0;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (snapshot.hasChild("amount")) {
                            Object rawVal = snapshot.child("amount").getValue();
                            if (rawVal instanceof Number) {
                                total += ((Number) rawVal).doubleValue();
                            } else if (rawVal instanceof String) {
                                try {
                                    total += Double.parseDouble((String) rawVal);
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                    }
                    // The total is set before the loaded flag, so an observer reacting to the flag
                    // already sees the new total.
                    _totalBalance.setValue(total);
                    _isBalanceDataLoaded.setValue(true);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    _errorMessage.setValue("বিনিয়োগের ডেটা লোড করতে সমস্যা হয়েছে: " + error.getMessage());
                    // The balance keeps its previous value while the flag is false.
                    _isBalanceDataLoaded.setValue(false);
                }
            });
        } else {
            displayDefaultData();
            _errorMessage.setValue("আপনার প্রোফাইল ডেটা লিঙ্ক করা হয়নি।");
        }
    }
    /**
     * Uses the ids stored by the last complete user snapshot, with no fresh read of the user
     * record. Both reads in loadMemberData run again, not only the balance.
     */
    public void reloadBalanceData() {
        String linkedMemberId = _linkedMemberId.getValue();
        String linkedManagerName = _linkedManagerName.getValue();

        if (linkedMemberId != null && linkedManagerName != null) {
            loadMemberData(linkedManagerName, linkedMemberId);
        } else {
            _errorMessage.setValue("ব্যালেন্স লোড করার জন্য ডেটা লিঙ্ক করা হয়নি।");
        }
    }
    /**
     * The loaded flag is set true so the screen shows these defaults and a zero balance rather
     * than waiting for a balance.
     */
    private void displayDefaultData() {
        _username.setValue("ব্যবহারকারীর নাম");
        _memberId.setValue("N/A");
        _profileImageUrl.setValue(null);
        _totalBalance.setValue(0.0);
        _isBalanceDataLoaded.setValue(true);
    }
}
