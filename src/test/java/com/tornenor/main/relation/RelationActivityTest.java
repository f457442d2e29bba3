/*
 * Robolectric tests of the relation screen, logged in as 1001 against a local backend. The screen
 * is opened with a user id and lists that user's fans. One test follows a fan back and opens that
 * fan's profile, and the other seeds extra fans to check paging.
 */
package com.tornenor.main.relation;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.relation.activities.RelationActivity;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import unnamed.PrefKeys;

@RunWith(RobolectricTestRunner.class)
public class RelationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * It is set only when a test opens the screen, so stop skips it when it is still null.
     */
    private ActivityController<RelationActivity> screen;

    @Before
    public void logIn() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.logIn("1001");
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        backend.stop();
    }

    /** Opens the fans list of the user, as the profile's fans count does. */
    private RelationActivity openFans(String uid) {
        Intent open = new Intent(app, RelationActivity.class).putExtra(PrefKeys.INSTANCE.getUserId(), uid);
        screen = Robolectric.buildActivity(RelationActivity.class, open).setup();
        return screen.get();
    }

    @Test
    public void theFansListShowsTheFansAndItsButtonFollowsBack() {
        RelationActivity fans = openFans("1001");
        RecyclerView list = fans.findViewById(R.id.recycler_view);
        // The child count waits until both fan rows are laid out, not just held by the adapter.
        await(() -> list.getChildCount() == 2);
        assertEquals(app.getString(R.string.str_relation_fans), ((TextView) fans.findViewById(R.id.toolbar_title)).getText());
        View row = null;
        // Row order is not fixed, so the wanted row is found by its nickname.
        for (int i = 0; i < 2; i++) {
            View r = list.getChildAt(i);
            if ("鹿鸣".equals(((TextView) r.findViewById(R.id.tv_nickname)).getText().toString())) row = r;
        }
        TextView button = row.findViewById(R.id.button);
        // The label changes as soon as the button is clicked, before the backend answers. The
        // await below then checks that the follow reached the backend.
        assertEquals(app.getString(R.string.str_relation_no_follow), button.getText().toString());
        button.performClick();
        assertEquals(app.getString(R.string.str_relation_follow_me), button.getText().toString());
        // follows maps a follower's id to the ids that user follows. A 1001 entry containing 1004
        // means the clicked row is user 1004.
        await(() -> backend.follows.get("1001").contains("1004"));

        row.performClick();
        // Clicking the row opens the fan's profile and passes that fan's id under the user-id key.
        assertEquals("1004", shadowOf(app).getNextStartedActivity().getStringExtra(PrefKeys.INSTANCE.getUserId()));
    }

    @Test
    public void aUserWithMoreFansThanAPageSeesThemAllByScrolling() {
        // Adds 25 users with ids "20" plus i, from "200" to "2024", each following 1004.
        for (int i = 0; i < 25; i++) {
            // deepCopy leaves the stored 1003 record unchanged when the copy's uid is overwritten.
            JsonObject fan = backend.users.get("1003").deepCopy();
            fan.addProperty("uid", "20" + i);
            backend.users.put("20" + i, fan);
            backend.follows.put("20" + i, new LinkedHashSet<>(List.of("1004")));
        }
        RelationActivity fans = openFans("1004");
        RecyclerView list = fans.findViewById(R.id.recycler_view);
        // The first page stops at 20 rows. onLoadMore, which a scroll to the end would trigger,
        // brings the count to 25.
        await(() -> list.getAdapter().getItemCount() == 20);
        fans.onLoadMore();
        await(() -> list.getAdapter().getItemCount() == 25);
    }
}
