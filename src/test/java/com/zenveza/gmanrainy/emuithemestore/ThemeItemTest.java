/*
 * Builds views.ThemeItem cards directly inside a bare activity, fed with themes read through
 * ThemesLoader. One card is followed through its whole life: loading its text and thumbnail,
 * opening and closing the screenshot strip, downloading, long-press info, then unloading. Shared
 * checks from MainActivityCardsTest carry out the screenshot, download and info-sheet steps. A
 * second test covers the constructors that take a parent list or none and receive the theme later.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.views.ThemeItem;
import com.zenveza.gmanrainy.emuithemestore.views.ViewInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** views.ThemeItem as a caller uses it: one card for one theme of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ThemeItemTest extends ServerTestBase {

    /** The caller: themes from the app's loader, newest first. */
    private static List<ThemeEnum> themes(Activity activity) {
        final List<ThemeEnum> themes = new ArrayList<>();
        // Themes are added as the loader calls back, and the list is returned right after
        // startLoading, so those callbacks must have run by then.
        new ThemesLoader(activity, 0, null) {
            public void itemLoadedListener(int index, ThemeEnum theme) { themes.add(theme); }
            public void endLoadingThemes(int count) { }
        }.startLoading();
        // Set on the static ViewInflater from this activity before any card is built in these
        // tests.
        ViewInflater.inflater = LayoutInflater.from(activity);
        return themes;
    }

    @Test
    public void themeItemShowsOneThemeAndActsOnIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ThemeEnum> themes = themes(activity);
        // The card gets the newest theme, and its text and images come from loadTheme below.
        final ThemeItem item = new ThemeItem(activity, 0, false, true, "new@example.com", themes.get(0));
        activity.setContentView(item);
        item.loadTheme();
        final ImageView thumbnail = item.findViewById(R.id.cardview_tumbnile_imageview);
        // Loading is asynchronous, so the test waits for both the loaded flag and a drawn
        // thumbnail before reading any text.
        waitFor(new Check() {
            public boolean ok() { return item.isLoaded() && thumbnail.getDrawable() != null; }
        });
        assertEquals("Graphite", text(item, R.id.cardview_title_textview));
        assertEquals("1.1", text(item, R.id.cardview_version_textview));
        assertEquals("EMUI 4", text(item, R.id.cardview_emui_version_textview));
        assertEquals("Sara Holm", text(item, R.id.cardview_author_textview));

        thumbnail.performClick();
        ViewGroup strip = item.findViewById(R.id.screenshots_linearlayout);
        // Tapping the thumbnail fills the strip, and the shared check opens the second of three
        // screenshots.
        MainActivityCardsTest.checkSecondScreenshotOpens(activity, strip, 3);
        MainActivityCardsTest.later();
        assertEquals(View.VISIBLE, item.findViewById(R.id.screenshots_hscrollview).getVisibility());
        item.findViewById(R.id.cardview_button_back_imageview).performClick();
        // Back hides the strip again, and the strip keeps a single child afterwards.
        MainActivityCardsTest.later();
        assertEquals(View.GONE, item.findViewById(R.id.screenshots_hscrollview).getVisibility());
        assertEquals(1, strip.getChildCount());

        MainActivityCardsTest.checkDownload(activity, item.findViewById(R.id.cardview_button_download_imageview));
        item.findViewById(R.id.cardview_main_constraintlayout).performLongClick();
        idle();
        MainActivityCardsTest.checkInfoSheet("Theme is followed", "Theme is unfollowed");

        // Unloading drops the thumbnail and leaves the card invisible.
        item.unloadTheme();
        idle();
        assertNull(thumbnail.getDrawable());
        assertEquals(View.INVISIBLE, item.getVisibility());
    }

    @Test
    public void cardsOfTheOtherConstructorsShowTheirThemeOnLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ThemeEnum> themes = themes(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(list);
        idle();
        // setThemeEnum returns the card itself, so construction and binding the theme fit into one
        // expression.
        final ThemeItem card = new ThemeItem(activity, list, false, false, null).setThemeEnum(themes.get(0));
        final ThemeItem hidden = new ThemeItem(activity, false, false, null).setThemeEnum(themes.get(1));
        list.addView(card);
        list.addView(hidden);
        // Both cards are attached and laid out before loadTheme, so loading runs on views that are
        // already in the window.
        idle();
        card.loadTheme();
        hidden.loadTheme();
        final ImageView cardImage = card.findViewById(R.id.cardview_tumbnile_imageview);
        final ImageView hiddenImage = hidden.findViewById(R.id.cardview_tumbnile_imageview);
        waitFor(() -> card.isLoaded() && hidden.isLoaded() && cardImage.getDrawable() != null && hiddenImage.getDrawable() != null);
        assertEquals("Graphite", text(card, R.id.cardview_title_textview));
        // The card built without a parent still ends up visible once its theme has loaded.
        assertEquals(View.VISIBLE, hidden.getVisibility());
    }
}
