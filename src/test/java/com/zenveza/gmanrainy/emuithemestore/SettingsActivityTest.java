/*
 * Drives the settings screen under Robolectric the way a user would: each selector button opens a
 * list dialog, a row is tapped, and the test checks the button's new text, the stored preference
 * string and how a freshly built screen behaves afterwards. Language choices are checked through
 * the next activity's configuration locale, layout direction, title and button text. Version,
 * order and list-style choices are checked through the main theme list that mainList() waits for.
 * Tests build new activities after picking, because the checks look at screens created after the
 * choice was stored. The default locale is saved before and restored after each test because
 * several tests set it to act as the phone's system language.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.SettingsActivity;
import com.zenveza.gmanrainy.emuithemestore.adapter.GridThemeAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.consts.EmuiVersionSettings;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.LanguageEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each selector saves its choice, and the next screen that reads the setting follows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTestBase {
    /**
     * The JVM default locale as it was when the test began, before any test set its own system
     * language.
     */
    private Locale systemLocale;

    @Before
    public void keepLocale() {
        systemLocale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        // Restored after every test, even a failing one, so a locale set here does not reach later
        // tests in the same JVM.
        Locale.setDefault(systemLocale);
    }

    private static SettingsActivity settings() {
        // setup() runs create, start and resume, so each call gives a screen that has read the
        // stored settings afresh.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the selector button, then the row of its list, as a user would. */
    private static void pick(SettingsActivity settings, int buttonId, int row) {
        // The button opens an AlertDialog list, and idling the main looper lets it show before it
        // is fetched.
        settings.findViewById(buttonId).performClick();
        idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index serves as position and id, and getChildAt reaches only rows the list has
        // already laid out as children.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Idles again so the click handler stores the preference and updates the button text
        // before the caller asserts.
        idle();
    }

    /** Opens the main screen and waits until its list holds count themes and shows the first. */
    private static RecyclerView mainList(int count) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = main.findViewById(R.id.content_main_recyclerview);
        // Waiting for a view holder at position 0 as well as for the count means the first row is
        // bound and laid out, so callers can read its title straight away.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    @Test
    public void languageComesFromSystemOnFirstStartAndChoiceWrapsNextScreen() {
        // Nothing is stored yet, so the first start has to take its language from this system
        // locale.
        Locale.setDefault(new Locale("ru", "RU"));
        SettingsActivity settings = settings();
        assertEquals("Русский", text(settings, R.id.select_language_button));

        pick(settings, R.id.select_language_button, LanguageEnum.ARABIC);
        assertEquals("Арабский", text(settings, R.id.select_language_button));
        assertEquals("3", Utils.prefRead(settings, SettingsConsts.PREF_LANGUAGE, null));

        // The check runs on a new activity, whose context is built from the stored choice rather
        // than from the system locale.
        SettingsActivity next = settings();
        assertEquals("ar", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Right-to-left layout follows from the Arabic locale in the new screen's configuration.
        assertEquals(View.LAYOUT_DIRECTION_RTL, next.getWindow().getDecorView().getLayoutDirection());
        assertEquals("العربية", text(next, R.id.select_language_button));
        assertEquals("الإعدادات", next.getTitle().toString());
    }

    @Test
    public void chosenLanguageGivesNextScreenItsText() {
        Locale.setDefault(Locale.ENGLISH);
        SettingsActivity settings = settings();
        assertEquals("Settings", settings.getTitle().toString());

        pick(settings, R.id.select_language_button, LanguageEnum.RUSSIAN);
        SettingsActivity russian = settings();
        assertEquals("Настройки", russian.getTitle().toString());
        assertEquals("Русский", text(russian, R.id.select_language_button));

        pick(russian, R.id.select_language_button, LanguageEnum.CHINESE_SIMPL);
        SettingsActivity chinese = settings();
        // The stored simplified Chinese choice gives a locale whose language code is zhs, exactly
        // as written, not zh.
        assertEquals("zhs", chinese.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("设置", chinese.getTitle().toString());
        assertEquals("简体中文", text(chinese, R.id.select_language_button));
    }

    @Test
    public void firstStartInChineseWithoutScriptGivesTheLanguageOfLaterStarts() {
        Locale.setDefault(new Locale("zh", "CN"));
        Locale first = settings().getResources().getConfiguration().getLocales().get(0);
        // Two starts with the same system locale and no pick: equal locales show that the language
        // saved by the first start maps back to that same locale on the second.
        assertEquals(first, settings().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void emuiVersionChoiceFiltersNextThemeList() {
        SettingsActivity settings = settings();
        pick(settings, R.id.select_emui_version_button, EmuiVersionSettings.EMUI_5);
        assertEquals("EMUI 5", text(settings, R.id.select_emui_version_button));
        assertEquals("3", Utils.prefRead(settings, SettingsConsts.PREF_EMUI_VERSION, null));

        RecyclerView list = mainList(2);   // the seed's two EMUI 5 themes, newest first
        // Once mainList returns, position 0 holds the newest of the filtered themes and its view
        // is already bound.
        assertEquals("Neon Nights", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.cardview_title_textview));
    }

    @Test
    public void orderChoiceSortsNextThemeListByDownloads() {
        SettingsActivity settings = settings();
        assertEquals("By ID", text(settings, R.id.select_theme_order_button));
        // The order list has no named constant here, and row 1 is the one the following assertions
        // expect to mean downloads.
        pick(settings, R.id.select_theme_order_button, 1);
        assertEquals("By downloads", text(settings, R.id.select_theme_order_button));
        assertEquals("downloads", Utils.prefRead(settings, SettingsConsts.PREF_ORDER_BY, null));

        RecyclerView list = mainList(7);   // by id the first would be Graphite
        assertEquals("Neon Nights", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.cardview_title_textview));
    }

    @Test
    public void listStyleChoiceMakesNextListAGrid() {
        SettingsActivity settings = settings();
        assertEquals("Cards", text(settings, R.id.select_theme_list_style_button));
        pick(settings, R.id.select_theme_list_style_button, SettingsConsts.UiStyles.GRID_STYLE);
        assertEquals("Grid", text(settings, R.id.select_theme_list_style_button));
        assertEquals("2", Utils.prefRead(settings, SettingsConsts.PREF_SELECT_UI_STYLE, null));

        RecyclerView list = mainList(7);
        // The grid choice changes both the layout manager and the kind of view holder the adapter
        // creates.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof GridThemeAdapterViewHolder);
    }

    @Test
    public void badStoredValuesBehaveAsTheCodeSays() {
        Context app = RuntimeEnvironment.getApplication();
        // Values the selectors never offer are written before the activity starts, so onCreate
        // meets them on its very first read.
        Utils.prefWrite(app, SettingsConsts.PREF_EMUI_VERSION, "9");
        Utils.prefWrite(app, SettingsConsts.PREF_ORDER_BY, "likes");
        SettingsActivity settings = settings();
        // The guarded blocks give up: layout text, no selector.
        assertEquals(settings.getString(R.string.select_emui_version), text(settings, R.id.select_emui_version_button));
        // No click listener means the setup of these selectors was skipped, not replaced by a
        // default.
        assertFalse(settings.findViewById(R.id.select_emui_version_button).hasOnClickListeners());
        assertFalse(settings.findViewById(R.id.select_theme_order_button).hasOnClickListeners());

        // The unguarded list-style read throws out of onCreate.
        Utils.prefWrite(app, SettingsConsts.PREF_SELECT_UI_STYLE, "grid");
        try {
            // The exception thrown in onCreate propagates out of setup(), so it reaches the catch
            // below.
            settings();
            fail("a non-numeric ui_style was accepted");
        } catch (NumberFormatException expected) {
        }
    }
}
