/*
 * Robolectric tests that start MainActivity, wait for its first LobbyScreen, then deal fixed decks
 * and drive the game through the try* methods, button touches and the paused main looper. deal
 * builds the deck code from a prefix and chosen first values; the tests check seats, table places,
 * hands and MainActivity's game counters. With the looper paused, computer seats act only when
 * idleMainLooper advances time, so each test decides when they may play.
 */
package app.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import gam.kin.pka.game.LobbyScreen;

/**
 * The table's rules through LobbyScreen, the game the app starts into. Card values are rank * 4 +
 * suit (rank 0 the six .. 8 the ace); every deal here has suit 3 as trump.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GameRulesTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 10000 ms for the first screen to finish loading.
        MainActivityTest.runUntil(() -> AppUtils.rootView instanceof LobbyScreen && !AppUtils.rootView.loading, 10000);
        // Cuts a computer move's delay to 120 ms (600 / 5).
        AppUtils.speed = 5;
    }

    /** Shows a new game whose deck starts with the given values, the rest in ascending order. */
    private GameBase deal(int players, String flags, int... first) {
        // Each value is written as two digits after flags: first = {7, 30} gives "0730", then 00
        // to 06, 08 to 29 and 31 to 35 in order, 72 digits in all.
        AppUtils.playerCount = players;
        StringBuilder code = new StringBuilder(flags);
        boolean[] used = new boolean[36];
        for (int v : first) used[v] = true;
        for (int v = 0; v < 36 + first.length; v++) {
            int value = v < first.length ? first[v] : v - first.length;
            if (v < first.length || !used[value]) code.append(value < 10 ? "0" : "").append(value);
        }
        GameBase game = new LobbyScreen(activity);
        activity.showScreen(game, code.toString());
        // 600 ms of looper time lets the new game finish loading before the checks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertSame(game, AppUtils.rootView);
        assertFalse(game.loading);
        return game;
    }

    private static Card card(int value) {
        // AppUtils.cards holds one Card per value, so assertSame checks the very card.
        return AppUtils.cards[value];
    }

    private static void touch(View view) {
        touch(view, 4, 4);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A short tap: down and up 40 ms apart at one point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void wholeGameAgainstTwoComputersEndsWithOneLoser() {
        AppUtils.computerLevel = 2;
        // Three players at level 2, so seats 1, 3 and 4 play.
        GameBase game = deal(3, "0_0_4_", 7, 30, 1, 18, 25, 12, 33, 0, 21, 9, 16, 27, 4, 31, 10, 22, 2, 35, 14);
        // the person plays as a person does: his cards (lowest first), else take or done
        for (int i = 0; i < 5000 && !game.gameOver; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Acts only on seat 1's turn while busy is clear.
            if (game.toPlay != 1 || game.busy) continue;
            FlowLayout hand = AppUtils.handOne;
            int before = hand.getCount();
            // Stops at the first card that leaves the hand.
            for (int c = before - 1; c >= 0 && hand.getCount() == before; c--) touch(hand.getView(c));
            // If no card could be played, it takes during defence (step 2) and presses done
            // otherwise.
            if (hand.getCount() == before) touch(game.step == 2 ? game.takeButton : game.doneButton);
        }
        assertTrue(game.gameOver);
        // Exactly one of seats 1, 3 and 4 still holds cards, the loser.
        int holders = 0;
        for (int seat : new int[] {1, 3, 4}) {
            if (AppUtils.getGroup(seat).getCount() > 0) holders++;
        }
        assertEquals(1, holders);
        boolean won = AppUtils.handOne.getCount() == 0;
        // One level 2 classic game is counted, and a win only if the person emptied his hand.
        assertEquals(1, MainActivity.classicLevel2Games);
        assertEquals(won ? 1 : 0, MainActivity.classicLevel2Wins);
        assertEquals(0, MainActivity.classicLevel1Games + MainActivity.classicLevel3Games + MainActivity.transferLevel2Games);

        // the loser is shown and a touch on the table starts the next game
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView shown = null;
        for (int i = 0; i < game.getChildCount(); i++) {
            if (game.getChildAt(i) instanceof TextView && game.getChildAt(i).getVisibility() == View.VISIBLE) shown = (TextView) game.getChildAt(i);
        }
        assertNotNull(shown);
        assertTrue(shown.getText().toString().startsWith(won ? "You won!" : "You are the fool!"));
        touch(game, AppUtils.screenWidth / 2F, AppUtils.screenHeight / 2F);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNotSame(game, AppUtils.rootView);
        assertFalse(AppUtils.rootView.loading);
        // The next game has dealt six cards to each of the three hands.
        assertEquals(18, AppUtils.handOne.getCount() + AppUtils.handThree.getCount() + AppUtils.handFour.getCount());
    }

    @Test
    public void beatingAddingRefillAndNextAttacker() {
        // person 11 0 21 20 6 30, seat 3 3 16 17 4 25 34, trump 35; seat 3 holds the lowest trump
        GameBase game = deal(2, "0_0_4_", 11, 0, 21, 20, 6, 30, 3, 16, 17, 4, 25, 34, 35);
        // Seat 3 attacks first; its 3 is the trump six.
        assertEquals(3, AppUtils.getAttackerSeat());
        assertEquals(1, AppUtils.getDefenderSeat());
        assertEquals(3, AppUtils.getTrumpSuit());
        // The computer move this schedules never runs, since the test does not advance the looper;
        // the test plays seat 3's cards itself.
        game.tryMove(3, null);
        // The person cannot attack out of turn.
        assertFalse(game.tryMove(1, card(0)));
        assertTrue(game.tryMove(3, card(16)));
        assertSame(card(16), AppUtils.cardsOnTable.getCard(0));
        assertEquals(1, game.toPlay);

        // a lower card of the suit or another plain suit does not beat; a trump does
        assertFalse(game.tryAnswer(1, card(0)));
        assertFalse(game.tryAnswer(1, card(6)));
        assertTrue(game.tryAnswer(1, card(11)));
        assertSame(card(11), AppUtils.cardsOnTable.getCard(1));

        // the attacker adds only ranks on the table
        assertFalse(game.tryMove(3, card(25)));
        assertTrue(game.tryMove(3, card(17)));
        // 17 is of suit 1, so the jack 20 (suit 0) does not beat it, while the jack 21 (suit 1)
        // does.
        assertFalse(game.tryAnswer(1, card(20)));
        assertTrue(game.tryAnswer(1, card(21)));

        // the attacker passes: beaten, the attacker draws first, the defender attacks next
        game.onMoveNext();
        assertEquals(0, AppUtils.cardsOnTable.countCards());
        assertSame(card(1), AppUtils.getCard(3, 1));
        assertSame(card(2), AppUtils.getCard(3, 2));
        assertSame(card(5), AppUtils.getCard(1, 5));
        assertSame(card(7), AppUtils.getCard(1, 7));
        assertEquals(1, AppUtils.getAttackerSeat());
        assertEquals(3, AppUtils.getDefenderSeat());
        assertEquals(1, game.toPlay);
        assertEquals(1, game.step);
    }

    @Test
    public void takeAllowsThrowInOnlyUpToTheDefendersCards() {
        GameBase game = deal(2, "0_0_4_", 11, 0, 21, 20, 6, 30, 3, 16, 17, 4, 25, 34, 35);
        // Leaves the person only 0 and 6, neither of which beats 16.
        for (int value : new int[] {11, 21, 20, 30}) AppUtils.handOne.removeView(card(value));
        game.tryMove(3, null);
        assertTrue(game.tryMove(3, card(16)));
        // the person holds 0 and 6 and takes through his button
        touch(game.takeButton);
        assertTrue(game.taking);
        // The person holds two cards and one attack is already on the table, so one more card may
        // be thrown in.
        assertEquals(1, AppUtils.throwInsLeft);
        assertEquals(3, game.toPlay);
        // 25, a queen, matches no rank on the table; 17, a ten, matches 16.
        assertFalse(game.tryThrowIn(3, card(25)));
        assertTrue(game.tryThrowIn(3, card(17)));

        // one card thrown in ends the take: the defender holds the table, the seat after him attacks
        assertFalse(game.taking);
        assertEquals(0, AppUtils.cardsOnTable.countCards());
        assertSame(card(16), AppUtils.getCard(1, 16));
        assertSame(card(17), AppUtils.getCard(1, 17));
        // The person had 0 and 6, took 16 and 17 and drew two; seat 3 played two and drew two.
        assertEquals(6, AppUtils.handOne.getCount());
        assertEquals(6, AppUtils.handThree.getCount());
        // The defender took, so the attack stays with seat 3, the only other seat.
        assertEquals(3, AppUtils.getAttackerSeat());
        assertEquals(1, AppUtils.getDefenderSeat());
    }

    @Test
    public void transferPassesTheAttackToTheNextSeat() {
        // person 15 9 0 1 4 26, seat 3 23 16 17 5 30 29, seat 4 3 8 2 6 10 12, trump 35
        GameBase game = deal(3, "1_0_4_", 15, 9, 0, 1, 4, 26, 23, 16, 17, 5, 30, 29, 3, 8, 2, 6, 10, 12, 35);
        // Seat 4 attacks first, holding 3, the trump six.
        assertEquals(4, AppUtils.getAttackerSeat());
        assertEquals(1, AppUtils.getDefenderSeat());
        game.tryMove(4, null);
        // 8 is the eight of suit 0.
        assertTrue(game.tryMove(4, card(8)));

        // a card that neither beats nor transfers goes back to the hand
        touch(card(0));
        assertSame(card(0), AppUtils.getCard(1, 0));
        // 9, the eight of suit 1, matches the rank and goes to place 2; the person now attacks and
        // seat 3 defends both cards.
        touch(card(9));
        assertNull(AppUtils.getCard(1, 9));
        assertSame(card(9), AppUtils.cardsOnTable.getCard(2));
        assertEquals(1, AppUtils.getAttackerSeat());
        assertEquals(3, AppUtils.getDefenderSeat());
        assertEquals(3, game.toPlay);

        // the new defender beats both cards; then the transferring seat may add
        assertEquals(-1, game.tryTransfer(3, card(5)));
        // 17, the ten of suit 1, beats 9 at place 3; seat 3 still owes a card for place 1.
        assertTrue(game.tryPlaceAt(3, card(17), 3));
        assertEquals(3, game.toPlay);
        // 16, the ten of suit 0, beats 8; the turn goes back to seat 1 for its add step.
        assertTrue(game.tryPlaceAt(3, card(16), 1));
        assertEquals(1, game.toPlay);
        assertEquals(1, game.step);
    }

    @Test
    public void theRightSeatsPhotoAndNameShowInTheRightHalfOfATallScreen() {
        // With no chosen cards the deck stays in ascending order.
        GameBase game = deal(4, "0_0_4_");
        assertTrue(AppUtils.screenHeight > AppUtils.screenWidth);
        // what shows of a row (photo and name) ends with the name's text, not with its wider label
        TextView left = (TextView) game.seatRowTwo.getChildAt(4), right = (TextView) game.seatRowFour.getChildAt(4);
        // Where the left row's name text ends on the screen.
        float leftEnd = game.seatRowTwo.getX() + left.getLeft() + left.getPaint().measureText("Boris");
        assertTrue(game.seatRowFour.getX() > Math.max(AppUtils.screenWidth / 2F, leftEnd));
        assertTrue(game.seatRowFour.getX() + right.getLeft() + right.getPaint().measureText("Ivan") <= AppUtils.playAreaRight);
    }

    @Test
    public void twoAgainstTwoSkipsTheDefendersPartnerAndEndsForTheTeam() {
        AppUtils.computerLevel = 3;
        // Seats 1 and 3 play against seats 2 and 4 at level 3.
        GameBase game = deal(4, "0_1_4_", 3, 4, 0, 1, 2, 5, 12, 6, 8, 9, 10, 13, 14, 16, 17, 18, 20, 21,
                22, 24, 25, 26, 28, 29, 35);
        assertEquals(1, AppUtils.getAttackerSeat());
        assertEquals(2, AppUtils.getDefenderSeat());
        game.tryMove(1, null);
        // 4, the seven of suit 0, is beaten by 12, the nine of suit 0.
        assertTrue(game.tryMove(1, card(4)));
        assertTrue(game.tryAnswer(2, card(12)));
        assertEquals(1, game.toPlay);
        // Seat 1 passes and the turn skips seat 4, the defender's partner, to seat 3; its pass
        // beats the table.
        game.onMoveNext();
        assertEquals(3, game.toPlay);
        game.onMoveNext();
        assertEquals(0, AppUtils.cardsOnTable.countCards());
        assertEquals(2, AppUtils.getAttackerSeat());
        assertEquals(3, AppUtils.getDefenderSeat());

        // seats 1 and 3 run out of cards with the talon empty: their opponents lose together
        AppUtils.talon.clearCards();
        for (int seat : new int[] {1, 3}) {
            FlowLayout hand = AppUtils.getGroup(seat);
            while (hand.getCount() > 0) hand.removeView(hand.getView(0));
        }
        // With seats 1 and 3 empty and no talon, the round ends the game: the person's side wins,
        // counted as a level 3 classic win, and both losers are named.
        game.endRoundBeaten(2);
        assertTrue(game.gameOver);
        assertEquals(1, MainActivity.classicLevel3Games);
        assertEquals(1, MainActivity.classicLevel3Wins);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String shown = "";
        for (int i = 0; i < game.getChildCount(); i++) {
            if (game.getChildAt(i) instanceof TextView && game.getChildAt(i).getVisibility() == View.VISIBLE) shown += ((TextView) game.getChildAt(i)).getText();
        }
        assertTrue(shown, shown.contains("You won!") && shown.contains("Boris") && shown.contains("Ivan"));
    }
}
