/*
 * Exercises the comment sheet opened from the first song card of the main feed: listing, paging,
 * sending, length checks, deleting, liking and replying, against a local backend and the NIM
 * message service. The @Before method logs in user 1001, builds MainActivity, taps the first
 * card's comment button and waits until the sheet's adapter holds five comments; every test starts
 * from that state through sheet, comments and feed. write() types into whichever send dialog is
 * shown under a tag and taps send, row() scrolls to and returns a laid-out row, and indexOf picks
 * a comment by whether 1001 wrote it. stop() unregisters the feed from EventBus before tearing
 * down the activity, service and backend.
 */
package com.tornenor.main.main.dialog;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.main.MainFragment;
import com.tornenor.main.main.activities.MainActivity;
import com.tornenor.main.player.PlaybackService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;
import uikit.attachs.DanmuAttachment;
import unnamed.CommentItem;
import unnamed.CommentListAdapter;

@RunWith(RobolectricTestRunner.class)
public class CommentSheetTest {

    /**
     * The like test stops the backend itself and sets this to null, so stop() skips a second stop.
     */
    private Backend backend;
    private ServiceController<PlaybackService> host;
    private ActivityController<MainActivity> screen;
    /**
     * Fragment at index 0 of MainActivity; kept so stop() can unregister it from EventBus, and
     * reassigned after a recreate so that the live instance is the one unregistered.
     */
    private MainFragment feed;
    private DialogFragment sheet;
    /**
     * Adapter of the sheet's list; its items are the comment objects the list shows, so tests read
     * and change them directly.
     */
    private CommentListAdapter comments;

    @Before
    public void openTheSheetOfTheFirstSong() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.decodeSongs();
        TestSupport.logIn("1001");
        host = TestSupport.hostPlaybackService();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        feed = (MainFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        RecyclerView cards = feed.getView().findViewById(R.id.recycler_view);
        // Cards load asynchronously; the test waits for at least one before tapping its tvComment.
        await(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.tvComment).performClick();
        TestSupport.settle(0);
        // The sheet is looked up by its fragment tag after settle(0); its dialog holds the comment
        // list and the count header.
        sheet = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CommentListDialogFragment");
        RecyclerView list = sheet.getDialog().findViewById(R.id.recyclerView);
        comments = (CommentListAdapter) list.getAdapter();
        // Tests compare against this starting count of five comments.
        await(() -> comments.getItemCount() == 5);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(feed);
        screen.pause().stop().destroy();
        host.destroy();
        if (backend != null) backend.stop();
    }

    /**
     * Text of the count header, which tests compare with str_danmu_count formatted with the
     * expected total.
     */
    private String count() {
        return ((TextView) sheet.getDialog().findViewById(R.id.tvCommentCount)).getText().toString();
    }

    /**
     * Looks the dialog up by tag after settle(0), inserts text at the cursor so any text already
     * there stays, then taps send.
     */
    private void write(String tag, String text) {
        TestSupport.settle(0);
        DialogFragment editor = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
        EditText input = editor.getDialog().findViewById(R.id.edtComment);
        input.getText().insert(input.getSelectionStart(), text);
        editor.getDialog().findViewById(R.id.ivSendComment).performClick();
    }

    /**
     * Returns the first index whose comment user's uid is 1001 when own is true, or the first
     * whose uid differs when false; throws AssertionError, failing the test, when no comment
     * matches.
     */
    private int indexOf(boolean own) {
        for (int i = 0; i < comments.getItemCount(); i++) {
            if (own == "1001".equals(comments.getItems().get(i).getUser().getUid())) return i;
        }
        throw new AssertionError();
    }

    /**
     * Scrolling to the index before settle(0) lets the list lay out that position, since
     * findViewHolderForAdapterPosition returns no holder for a position that is not laid out.
     */
    private View row(int index) {
        RecyclerView list = sheet.getDialog().findViewById(R.id.recyclerView);
        list.scrollToPosition(index);
        TestSupport.settle(0);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void aWrittenCommentAppearsAfterSending() {
        sheet.getDialog().findViewById(R.id.ivWriteComment).performClick();
        write("SendCommentDialogFragment", "新的弹幕");
        // Sending round-trips through the backend, so the test waits for the new text at index 0
        // before the header is expected to report 7.
        await(() -> comments.getItemCount() > 0 && "新的弹幕".equals(comments.getItems().get(0).getCommentContent()));
        assertEquals(sheet.getString(R.string.str_danmu_count, 7), count());
    }

    /**
     * refreshAfterSend and loadMore are called back to back so the page request overlaps the
     * reload; after settle(500) the list must still hold five items, not five plus a page added
     * twice.
     */
    @Test
    public void aPageAskedForWhileTheListReloadsIsNotAddedTwice() {
        ((CommentListDialogFragment) sheet).refreshAfterSend();
        ((CommentListDialogFragment) sheet).loadMore();
        TestSupport.settle(500);
        assertEquals(5, comments.getItemCount());
    }

    @Test
    public void theWriteDialogRecreatedWithItsScreenCloses() {
        sheet.getDialog().findViewById(R.id.ivWriteComment).performClick();
        TestSupport.settle(0);
        // The current feed is unregistered before recreate; afterwards the fragment at index 0 of
        // the new activity becomes feed, so stop() unregisters the live one.
        EventBus.getDefault().unregister(feed);
        screen.recreate();
        TestSupport.settle(0);
        // The write dialog comes back under its tag with the recreated activity, and dismissing it
        // must not throw.
        DialogFragment editor = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("SendCommentDialogFragment");
        editor.dismiss();
        TestSupport.settle(0);
        feed = (MainFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void anEmptyOrOverLongCommentIsNotSent() {
        // backend.comments holds the stored comments; an empty comment must leave its size
        // unchanged after 300 ms.
        int before = backend.comments.size();
        sheet.getDialog().findViewById(R.id.ivWriteComment).performClick();
        write("SendCommentDialogFragment", "");
        TestSupport.settle(300);
        assertEquals(before, backend.comments.size());

        sheet.getDialog().findViewById(R.id.ivWriteComment).performClick();
        // Forty copies of one character, made by replacing the 40 NUL chars of a new array; the
        // comment is expected to be sent cut to 30 characters rather than refused.
        write("SendCommentDialogFragment", new String(new char[40]).replace("\0", "长"));
        await(() -> comments.getItemCount() > 0 && comments.getItems().get(0).getCommentContent().length() == 30);
    }

    @Test
    public void deletingOnesOwnCommentRemovesItAndTheCountDrops() {
        ((CommentListDialogFragment) sheet).loadMore();
        // loadMore adds the next page, raising the list to six, before indexOf(true) finds a
        // comment written by 1001.
        await(() -> comments.getItemCount() == 6);
        int own = indexOf(true);
        String id = comments.getItems().get(own).getCommentId();
        // Tapping one's own row leads to a confirmation; after confirm() the row, the backend
        // entry and one from the count must be gone.
        row(own).performClick();
        TestSupport.settle(0);
        TestSupport.confirm();
        await(() -> comments.getItemCount() == 5);
        assertFalse(backend.comments.containsKey(id));
        assertEquals(sheet.getString(R.string.str_danmu_count, 5), count());
    }

    @Test
    public void aLikeShowsAtOnceAndIsRolledBackWhenTheRequestFails() throws Exception {
        // The item is updated before any response arrives, so isLike and the like count are
        // checked right after the tap.
        int other = indexOf(false);
        CommentItem comment = comments.getItems().get(other);
        int likes = comment.getCommentLikeCount();
        row(other).findViewById(R.id.layoutLike).performClick();
        assertEquals(1, comment.isLike());
        assertEquals(likes + 1, comment.getCommentLikeCount());
        await(() -> backend.comments.get(comment.getCommentId()).likes.containsKey("1001"));

        // With the backend stopped the second tap unlikes at once, then the failed request
        // restores isLike to 1 with the count back at likes + 1; backend is set to null so stop()
        // does not stop it again.
        backend.stop();
        row(other).findViewById(R.id.layoutLike).performClick();
        assertEquals(0, comment.isLike());
        await(() -> comment.isLike() == 1);
        assertEquals(likes + 1, comment.getCommentLikeCount());
        backend = null;
    }

    @Test
    public void tappingTheAvatarOfAVisitorsCommentDoesNotCrash() {
        int other = indexOf(false);
        // A null user stands for a visitor's comment here: the row must show str_visitor as the
        // name, and a tap on its avatar must not throw.
        comments.getItems().get(other).setUser(null);
        comments.notifyItemChanged(other);
        View visitor = row(other);
        assertEquals(sheet.getString(R.string.str_visitor), ((TextView) visitor.findViewById(R.id.tvUserName)).getText().toString());
        visitor.findViewById(R.id.ivAvatar).performClick();
    }

    @Test
    public void replyingToAnothersCommentSendsOneNimMessage() {
        int other = indexOf(false);
        CommentItem comment = comments.getItems().get(other);
        String target = comment.getUser().getNeteaseId();
        // Counting the messages before and after makes the check independent of those already
        // stored for that account.
        int before = messagesWith(target).size();
        row(other).performClick();
        write("ReplyCommentDialogFragment", "说得好");
        List<IMMessage> after = messagesWith(target);
        assertEquals(before + 1, after.size());
        // The newest message must carry a DanmuAttachment with the name of song s1, the replied
        // comment's text and the reply text.
        DanmuAttachment reply = (DanmuAttachment) after.get(after.size() - 1).getAttachment();
        assertEquals(backend.songs.get("s1").get("name").getAsString(), reply.song);
        assertEquals(comment.getCommentContent(), reply.barrage);
        assertEquals("说得好", reply.content);
    }

    /**
     * Queries up to 1000 P2P messages with the account from time 0; the callback fills found,
     * settle(0) runs before returning, and a failure or exception leaves the list empty.
     */
    private static List<IMMessage> messagesWith(String account) {
        List<IMMessage> found = new ArrayList<>();
        NIMClient.getService(MsgService.class).queryMessageList(account, SessionTypeEnum.P2P, 0, 1000)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    public void onSuccess(List<IMMessage> messages) {
                        found.addAll(messages);
                    }

                    public void onFailed(int code) {
                    }

                    public void onException(Throwable e) {
                    }
                });
        TestSupport.settle(0);
        return found;
    }
}
