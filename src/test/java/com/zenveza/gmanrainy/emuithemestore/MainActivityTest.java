/*
 * Smoke-tests the main screen: it has an action bar, its theme list fills to seven from the test
 * server, and with nobody signed in the opened drawer labels the profile item as login.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    @Test
    public void startsWithToolbarDrawerAndThemeList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());

        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        waitFor(new Check() {
            // Only the adapter count is awaited; laid-out children are then expected right away.
            public boolean ok() { return list.getAdapter().getItemCount() == 7; }
        });
        assertTrue(list.getChildCount() > 0);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation means the drawer counts as open once idle() has run.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(activity.getString(R.string.login), nav.getMenu().findItem(R.id.action_profile).getTitle().toString());
    }
}
