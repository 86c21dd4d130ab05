package app.game.widgets;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import app.cardgame.MainActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StringsTest {

    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void languageFollowsTheCountry() {
        Locale.setDefault(Locale.GERMANY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("de", Strings.table[Strings.language][0]);

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Strings.get(22), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ja", Strings.get(22));
    }

    @Test
    public void unknownIndexGivesEmptyText() {
        Strings.language = 24;
        assertEquals("", Strings.get(Strings.table[24].length));
        assertEquals("", Strings.get(-1));
        Strings.language = 0;
    }
}
