/*
 * Runs the offline game. load fills the seats and seeds the random source, and each try* override
 * first lets GameBase judge the move, then moves the card from the hand to the table and prompts
 * whoever acts next. A prompt is the same override called with a null card, which clears busy and
 * calls choose. For a computer seat, choose schedules play, which collects the cards GameBase
 * accepts, picks one by level through pick and cost, and calls the same try* method with it.
 * Computer and person moves thus go through one path, and token lets only the latest scheduled
 * prompt run.
 */
package gam.kin.pka.game;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.cardgame.AppUtils;
import app.cardgame.Card;
import app.cardgame.FlowLayout;
import app.cardgame.GameBase;
import app.cardgame.MainActivity;

/**
 * The game against the computer: the person at seat 1 and playerCount - 1 computer seats. The steps
 * move the cards and go on as PeerConnection's do, without the network; a computer seat chooses its
 * move after a short delay by the level (computerLevel), seeing only its own hand and the table.
 */
public final class LobbyScreen extends GameBase {

    // the computer seats 2..4: seat 3 plays with two players, 3 and 4 with three, all with four
    private static final String[] NAMES = {"", "", "1Boris", "0Anna", "1Ivan"};

    /**
     * Used only by pick at level 1; load replaces it with one seeded from its argument.
     */
    private Random random = new Random();
    /**
     * Counts the prompts choose has scheduled; a delayed task runs only if no newer prompt has
     * raised it since.
     */
    private int token = 0;

    public LobbyScreen(MainActivity activity) {
        super(activity, 0, 1);
    }

    @Override
    public void load(String reason) {
        try {
            int players = AppUtils.playerCount;
            // The first character marks the player as male (1) or female (0), the same form the
            // NAMES entries use.
            AppUtils.setupSlot(this, 1, (AppUtils.playerMale ? "1" : "0") + AppUtils.playerName);
            AppUtils.setupSlot(this, 2, players >= 4 ? NAMES[2] : "");
            AppUtils.setupSlot(this, 3, NAMES[3]);
            AppUtils.setupSlot(this, 4, players >= 3 ? NAMES[4] : "");
            File photo = new File(getContext().getFilesDir(), "foto.png");
            // The person's saved photo, the file PhotoPicker writes, is shown when present;
            // otherwise only a female player gets the stock female picture.
            Bitmap own = photo.exists() ? AppUtils.decodeFileScaled(photo.getAbsolutePath(), AppUtils.photoSize, AppUtils.photoSize) : null;
            if (own != null) {
                seatRowOne.setIconImage(own, 0F);
            } else if (!AppUtils.playerMale) {
                seatRowOne.setIconImage(AppUtils.photoFemale, 0F);
            }
            // NAMES marks seat 3 as female, so its row always gets the female picture.
            seatRowThree.setIconImage(AppUtils.photoFemale, 0F);
            // the same deal plays the same way
            random = new Random(reason.hashCode());
        } catch (Throwable e) {
            AppUtils.reportException("lS_L", e);
        }
        // Runs even when the setup above threw, so the deal is loaded in any case.
        super.load(reason);
    }

    @Override
    protected boolean tryMove(int slot, Card card) {
        try {
            // GameBase decides whether the move stands; on false nothing here changes.
            if (!super.tryMove(slot, card)) return false;
            FlowLayout group = AppUtils.getGroup(slot);
            // An attacker with no cards left passes at once.
            if (group.getCount() == 0) {
                super.onMoveNext();
                return true;
            }
            // A null card is a prompt: busy is cleared and, for a computer seat, a move is
            // scheduled.
            if (card == null) {
                busy = false;
                choose(slot, 1);
                return true;
            }
            ready = false;
            group.removeView(card);
            placeCardAt(slot, card, -1);
            // While the defender takes, an attack card is followed by a prompt to throw in;
            // otherwise the defender is prompted to answer.
            if (taking) {
                tryThrowIn(slot, null);
            } else {
                tryAnswer(AppUtils.getDefenderSeat(), null);
            }
        } catch (Throwable e) {
            AppUtils.reportException("lS_M", e);
        }
        return true;
    }

    @Override
    protected boolean tryAnswer(int slot, Card card) {
        try {
            if (!super.tryAnswer(slot, card)) return false;
            if (card == null) {
                busy = false;
                choose(slot, 2);
                return true;
            }
            FlowLayout group = AppUtils.getGroup(slot);
            ready = false;
            group.removeView(card);
            placeCardAt(slot, card, -1);
            // afterDefence chooses between a beaten table and the attacker's next add.
            afterDefence(group);
        } catch (Throwable e) {
            AppUtils.reportException("lS_A", e);
        }
        return true;
    }

    @Override
    protected boolean tryPlaceAt(int slot, Card card, int idx) {
        try {
            if (!super.tryPlaceAt(slot, card, idx)) return false;
            if (card == null) {
                busy = false;
                choose(slot, 2);
                return true;
            }
            // A negative idx asks AppUtils.findSlotFor for the place; if none is found, false is
            // returned and the card stays in the hand.
            if (idx < 0) idx = AppUtils.findSlotFor(card);
            if (idx < 0) return false;
            FlowLayout group = AppUtils.getGroup(slot);
            ready = false;
            group.removeView(card);
            placeCardAt(slot, card, idx);
            // the defender goes on while some card is undefended
            for (int i = 0; i < 12 && AppUtils.cardsOnTable.getCard(i) != null; i += 2) {
                // Places i and i + 1 hold an attack and its beating card; an empty odd place means
                // the defender must still play, so the same seat is prompted again.
                if (AppUtils.cardsOnTable.getCard(i + 1) == null) {
                    tryPlaceAt(slot, null, -1);
                    return true;
                }
            }
            afterDefence(group);
        } catch (Throwable e) {
            AppUtils.reportException("lS_PA", e);
        }
        return true;
    }

    @Override
    protected boolean tryThrowIn(int slot, Card card) {
        try {
            if (!super.tryThrowIn(slot, card)) return false;
            FlowLayout group = AppUtils.getGroup(slot);
            // A seat with no cards cannot throw in, so it moves on: onAddNextLayout during a take,
            // onAddNext otherwise.
            if (group.getCount() == 0) {
                if (taking) {
                    super.onAddNextLayout();
                } else {
                    super.onAddNext();
                }
                return true;
            }
            if (card == null) {
                busy = false;
                choose(slot, 3);
                return true;
            }
            ready = false;
            group.removeView(card);
            placeCardAt(slot, card, -1);
            // Each throw-in uses up one of the allowance; at zero the round ends with the
            // defender, else the same seat is prompted for another card.
            AppUtils.throwInsLeft--;
            if (AppUtils.throwInsLeft <= 0) {
                endRound(AppUtils.getDefenderSeat());
            } else {
                tryThrowIn(slot, null);
            }
        } catch (Throwable e) {
            AppUtils.reportException("lS_P", e);
        }
        return true;
    }

    @Override
    protected int tryTransfer(int slot, Card card) {
        try {
            int idx = super.tryTransfer(slot, card);
            // super gives the table place for the transferred card, or a negative value when the
            // card cannot transfer.
            if (idx < 0) return -1;
            ready = false;
            AppUtils.getGroup(slot).removeView(card);
            placeCardAt(slot, card, idx);
            afterTransfer();
            return idx;
        } catch (Throwable e) {
            AppUtils.reportException("lS_Pe", e);
        }
        return -1;
    }

    // after a defence: the table is beaten when the defender has no cards, the table is full or
    // both ranks are used up (four attacks of one rank beaten by four of another); else the
    // attacker may add
    private void afterDefence(FlowLayout group) {
        int len = AppUtils.cardsOnTable.countCards();
        boolean usedUp = len == 8;
        // Each place i is compared with place i % 2, so every attack must share the first attack's
        // rank and every beating card the first beating card's rank; for example values 0, 4, 1,
        // 5, 2, 6, 3, 7 are four sixes beaten by four sevens.
        for (int i = 0; usedUp && i < 8; i++) {
            Card card = AppUtils.cardsOnTable.getCard(i);
            usedUp = card != null && ItemCatalog.kindOf(card.getValue())
                    == ItemCatalog.kindOf(AppUtils.cardsOnTable.getCard(i % 2).getValue());
        }
        // len counts attacks and beating cards together, so 12 means six beaten pairs.
        if (group.getCount() == 0 || len >= 12 || usedUp) {
            endRoundBeaten(AppUtils.getAttackerSeat());
        } else {
            tryMove(AppUtils.getAttackerSeat(), null);
        }
    }

    // a computer seat plays after a short delay; a newer prompt cancels an older one
    private void choose(final int seat, final int action) {
        // The person's seat is never scheduled; it plays by touch.
        if (seat == AppUtils.getOwnSeat()) return;
        // A later choose raises token, so this task then finds mine stale and does nothing.
        final int mine = ++token;
        // The delay is 600 ms divided by AppUtils.speed, for example 120 ms at speed 5.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // gameOver stops a task that fires after the game has ended.
                    if (mine == token && !gameOver) play(seat, action);
                } catch (Throwable e) {
                    AppUtils.reportException("lS_C", e);
                }
            }
        }, 600 / AppUtils.speed);
    }

    // action 1 attack or add, 2 defend, 3 throw in
    private void play(int seat, int action) {
        FlowLayout group = AppUtils.getGroup(seat);
        int level = AppUtils.computerLevel;
        List<Card> legal = new ArrayList<>();
        // Attack or throw-in: super is called directly, so this class's moving code does not run
        // while each hand card is tested.
        if (action != 2) {
            for (int i = 0; i < group.getCount(); i++) {
                Card c = group.getView(i);
                if (action == 1 ? super.tryMove(seat, c) : super.tryThrowIn(seat, c)) legal.add(c);
            }
            int k = pick(legal, level);
            // adding holds for throw-ins and for attacks once the table has cards; then level 3
            // drops any card low rejects and passes instead.
            boolean adding = action == 3 || AppUtils.cardsOnTable.countCards() > 0;
            if (k >= 0 && adding && level == 3 && !low(legal.get(k))) k = -1;
            // No card chosen means the seat passes: onMoveNext for an attack, onAddNext for a
            // throw-in.
            if (k < 0) {
                if (action == 1) onMoveNext();
                else onAddNext();
            } else if (action == 1) {
                tryMove(seat, legal.get(k));
            } else {
                tryThrowIn(seat, legal.get(k));
            }
            return;
        }

        // Defence: the transfer candidates are ranked with level 3 costs whatever the seat's
        // level, so the lowest plain card comes first.
        List<Card> transfers = new ArrayList<>();
        for (int i = 0; i < group.getCount(); i++) {
            if (super.tryTransfer(seat, group.getView(i)) >= 0) transfers.add(group.getView(i));
        }
        int t = pick(transfers, 3);
        // Only level 3 transfers at once, and only with a plain card; at other levels, or with a
        // trump, the transfer is kept as the fallback when nothing beats.
        if (t >= 0 && level == 3 && !trump(transfers.get(t))) {
            tryTransfer(seat, transfers.get(t));
            return;
        }
        boolean paired = AppUtils.hasPairedCards();
        List<Integer> places = new ArrayList<>();
        for (int i = 0; i < group.getCount(); i++) {
            Card c = group.getView(i);
            if (paired) {
                // Each card is tried at every odd place, so one card can appear in legal once per
                // place, with places holding the matching index.
                for (int idx = 1; idx < 12; idx += 2) {
                    if (super.tryPlaceAt(seat, c, idx)) {
                        legal.add(c);
                        places.add(idx);
                    }
                }
            } else if (super.tryAnswer(seat, c)) {
                legal.add(c);
                places.add(-1);
            }
        }
        int k = pick(legal, level);
        // Nothing beats: transfer when possible, else take.
        if (k < 0) {
            if (t >= 0) tryTransfer(seat, transfers.get(t));
            else onTake(seat);
            return;
        }
        Card card = legal.get(k);
        // rather take a card or two than spend a high trump early
        if (level == 3 && trump(card) && ItemCatalog.kindOf(card.getValue()) >= 6 && AppUtils.talon.countCards() > 6) {
            onTake(seat);
        } else if (paired) {
            tryPlaceAt(seat, card, places.get(k));
        } else {
            tryAnswer(seat, card);
        }
    }

    // level 1 any card, 2 the lowest rank, 3 the lowest with trumps counted above every plain card
    private int pick(List<Card> cards, int level) {
        // -1 tells the caller to pass, take or transfer.
        if (cards.isEmpty()) return -1;
        if (level == 1) return random.nextInt(cards.size());
        // Only a strictly lower cost replaces best, so ties keep the earliest card. Example at
        // level 3 with trump suit 3: value 3, the trump six, costs 0 + 9 = 9, while value 32, a
        // plain ace, costs 8, so the ace is chosen.
        int best = 0;
        for (int i = 1; i < cards.size(); i++) {
            if (cost(cards.get(i), level) < cost(cards.get(best), level)) best = i;
        }
        return best;
    }

    private static int cost(Card card, int level) {
        return ItemCatalog.kindOf(card.getValue()) + (level == 3 && trump(card) ? 9 : 0);
    }

    private static boolean trump(Card card) {
        return ItemCatalog.suitOf(card.getValue()) == AppUtils.getTrumpSuit();
    }

    // what level 3 adds: plain cards up to the ten, any plain card once the talon is empty
    private static boolean low(Card card) {
        // Ranks 0 to 4 are the six to the ten.
        return !trump(card) && (ItemCatalog.kindOf(card.getValue()) <= 4 || AppUtils.talon.countCards() == 0);
    }
}
