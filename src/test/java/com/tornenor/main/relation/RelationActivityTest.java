package com.tornenor.main.relation;

import static com.tornenor.main.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tornenor.main.R;
import com.tornenor.main.TestSupport;
import com.tornenor.main.relation.activities.RelationActivity;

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

    @Test
    public void theFansListShowsTheFansAndItsButtonFollowsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = TestSupport.startBackend();
        try {
            TestSupport.logIn("1001");
            Intent open = new Intent(app, RelationActivity.class).putExtra(PrefKeys.INSTANCE.getUserId(), "1001");
            ActivityController<RelationActivity> screen = Robolectric.buildActivity(RelationActivity.class, open).setup();
            RelationActivity fans = screen.get();
            RecyclerView list = fans.findViewById(R.id.recycler_view);
            await(() -> list.getChildCount() == 2);
            assertEquals(app.getString(R.string.str_relation_fans), ((TextView) fans.findViewById(R.id.toolbar_title)).getText());
            View row = null;
            for (int i = 0; i < 2; i++) {
                View r = list.getChildAt(i);
                if ("鹿鸣".equals(((TextView) r.findViewById(R.id.tv_nickname)).getText().toString())) row = r;
            }
            TextView button = row.findViewById(R.id.button);
            assertEquals(app.getString(R.string.str_relation_no_follow), button.getText().toString());
            button.performClick();
            assertEquals(app.getString(R.string.str_relation_follow_me), button.getText().toString());
            await(() -> backend.follows.get("1001").contains("1004"));

            row.performClick();
            assertEquals("1004", shadowOf(app).getNextStartedActivity().getStringExtra(PrefKeys.INSTANCE.getUserId()));
            screen.pause().stop().destroy();
        } finally {
            backend.stop();
        }
    }
}
