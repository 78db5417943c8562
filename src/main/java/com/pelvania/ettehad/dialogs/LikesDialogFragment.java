/*
 * Lists, in a dialog, the IDs of users who liked one post, read once from the Realtime Database.
 * newInstance puts the post ID in the arguments, and onCreate reads it back. onCreateView builds
 * the list view, hands a shared ID list to the adapter and starts the read. The read refills that
 * same list object in place and then notifies the adapter, so the list must stay the instance the
 * adapter was given.
 */
package com.pelvania.ettehad.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvania.ettehad.R;
import com.pelvania.ettehad.adapters.LikesAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class LikesDialogFragment extends DialogFragment {

    private static final String ARG_POST_ID = "postId";
    private String postId;
    private RecyclerView rvLikesList;
    private LikesAdapter likesAdapter;
    private List<String> likedUserIds;
    private DatabaseReference likesRef;

    /**
     * Passing the ID through arguments rather than a constructor lets the fragment get it back
     * when the system re-creates it.
     */
    public static LikesDialogFragment newInstance(String postId) {
        LikesDialogFragment fragment = new LikesDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_POST_ID, postId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postId = getArguments().getString(ARG_POST_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_likes_list, container, false);

        rvLikesList = view.findViewById(R.id.rv_likes_list);
        rvLikesList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter holds this list by reference; fetchLikedUsers changes its contents and never
        // replaces it.
        likedUserIds = new ArrayList<>();
        likesAdapter = new LikesAdapter(getContext(), likedUserIds);
        rvLikesList.setAdapter(likesAdapter);

        // For post ID "p1" this points at EttehadSocialMedia/posts/p1/likes.
        likesRef = FirebaseDatabase.getInstance().getReference()
                .child("EttehadSocialMedia").child("posts").child(postId).child("likes");

        fetchLikedUsers();

        return view;
    }

    private void fetchLikedUsers() {
        // A single-value listener reads once and detaches, so likes added while the dialog is open
        // do not appear.
        likesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first keeps a repeated read from duplicating IDs.
                likedUserIds.clear();
                if (snapshot.exists()) {
                    for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                        // Only the child keys are kept; for likes {u1: true, u2: true} the list
                        // becomes [u1, u2] and the values are ignored.
                        likedUserIds.add(userSnapshot.getKey());
                    }
                }
                likesAdapter.notifyDataSetChanged();
                // An empty list covers both a missing likes node and a node with no children. A
                // dialog closed before the read has no context for the toast.
                if (likedUserIds.isEmpty() && getContext() != null) {
                    Toast.makeText(getContext(), "কোনো লাইক নেই।", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Shows a toast when the likes could not be read, if the dialog is still open.
                if (getContext() != null) Toast.makeText(getContext(), "লাইক লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
