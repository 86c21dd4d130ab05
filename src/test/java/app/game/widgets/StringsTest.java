/*
 * Checks the language table in Strings. The language follows the default locale, an index out of
 * range yields an empty string, and every InfoTile label in every language ends inside its tile
 * when drawn at 720x1280 xhdpi. The layout test collects tiles from the options screen and two
 * freshly built popups. It then draws each tile onto a Canvas that records where the drawn text
 * ends. Strings.language is a static shared by all tests, so every test that changes it must set
 * it back.
 */
package app.game.widgets;

import static app.cardgame.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.cardgame.AppUtils;
import app.cardgame.MainActivity;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.CounterPopup;
import gam.kin.pka.overlay.IconButtonView;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StringsTest {

    /**
     * The locale is captured when the test instance is built, before the test body changes it.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void languageFollowsTheCountry() {
        Locale.setDefault(Locale.GERMANY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The language is chosen during activity setup, so Locale.GERMANY must be set before
        // buildActivity.
        assertEquals("de", Strings.table[Strings.language][0]);

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back opens a confirmation dialog, and its positive button shows entry 22 of the current
        // language.
        assertEquals(Strings.get(22), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Ja", Strings.get(22));
    }

    @Test
    public void unknownIndexGivesEmptyText() {
        Strings.language = 24;
        // Index 24 must be a valid row; asking for the index equal to that row's length, one past
        // its end, and for -1 both give an empty string instead of throwing.
        assertEquals("", Strings.get(Strings.table[24].length));
        assertEquals("", Strings.get(-1));
        Strings.language = 0;
    }

    // Each button's text, in every kind it cycles through, ends within the button as InfoTile draws
    // it, in all languages, at the start's 720x1280 xhdpi: settings, table and two popups.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void buttonTextsFitTheirButtons() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 15000);
        AppUtils.rootView.openOptions();
        ShadowLooper.idleMainLooper();
        List<InfoTile> tiles = new ArrayList<>();
        // Popups built with new are never attached, so their tiles are measured under whatever
        // layout they have outside the window.
        for (View view : new View[] {AppUtils.rootView, new CounterPopup(101), new IconButtonView('1', "")}) tiles(view, tiles);
        assertTrue(tiles.size() >= 10);
        float[] end = new float[1];
        // The overridden drawText stores the right edge of the most recent string: x plus its
        // measured width. Only the last drawText call in a tile's draw is checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { end[0] = x + paint.measureText(text); }
        };
        int language = Strings.language;
        try {
            for (InfoTile tile : tiles) {
                int k = tile.getKind();
                // Kinds 7 and 8 are tested as a pair and 11 to 14 as a group, whichever member the
                // tile starts in. For example, a tile of kind 12 is drawn as 11, 12, 13 and 14,
                // each in every language.
                for (int kind : k == 7 || k == 8 ? new int[] {7, 8} : k >= 11 && k <= 14 ? new int[] {11, 12, 13, 14} : new int[] {k}) {
                    tile.setKind(kind);
                    // The looper is idled after setKind so any update the tile posts is applied
                    // before drawing.
                    ShadowLooper.idleMainLooper();
                    for (Strings.language = 0; Strings.language < Strings.table.length; Strings.language++) {
                        // end is reset before each draw, so a tile that draws no text passes with
                        // an edge of 0.
                        end[0] = 0;
                        tile.draw(canvas);
                        // A failure message names the language code and the text that overflowed.
                        assertTrue(Strings.table[Strings.language][0] + " " + Strings.get(kind), end[0] <= tile.getWidth());
                    }
                }
            }
        } finally {
            Strings.language = language;
        }
    }

    private static void tiles(View view, List<InfoTile> found) {
        if (view instanceof InfoTile) found.add((InfoTile) view);
        // Recurses into every ViewGroup, so tiles nested at any depth are collected.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) tiles(((ViewGroup) view).getChildAt(i), found);
    }
}
