/*
 * Stores one player's cards in a fixed array of Card views and redraws them on screen. addCard and
 * insertSorted fill from slot 0, removeCard closes the gap it leaves, and every method but
 * redrawCards is synchronized on the hand.
 */
package app.cardgame;

import android.os.Handler;
import android.view.View;

import gam.kin.pka.game.ItemCatalog;

public final class CardHand {

    /**
     * Slots 0 to 35 hold cards; slot 36 is never written here, so it stays null and removeCard can
     * copy it in as the closing null.
     */
    private final Card[] cards = new Card[37];

    CardHand() {
        clearCards();
    }

    /**
     * Null means either an empty slot or an index outside 0 to 35, and only the second case is
     * logged.
     */
    public synchronized Card getCard(int index) {
        if (index >= 0 && index <= 35)
            return cards[index];
        else
            AppUtils.logError("csg", "ind_" + index);
        return null;
    }

    synchronized void clearCards() {
        for (int i = 0; i < 37; i++) {
            cards[i] = null;
        }
    }

    /**
     * Fills the first empty slot; returns false when all 36 are taken.
     */
    synchronized boolean addCard(Card card) {
        for (int i = 0; i < 36; i++) {
            if (cards[i] == null) {
                cards[i] = card;
                return true;
            }
        }
        AppUtils.logDebug("csad", "tend");
        return false;
    }

    /**
     * Overwrites without shifting, so it can leave a gap before the card; a null card is refused.
     */
    public synchronized boolean setCardAt(Card card, int index) {
        if (card == null) {
            AppUtils.logError("css", "null");
            return false;
        }
        if (index >= 0 && index <= 35) {
            cards[index] = card;
            return true;
        } else {
            AppUtils.logError("css", "ind_" + index);
            return false;
        }
    }

    public synchronized int countCards() {
        int totalCards = 0;
        for (int i = 0; i < 37; i++) {
            if (cards[i] != null)
                totalCards++;
        }
        return totalCards;
    }

    /**
     * Keeps descending getValue order: 30, 20, 10 plus 25 stops at slot 1 because 25 > 20, shifts
     * the rest right and gives 30, 25, 20, 10; a card with an equal value goes after the existing
     * ones.
     */
    synchronized boolean insertSorted(Card c) {
        if (c == null) {
            AppUtils.logError("csi", "null");
            return false;
        }
        for (int i = 0; i < 36; i++) {
            if (cards[i] == null) {
                cards[i] = c;
                return true;
            } else if (c.getValue() > cards[i].getValue()) {
				System.arraycopy(cards, i, cards, i + 1, (35 - i));
                cards[i] = c;
                return true;
            }
        }
        AppUtils.logDebug("csi", "tend");
        return false;
    }

    // Cards of the suit given by getTrumpSuit() come first, then the other suits from 3 down to 0,
    // each group ordered by descending rank.
    synchronized void sortCards() {
        try {
			// Selection sort from a copy: the hand is emptied, then the highest card of each suit
			// in turn moves to the next free slot. Only the first count slots are scanned, and an
			// exception leaves just the cards already moved back.
			int count = countCards();
			Card[] buf = new Card[37];
			System.arraycopy(cards, 0, buf, 0, 37);
			clearCards();
			int best = 100;
			int next = 0;
			while (best >= 0) {
				best = -1;
				for (int i = 0; i < count; i++) {
					if (buf[i] != null && AppUtils.getTrumpSuit() == ItemCatalog.suitOf(buf[i].getValue()) && (best < 0 ||
						buf[i].getValue() > buf[best].getValue())) {
						best = i;
					}
				}
				if (best >= 0) {
					cards[next] = buf[best];
					buf[best] = null;
					next++;
				}
			}
			for (int suit = 3; suit >= 0; suit--) {
				if (suit != AppUtils.getTrumpSuit()) {
					best = 100;
					while (best >= 0) {
						best = -1;
						for (int i = 0; i < count; i++) {
							if (buf[i] != null && suit == ItemCatalog.suitOf(buf[i].getValue()) && (best < 0 ||
								buf[i].getValue() > buf[best].getValue())) {
								best = i;
							}
						}
						if (best >= 0) {
							cards[next] = buf[best];
							buf[best] = null;
							next++;
						}
					}
				}
			}
        } catch (Throwable ex) {
            AppUtils.logDebug("csra", ex.getMessage());
        }
    }

    /**
     * Matches by reference. For A, B, C, empty, removing B copies C into slot 1 and the null into
     * slot 2, then stops after copying that null.
     */
    public synchronized boolean removeCard(Card c) {
        if (c == null) {
            AppUtils.logError("csre", "null");
            return false;
        }
        for (int i = 0; i < 36; i++) {
            if (cards[i] == c) {
                // shift the following cards one place to the left
                while (i < 36) {
					cards[i] = cards[i + 1];
					i++;
					if (cards[i-1] == null) {
						break;
					}
				}
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main looper because views may only be changed there. Bringing cards to front in
     * slot order leaves the last one on top, each with flat rotation, and the loop stops at the
     * first empty slot.
     */
    void redrawCards() {
        new Handler(AppUtils.rootView.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0, total = countCards(); i < total; i++) {
						View view = cards[i];
                        if (view != null) {
                            view.setRotationX(0);
                            AppUtils.rootView.bringChildToFront(view);
                        } else {
                            break;
						}
                    }
                    AppUtils.rootView.requestLayout();
                } catch (Throwable ex) {
                    AppUtils.logDebug("cstf", ex.getMessage());
                }
            }
        });
    }
}
