package com.zaltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The rows of the list as the screen shows them: "label (kind) package". */
    private List<String> rows(HomeActivity activity) {
        ListView list = activity.findViewById(R.id.app_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_app_label)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_app_package_label)).getText());
        }
        return rows;
    }

    @Test
    public void startShowsTheInstalledApps() {
        HomeActivity activity = start();
        List<String> rows = rows(activity);
        System.out.println("Screen: ad banner, search field, list: " + rows);
        assertTrue(rows.contains("Zaltevex (Installed App) com.zaltevex"));
        assertEquals(View.GONE, activity.findViewById(R.id.pBarLoadApps).getVisibility());
    }
}
