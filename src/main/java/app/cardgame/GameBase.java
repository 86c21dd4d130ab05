/*
 * Runs a whole game on one root view: load reads a shuffled deck code, lays out the talon and a
 * six-pair table grid, deals six cards to each occupied seat and finds the first attacker. Play
 * then moves in steps: the try methods with a null card prompt a seat by setting toPlay and step,
 * and with a card they only check the move. placeCardAt puts a card into one of twelve table
 * places (even for attacks, odd for their defences). onTake, onMoveNext and passThrowIn pass
 * control until endRound or endRoundBeaten refill the hands and nextRound starts again, and
 * checkEnd stops the game. Hands, table and talon live in AppUtils statics, and view changes are
 * posted to the main-looper handler because steps may run on other threads.
 */
package app.cardgame;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.game.widgets.IconButton;
import app.game.widgets.ImageLabelRow;
import app.game.widgets.InfoTile;
import app.game.widgets.Strings;
import app.game.widgets.VoicePlayer;
import gam.kin.pka.game.ItemCatalog;
import gam.kin.pka.discovery.BluetoothLink;
import gam.kin.pka.discovery.InternetLobby;
import gam.kin.pka.discovery.NsdGameDiscovery;
import gam.kin.pka.game.LobbyScreen;
import gam.kin.pka.overlay.BaseScreen;
import gam.kin.pka.overlay.IconButtonView;
import gam.kin.pka.overlay.SettingsView;

import java.io.File;

/**
 * The table and the root view. Subclasses (LobbyScreen against the computer, PeerConnection for
 * network games) override the try and on steps to move the cards and go on.
 */
public class GameBase extends RelativeLayout implements AppUtils.ItemClickListener {

    /**
     * busy blocks the person's input while a step runs; taking marks that the defender has chosen
     * to take; gameOver and restarting guard the start of the next game.
     */
    public boolean busy = true, ready = true, gameOver = false, restarting = false, taking = false;
    /**
     * loading is true from the start of load until the deal is done, and every try method refuses
     * moves while it is set.
     */
    public boolean loading = true, exiting = false, active = false;

    // seat rows: name and photo of seats 1..4
    public ImageLabelRow seatRowOne, seatRowTwo, seatRowThree, seatRowFour;

    // the open overlay screen and the popup slot
    public BaseScreen currentScreen = null;
    public BaseScreen popupScreen = null;

    // the join question while it is open
    public IconButtonView joinQuestion = null;

    /**
     * 0 means a game against the computer, where steps run on the calling thread; any other value
     * means a network game, where runStep moves them to a new thread.
     */
    protected final int kind;

    // the main looper: the steps may run on network reader threads, the views only here
    protected final Handler handler;

    // the person's take and done buttons
    InfoTile takeButton = null, doneButton = null;
    private TextView endText = null;

    // the seat now to play and what it may do: 1 attack or add, 2 defend, 3 throw in after a take
    volatile int toPlay = 0, step = 0;

    // seats out of the game: no cards once the talon was empty
    private final boolean[] gone = new boolean[5];

    // the table grid and the talon, set in load
    private float gridX, gridY, stepX, stepY, talonX, talonY;
    /**
     * Pair places per grid row; placeCardAt uses it to turn a table index into a column and a row.
     */
    private int columns = 1;

    /**
     * The own card under the finger; only that card follows ACTION_MOVE and ACTION_UP.
     */
    private Card dragCard = null;
    /**
     * downX and downY are the raw touch point at ACTION_DOWN, and fromX and fromY the card
     * position then; a drag moves the card by the finger's offset from the down point.
     */
    private float downX, downY, fromX, fromY;
    /**
     * Reused by onDraw so drawing does not allocate.
     */
    private final Rect srcRect = new Rect(), dstRect = new Rect();

    public GameBase(Context context, int kind, int seat) {
        super(context);
        this.kind = kind;
        handler = new Handler(context.getMainLooper());
        try {
            setBackgroundColor(0xff0b3a1a);
            // RelativeLayout skips onDraw by default; this keeps the background bitmap drawing.
            setWillNotDraw(false);
            // Set before any cards are placed, because faceDown and every own-seat check read it.
            AppUtils.setOwnSeat(seat);
        } catch (Throwable e) {
            AppUtils.reportException("b_", e);
        }
    }

    /**
     * The reason is split on "_": part 0 set to "1" turns on transfer mode, part 1 set to "1"
     * turns on team mode, and part 3 is the deck code. Any check that fails logs and returns with
     * loading still true, so no move is accepted until a valid load.
     */
    public void load(String reason) {
        try {
            loading = true;
            busy = true;
            String[] parts = reason.split("_");
            String code = parts.length > 3 ? parts[3] : "";
            // The code holds 36 two-digit card values, hence 72 characters; the check on cards[35]
            // requires the shared Card views to exist.
            if (code.length() != 72 || AppUtils.cards[35] == null) {
                AppUtils.logError("b_L", "code_" + code.length());
                return;
            }
            int[] deck = new int[36];
            boolean[] seen = new boolean[36];
            for (int i = 0; i < 36; i++) {
                deck[i] = Integer.parseInt(code.substring(i * 2, i * 2 + 2));
                // Each value must be from 0 to 35 and must not repeat, so the deck is a
                // permutation of all 36 cards.
                if (deck[i] < 0 || deck[i] > 35 || seen[deck[i]]) {
                    AppUtils.logError("b_L", "v_" + deck[i]);
                    return;
                }
                seen[deck[i]] = true;
            }
            int seats = 0;
            for (int s = 1; s <= 4; s++) {
                if (AppUtils.getGroup(s).occupied) seats++;
            }
            // A game needs at least two occupied seats.
            if (seats < 2) {
                AppUtils.logError("b_L", "seats_" + seats);
                return;
            }
            AppUtils.transferMode = "1".equals(parts[0]);
            AppUtils.teamMode = "1".equals(parts[1]);

            // The play area between the hands: the other hands show half a card at the edges, the
            // own hand most of its 1.7 scale at the bottom.
            int bw = AppUtils.cardWidth, bh = AppUtils.cardHeight;
            AppUtils.playAreaLeft = bh / 2;
            AppUtils.playAreaRight = AppUtils.screenWidth - bh / 2;
            AppUtils.playAreaTop = bh / 2;
            // The bottom margin keeps four thirds of a card height free for the own hand: with
            // cards 150 high, playAreaBottom is 200 pixels above the screen bottom.
            AppUtils.playAreaBottom = AppUtils.screenHeight - bh * 4 / 3;

            // The talon lies at the left of the area, the table grid beside it (wide screen), or at
            // the top left with the grid below it (tall screen).
            talonX = AppUtils.playAreaLeft + bw * 0.1F;
            talonY = AppUtils.playAreaTop + bw * 0.1F;
            float left = AppUtils.playAreaLeft, top = AppUtils.playAreaTop;
            // wide compares the play area's width and height, which are set just above.
            if (wide()) {
                talonY = AppUtils.playAreaBottom - bh;
                left += bw * 1.9F;
            } else {
                top += bh * 1.1F;
            }
            float pairW = bw * 1.3F, pairH = bh * 1.15F;
            float gridW = AppUtils.playAreaRight - left, gridH = AppUtils.playAreaBottom - top;
            // Worked example with cards 100 by 150: a pair place is 130 by 172.5; a grid 700 wide
            // gives min(6, 5) = 5 columns, and rows = (5 + 5) / 5 = 2, which is the fewest rows
            // that hold six pairs.
            columns = Math.max(1, Math.min(6, (int) (gridW / pairW)));
            int rows = (5 + columns) / columns;
            // Columns are at most 10 percent apart, and are squeezed when the grid is narrow: with
            // gridW 700 and 5 columns, stepX = min(143, 570 / 4) = 142.5.
            stepX = columns > 1 ? Math.min(pairW * 1.1F, (gridW - pairW) / (columns - 1)) : 0F;
            // Rows overlap when height is short, but are never closer than 0.3 card heights; a
            // single row gets step 0.
            stepY = rows > 1 ? Math.min(pairH, Math.max(bh * 0.3F, (gridH - pairH) / (rows - 1))) : 0F;
            // Centres the used width; with the example above, gridX = left + (700 - 570 - 130) / 2
            // = left.
            gridX = left + (gridW - stepX * (columns - 1) - pairW) / 2F;
            gridY = top + Math.max(0F, (gridH - stepY * (rows - 1) - pairH) / 2F);

            // Resets hands, table, talon, flags and seat state, so load can run again on the same
            // root for the next deal.
            AppUtils.handOne.clearViews();
            AppUtils.handTwo.clearViews();
            AppUtils.handThree.clearViews();
            AppUtils.handFour.clearViews();
            AppUtils.cardsOnTable.clearCards();
            AppUtils.talon.clearCards();
            taking = false;
            gameOver = false;
            restarting = false;
            ready = true;
            AppUtils.throwInsLeft = 0;
            toPlay = 0;
            step = 0;
            for (int s = 1; s <= 4; s++) gone[s] = false;

            // the cards are shared views: they join this root
            for (Card card : AppUtils.cards) {
                // The Card views are shared across games, so a card still attached to another
                // parent is moved here first.
                if (card.getParent() != this) {
                    if (card.getParent() != null) ((ViewGroup) card.getParent()).removeView(card);
                    addView(card);
                }
                card.setOnTouchListener(cardTouch);
                card.setVisibility(VISIBLE);
                card.setRotation(0F);
                card.setScaleX(1F);
                card.setScaleY(1F);
                card.setX(talonX);
                card.setY(talonY);
            }

            // six cards to each seat in play in seat order; the next card is the trump, face up
            // under the talon, and is drawn last
            int next = seats * 6;
            Card trump = AppUtils.cards[deck[next]];
            AppUtils.setTrumpSuit(ItemCatalog.suitOf(trump.getValue()));
            int dealt = 0;
            for (int s = 1; s <= 4; s++) {
                if (!AppUtils.getGroup(s).occupied) continue;
                for (int i = 0; i < 6; i++) AppUtils.getGroup(s).addView(AppUtils.cards[deck[dealt++]]);
            }
            // refill takes talon index 0 first, so this order sets the draw order.
            for (int i = next + 1; i < 36; i++) AppUtils.talon.addCard(AppUtils.cards[deck[i]]);
            AppUtils.talon.addCard(trump);
            // Owner 0 shows the trump face up, turned sideways and moved partly out from under the
            // pile.
            trump.setOwnerLayout(0);
            trump.setRotation(90F);
            trump.setX(talonX + bw * 0.45F);
            bringChildToFront(trump);
            // The face-down pile is stacked from the last card to the first, each shifted one
            // percent of a card width to the left, so index 0 ends up on top.
            for (int i = AppUtils.talon.countCards() - 2; i >= 0; i--) {
                Card card = AppUtils.talon.getCard(i);
                card.setOwnerLayout(5);
                card.setX(talonX - i * bw / 100F);
                bringChildToFront(card);
            }

            // Placed after the talon position is known, because the row facing the own seat keeps
            // clear of the talon.
            placeRows();
            // The buttons and icons are made only on the first load and reused afterwards; take
            // (70) and done (71) share one place and only one is shown at a time.
            if (takeButton == null) {
                float w = AppUtils.buttonSize * 2.5F, h = AppUtils.buttonSize;
                float x = AppUtils.playAreaRight - w, y = AppUtils.playAreaBottom - h - AppUtils.buttonSize / 4F;
                takeButton = AppUtils.createPanel(this, this, x, y, w, h, 70, R.drawable.but_1);
                doneButton = AppUtils.createPanel(this, this, x, y, w, h, 71, R.drawable.but_1);
                IconButton options = new IconButton(getContext(), R.drawable.but_opts);
                options.setGeometry(AppUtils.screenWidth - AppUtils.buttonSize * 2, 0, AppUtils.buttonSize * 2, AppUtils.buttonSize);
                addView(options);
                // the icon is drawn in the right half of an IconButton
                IconButton chat = new IconButton(getContext(), R.drawable.but_chat);
                // The geometry starts half off screen to the left, so only the right half, where
                // the icon is drawn, shows.
                chat.setGeometry(-AppUtils.buttonSize, 0, AppUtils.buttonSize * 2, AppUtils.buttonSize);
                addView(chat);
            }
            takeButton.setVisibility(GONE);
            doneButton.setVisibility(GONE);
            if (endText != null) endText.setVisibility(GONE);

            for (int s = 1; s <= 4; s++) {
                if (AppUtils.getGroup(s).occupied) AppUtils.getGroup(s).relayout(true);
            }
            VoicePlayer.playResource(R.raw.give);

            // the holder of the lowest trump attacks first
            int first = 0, lowest = 99;
            // Within one suit a lower value means a lower rank, so the smallest trump value found
            // is the lowest trump held.
            for (int s = 1; s <= 4; s++) {
                FlowLayout group = AppUtils.getGroup(s);
                if (!group.occupied) continue;
                for (int i = 0; i < group.getCount(); i++) {
                    int value = group.getView(i).getValue();
                    if (ItemCatalog.suitOf(value) == AppUtils.getTrumpSuit() && value < lowest) {
                        lowest = value;
                        first = s;
                    }
                }
            }
            // When no one holds a trump, the first seat in play starting from seat 1 attacks.
            if (first == 0) first = nextInPlay(0);
            final int attacker = first;
            AppUtils.setAttackerSeat(attacker);
            AppUtils.setDefenderSeat(nextDefender(attacker));
            loading = false;
            // Posted to give the deal time to show; the delay shrinks as AppUtils.speed grows.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        tryMove(attacker, null);
                    } catch (Throwable e) {
                        AppUtils.reportException("b_L2", e);
                    }
                }
            }, 500 / AppUtils.speed);
        } catch (Throwable e) {
            AppUtils.reportException("b_L", e);
        }
    }

    /**
     * Attack or add: with a card it checks the move, without one seat slot is to play now.
     */
    protected boolean tryMove(int slot, Card card) {
        // With a card this only checks the move; placing it is left to the caller.
        try {
            if (gameOver || loading) return false;
            if (card == null) {
                // The prompted seat becomes the adding seat, which nextAdder later steps on from.
                AppUtils.setAddingSeat(slot);
                prompt(slot, 1);
                return true;
            }
            if (taking || slot != toPlay || step != 1 || !inHand(slot, card)) return false;
            int attacks = countAttacks();
            // The first card of a round may only come from the attacker, and any rank will do.
            if (attacks == 0) return slot == AppUtils.getAttackerSeat();
            // Worked example: with 2 attacks on the table, 1 of them undefended, and a defender
            // holding 3 cards, a card whose rank is already on the table is allowed, because 1 <
            // 3.
            return attacks < 6 && hasRank(card) && countUndefended() < handSize(AppUtils.getDefenderSeat());
        } catch (Throwable e) {
            AppUtils.reportException("b_M", e);
        }
        return false;
    }

    /**
     * Beat the newest undefended card.
     */
    protected boolean tryAnswer(int slot, Card card) {
        try {
            if (gameOver || loading) return false;
            if (card == null) {
                prompt(slot, 2);
                return true;
            }
            if (taking || slot != toPlay || step != 2 || slot != AppUtils.getDefenderSeat() || !inHand(slot, card)) return false;
            // Checks only against the newest undefended attack, the highest even index without a
            // defence.
            int target = newestUndefended();
            return target >= 0 && beats(card, AppUtils.cardsOnTable.getCard(target));
        } catch (Throwable e) {
            AppUtils.reportException("b_A", e);
        }
        return false;
    }

    /**
     * Beat the card at idx - 1 (idx odd, from AppUtils.findSlotFor).
     */
    protected boolean tryPlaceAt(int slot, Card card, int idx) {
        try {
            if (gameOver || loading) return false;
            if (card == null) {
                prompt(slot, 2);
                return true;
            }
            if (taking || slot != toPlay || step != 2 || slot != AppUtils.getDefenderSeat() || !inHand(slot, card)) return false;
            // With idx -1 the place is taken from AppUtils.findSlotFor.
            if (idx < 0) idx = AppUtils.findSlotFor(card);
            // A defence place must be an odd index from 1 to 11 that is still empty; the attack it
            // beats sits at idx - 1.
            if (idx < 1 || idx > 11 || idx % 2 == 0 || AppUtils.cardsOnTable.getCard(idx) != null) return false;
            Card target = AppUtils.cardsOnTable.getCard(idx - 1);
            return target != null && beats(card, target);
        } catch (Throwable e) {
            AppUtils.reportException("b_PA", e);
        }
        return false;
    }

    /**
     * Throw in after the defender took, at most AppUtils.throwInsLeft cards.
     */
    protected boolean tryThrowIn(int slot, Card card) {
        try {
            if (gameOver || loading) return false;
            if (card == null) {
                AppUtils.setAddingSeat(slot);
                prompt(slot, 3);
                return true;
            }
            // Once the defender takes, only seats that canAdd allows may add, with a rank already
            // on the table, and only while throwInsLeft is above zero.
            return taking && slot == toPlay && step == 3 && canAdd(slot) && inHand(slot, card) && hasRank(card)
                    && AppUtils.throwInsLeft > 0;
        } catch (Throwable e) {
            AppUtils.reportException("b_P", e);
        }
        return false;
    }

    /**
     * Transfer: returns the even index to place the card at, or -1.
     */
    protected int tryTransfer(int slot, Card card) {
        try {
            return transferIndex(slot, card);
        } catch (Throwable e) {
            AppUtils.reportException("b_Pe", e);
        }
        return -1;
    }

    /**
     * The defender takes: the others may throw in up to throwInsLeft more cards.
     */
    protected void onTake(int slot) {
        try {
            // Only the defender may take, and only while prompted to defend and not already
            // taking.
            if (gameOver || taking || slot != toPlay || step != 2 || slot != AppUtils.getDefenderSeat()) return;
            taking = true;
            busy = true;
            showButtons(false, false);
            // Another seat says it aloud: the first phrase if it could still have beaten an open
            // card, the other if not.
            if (slot != AppUtils.getOwnSeat()) {
                if (canBeat(slot)) VoicePlayer.playYes(AppUtils.isMale(slot));
                else VoicePlayer.playNemPhrase(AppUtils.isMale(slot));
            }
            // Worked example: with 3 attacks, 2 of them undefended, and a defender holding 4
            // cards, throwInsLeft = min(3, 2) = 2.
            AppUtils.throwInsLeft = Math.min(6 - countAttacks(), handSize(slot) - countUndefended());
            if (AppUtils.throwInsLeft <= 0) {
                endRound(slot);
                return;
            }
            // Throw-ins start with the attacker.
            tryThrowIn(AppUtils.getAttackerSeat(), null);
        } catch (Throwable e) {
            AppUtils.reportException("b_T", e);
        }
    }

    /**
     * The seat now adding passes; back at the attacker with all defended the table is beaten.
     */
    protected void onMoveNext() {
        try {
            if (gameOver || taking) return;
            int next = nextAdder();
            if (next != 0) {
                tryMove(next, null);
            } else if (countUndefended() > 0) {
                defend(AppUtils.getDefenderSeat());
            } else {
                endRoundBeaten(AppUtils.getAttackerSeat());
            }
        } catch (Throwable e) {
            AppUtils.reportException("b_MN", e);
        }
    }

    protected void onAddNext() {
        passThrowIn();
    }

    protected void onAddNextLayout() {
        passThrowIn();
    }

    /**
     * After a transfer the old defender attacks and the next seat defends.
     */
    protected void afterTransfer() {
        try {
            // The defender who transferred becomes the attacker, and the seat nextDefender finds
            // after him must now defend the whole table.
            int old = AppUtils.getDefenderSeat();
            int next = nextDefender(old);
            AppUtils.setAttackerSeat(old);
            AppUtils.setDefenderSeat(next);
            if (old != AppUtils.getOwnSeat()) {
                // The phrase names the rank from table index 0, and a transfer needs every card on
                // the table to have that rank.
                VoicePlayer.playPerPhrase(AppUtils.isMale(old), ItemCatalog.kindOf(AppUtils.cardsOnTable.getCard(0).getValue()));
            }
            defend(next);
        } catch (Throwable e) {
            AppUtils.reportException("b_LS", e);
        }
    }

    /**
     * All defended: the table goes to the beaten pile, the defender attacks next.
     */
    protected void endRoundBeaten(int slot) {
        try {
            if (gameOver) return;
            int defender = AppUtils.getDefenderSeat();
            toPlay = 0;
            step = 0;
            busy = true;
            showButtons(false, false);
            // The table model is emptied at once, so the next round can start, while the beaten
            // views stay visible for a short delay before they are removed.
            final Card[] beaten = tableCards();
            AppUtils.cardsOnTable.clearCards();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (Card card : beaten) removeView(card);
                    } catch (Throwable e) {
                        AppUtils.logDebug("b_EG2", e.getMessage());
                    }
                }
            }, 300 / AppUtils.speed);
            if (defender != AppUtils.getOwnSeat()) VoicePlayer.playOtbPhrase(AppUtils.isMale(defender));
            else VoicePlayer.playResource(R.raw.rotation);
            // refill runs before nextRound so that checkEnd counts the refilled hands and the
            // talon left over.
            refill(slot, defender);
            nextRound(defender);
        } catch (Throwable e) {
            AppUtils.reportException("b_EG", e);
        }
    }

    /**
     * The defender takes the table; the seat after him attacks next.
     */
    protected void endRound(int slot) {
        try {
            if (gameOver) return;
            toPlay = 0;
            step = 0;
            busy = true;
            // Clears the take state before the table cards move into the taker's hand.
            taking = false;
            AppUtils.throwInsLeft = 0;
            showButtons(false, false);
            Card[] taken = tableCards();
            AppUtils.cardsOnTable.clearCards();
            FlowLayout group = AppUtils.getGroup(slot);
            for (Card card : taken) group.addView(card);
            group.relayout(true);
            // A take of eight cards or more makes one other seat laugh: the first one in play that
            // is neither the taker nor the own seat.
            if (taken.length >= 8) {
                for (int s = 1; s <= 4; s++) {
                    if (s != slot && s != AppUtils.getOwnSeat() && inPlay(s)) {
                        VoicePlayer.playLaugh(AppUtils.isMale(s));
                        break;
                    }
                }
            }
            // The taker draws last, and the seat after him attacks, even if that seat is out of
            // play, because nextRound then moves on to the next seat in play.
            refill(AppUtils.getAttackerSeat(), slot);
            nextRound(slot % 4 + 1);
        } catch (Throwable e) {
            AppUtils.reportException("b_ER", e);
        }
    }

    /**
     * Puts the card on the table at idx, or with -1 at the next free place: the defence of the
     * newest undefended card for the defender, else the next attack place.
     */
    protected boolean placeCardAt(int slot, final Card card, int idx) {
        try {
            // Worked example: the defender facing open attacks at 0 and 2 defends at 3, beating
            // the newest one; anyone else with 2 attacks on the table gets place 4.
            if (idx < 0) {
                if (slot == AppUtils.getDefenderSeat() && !taking) {
                    idx = newestUndefended();
                    if (idx < 0) return false;
                    idx++;
                } else {
                    idx = countAttacks() * 2;
                }
            }
            // setCardAt can refuse the place; in that case nothing moves.
            if (idx > 11 || !AppUtils.cardsOnTable.setCardAt(card, idx)) return false;
            card.setOwnerLayout(0);
            AppUtils.getGroup(slot).relayout(true);
            final int index = idx;
            // The model changes right away, but the animation is posted because this may run off
            // the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (card.getParent() == null) addView(card);
                        bringChildToFront(card);
                        AnimatorSet set = new AnimatorSet();
                        set.setDuration(250 / AppUtils.speed);
                        set.playTogether(
                                ObjectAnimator.ofFloat(card, "X", card.getX(), gridX + (index / 2 % columns) * stepX + (index % 2) * AppUtils.cardWidth * 0.3F),
                                ObjectAnimator.ofFloat(card, "Y", card.getY(), gridY + (index / 2 / columns) * stepY + (index % 2) * AppUtils.cardHeight * 0.15F),
                                ObjectAnimator.ofFloat(card, "rotation", card.getRotation(), index % 2 * 10F),
                                ObjectAnimator.ofFloat(card, "scaleX", card.getScaleX(), 1F),
                                ObjectAnimator.ofFloat(card, "scaleY", card.getScaleY(), 1F));
                        set.start();
                    } catch (Throwable e) {
                        AppUtils.logDebug("b_PC2", e.getMessage());
                    }
                }
            });
            // The own card plays the flip sound; another seat calls an added attack (an even place
            // after the first) or names the rank for a first attack or a defence.
            if (slot == AppUtils.getOwnSeat()) {
                VoicePlayer.playResource(R.raw.flip);
            } else if (idx % 2 == 0 && idx > 0) {
                VoicePlayer.playAddition(AppUtils.isMale(slot));
            } else {
                VoicePlayer.playRank(AppUtils.isMale(slot), ItemCatalog.kindOf(card.getValue()));
            }
            return true;
        } catch (Throwable e) {
            AppUtils.reportException("b_PC", e);
        }
        return false;
    }

    /**
     * Empties the hands, the table and the talon and takes the cards off this root.
     */
    protected void clearViews() {
        try {
            AppUtils.handOne.clearViews();
            AppUtils.handTwo.clearViews();
            AppUtils.handThree.clearViews();
            AppUtils.handFour.clearViews();
            AppUtils.cardsOnTable.clearCards();
            AppUtils.talon.clearCards();
            // Cards are taken off the root on the main thread, after the models are emptied.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detachCards();
                }
            });
        } catch (Throwable e) {
            AppUtils.reportException("b_CV", e);
        }
    }

    protected void stopThreads() {
        try {
            // Removing all callbacks also cancels pending animations, delayed card removals and
            // the first tryMove of a new load.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            AppUtils.logDebug("b_ST", e.getMessage());
        }
    }

    /**
     * The next game against the computer, once this one is over.
     */
    protected boolean startPlay() {
        try {
            // Runs once per finished game; restarting keeps repeated taps from opening the lobby
            // twice.
            if (restarting || !gameOver) return false;
            restarting = true;
            MainActivity activity = (MainActivity) getContext();
            // A new shuffled deck code goes with the lobby screen.
            activity.showScreen(new LobbyScreen(activity), AppUtils.buildShuffledCode());
            return true;
        } catch (Throwable e) {
            AppUtils.reportException("b_SP", e);
        }
        return false;
    }

    public void shutdown() {
        try {
            stopThreads();
            handler.removeCallbacksAndMessages(null);
            detachCards();
        } catch (Throwable e) {
            AppUtils.reportException("b_SD", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Bitmap background = AppUtils.backgroundBitmap;
            // The bitmap is skipped once recycled or before layout; fitCentered picks the source
            // part that fills the view.
            if (background != null && !background.isRecycled() && getWidth() > 0) {
                srcRect.set(0, 0, background.getWidth(), background.getHeight());
                dstRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(background, AppUtils.fitCentered(srcRect, getWidth(), getHeight()), dstRect, null);
            }
        } catch (Throwable e) {
            AppUtils.logDebug("b_D", e.getMessage());
        }
    }

    /**
     * Once the game is over a touch starts the next one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While the game runs, or while an overlay is open, touches are handled normally.
            if (!gameOver || isBlocked()) return super.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) startPlay();
            return true;
        } catch (Throwable e) {
            AppUtils.reportException("b_TE", e);
        }
        return false;
    }

    /**
     * The take (70) and done (71) buttons.
     */
    @Override
    public void onItemClick(View view, final int position) {
        try {
            if (!canAct()) return;
            final int seat = AppUtils.getOwnSeat();
            // The step is read before the work runs, because the work may run later on another
            // thread while step changes.
            final int action = step;
            // Take is valid only while defending; done is valid while throwing in, or while adding
            // once at least one attack lies on the table.
            if (!(position == 70 && action == 2) && !(position == 71 && (action == 3 || (action == 1 && countAttacks() > 0)))) return;
            busy = true;
            showButtons(false, false);
            // busy is set first so a second tap cannot start the same step twice.
            runStep(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (position == 70) onTake(seat);
                        else if (action == 3) onAddNext();
                        else onMoveNext();
                    } catch (Throwable e) {
                        AppUtils.reportException("b_IC2", e);
                    }
                }
            });
        } catch (Throwable e) {
            AppUtils.reportException("b_IC", e);
        }
    }

    public void openOptions() {
        try {
            currentScreen = new SettingsView();
            currentScreen.show(true);
        } catch (Throwable e) {
            AppUtils.reportException("b_O", e);
        }
    }

    public boolean handleBack() {
        try {
            if (popupScreen != null) {
                // The popup closes before the screen behind it.
                popupScreen.dismiss(false);
                return true;
            }
            if (currentScreen != null) {
                currentScreen.dismiss(true);
                return true;
            }
        } catch (Throwable e) {
            AppUtils.logDebug("b_H", e.getMessage());
        }
        return false;
    }

    public boolean isBlocked() {
        return currentScreen != null || popupScreen != null;
    }

    /**
     * 11 starts a game against the computer; 12, 13 and 14 open the three network screens; any
     * other value does nothing.
     */
    public void openGameType(final int state) {
        // PeerConnection calls this from a reader thread; the screens are made on the main thread
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentScreen != null) {
                        currentScreen.dismiss(true);
                    }
                    switch (state) {
                        case 11:
                            AppUtils.linkType = 0;
                            MainActivity activity = (MainActivity) getContext();
                            activity.showScreen(new LobbyScreen(activity), AppUtils.buildShuffledCode());
                            return;
                        case 12:
                            currentScreen = new BluetoothLink();
                            break;
                        case 13:
                            currentScreen = new InternetLobby();
                            break;
                        case 14:
                            currentScreen = new NsdGameDiscovery();
                            break;
                        default:
                            return;
                    }
                    currentScreen.show(true);
                } catch (Throwable e) {
                    AppUtils.reportException("b_A", e);
                }
            }
        });
    }

    public void goBack(boolean stop) {
        try {
            if (currentScreen != null) {
                currentScreen.dismiss(stop);
            }
            openOptions();
        } catch (Throwable e) {
            AppUtils.reportException("b_G", e);
        }
    }

    public void askToJoin(final char flag, final String name) {
        try {
            // Called on the host's accept thread; the question is built on the main thread. Its
            // answer goes to the lobby (currentScreen) when it closes, and BaseScreen.dismiss
            // clears joinQuestion.
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        joinQuestion = new IconButtonView(flag, name);
                        popupScreen = joinQuestion;
                        joinQuestion.show(true);
                    } catch (Throwable e) {
                        AppUtils.reportException("b_RC2", e);
                    }
                }
            });
        } catch (Throwable e) {
            AppUtils.reportException("b_RC", e);
        }
    }

    public void openPhotoPicker() {
        try {
            // the settings screen waits hidden below the picker
            BaseScreen behind = currentScreen;
            if (behind != null) {
                behind.show(false);
            }
            currentScreen = new gam.kin.pka.overlay.PhotoPicker(behind);
            currentScreen.show(true);
        } catch (Throwable e) {
            AppUtils.reportException("b_P", e);
        }
    }

    public void onUpgrade() {
        try {
            // the store page of the full version; nothing is unlocked here
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getContext().getPackageName())));
        } catch (Throwable e) {
            AppUtils.logDebug("b_U", e.getMessage());
        }
    }

    public void startChat(boolean voice) {
        try {
            // Every chat frame starts with its kind, the own seat and a 0, each ended by "_".
            final String head = (voice ? "audi_" : "chat_") + AppUtils.getOwnSeat() + "_0_";
            if (voice) {
                // records a few seconds to recordedAudioFile and sends the file's bytes to every link
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            android.media.MediaRecorder recorder = new android.media.MediaRecorder();
                            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
                            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AMR_NB);
                            recorder.setOutputFile(AppUtils.recordedAudioFile);
                            recorder.prepare();
                            recorder.start();
                            // Records for three seconds before stopping and sending.
                            Thread.sleep(3000);
                            recorder.stop();
                            recorder.release();

                            byte[] sound = java.nio.file.Files.readAllBytes(new File(AppUtils.recordedAudioFile).toPath());
                            // The frame is the head's bytes followed by the recorded file, sent
                            // unchanged to each of the four links.
                            byte[] frame = new byte[head.length() + sound.length];
                            System.arraycopy(head.getBytes(), 0, frame, 0, head.length());
                            System.arraycopy(sound, 0, frame, head.length(), sound.length);
                            for (Object link : new Object[] {AppUtils.linkOne, AppUtils.linkTwo, AppUtils.linkThree, AppUtils.linkFour}) {
                                gam.kin.pka.discovery.PeerConnection.sendBytes(false, frame, link);
                            }
                        } catch (Throwable e) {
                            AppUtils.reportException("b_SC2", e);
                        }
                    }
                }.start();
                return;
            }

            // asks for a line of text and sends it to all ("_" would cut it short at the readers)
            currentScreen = new BaseScreen(5) {
                private final app.game.widgets.TextInputField field;
                {
                    // The dialog is laid out on a grid of ninths of its width.
                    float unit = getWidth() / 9f;
                    AppUtils.createTextView(this, unit / 2f, unit / 2f, unit * 8f, unit, Strings.get(86), 1, true);
                    field = AppUtils.createTextInputField(this, unit / 2f, unit * 1.5f, unit * 8f, AppUtils.buttonSize, true);
                    AppUtils.createPanel(this, this, unit * 2.5f, getHeight() - unit / 2f - AppUtils.buttonSize, unit * 3f - (AppUtils.buttonSize / 12f), AppUtils.buttonSize, 88, R.drawable.but_1);
                    AppUtils.createPanel(this, this, unit * 5.5f + (AppUtils.buttonSize / 12f), getHeight() - unit / 2f - AppUtils.buttonSize, unit * 3f - (AppUtils.buttonSize / 12f), AppUtils.buttonSize, 87, R.drawable.but_2);
                }

                @Override
                public void onButtonClick(View src, int id) {
                    try {
                        // Button 87 sends a non-empty line; 87 and 88 both close the dialog.
                        final String text = field.getTextValue().replace('_', ' ').trim();
                        if (id == 87 && text.length() > 0) {
                            new Thread() {
                                @Override
                                public void run() {
                                    gam.kin.pka.discovery.PeerConnection.broadcast(false, head + text);
                                }
                            }.start();
                        }
                        if (id == 87 || id == 88) dismiss(false);
                    } catch (Throwable e) {
                        AppUtils.logDebug("b_SC3", e.getMessage());
                    }
                }
            };
            currentScreen.show(true);
        } catch (Throwable e) {
            AppUtils.reportException("b_SC", e);
        }
    }

    /**
     * The seat rows of a network game from its names (flag + name for seats 1..4): the own photo
     * in the own row, and the female placeholder in the rows of the other seats whose flag is
     * '0', until their photos arrive. The rotations are those of PeerConnection.showPhoto.
     */
    protected void setupSeats(String names) {
        try {
            // The -1 limit keeps empty trailing names, so seats without a name still line up with
            // their index.
            String[] seats = names.split("_", -1);
            for (int i = 1; i <= 4; i++) {
                AppUtils.setupSlot(this, i, i <= seats.length ? seats[i - 1] : "");
            }
            ImageLabelRow[] rows = {null, seatRowOne, seatRowTwo, seatRowThree, seatRowFour};
            File file = new File(getContext().getFilesDir(), "foto.png");
            Bitmap own = file.exists() ? AppUtils.decodeFileScaled(file.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize) : null;

            for (int s = 1; s <= 4; s++) {
                if (rows[s] == null || !AppUtils.getGroup(s).occupied) continue;

                // The rotation follows the seat's place relative to the own seat: 0 for the own
                // place, 270 for the next, 0 for the opposite and 90 for the one before.
                float rotation = new float[] {0F, 270F, 0F, 90F}[(s - AppUtils.getOwnSeat() + 4) % 4];
                if (s == AppUtils.getOwnSeat() && own != null) {
                    rows[s].setIconImage(own, rotation);
                } else if (!AppUtils.getGroup(s).male) {
                    rows[s].setIconImage(AppUtils.photoFemale, rotation);
                }
            }
        } catch (Throwable e) {
            AppUtils.reportException("b_SS", e);
        }
    }

    /**
     * The person's own cards: a tap, or a drag onto the table, plays the card when it is his turn.
     */
    private final View.OnTouchListener cardTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                Card card = (Card) view;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!canAct() || !inHand(AppUtils.getOwnSeat(), card)) return false;
                        dragCard = card;
                        // Raw coordinates are used because the card moves under the finger, which
                        // would shift its own local coordinates.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        fromX = card.getX();
                        fromY = card.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (dragCard != card) return false;
                        card.setX(fromX + event.getRawX() - downX);
                        card.setY(fromY + event.getRawY() - downY);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (dragCard != card) return false;
                        dragCard = null;
                        // A tap moves less than half a button size in total (under 40 pixels with
                        // 80-pixel buttons); a drag plays the card only when the card's centre is
                        // above the own hand's strip.
                        if (Math.abs(event.getRawX() - downX) + Math.abs(event.getRawY() - downY) < AppUtils.buttonSize / 2F
                                || card.getY() + card.getHeight() / 2F < AppUtils.playAreaBottom) {
                            playCard(card);
                        } else {
                            returnCard(card);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled drag sends the card back to its place in the hand.
                        if (dragCard == card) {
                            dragCard = null;
                            returnCard(card);
                        }
                        return true;
                }
            } catch (Throwable e) {
                AppUtils.reportException("b_CT", e);
            }
            return false;
        }
    };

    /**
     * The person plays a card: the action follows from the step he is prompted for.
     */
    private void playCard(final Card card) {
        if (!canAct()) return;
        final int seat = AppUtils.getOwnSeat();
        // The step is read now, because the work may run later on another thread.
        final int action = step;
        busy = true;
        runStep(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean done;
                    if (action == 1) {
                        done = tryMove(seat, card);
                    } else if (action == 3) {
                        done = tryThrowIn(seat, card);
                    } else if (transferIndex(seat, card) >= 0) {
                        tryTransfer(seat, card);
                        done = true;
                    } else if (AppUtils.hasPairedCards()) {
                        int idx = AppUtils.findSlotFor(card);
                        done = idx > 0 && tryPlaceAt(seat, card, idx);
                    } else {
                        done = tryAnswer(seat, card);
                    }
                    // On a refused move busy is cleared again so the person can try another card,
                    // and the card goes back to its place.
                    if (!done) {
                        busy = false;
                        VoicePlayer.playResource(R.raw.knock);
                        returnCard(card);
                    }
                } catch (Throwable e) {
                    AppUtils.reportException("b_PY", e);
                }
            }
        });
    }

    private void returnCard(final Card card) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    card.animate().x(card.restPosition.x).y(card.restPosition.y).setDuration(250 / AppUtils.speed).start();
                } catch (Throwable e) {
                    AppUtils.logDebug("b_RC", e.getMessage());
                }
            }
        });
    }

    /**
     * Network steps broadcast and wait for the peers, so they leave the main thread.
     */
    private void runStep(Runnable work) {
        // Network steps block while they wait for peers, so they must leave the main thread.
        if (kind != 0) new Thread(work).start();
        else work.run();
    }

    /**
     * Cards are brought to the front as they move; the open overlays stay above them.
     */
    @Override
    public void bringChildToFront(View child) {
        super.bringChildToFront(child);
        if (child != popupScreen) {
            // The screen and popup are raised again after the card, popup last, so a moving card
            // never covers them.
            if (child != currentScreen && currentScreen != null && currentScreen.getParent() == this) super.bringChildToFront(currentScreen);
            if (popupScreen != null && popupScreen.getParent() == this) super.bringChildToFront(popupScreen);
        }
    }

    private boolean canAct() {
        // The person may act only when prompted, not busy, not loading or finished, and with no
        // overlay open.
        return toPlay == AppUtils.getOwnSeat() && step != 0 && !busy && !gameOver && !loading && !isBlocked();
    }

    private void prompt(int slot, int action) {
        toPlay = slot;
        step = action;
        ready = true;
        // own is false when the prompted own seat has no cards, so no buttons or turn voice come
        // up.
        boolean own = slot == AppUtils.getOwnSeat() && handSize(slot) > 0;
        if (own && action == 1 && countAttacks() == 0) VoicePlayer.playYourTurn();
        showButtons(own && action == 2, own && (action == 3 || (action == 1 && countAttacks() > 0)));
    }

    private void showButtons(final boolean take, final boolean done) {
        // Posted because prompt and the end steps may run on worker threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (takeButton == null) return;
                    takeButton.setVisibility(take ? VISIBLE : GONE);
                    doneButton.setVisibility(done ? VISIBLE : GONE);
                    if (take) takeButton.bringToFront();
                    if (done) doneButton.bringToFront();
                } catch (Throwable e) {
                    AppUtils.logDebug("b_SB", e.getMessage());
                }
            }
        });
    }

    private void defend(int seat) {
        // With paired places the defender is prompted for a specific place, otherwise for the
        // newest open attack.
        if (AppUtils.hasPairedCards()) tryPlaceAt(seat, null, -1);
        else tryAnswer(seat, null);
    }

    private void passThrowIn() {
        try {
            if (gameOver || !taking) return;
            int next = nextAdder();
            // The throw-in passes on; once it is back at the attacker the defender takes the
            // table.
            if (next != 0) tryThrowIn(next, null);
            else endRound(AppUtils.getDefenderSeat());
        } catch (Throwable e) {
            AppUtils.reportException("b_AN", e);
        }
    }

    private int transferIndex(int slot, Card card) {
        if (card == null || gameOver || loading || !AppUtils.transferMode || taking || slot != toPlay || step != 2
                || slot != AppUtils.getDefenderSeat() || !inHand(slot, card)) return -1;
        int attacks = countAttacks();
        // A transfer needs at least one attack and room for another.
        if (attacks == 0 || attacks >= 6) return -1;
        for (int i = 0; i < 12; i++) {
            Card c = AppUtils.cardsOnTable.getCard(i);
            if (c == null) continue;
            // Any defence already on the table, or any card of another rank, rules the transfer
            // out.
            if (i % 2 == 1 || ItemCatalog.kindOf(c.getValue()) != ItemCatalog.kindOf(card.getValue())) return -1;
        }
        int next = nextDefender(slot);
        // Worked example: two sevens at places 0 and 2 give index 4, and the next defender must
        // hold at least 3 cards.
        if (next == 0 || handSize(next) < attacks + 1) return -1;
        return attacks * 2;
    }

    // the next seat after the one now adding that may add, 0 once back at the attacker
    private int nextAdder() {
        int seat = AppUtils.getAddingSeat();
        for (int k = 0; k < 4; k++) {
            // Steps around the seats 1 to 4 in a ring: seat 4 is followed by 1.
            seat = seat % 4 + 1;
            if (seat == AppUtils.getAttackerSeat()) return 0;
            if (canAdd(seat)) return seat;
        }
        return 0;
    }

    private boolean canAdd(int seat) {
        int defender = AppUtils.getDefenderSeat();
        // The defender's partner may not add in team play.
        return inPlay(seat) && seat != defender && !(teams() && seat == partner(defender)) && handSize(seat) > 0;
    }

    private boolean inPlay(int seat) {
        return seat >= 1 && seat <= 4 && AppUtils.getGroup(seat).occupied && !gone[seat];
    }

    private boolean teams() {
        // Team play needs all four seats occupied, not only the team flag.
        return AppUtils.teamMode && AppUtils.handOne.occupied && AppUtils.handTwo.occupied
                && AppUtils.handThree.occupied && AppUtils.handFour.occupied;
    }

    private static int partner(int seat) {
        // The opposite seat: 1 and 3 pair up, as do 2 and 4.
        return (seat + 1) % 4 + 1;
    }

    private int nextInPlay(int seat) {
        for (int k = 1; k <= 4; k++) {
            // Tries the seats after seat in ring order and the seat itself last; with seat 0 it
            // starts at seat 1.
            int next = (seat + k - 1) % 4 + 1;
            if (inPlay(next)) return next;
        }
        return 0;
    }

    private int nextDefender(int attacker) {
        for (int k = 1; k <= 3; k++) {
            // Only the three seats after the attacker are tried; 0 means none can defend.
            int next = (attacker + k - 1) % 4 + 1;
            if (inPlay(next) && !(teams() && next == partner(attacker))) return next;
        }
        return 0;
    }

    // up to six cards from the talon: the attacker first, then the others in seat order, the
    // defender last
    private void refill(int attacker, int defender) {
        for (int k = 0; k <= 4; k++) {
            // k from 0 to 3 walks the ring from the attacker and skips the defender; k = 4 gives
            // the defender his turn last.
            int seat = k < 4 ? (attacker + k - 1) % 4 + 1 : defender;
            if (!inPlay(seat) || (k < 4 && seat == defender)) continue;
            FlowLayout group = AppUtils.getGroup(seat);
            boolean drew = false;
            // Draws only up to six cards; a hand of six or more draws nothing, and an empty talon
            // stops all drawing.
            while (group.getCount() < 6 && AppUtils.talon.countCards() > 0) {
                Card card = AppUtils.talon.getCard(0);
                AppUtils.talon.removeCard(card);
                group.addView(card);
                drew = true;
            }
            if (drew) group.relayout(true);
        }
    }

    private void nextRound(int candidate) {
        if (checkEnd()) return;
        // If the candidate is out of play, the next seat in play after it attacks.
        int attacker = inPlay(candidate) ? candidate : nextInPlay(candidate);
        AppUtils.setAttackerSeat(attacker);
        AppUtils.setDefenderSeat(nextDefender(attacker));
        tryMove(attacker, null);
    }

    // seats without cards leave once the talon is empty; the last seat (team) holding cards loses
    private boolean checkEnd() {
        // Seats leave only after the talon is empty, since before that an empty hand is refilled.
        if (AppUtils.talon.countCards() == 0) {
            boolean left = false;
            for (int s = 1; s <= 4; s++) {
                if (inPlay(s) && handSize(s) == 0) {
                    gone[s] = true;
                    left = true;
                }
            }
            if (left) VoicePlayer.playLeaving();
        }
        int holders = 0, sides = 0;
        for (int s = 1; s <= 4; s++) {
            if (inPlay(s)) {
                holders++;
                // Bit 1 marks a holder at an odd seat (1 or 3), bit 0 at an even seat (2 or 4), so
                // in team play a single set bit means only one team still holds cards.
                sides |= 1 << (s % 2);
            }
        }
        // The game goes on while two or more seats hold cards, unless in team play they all belong
        // to one team.
        if (holders > 1 && !(teams() && Integer.bitCount(sides) == 1)) return false;
        boolean[] losers = new boolean[5];
        for (int s = 1; s <= 4; s++) {
            if (inPlay(s)) {
                losers[s] = true;
                // Those still holding cards lose, and in team play their partners lose with them;
                // with no holders left, nobody loses.
                if (teams()) losers[partner(s)] = true;
            }
        }
        finishGame(losers);
        return true;
    }

    private void finishGame(boolean[] losers) {
        gameOver = true;
        busy = false;
        ready = true;
        toPlay = 0;
        step = 0;
        showButtons(false, false);
        int seat = AppUtils.getOwnSeat();
        boolean win = !losers[seat];
        int level = AppUtils.computerLevel;
        // One games counter and one wins counter exist for each mode (transfer or classic) and
        // each opponent (network, level 1, level 2, other levels).
        if (AppUtils.transferMode) {
            if (kind != 0) {
                MainActivity.transferMultiplayerGames++;
                if (win) MainActivity.transferMultiplayerWins++;
            } else if (level == 1) {
                MainActivity.transferLevel1Games++;
                if (win) MainActivity.transferLevel1Wins++;
            } else if (level == 2) {
                MainActivity.transferLevel2Games++;
                if (win) MainActivity.transferLevel2Wins++;
            } else {
                MainActivity.transferLevel3Games++;
                if (win) MainActivity.transferLevel3Wins++;
            }
        } else {
            if (kind != 0) {
                MainActivity.classicMultiplayerGames++;
                if (win) MainActivity.classicMultiplayerWins++;
            } else if (level == 1) {
                MainActivity.classicLevel1Games++;
                if (win) MainActivity.classicLevel1Wins++;
            } else if (level == 2) {
                MainActivity.classicLevel2Games++;
                if (win) MainActivity.classicLevel2Wins++;
            } else {
                MainActivity.classicLevel3Games++;
                if (win) MainActivity.classicLevel3Wins++;
            }
        }
        VoicePlayer.playWinLose(win);
        StringBuilder text = new StringBuilder(Strings.get(win ? 73 : 72)).append('\n');
        ImageLabelRow[] rows = {null, seatRowOne, seatRowTwo, seatRowThree, seatRowFour};
        // A won game skips the kiss; a lost one plays it once, for the first seat that did not
        // lose.
        boolean kissed = win;
        for (int s = 1; s <= 4; s++) {
            // The end text lists each other losing seat's label between the result line and the
            // closing line.
            if (losers[s] && s != seat && rows[s] != null) text.append(rows[s].getLabelText()).append('\n');
            // a seat that won against the person
            if (!kissed && !losers[s] && s != seat && AppUtils.getGroup(s).occupied) {
                final boolean male = AppUtils.isMale(s);
                kissed = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayer.playKiss(male);
                    }
                }, 2000);
            }
        }
        text.append(Strings.get(74));
        final String shown = text.toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (endText == null) {
                        endText = AppUtils.createTextView(GameBase.this, AppUtils.playAreaLeft,
                                (AppUtils.playAreaTop * 3 + AppUtils.playAreaBottom) / 4F,
                                AppUtils.playAreaRight - AppUtils.playAreaLeft, ViewGroup.LayoutParams.WRAP_CONTENT, "", 0, true);
                        endText.setGravity(Gravity.CENTER);
                        endText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.baseTextSize * 1.5F);
                        endText.setBackgroundColor(0xa0000000);
                    }
                    endText.setText(shown);
                    endText.setVisibility(VISIBLE);
                    endText.bringToFront();
                } catch (Throwable e) {
                    AppUtils.logDebug("b_FG", e.getMessage());
                }
            }
        });
        // Only games against the computer refresh the gallery status.
        if (kind == 0) PromoAds.fetchGalleryStatus();
    }

    private static boolean wide() {
        return AppUtils.playAreaRight - AppUtils.playAreaLeft > AppUtils.playAreaBottom - AppUtils.playAreaTop;
    }

    // the seat rows in the area: own at the bottom, the left one at the left, the top and the
    // right one at the right, clear of the talon
    private void placeRows() {
        ImageLabelRow[] rows = {null, seatRowOne, seatRowTwo, seatRowThree, seatRowFour};
        for (int s = 1; s <= 4; s++) {
            ImageLabelRow row = rows[s];
            if (row == null) continue;
            // place is the seat's position relative to the own seat: 0 bottom, 1 left, 2 top, 3
            // right.
            int place = (s - AppUtils.getOwnSeat() + 4) % 4;
            row.measure(0, 0);
            float w = row.getMeasuredWidth(), h = row.getMeasuredHeight();
            float midY = (AppUtils.playAreaTop + AppUtils.playAreaBottom - h) / 2F;
            if (place == 0) {
                row.setX((AppUtils.playAreaLeft + AppUtils.playAreaRight - w) / 2F);
                row.setY(AppUtils.playAreaBottom - h);
            } else if (place == 1) {
                row.setX(AppUtils.playAreaLeft);
                row.setY(wide() ? AppUtils.playAreaTop : midY);
            } else if (place == 2) {
                // The top row stays right of the talon, even when the play area is too narrow for
                // it.
                row.setX(Math.max(AppUtils.playAreaRight - w, talonX + AppUtils.cardWidth * 1.8F));
                row.setY(AppUtils.playAreaTop);
            } else {
                // the label is wider than its text: what shows (photo and name) ends near the right
                // edge, clear of the fanned cards there
                TextView label = (TextView) row.getChildAt(row.getChildCount() - 1);
                float lw = label.getMeasuredWidth();
                // The row is shifted right by the unused part of its label, so the visible photo
                // and name end one base text size inside the right edge.
                row.setX(AppUtils.playAreaRight - AppUtils.baseTextSize - w + lw - Math.min(lw, label.getPaint().measureText(row.getLabelText())));
                row.setY(wide() ? midY : midY + h * 1.2F);
            }
        }
    }

    private void detachCards() {
        // Walks backwards, because each removal shifts the children after it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Card) {
                child.setOnTouchListener(null);
                removeViewAt(i);
            }
        }
    }

    private static Card[] tableCards() {
        Card[] cards = new Card[AppUtils.cardsOnTable.countCards()];
        // Keeps table order and skips empty places; the array length comes from the table's own
        // count.
        for (int i = 0, n = 0; i < 12 && n < cards.length; i++) {
            Card card = AppUtils.cardsOnTable.getCard(i);
            if (card != null) cards[n++] = card;
        }
        return cards;
    }

    private static int countAttacks() {
        int count = 0;
        for (int i = 0; i < 12; i += 2) {
            if (AppUtils.cardsOnTable.getCard(i) != null) count++;
        }
        return count;
    }

    private static int countUndefended() {
        int count = 0;
        for (int i = 0; i < 12; i += 2) {
            if (AppUtils.cardsOnTable.getCard(i) != null && AppUtils.cardsOnTable.getCard(i + 1) == null) count++;
        }
        return count;
    }

    private static int newestUndefended() {
        for (int i = 10; i >= 0; i -= 2) {
            if (AppUtils.cardsOnTable.getCard(i) != null && AppUtils.cardsOnTable.getCard(i + 1) == null) return i;
        }
        return -1;
    }

    private static boolean hasRank(Card card) {
        for (int i = 0; i < 12; i++) {
            Card c = AppUtils.cardsOnTable.getCard(i);
            if (c != null && ItemCatalog.kindOf(c.getValue()) == ItemCatalog.kindOf(card.getValue())) return true;
        }
        return false;
    }

    // a higher card of the same suit, or a trump on a non-trump
    private static boolean beats(Card card, Card target) {
        int suit = ItemCatalog.suitOf(card.getValue());
        // Same suit compares values, which in one suit follow the ranks; with different suits only
        // a trump wins.
        if (suit == ItemCatalog.suitOf(target.getValue())) return card.getValue() > target.getValue();
        return suit == AppUtils.getTrumpSuit();
    }

    private static boolean canBeat(int seat) {
        FlowLayout group = AppUtils.getGroup(seat);
        for (int i = 0; i < group.getCount(); i++) {
            for (int t = 0; t < 12; t += 2) {
                Card target = AppUtils.cardsOnTable.getCard(t);
                // True if any hand card beats any undefended attack.
                if (target != null && AppUtils.cardsOnTable.getCard(t + 1) == null && beats(group.getView(i), target)) return true;
            }
        }
        return false;
    }

    private static int handSize(int seat) {
        FlowLayout group = AppUtils.getGroup(seat);
        return group == null ? 0 : group.getCount();
    }

    private static boolean inHand(int seat, Card card) {
        // Checks identity against the seat's hand, so a card of the same value held elsewhere does
        // not count.
        return seat >= 1 && seat <= 4 && card != null && AppUtils.getCard(seat, card.getValue()) == card;
    }
}
