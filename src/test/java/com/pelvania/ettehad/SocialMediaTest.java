/*
 * Drives the social feed screen against the test database. Members are seeded as sign-ups linked
 * to a manager's member record, and posts are pushed under EttehadSocialMedia/posts before the
 * activity starts. Helpers lay out a RecyclerView so its rows exist, pick an item from a row's
 * options popup, and find the current user's post by key. The tests cover ordering, likes,
 * comments, edit and delete, and refusal of blank input and of other people's posts. They also
 * cover rows rebound to another post while lookups are pending, and the release of every listener
 * the screen attached.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelvania.ettehad.adapters.CommentAdapter;
import com.pelvania.ettehad.adapters.LikesAdapter;
import com.pelvania.ettehad.dialogs.LikesDialogFragment;
import com.pelvania.ettehad.models.Comment;
import com.pelvania.ettehad.models.SocialPost;
import com.pelvania.ettehad.models.SocialPostAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Map;

public class SocialMediaTest extends AppTestBase {

    /**
     * Both are set by feed(). Posts made through the screen carry me as their userId, and myPost
     * relies on that.
     */
    private String me, other;

    /**
     * Signs up an account with true as the third argument and links it through
     * EttehadUserManage/<uid> to member memberId under manager m1. The member record holds the
     * name, so rows by this uid show that name and id, for example "Karim" and "আইডি: 7". Returns
     * the new uid.
     */
    private static String member(String email, String memberId, String name) {
        String uid = signUp(email, "123456", true);
        put("EttehadUserManage/" + uid, Map.of("linkedManagerName", "m1", "linkedMemberId", memberId));
        put("managers/m1/members/" + memberId, Map.of("name", name, "memberId", memberId));
        return uid;
    }

    /**
     * Rahim's two posts are written before Karim signs up, and Karim is created last; the tests
     * expect what the screen posts to be his. The timestamps 1000 and 2000 let the first test
     * expect "second" above "first".
     */
    private SocialMediaActivity feed() {
        other = member("b@example.com", "8", "Rahim");
        ref("EttehadSocialMedia/posts").push().setValue(Map.of("userId", other, "postText", "first", "timestamp", 1000L));
        ref("EttehadSocialMedia/posts").push().setValue(Map.of("userId", other, "postText", "second", "timestamp", 2000L));
        me = member("a@example.com", "7", "Karim");
        return start(SocialMediaActivity.class);
    }

    /**
     * Under Robolectric a RecyclerView has no rows until it is measured and laid out. This forces
     * an exact 1080x4000 pass, drains pending work and returns the item view at adapter position
     * i. A position outside the laid-out area has no holder, so the final call would throw
     * NullPointerException.
     */
    private static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        idle();
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    /**
     * The popup is not clicked through. Its item listener is called directly with the chosen item,
     * and after idling the dialog that item opened is the latest AlertDialog. If the options icon
     * shows a toast instead of a menu, menu is null and this throws.
     */
    private static AlertDialog menuDialog(View row, int item) {
        click(row, R.id.iv_post_options);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the key of the first post whose userId equals me, or null if there is none. Callers
     * have at most one post by me at that point.
     */
    private String myPost() {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) read("EttehadSocialMedia/posts")).entrySet()) {
            if (me.equals(((Map<?, ?>) e.getValue()).get("userId"))) return (String) e.getKey();
        }
        return null;
    }

    @Test
    public void postsNewestFirstThenCreateLikeCommentEditDelete() {
        // Rows are newest first by timestamp: 2000 ("second") sits at position 0 and 1000
        // ("first") at position 1.
        SocialMediaActivity a = feed();
        RecyclerView rv = a.findViewById(R.id.rv_social_posts);
        assertEquals("second", text(row(rv, 0), R.id.tv_post_text));
        assertEquals("first", text(row(rv, 1), R.id.tv_post_text));
        assertEquals("Rahim", text(row(rv, 0), R.id.tv_user_name));

        ((EditText) a.findViewById(R.id.et_post_text)).setText("  hello  ");
        // The surrounding spaces in the typed text check that it is trimmed before saving.
        click(a, R.id.btn_post);
        assertEquals("পোস্ট সফল হয়েছে!", toast());
        String post = myPost();
        assertEquals("hello", read("EttehadSocialMedia/posts/" + post + "/postText"));
        // The timestamp must be stored as a Long, not as a string or a placeholder map.
        assertTrue(read("EttehadSocialMedia/posts/" + post + "/timestamp") instanceof Long);
        // The new post is the newest, so it takes position 0. The listener count is read once the
        // row is bound and serves as a baseline.
        View mine = row(rv, 0);
        int attached = FirebaseDatabase.listenerCount();
        assertEquals("hello", text(mine, R.id.tv_post_text));
        assertEquals("Karim", text(mine, R.id.tv_user_name));
        assertEquals("আইডি: 7", text(mine, R.id.tv_user_id));

        // The first like writes likes/<me> = true, and the row's count shows 1 without a reload.
        click(mine, R.id.iv_like);
        assertEquals(true, read("EttehadSocialMedia/posts/" + post + "/likes/" + me));
        assertEquals("1", text(mine, R.id.tv_like_count));
        // Opens the dialog tagged LikesDialog; its list must resolve the liker's uid to the member
        // name.
        click(mine, R.id.iv_view_likes);
        DialogFragment likes = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LikesDialog");
        RecyclerView likers = likes.getView().findViewById(R.id.rv_likes_list);
        assertEquals("Karim", text(row(likers, 0), R.id.tv_like_user_name));
        likes.dismiss();
        idle();
        // Unliking removes the only entry, so the whole likes node reads as null and the count
        // drops to 0. An equal listener count proves that liking, unliking and the dialog left
        // nothing attached.
        click(mine, R.id.iv_like);
        assertNull(read("EttehadSocialMedia/posts/" + post + "/likes"));
        assertEquals("0", text(mine, R.id.tv_like_count));
        assertEquals(attached, FirebaseDatabase.listenerCount());

        // The first click opens the comment section and may attach listeners, so the baseline is
        // taken after it. Two more toggles (close, then open again) must add none and leave the
        // section open.
        click(mine, R.id.comment_layout);
        attached = FirebaseDatabase.listenerCount();
        click(mine, R.id.comment_layout);
        click(mine, R.id.comment_layout);
        assertEquals(attached, FirebaseDatabase.listenerCount());
        type(mine, R.id.et_comment_box, "nice");
        click(mine, R.id.iv_send_comment);
        assertEquals("কমেন্ট সফল হয়েছে!", toast());
        Map<?, ?> comments = (Map<?, ?>) read("EttehadSocialMedia/posts/" + post + "/comments");
        Map<?, ?> comment = (Map<?, ?>) comments.values().iterator().next();
        assertEquals(me, comment.get("userId"));
        assertEquals("nice", comment.get("commentText"));
        // The count and the comment list both update from the write, and the comment row resolves
        // the author's name.
        assertEquals("1", text(mine, R.id.tv_comment_count));
        View commentRow = row(mine.findViewById(R.id.rv_comments), 0);
        assertEquals("nice", text(commentRow, R.id.tv_comment_text));
        assertEquals("Karim", text(commentRow, R.id.tv_comment_user_name));

        // Edit opens a dialog prefilled from the post. The positive button saves the new text, and
        // the row rebinds to show it.
        AlertDialog edit = menuDialog(mine, R.id.action_edit);
        ((EditText) edit.findViewById(R.id.et_edit_post_text)).setText("edited");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("edited", read("EttehadSocialMedia/posts/" + post + "/postText"));
        assertEquals("edited", text(row(rv, 0), R.id.tv_post_text));

        // Deleting removes the whole post node, so the two seeded posts remain and "second"
        // returns to the top. At the end no listener attached by SocialMediaActivity may remain.
        menuDialog(row(rv, 0), R.id.action_delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("EttehadSocialMedia/posts/" + post));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("second", text(row(rv, 0), R.id.tv_post_text));
        assertEquals(0, listenersLeft(SocialMediaActivity.class));
    }

    /**
     * comment_layout toggles the section, so it is clicked only when the list is not visible; the
     * comment is then typed and sent.
     */
    private static void comment(View row, String text) {
        if (row.findViewById(R.id.rv_comments).getVisibility() != View.VISIBLE) click(row, R.id.comment_layout);
        type(row, R.id.et_comment_box, text);
        click(row, R.id.iv_send_comment);
    }

    @Test
    public void reusedRowsShowOnlyTheirOwnPostsLikesAndComments() {
        SocialMediaActivity a = feed();
        RecyclerView rv = a.findViewById(R.id.rv_social_posts);
        // A third post by me at timestamp 3000 goes to the top, giving the order third, second,
        // first.
        ref("EttehadSocialMedia/posts").push().setValue(Map.of("userId", me, "postText", "third", "timestamp", 3000L));
        idle();
        // Each like and comment rebinds its row, so rows reuse holders that showed other posts.
        for (int i : new int[] {0, 1, 2, 1}) click(row(rv, i), R.id.iv_like);
        comment(row(rv, 0), "on third");
        comment(row(rv, 1), "on second");
        comment(row(rv, 0), "again on third");
        comment(row(rv, 2), "on first");
        // Each row's comment list must be closed before it is opened here, even though all three
        // were opened above. Opening one row must not open the next.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, row(rv, i).findViewById(R.id.rv_comments).getVisibility());
            click(row(rv, i), R.id.comment_layout);
        }
        // One more comment goes through row 0 after every section has been opened. Third should
        // end with three comments, second with one and first with one.
        comment(row(rv, 0), "late on third");

        // Each row's post is found by its shown text. Its counts, like icon and comment list are
        // then checked against the stored data, so a holder that once showed another post must not
        // keep that post's likes or comments.
        Map<?, ?> posts = (Map<?, ?>) read("EttehadSocialMedia/posts");
        for (int i = 0; i < 3; i++) {
            View row = row(rv, i);
            Map<?, ?> post = null;
            for (Object p : posts.values()) if (((Map<?, ?>) p).get("postText").equals(text(row, R.id.tv_post_text))) post = (Map<?, ?>) p;
            Map<?, ?> likes = (Map<?, ?>) post.get("likes");
            Map<?, ?> comments = (Map<?, ?>) post.get("comments");
            assertEquals(String.valueOf(likes == null ? 0 : likes.size()), text(row, R.id.tv_like_count));
            int icon = likes != null && likes.containsKey(me) ? R.drawable.ic_liked : R.drawable.ic_like;
            // The icon is compared by the drawable resource it was created from: ic_liked when
            // likes holds me, ic_like otherwise.
            assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId());
            assertEquals(String.valueOf(comments == null ? 0 : comments.size()), text(row, R.id.tv_comment_count));
            if (row.findViewById(R.id.rv_comments).getVisibility() != View.VISIBLE) click(row, R.id.comment_layout);
            RecyclerView list = row.findViewById(R.id.rv_comments);
            assertEquals(comments == null ? 0 : comments.size(), list.getAdapter().getItemCount());
            for (int c = 0; c < list.getAdapter().getItemCount(); c++) {
                String shown = text(row(list, c), R.id.tv_comment_text);
                // Every shown comment text must be one of this post's stored comments, and the
                // item count must match the stored count.
                assertTrue(shown, comments.values().stream().anyMatch(m -> shown.equals(((Map<?, ?>) m).get("commentText"))));
            }
        }
    }

    @Test
    public void refusesEmptyPostEmptyCommentEmptyEditAndOthersPost() {
        SocialMediaActivity a = feed();
        RecyclerView rv = a.findViewById(R.id.rv_social_posts);
        ((EditText) a.findViewById(R.id.et_post_text)).setText("   ");
        click(a, R.id.btn_post);
        assertEquals("কিছু একটা লিখে পোস্ট করুন।", toast());
        assertEquals(2, ((Map<?, ?>) read("EttehadSocialMedia/posts")).size());

        // Row 0 is Rahim's "second" post. A blank comment is refused, and the options icon on a
        // post not by me shows a toast and never opens a popup.
        View others = row(rv, 0);
        click(others, R.id.comment_layout);
        type(others, R.id.et_comment_box, "  ");
        click(others, R.id.iv_send_comment);
        assertEquals("কমেন্ট খালি রাখা যাবে না।", toast());
        click(others, R.id.iv_post_options);
        assertEquals("এই পোস্টটি সম্পাদনা বা ডিলিট করার অনুমতি আপনার নেই।", toast());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        // Neither seeded post may have gained a comments node.
        for (Object post : ((Map<?, ?>) read("EttehadSocialMedia/posts")).values()) {
            assertNull(((Map<?, ?>) post).get("comments"));
        }

        ((EditText) a.findViewById(R.id.et_post_text)).setText("mine");
        // "mine" is the newest post, so it is row 0. Editing it to a single space is refused with
        // a toast, and the stored text stays "mine".
        click(a, R.id.btn_post);
        AlertDialog edit = menuDialog(row(rv, 0), R.id.action_edit);
        ((EditText) edit.findViewById(R.id.et_edit_post_text)).setText(" ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("পোস্ট খালি রাখা যাবে না।", toast());
        assertEquals("mine", read("EttehadSocialMedia/posts/" + myPost() + "/postText"));
    }

    /**
     * Id and author are both uid, so two posts built from different uids also get different ids.
     */
    private static SocialPost post(String uid, String text) {
        SocialPost post = new SocialPost();
        post.setPostId(uid);
        post.setUserId(uid);
        post.setPostText(text);
        return post;
    }

    /**
     * Only the author is set, which is all the name lookup reads.
     */
    private static Comment comment(String uid) {
        Comment comment = new Comment();
        comment.setUserId(uid);
        return comment;
    }

    /** A row bound to the first item and, before its lookups finish, bound again to the second. */
    private static <H extends RecyclerView.ViewHolder> H rebound(RecyclerView.Adapter<H> adapter, RecyclerView parent) {
        // Both binds run before idle, so any lookup started for item 0 answers after the holder
        // already shows item 1. The returned holder must still show item 1's data.
        H holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        idle();
        return holder;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out in lines
    public void reusedRowsShowTheirOwnAuthorAndCutLongTextAndClosedLikesListIsQuiet() {
        // known is linked to a member. unlinked has signed up but has no EttehadUserManage link,
        // so its name cannot be resolved.
        String known = member("b@example.com", "8", "Rahim");
        String unlinked = signUp("c@example.com", "123456", true);
        // Two posts of 200 repeated words each, long enough to need cutting; both have timestamp
        // 1000.
        for (String w : new String[] {"one ", "two "}) ref("EttehadSocialMedia/posts").push().setValue(Map.of("userId", known, "postText", w.repeat(200), "timestamp", 1000L));
        SocialMediaActivity a = start(SocialMediaActivity.class);
        RecyclerView rv = a.findViewById(R.id.rv_social_posts);
        // The holder at position 0 is bound directly to item 1 and laid out again. Its post text
        // must still ellipsize at the end after this rebind.
        View first = row(rv, 0);
        ((SocialPostAdapter) rv.getAdapter()).onBindViewHolder((SocialPostAdapter.PostViewHolder) rv.getChildViewHolder(first), 1);
        row(rv, 0);
        assertEquals(TextUtils.TruncateAt.END, ((TextView) first.findViewById(R.id.tv_post_text)).getEllipsize());

        // The expected label for a uid without a member. Each rebound holder moves from known
        // (item 0) to unlinked (item 1), so a late answer naming Rahim must not overwrite it.
        String unknown = "অজানা ইউজার";
        // The adapters are built outside the screen's own list; rv serves only as the parent for
        // inflating rows.
        SocialPostAdapter posts = new SocialPostAdapter(a, List.of(post(known, "a"), post(unlinked, "b")), a.getSupportFragmentManager());
        assertEquals(unknown, text(rebound(posts, rv).itemView, R.id.tv_user_name));
        assertEquals(unknown, text(rebound(new LikesAdapter(a, List.of(known, unlinked)), rv).itemView, R.id.tv_like_user_name));
        assertEquals(unknown, text(rebound(new CommentAdapter(a, List.of(comment(known), comment(unlinked))), rv).itemView, R.id.tv_comment_user_name));

        // The dialog is shown and dismissed before its pending lookups are drained. No toast may
        // follow once it is closed.
        LikesDialogFragment likes = LikesDialogFragment.newInstance(known);
        likes.show(a.getSupportFragmentManager(), "LikesDialog");
        a.getSupportFragmentManager().executePendingTransactions();
        likes.dismiss();
        a.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertNull(toast());
    }
}
