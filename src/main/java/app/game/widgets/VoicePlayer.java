/*
 * Plays audio clips through one shared MediaPlayer, picking each clip by Strings.language, the
 * male flag and, for some phrases, the local hour or a card rank. Each phrase method maps a random
 * index to a raw resource id and hands it to playResource, which resets the player, loads the clip
 * and starts it; playFromPath does the same for a file path. Most phrase kinds keep their last
 * index in a static field and draw through pickOtherIndex, so that index is not picked twice
 * running. playHello creates the player and must run before any clip sounds. Every method wraps
 * its work in a catch of Throwable, so no error leaves this class.
 */
package app.game.widgets;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.cardgame.AppUtils;
import app.cardgame.R;

import java.util.Calendar;

/**
 * All fields and methods are static, so every caller in the process shares the single player and
 * the same last-index fields, whichever screen or object makes the call.
 */
public final class VoicePlayer {
    /**
     * The one player every clip goes through. It stays null until playHello assigns it, and each
     * clip that passes the gates resets it, so starting a clip cuts off whatever was still
     * playing.
     */
    private static MediaPlayer player = null;
    /**
     * Each index remembers the last clip picked for one phrase kind and gender, and it is shared
     * across all three language lists. The fields start at 0, so the first pick of each kind in a
     * process never returns 0. For example, the first Ukrainian playYourTurn returns 1..4, never 0.
     */
    private static int turnIndex, winLoseIndex, addMaleIndex, addFemaleIndex, laughMaleIndex, laughFemaleIndex;
    /**
     * Used only by playNemPhrase and playOtbPhrase, one field per gender, each shared by that
     * method's three language lists.
     */
    private static int nemMaleIndex, nemFemaleIndex, otbMaleIndex, otbFemaleIndex;
    /**
     * The per fields belong to playPerPhrase and the tak fields to playYes. The per fields are
     * updated even when the drawn index hands off to playRank, so the hand-off index is then the
     * one avoided on the next call.
     */
    private static int perMaleIndex, perFemaleIndex, takMaleIndex, takFemaleIndex;
    /**
     * rankMaleIndex and rankFemaleIndex are shared by every rank in playRank and by the calls
     * playPerPhrase forwards there. The index avoided is therefore the last one drawn for any
     * rank, not just the current rank.
     */
    private static int rankMaleIndex, rankFemaleIndex;

    // Picks a random index below maxValuePlusOne that differs from the previous one
    private static int pickOtherIndex(int oldIndex, int maxValuePlusOne) {
        // -1 reaches the caller only if the draw throws before its first assignment. No switch in
        // this class has a case -1, so such a call leaves resId at 0 and ends at its log line.
        int resultIndex = -1;
        try {
            // Redraws until the value differs from oldIndex. With maxValuePlusOne 2 and oldIndex 0
            // every accepted result is 1. With oldIndex outside 0..maxValuePlusOne-1, for example
            // 11 against a list of 9, the first draw is always kept. When oldIndex is in range, a
            // list of N entries needs N/(N-1) draws on average, so 2 for N=2 and about 1.1 for
            // N=10.
            do {
                // Math.random returns a value in [0, 1) and the cast truncates toward zero, so the
                // result lies in 0..maxValuePlusOne-1 with equal chance. For example 0.37 * 10 =
                // 3.7 becomes 3, and 0.999 * 10 = 9.99 becomes 9, never 10.
                resultIndex = (int) (Math.random() * maxValuePlusOne);
            } while (resultIndex == oldIndex);
        } catch (Throwable th) {
            // Logs the message under s_gr and falls through to return whatever resultIndex last
            // held.
            AppUtils.logDebug("s_gr", th.getMessage());
        }
        // Callers store this straight back into their index field, so the returned value is also
        // the one their next call avoids.
        return resultIndex;
    }

    /**
     * Plays the file at AppUtils.receivedAudioFile through the shared player, under the same two gates
     * as playResource. Any error is swallowed without a log line, so a missing or unreadable file
     * simply stays silent.
     */
    public static void playFromPath() {
        // Both gates return before reset, so with sound disabled a clip already playing is not cut
        // off, and before playHello nothing happens at all.
        if (!AppUtils.soundEnabled) return;
        if (player == null) return;
        try {
            // reset puts the player back into its idle state, which setDataSource needs; any clip
            // still playing stops here.
            player.reset();
            // AppUtils.receivedAudioFile is read at call time, so the path must be set before this
            // method runs.
            player.setDataSource(AppUtils.receivedAudioFile);
            // Playback begins only once preparation completes; seekTo(0) followed by start plays
            // the file from its beginning.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    player.seekTo(0);
                    player.start();
                }
            });
            // prepareAsync returns at once and preparation continues in the background, so this
            // method returns before any sound starts. A preparation error reported later is
            // delivered through the player's error callback, not through the catch below.
            player.prepareAsync();
        } catch (Throwable th) {
        }
    }

    /**
     * Loads one raw resource into the shared player and plays it. It does nothing when
     * AppUtils.soundEnabled is false or the player does not exist yet. Every phrase method in
     * this class ends by calling this with the clip it chose.
     */
    public static void playResource(int resId) {
        try {
            // Checked inside the try, unlike playFromPath, but with the same effect: with sound
            // off, or before playHello has created the player, nothing is loaded and nothing is
            // logged.
            if (!AppUtils.soundEnabled) return;
            if (player == null) return;
            // Opens the raw resource as a descriptor through the context of AppUtils.rootView. If
            // rootView is null this line throws, and the catch below logs it unless resId is give
            // or flip.
            AssetFileDescriptor afd = AppUtils.rootView.getContext().getResources().openRawResourceFd(resId);
            // A null descriptor ends the call quietly: no reset, no log line, and the current clip
            // keeps playing.
            if (afd == null) return;
            // Reset comes only after the descriptor is open, so a resource that fails to open
            // leaves the playing clip alone.
            player.reset();
            // The descriptor may point into a larger file, so the start offset and declared length
            // select just this clip's bytes.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
            // returns. If setDataSource throws, this close is skipped and control goes straight to
            // the catch.
            afd.close();
            // Same start-from-zero listener as in playFromPath.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    player.seekTo(0);
                    player.start();
                }
            });
            // prepare is synchronous, so loading errors surface here as exceptions and land in the
            // catch below; the start itself is left to the listener set just above.
            player.prepare();
        } catch (Throwable thr) {
            // Failures for the give and flip resources are dropped silently; any other id logs its
            // message under s_s_rId.
            if (resId != R.raw.give && resId != R.raw.flip)
                AppUtils.logDebug("s_s_rId", thr.getMessage());
        }
    }

    /**
     * Plays one add_ clip for the given gender. Each language and gender has its own list, drawn
     * through addMaleIndex or addFemaleIndex so the last index for that gender is not repeated,
     * whatever language drew it.
     */
    public static void playAddition(boolean male) {
        try {
            // linkType 1 or 3 silences this method, along with playRank, playKiss,
            // playPerPhrase, playLaugh, playNemPhrase, playOtbPhrase and playYes. playYourTurn,
            // playLeaving, playWinLose, playHello and playGoodbye have no such check and still
            // play.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            // 0 is the no-clip marker checked at the end; it survives when pickOtherIndex returns
            // an index with no case, such as -1.
            int resId = 0;

            // 1 and 24 are the Ukrainian and Russian branches; every other value, including 0 or a
            // negative number, falls to default and the en lists.
            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male has ten clips, indices 0..9. With addMaleIndex 4 from the
                        // last male call, the draw returns one of the other nine with equal
                        // chance, 1/9 each.
                        addMaleIndex = pickOtherIndex(addMaleIndex, 9 + 1);
                        switch (addMaleIndex) {
                            case 0:
                                resId = R.raw.add_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.add_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.add_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.add_ua_m_3;
                                break;

                            case 4:
                                resId = R.raw.add_ua_m_4;
                                break;

                            case 5:
                                resId = R.raw.add_ua_m_5;
                                break;

                            case 6:
                                resId = R.raw.add_ua_m_6;
                                break;

                            case 7:
                                resId = R.raw.add_ua_m_7;
                                break;

                            case 8:
                                resId = R.raw.add_ua_m_8;
                                break;

                            case 9:
                                resId = R.raw.add_ua_m_9;
                                break;
                        }
                    } else {
                        // Twelve clips, 0..11. If this draw returns 11, the next Russian (0..10)
                        // or English (0..8) female call is not restricted at all, since 11 lies
                        // outside its range.
                        addFemaleIndex = pickOtherIndex(addFemaleIndex, 11 + 1);
                        switch (addFemaleIndex) {
                            case 0:
                                resId = R.raw.add_ua_w_0;
                                break;

                            case 1:
                                resId = R.raw.add_ua_w_1;
                                break;

                            case 2:
                                resId = R.raw.add_ua_w_2;
                                break;

                            case 3:
                                resId = R.raw.add_ua_w_3;
                                break;

                            case 4:
                                resId = R.raw.add_ua_w_4;
                                break;

                            case 5:
                                resId = R.raw.add_ua_w_5;
                                break;

                            case 6:
                                resId = R.raw.add_ua_w_6;
                                break;

                            case 7:
                                resId = R.raw.add_ua_w_7;
                                break;

                            case 8:
                                resId = R.raw.add_ua_w_8;
                                break;

                            case 9:
                                resId = R.raw.add_ua_w_9;
                                break;

                            case 10:
                                resId = R.raw.add_ua_w_10;
                                break;

                            case 11:
                                resId = R.raw.add_ua_w_11;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Eleven clips, 0..10. addMaleIndex is the same field the Ukrainian branch
                        // writes, so switching language mid-session still avoids the index last
                        // drawn there; a Ukrainian draw of 9 keeps 9 out of this draw too.
                        addMaleIndex = pickOtherIndex(addMaleIndex, 10 + 1);
                        switch (addMaleIndex) {
                            case 0:
                                resId = R.raw.add_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.add_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.add_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.add_ru_m_3;
                                break;

                            case 4:
                                resId = R.raw.add_ru_m_4;
                                break;

                            case 5:
                                resId = R.raw.add_ru_m_5;
                                break;

                            case 6:
                                resId = R.raw.add_ru_m_6;
                                break;

                            case 7:
                                resId = R.raw.add_ru_m_7;
                                break;

                            case 8:
                                resId = R.raw.add_ru_m_8;
                                break;

                            case 9:
                                resId = R.raw.add_ru_m_9;
                                break;

                            case 10:
                                resId = R.raw.add_ru_m_10;
                                break;
                        }
                    } else {
                        // Eleven clips, 0..10, the same count as Russian male; each gender still
                        // keeps its own index.
                        addFemaleIndex = pickOtherIndex(addFemaleIndex, 10 + 1);
                        switch (addFemaleIndex) {
                            case 0:
                                resId = R.raw.add_ru_w_0;
                                break;

                            case 1:
                                resId = R.raw.add_ru_w_1;
                                break;

                            case 2:
                                resId = R.raw.add_ru_w_2;
                                break;

                            case 3:
                                resId = R.raw.add_ru_w_3;
                                break;

                            case 4:
                                resId = R.raw.add_ru_w_4;
                                break;

                            case 5:
                                resId = R.raw.add_ru_w_5;
                                break;

                            case 6:
                                resId = R.raw.add_ru_w_6;
                                break;

                            case 7:
                                resId = R.raw.add_ru_w_7;
                                break;

                            case 8:
                                resId = R.raw.add_ru_w_8;
                                break;

                            case 9:
                                resId = R.raw.add_ru_w_9;
                                break;

                            case 10:
                                resId = R.raw.add_ru_w_10;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: eleven clips, 0..10, drawn through addMaleIndex like the
                        // other two languages.
                        addMaleIndex = pickOtherIndex(addMaleIndex, 10 + 1);
                        switch (addMaleIndex) {
                            case 0:
                                resId = R.raw.add_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.add_en_m_1;
                                break;

                            case 2:
                                resId = R.raw.add_en_m_2;
                                break;

                            case 3:
                                resId = R.raw.add_en_m_3;
                                break;

                            case 4:
                                resId = R.raw.add_en_m_4;
                                break;

                            case 5:
                                resId = R.raw.add_en_m_5;
                                break;

                            case 6:
                                resId = R.raw.add_en_m_6;
                                break;

                            case 7:
                                resId = R.raw.add_en_m_7;
                                break;

                            case 8:
                                resId = R.raw.add_en_m_8;
                                break;

                            case 9:
                                resId = R.raw.add_en_m_9;
                                break;

                            case 10:
                                resId = R.raw.add_en_m_10;
                                break;
                        }
                    } else {
                        // Nine clips, 0..8, the smallest add_ list. After a Ukrainian female draw
                        // of 9, 10 or 11, or a Russian female draw of 9 or 10, all nine are
                        // possible here.
                        addFemaleIndex = pickOtherIndex(addFemaleIndex, 8 + 1);
                        switch (addFemaleIndex) {
                            case 0:
                                resId = R.raw.add_en_w_0;
                                break;

                            case 1:
                                resId = R.raw.add_en_w_1;
                                break;

                            case 2:
                                resId = R.raw.add_en_w_2;
                                break;

                            case 3:
                                resId = R.raw.add_en_w_3;
                                break;

                            case 4:
                                resId = R.raw.add_en_w_4;
                                break;

                            case 5:
                                resId = R.raw.add_en_w_5;
                                break;

                            case 6:
                                resId = R.raw.add_en_w_6;
                                break;

                            case 7:
                                resId = R.raw.add_en_w_7;
                                break;

                            case 8:
                                resId = R.raw.add_en_w_8;
                                break;
                        }
                    }
            }
            // A positive id goes to playResource, which may still stay silent because of its own
            // sound and player gates. Otherwise the log text records language and gender, for
            // example l_24_s_false for a Russian female call with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_a", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Anything thrown while choosing the clip is logged under the same s_a tag. Errors
            // inside playResource are caught and logged there, so they never reach this catch.
            AppUtils.logDebug("s_a", th.getMessage());
        }
    }

    /**
     * rank is the card's rank from ItemCatalog.kindOf, and each rank has its own group of clips:
     * 0..4 are the six to the ten, 5 the jack, 6 the queen, 7 the king and 8 the ace. Ranks 5..8
     * have fewer clips, and several language and gender combinations there return without sound
     * and without reaching the log line. A rank outside 0..8 matches no case, leaves resId 0 and
     * is logged under "s_c".
     */
    public static void playRank(boolean male, int rank) {
        try {
            // Same gate as playAddition. playPerPhrase performs the same test before it delegates
            // here.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            // Stays 0 for a rank outside 0..8 and is then logged; the early returns in groups 5..8
            // bypass that log line entirely.
            int resId = 0;

            // Every branch below draws from rankMaleIndex or rankFemaleIndex. For example, if
            // rank 0 in Ukrainian male draws 1, a following rank 2 in Ukrainian male (2 clips)
            // can only return 0.
            switch (rank) {
                // Ukrainian male has two clips here. With rankMaleIndex 0 the draw always returns
                // 1, with 1 it always returns 0, and with 2, left by a three-clip draw elsewhere,
                // either can come.
                case 0: // six
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) {
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c6_ua_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c6_ua_m_1;
                                        break;
                                }
                            } else {
                                // Three female clips, 0..2, drawn through rankFemaleIndex, the
                                // same field every rank and language below uses for female calls.
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c6_ua_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c6_ua_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c6_ua_w_2;
                                        break;
                                }
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                // The Russian male group for rank 0 has three clips, 0..2, each
                                // possible unless it equals the last male rank draw.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c6_ru_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c6_ru_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c6_ru_m_2;
                                        break;
                                }
                            } else {
                                // Russian female: three clips, like Ukrainian female.
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c6_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c6_ru_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c6_ru_w_2;
                                        break;
                                }
                            }
                            break;

                        default:
                            if (male) {
                                // English male has a single clip for this group. It is chosen
                                // directly and rankMaleIndex is left unchanged.
                                resId = R.raw.c6_en_m_0;
                            } else {
                                // English female: three clips. Because the English male path just
                                // above sets resId directly, only female calls move an index in
                                // this language for rank 0.
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c6_en_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c6_en_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c6_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;

                case 1: // seven
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) {
                                // Ukrainian male rank 1 has three clips, unlike the two of rank 0,
                                // so a previous male rank draw of 2 now excludes clip 2.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c7_ua_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c7_ua_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c7_ua_m_2;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c7_ua_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c7_ua_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c7_ua_w_2;
                                        break;
                                }
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                // Russian rank 1 has three clips per gender, matching rank 0.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c7_ru_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c7_ru_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c7_ru_m_2;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c7_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c7_ru_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c7_ru_w_2;
                                        break;
                                }
                            }
                            break;

                        default:
                            if (male) {
                                // Same fixed-clip pattern as rank 0: one English male clip and no
                                // draw, so rankMaleIndex keeps its value.
                                resId = R.raw.c7_en_m_0;
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c7_en_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c7_en_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c7_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;

                case 2: // eight
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) {
                                // Two Ukrainian male clips again, as in rank 0; after a previous
                                // male draw of 2 from a three-clip group, both 0 and 1 can come.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_ua_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_ua_m_1;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_ua_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_ua_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c8_ua_w_2;
                                        break;
                                }
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                // Russian keeps three clips per gender for every rank from 0 to 4.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_ru_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_ru_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c8_ru_m_2;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_ru_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c8_ru_w_2;
                                        break;
                                }
                            }
                            break;

                        default:
                            if (male) {
                                // Unlike ranks 0, 1 and 3, English male rank 2 has two clips and
                                // does draw, so this call updates rankMaleIndex.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_en_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_en_m_1;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c8_en_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c8_en_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c8_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;

                case 3: // nine
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) {
                                // Ukrainian male rank 3: two clips, 0..1.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c9_ua_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c9_ua_m_1;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c9_ua_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c9_ua_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c9_ua_w_2;
                                        break;
                                }
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c9_ru_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c9_ru_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c9_ru_m_2;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c9_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c9_ru_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c9_ru_w_2;
                                        break;
                                }
                            }
                            break;

                        default:
                            if (male) {
                                // English male rank 3 returns to a single fixed clip without
                                // touching rankMaleIndex.
                                resId = R.raw.c9_en_m_0;
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c9_en_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c9_en_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c9_en_w_2;
                                        break;
                                }
                            }
                    }
                    break;

                case 4: // ten
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) {
                                // For rank 4 every Ukrainian and English list has two clips, for
                                // both genders; only Russian keeps three.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_ua_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_ua_m_1;
                                        break;
                                }
                            } else {
                                // Two Ukrainian female clips. After a female draw of 2 elsewhere
                                // neither is excluded; after 0 or 1 the other one always comes.
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_ua_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_ua_w_1;
                                        break;
                                }
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                // Russian rank 4: three clips per gender, 0..2.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 2 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_ru_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_ru_m_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c10_ru_m_2;
                                        break;
                                }
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 2 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_ru_w_1;
                                        break;

                                    case 2:
                                        resId = R.raw.c10_ru_w_2;
                                        break;
                                }
                            }
                            break;

                        default:
                            if (male) {
                                // English male rank 4 draws between two clips, like rank 2.
                                rankMaleIndex = pickOtherIndex(rankMaleIndex, 1 + 1);
                                switch (rankMaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_en_m_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_en_m_1;
                                        break;
                                }
                            } else {
                                // English female rank 4: two clips, 0..1, fewer than the three of
                                // ranks 0 to 3.
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.c10_en_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.c10_en_w_1;
                                        break;
                                }
                            }
                    }
                    break;

                // Rank 5: Ukrainian and Russian return here with no sound, no index change and no
                // log line, for either gender.
                case 5: // jack
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            return;

                        case 24: // Russian
                            return;

                        default:
                            // English male returns too; only English female reaches a clip, the
                            // fixed cv_en_w_0, with no draw and no index change.
                            if (male) return;
                            resId = R.raw.cv_en_w_0;
                    }
                    break;

                case 6:
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            // Leaves before any index is drawn, so rankFemaleIndex keeps its old
                            // value.
                            if (male) return;

                            // Ukrainian female rank 6: two clips drawn through rankFemaleIndex.
                            rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                            switch (rankFemaleIndex) {
                                case 0:
                                    resId = R.raw.cd_ua_w_0;
                                    break;

                                case 1:
                                    resId = R.raw.cd_ua_w_1;
                                    break;
                            }
                            break;

                        case 24: // Russian
                            // Russian is the only language with a male clip in rank 6; it is
                            // fixed, so rankMaleIndex is untouched, while the female side draws
                            // between two.
                            if (male) {
                                resId = R.raw.cd_ru_m_0;
                            } else {
                                rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                                switch (rankFemaleIndex) {
                                    case 0:
                                        resId = R.raw.cd_ru_w_0;
                                        break;

                                    case 1:
                                        resId = R.raw.cd_ru_w_1;
                                        break;
                                }
                            }
                            break;

                        default:
                            // English male returns before the draw, as Ukrainian male does above,
                            // so no index changes.
                            if (male) return;

                            rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                            switch (rankFemaleIndex) {
                                case 0:
                                    resId = R.raw.cd_en_w_0;
                                    break;

                                case 1:
                                    resId = R.raw.cd_en_w_1;
                                    break;
                            }
                    }
                    break;

                // Russian uses one fixed clip per gender without touching either rank index.
                // Ukrainian and English male return silently.
                case 7:
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            if (male) return;

                            // Two Ukrainian female clips for rank 7, drawn the same way as in rank
                            // 6.
                            rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                            switch (rankFemaleIndex) {
                                case 0:
                                    resId = R.raw.ck_ua_w_0;
                                    break;

                                case 1:
                                    resId = R.raw.ck_ua_w_1;
                                    break;
                            }
                            break;

                        case 24: // Russian
                            if (male) {
                                resId = R.raw.ck_ru_m_0;
                            } else {
                                resId = R.raw.ck_ru_w_0;
                            }
                            break;

                        default:
                            if (male) return;

                            // Two English female clips for rank 7.
                            rankFemaleIndex = pickOtherIndex(rankFemaleIndex, 1 + 1);
                            switch (rankFemaleIndex) {
                                case 0:
                                    resId = R.raw.ck_en_w_0;
                                    break;

                                case 1:
                                    resId = R.raw.ck_en_w_1;
                                    break;
                            }
                    }
                    break;

                // Rank 8 reaches a clip only for Russian female, the fixed ct_ru_w_0; every other
                // language and gender returns without sound or log line.
                case 8:
                    switch (Strings.language) {
                        case 1: // Ukrainian
                            return;

                        case 24: // Russian
                            if (male) return;
                            resId = R.raw.ct_ru_w_0;
                            break;

                        default:
                            return;
                    }
                    // Reached only from the Russian female case above, since every other path in
                    // this group has already returned.
                    break;
            }
            // Reached only when no branch returned early. resId 0 here means a rank with no
            // case, or a draw with no matching clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_c", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Errors from the draws or switches are logged under s_c; playResource handles and
            // logs its own.
            AppUtils.logDebug("s_c", th.getMessage());
        }
    }

    /**
     * Picks a goodbye clip by local hour: 6..21 inclusive uses the day set, and 22..23 and 0..5
     * use the night set. The draw is plain Math.random with no index memory, so the same clip can
     * come twice in a row. linkType is not checked.
     */
    public static void playGoodbye() {
        try {
            // The hour is read once, before the language switch, so all three languages split the
            // day at the same boundaries. index needs no initial value because every branch
            // assigns it before its switch reads it.
            int index, resId = 0, hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // Day and night sets per language: seven and two clips for Ukrainian and Russian, six
            // and two for the default branch.
            switch (Strings.language) {
                case 1: // Ukrainian
                    // True for 6 through 21. For example 21:59 plays a day clip, and 22:00 a night
                    // clip.
                    if (hour <= 21 && hour >= 6) {
                        // Math.random() * 7 truncates to 0..6 and each value has a case, so resId
                        // is set on this path.
                        index = (int) (Math.random() * 7);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_ua_0;
                                break;

                            case 1:
                                resId = R.raw.bye_ua_1;
                                break;

                            case 2:
                                resId = R.raw.bye_ua_2;
                                break;

                            case 3:
                                resId = R.raw.bye_ua_3;
                                break;

                            case 4:
                                resId = R.raw.bye_ua_4;
                                break;

                            case 5:
                                resId = R.raw.bye_ua_5;
                                break;

                            case 6:
                                resId = R.raw.bye_ua_6;
                                break;
                        }
                    } else {
                        // Two night clips, index 0 or 1 with equal chance.
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_ua_noch_0;
                                break;

                            case 1:
                                resId = R.raw.bye_ua_noch_1;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (hour <= 21 && hour >= 6) {
                        // Russian day set: seven clips, 0..6, the same count as Ukrainian.
                        index = (int) (Math.random() * 7);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_ru_0;
                                break;

                            case 1:
                                resId = R.raw.bye_ru_1;
                                break;

                            case 2:
                                resId = R.raw.bye_ru_2;
                                break;

                            case 3:
                                resId = R.raw.bye_ru_3;
                                break;

                            case 4:
                                resId = R.raw.bye_ru_4;
                                break;

                            case 5:
                                resId = R.raw.bye_ru_5;
                                break;

                            case 6:
                                resId = R.raw.bye_ru_6;
                                break;
                        }
                    } else {
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_ru_noch_0;
                                break;

                            case 1:
                                resId = R.raw.bye_ru_noch_1;
                                break;
                        }
                    }
                    break;

                default:
                    if (hour <= 21 && hour >= 6) {
                        // The English day set has six clips, one fewer than the other languages,
                        // so the multiplier here is 6 and the index lies in 0..5.
                        index = (int) (Math.random() * 6);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_en_0;
                                break;

                            case 1:
                                resId = R.raw.bye_en_1;
                                break;

                            case 2:
                                resId = R.raw.bye_en_2;
                                break;

                            case 3:
                                resId = R.raw.bye_en_3;
                                break;

                            case 4:
                                resId = R.raw.bye_en_4;
                                break;

                            case 5:
                                resId = R.raw.bye_en_5;
                                break;
                        }
                    } else {
                        // Two English night clips.
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.bye_en_noch_0;
                                break;

                            case 1:
                                resId = R.raw.bye_en_noch_1;
                                break;
                        }
                    }
            }
            // Goodbye logs only the language, for example l_1, since this method has no gender
            // parameter.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_b", "l_" + Strings.language);
        } catch (Throwable th) {
            // Logged under s_b, the same tag as the no-clip case above.
            AppUtils.logDebug("s_b", th.getMessage());
        }
    }

    /**
     * Plays one kis_ clip for the given gender. Unlike most phrase methods it keeps no last index,
     * so the same clip can come twice in a row.
     */
    public static void playKiss(boolean male) {
        try {
            // Returns before any draw, so a silenced call leaves nothing changed in this class.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            // index is local and discarded after each call; nothing here remembers the previous
            // pick.
            int index, resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Four Ukrainian male clips, 0..3, each with chance 1/4.
                        index = (int) (Math.random() * 4);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.kis_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.kis_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.kis_ua_m_3;
                                break;
                        }
                    } else {
                        // Every female list, in all three languages, starts with the same kis__0
                        // clip at index 0, followed by that language's own clips. Here kis__0
                        // comes with chance 1/4.
                        index = (int) (Math.random() * 4);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis__0;
                                break;

                            case 1:
                                resId = R.raw.kis_ua_w_0;
                                break;

                            case 2:
                                resId = R.raw.kis_ua_w_1;
                                break;

                            case 3:
                                resId = R.raw.kis_ua_w_2;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Five Russian male clips, 0..4.
                        index = (int) (Math.random() * 5);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.kis_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.kis_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.kis_ru_m_3;
                                break;

                            case 4:
                                resId = R.raw.kis_ru_m_4;
                                break;
                        }
                    } else {
                        // Seven Russian female clips: kis__0 plus kis_ru_w_0..5, so kis__0 comes
                        // with chance 1/7.
                        index = (int) (Math.random() * 7);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis__0;
                                break;

                            case 1:
                                resId = R.raw.kis_ru_w_0;
                                break;

                            case 2:
                                resId = R.raw.kis_ru_w_1;
                                break;

                            case 3:
                                resId = R.raw.kis_ru_w_2;
                                break;

                            case 4:
                                resId = R.raw.kis_ru_w_3;
                                break;

                            case 5:
                                resId = R.raw.kis_ru_w_4;
                                break;

                            case 6:
                                resId = R.raw.kis_ru_w_5;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // Four English male clips, 0..3.
                        index = (int) (Math.random() * 4);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.kis_en_m_1;
                                break;

                            case 2:
                                resId = R.raw.kis_en_m_2;
                                break;

                            case 3:
                                resId = R.raw.kis_en_m_3;
                                break;
                        }
                    } else {
                        // Five English female clips: kis__0 plus four, so the shared clip comes
                        // with chance 1/5.
                        index = (int) (Math.random() * 5);
                        switch (index) {
                            case 0:
                                resId = R.raw.kis__0;
                                break;

                            case 1:
                                resId = R.raw.kis_en_w_0;
                                break;

                            case 2:
                                resId = R.raw.kis_en_w_1;
                                break;

                            case 3:
                                resId = R.raw.kis_en_w_2;
                                break;

                            case 4:
                                resId = R.raw.kis_en_w_3;
                                break;
                        }
                    }
            }
            // Log text such as l_1_s_true marks a Ukrainian male call with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_k", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Draw errors are logged under s_k.
            AppUtils.logDebug("s_k", th.getMessage());
        }
    }

    /**
     * Plays a per_ clip, or hands off to playRank when the top index is drawn. rank, the card's
     * rank, is passed on unchanged to playRank.
     */
    public static void playPerPhrase(boolean male, int rank) {
        try {
            // The gate runs before any draw, so a silenced call leaves perMaleIndex and
            // perFemaleIndex as they were.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            int resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male: six indices, where 0..4 map to per_ clips and 5 hands
                        // off to playRank. Starting from perMaleIndex 2, each of 0, 1, 3, 4 and 5
                        // has chance 1/5, so a fifth of such calls become a rank phrase. The index
                        // just drawn is never drawn next, so consecutive Ukrainian male calls
                        // cannot hand off twice in a row.
                        perMaleIndex = pickOtherIndex(perMaleIndex, 6);
                        switch (perMaleIndex) {
                            case 0:
                                resId = R.raw.per_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.per_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.per_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.per_ua_m_3;
                                break;

                            case 4:
                                resId = R.raw.per_ua_m_4;
                                break;

                            case 5:
                                // playRank repeats the linkType check and draws from its own
                                // rank indices. Some ranks return silently there, so a
                                // delegated call can produce no sound. The return skips this
                                // method's log line.
                                playRank(true, rank);
                                return;
                        }
                    } else {
                        // Ukrainian female: twelve indices, where 0..10 map to per_ua_w clips and
                        // 11 hands off to playRank.
                        perFemaleIndex = pickOtherIndex(perFemaleIndex, 11 + 1);
                        switch (perFemaleIndex) {
                            case 0:
                                resId = R.raw.per_ua_w_0;
                                break;

                            case 1:
                                resId = R.raw.per_ua_w_1;
                                break;

                            case 2:
                                resId = R.raw.per_ua_w_2;
                                break;

                            case 3:
                                resId = R.raw.per_ua_w_3;
                                break;

                            case 4:
                                resId = R.raw.per_ua_w_4;
                                break;

                            case 5:
                                resId = R.raw.per_ua_w_5;
                                break;

                            case 6:
                                resId = R.raw.per_ua_w_6;
                                break;

                            case 7:
                                resId = R.raw.per_ua_w_7;
                                break;

                            case 8:
                                resId = R.raw.per_ua_w_8;
                                break;

                            case 9:
                                resId = R.raw.per_ua_w_9;
                                break;

                            case 10:
                                resId = R.raw.per_ua_w_10;
                                break;

                            case 11:
                                // Passes false, so playRank draws from rankFemaleIndex and the
                                // female rank lists.
                                playRank(false, rank);
                                return;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Russian male: eight indices, with 0..6 the per_ clips and 7 the
                        // hand-off.
                        perMaleIndex = pickOtherIndex(perMaleIndex, 7 + 1);
                        switch (perMaleIndex) {
                            case 0:
                                resId = R.raw.per_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.per_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.per_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.per_ru_m_3;
                                break;

                            case 4:
                                resId = R.raw.per_ru_m_4;
                                break;

                            case 5:
                                resId = R.raw.per_ru_m_5;
                                break;

                            case 6:
                                resId = R.raw.per_ru_m_6;
                                break;

                            case 7:
                                playRank(true, rank);
                                return;
                        }
                    } else {
                        // Russian female: twelve indices, with 11 the hand-off, as for Ukrainian
                        // female.
                        perFemaleIndex = pickOtherIndex(perFemaleIndex, 11 + 1);
                        switch (perFemaleIndex) {
                            case 0:
                                resId = R.raw.per_ru_w_0;
                                break;

                            case 1:
                                resId = R.raw.per_ru_w_1;
                                break;

                            case 2:
                                resId = R.raw.per_ru_w_2;
                                break;

                            case 3:
                                resId = R.raw.per_ru_w_3;
                                break;

                            case 4:
                                resId = R.raw.per_ru_w_4;
                                break;

                            case 5:
                                resId = R.raw.per_ru_w_5;
                                break;

                            case 6:
                                resId = R.raw.per_ru_w_6;
                                break;

                            case 7:
                                resId = R.raw.per_ru_w_7;
                                break;

                            case 8:
                                resId = R.raw.per_ru_w_8;
                                break;

                            case 9:
                                resId = R.raw.per_ru_w_9;
                                break;

                            case 10:
                                resId = R.raw.per_ru_w_10;
                                break;

                            case 11:
                                playRank(false, rank);
                                return;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: only three indices, 0 and 1 the per_ clips and 2 the
                        // hand-off, so after a previous 0 or 1 a rank phrase comes with chance
                        // 1/2, and consecutive English male calls never hand off twice in a row.
                        // The rank call may still be silent, for example for rank 5, where English
                        // male returns.
                        perMaleIndex = pickOtherIndex(perMaleIndex, 3);
                        switch (perMaleIndex) {
                            case 0:
                                resId = R.raw.per_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.per_en_m_1;
                                break;

                            case 2:
                                playRank(true, rank);
                                return;
                        }
                    } else {
                        // English female: five indices, with 0..3 the per_ clips and 4 the
                        // hand-off.
                        perFemaleIndex = pickOtherIndex(perFemaleIndex, 4 + 1);
                        switch (perFemaleIndex) {
                            case 0:
                                resId = R.raw.per_en_w_0;
                                break;

                            case 1:
                                resId = R.raw.per_en_w_1;
                                break;

                            case 2:
                                resId = R.raw.per_en_w_2;
                                break;

                            case 3:
                                resId = R.raw.per_en_w_3;
                                break;

                            case 4:
                                playRank(false, rank);
                                return;
                        }
                    }
            }
            // Only direct per_ picks reach here; hand-off cases have returned above, so a silent
            // rank phrase leaves no s_p log line.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_p", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Logged under s_p; errors inside playRank are caught there under s_c.
            AppUtils.logDebug("s_p", th.getMessage());
        }
    }

    /**
     * Creates the shared player, then greets by local hour. linkType is not checked, so the
     * greeting plays even when other phrases are silenced.
     */
    public static void playHello() {
        try {
            int index, resId = 0;
            // This is the only place player is assigned, so it must run before any other clip can
            // sound. Until then, playResource and playFromPath stop at their null check and every
            // other method is silent. Each call releases the previous player and replaces it with a
            // new one built from R.raw.blank. MediaPlayer.create returns null when it cannot create
            // the player; in that case player becomes null and every later clip is skipped too, not
            // just this greeting.
            if (player != null) player.release();
            // R.raw.blank only seeds the new player, which MediaPlayer.create prepares but does
            // not start; playResource resets it before loading the greeting.
            player = MediaPlayer.create(AppUtils.rootView.getContext(), R.raw.blank);
            // A null create ends the call before any language branch, so there is no greeting and
            // no log line.
            if (player == null) return;

            // Each language uses its own hour boundaries below, unlike playGoodbye, which reads
            // the hour once for all three.
            switch (Strings.language) {
                case 1: // Ukrainian
                    // Each case declares its hour under a different name (time, hour, hourOfDay)
                    // because all case labels of one switch share a single block scope in Java,
                    // where a repeated name would not compile.
                    int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Ukrainian splits the day into 0..5, 6..11, 12..17 and 18..23. For example
                    // 5:30 draws from three clips, while 7:00 always plays the single
                    // hel_ua_ranok_0.
                    if (time < 6) {
                        index = (int) (Math.random() * 3);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ua_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ua_1;
                                break;

                            case 2:
                                resId = R.raw.hel_ua_2;
                                break;
                        }
                    } else if (time < 12) {
                        // Only one clip in this range, so there is no draw.
                        resId = R.raw.hel_ua_ranok_0;
                    } else if (time < 18) {
                        // Two clips for hours 12..17.
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ua_den_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ua_den_1;
                                break;
                        }
                    } else {
                        // Two clips for hours 18..23.
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ua_vechir_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ua_vechir_1;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Russian uses the same four ranges, but with four clips for 0..5, two each
                    // for 6..11 and 12..17, and a single fixed clip for 18..23.
                    if (hour < 6) {
                        index = (int) (Math.random() * 4);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ru_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ru_1;
                                break;

                            case 2:
                                resId = R.raw.hel_ru_2;
                                break;

                            case 3:
                                resId = R.raw.hel_ru_3;
                                break;
                        }
                    } else if (hour < 12) {
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ru_ytro_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ru_ytro_1;
                                break;
                        }
                    } else if (hour < 18) {
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_ru_den_0;
                                break;

                            case 1:
                                resId = R.raw.hel_ru_den_1;
                                break;
                        }
                    } else {
                        // Fixed clip, no draw, for hours 18..23.
                        resId = R.raw.hel_ru_vecher_0;
                    }
                    break;

                default:
                    int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // English uses three ranges: 6..11 draws from three morning clips, 18..23 from
                    // two evening clips, and both 0..5 and 12..17 fall to the else branch with
                    // four general clips. For example 14:00 and 3:00 share that general set.
                    if (hourOfDay > 5 && hourOfDay < 12) {
                        index = (int) (Math.random() * 3);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_en_morning_0;
                                break;

                            case 1:
                                resId = R.raw.hel_en_morning_1;
                                break;

                            case 2:
                                resId = R.raw.hel_en_morning_2;
                                break;
                        }
                    } else if (hourOfDay > 17) {
                        index = (int) (Math.random() * 2);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_en_evening_0;
                                break;

                            case 1:
                                resId = R.raw.hel_en_evening_1;
                                break;
                        }
                    } else {
                        // Four general clips, 0..3.
                        index = (int) (Math.random() * 4);
                        switch (index) {
                            case 0:
                                resId = R.raw.hel_en_0;
                                break;

                            case 1:
                                resId = R.raw.hel_en_1;
                                break;

                            case 2:
                                resId = R.raw.hel_en_2;
                                break;

                            case 3:
                                resId = R.raw.hel_en_3;
                                break;
                        }
                    }
            }
            // A positive id is played through the player created above; soundEnabled false still
            // stops it in playResource, though the player was created anyway.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_he", "l_" + Strings.language);
        } catch (Throwable th) {
            // Errors, including a null AppUtils.rootView, are logged under s_he.
            AppUtils.logDebug("s_he", th.getMessage());
        }
    }

    /**
     * Plays one lau_ clip for the given gender, avoiding the last laugh index for that gender.
     */
    public static void playLaugh(boolean male) {
        try {
            // Returns before any draw, so laughMaleIndex and laughFemaleIndex keep their values
            // while silenced.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            int resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male: thirteen clips, the two lau__m clips at 0..1 and
                        // lau_ua_m_0..10 at 2..12. Every male laugh list holds the same two lau__m
                        // clips at indices 0 and 1.
                        laughMaleIndex = pickOtherIndex(laughMaleIndex, 13);
                        switch (laughMaleIndex) {
                            case 0:
                                resId = R.raw.lau__m_0;
                                break;

                            case 1:
                                resId = R.raw.lau__m_1;
                                break;

                            case 2:
                                resId = R.raw.lau_ua_m_0;
                                break;

                            case 3:
                                resId = R.raw.lau_ua_m_1;
                                break;

                            case 4:
                                resId = R.raw.lau_ua_m_2;
                                break;

                            case 5:
                                resId = R.raw.lau_ua_m_3;
                                break;

                            case 6:
                                resId = R.raw.lau_ua_m_4;
                                break;

                            case 7:
                                resId = R.raw.lau_ua_m_5;
                                break;

                            case 8:
                                resId = R.raw.lau_ua_m_6;
                                break;

                            case 9:
                                resId = R.raw.lau_ua_m_7;
                                break;

                            case 10:
                                resId = R.raw.lau_ua_m_8;
                                break;

                            case 11:
                                resId = R.raw.lau_ua_m_9;
                                break;

                            case 12:
                                resId = R.raw.lau_ua_m_10;
                                break;
                        }
                    } else {
                        // Ukrainian female: thirteen clips, lau__w_0..3 at 0..3, which every
                        // female laugh list shares, then lau_ua_w_0..8.
                        laughFemaleIndex = pickOtherIndex(laughFemaleIndex, 13);
                        switch (laughFemaleIndex) {
                            case 0:
                                resId = R.raw.lau__w_0;
                                break;

                            case 1:
                                resId = R.raw.lau__w_1;
                                break;

                            case 2:
                                resId = R.raw.lau__w_2;
                                break;

                            case 3:
                                resId = R.raw.lau__w_3;
                                break;

                            case 4:
                                resId = R.raw.lau_ua_w_0;
                                break;

                            case 5:
                                resId = R.raw.lau_ua_w_1;
                                break;

                            case 6:
                                resId = R.raw.lau_ua_w_2;
                                break;

                            case 7:
                                resId = R.raw.lau_ua_w_3;
                                break;

                            case 8:
                                resId = R.raw.lau_ua_w_4;
                                break;

                            case 9:
                                resId = R.raw.lau_ua_w_5;
                                break;

                            case 10:
                                resId = R.raw.lau_ua_w_6;
                                break;

                            case 11:
                                resId = R.raw.lau_ua_w_7;
                                break;

                            case 12:
                                resId = R.raw.lau_ua_w_8;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Russian male: twelve clips, the two shared ones plus lau_ru_m_0..9.
                        laughMaleIndex = pickOtherIndex(laughMaleIndex, 12);
                        switch (laughMaleIndex) {
                            case 0:
                                resId = R.raw.lau__m_0;
                                break;

                            case 1:
                                resId = R.raw.lau__m_1;
                                break;

                            case 2:
                                resId = R.raw.lau_ru_m_0;
                                break;

                            case 3:
                                resId = R.raw.lau_ru_m_1;
                                break;

                            case 4:
                                resId = R.raw.lau_ru_m_2;
                                break;

                            case 5:
                                resId = R.raw.lau_ru_m_3;
                                break;

                            case 6:
                                resId = R.raw.lau_ru_m_4;
                                break;

                            case 7:
                                resId = R.raw.lau_ru_m_5;
                                break;

                            case 8:
                                resId = R.raw.lau_ru_m_6;
                                break;

                            case 9:
                                resId = R.raw.lau_ru_m_7;
                                break;

                            case 10:
                                resId = R.raw.lau_ru_m_8;
                                break;

                            case 11:
                                resId = R.raw.lau_ru_m_9;
                                break;
                        }
                    } else {
                        // Russian female: twelve clips, the four shared ones plus lau_ru_w_0..7.
                        laughFemaleIndex = pickOtherIndex(laughFemaleIndex, 12);
                        switch (laughFemaleIndex) {
                            case 0:
                                resId = R.raw.lau__w_0;
                                break;

                            case 1:
                                resId = R.raw.lau__w_1;
                                break;

                            case 2:
                                resId = R.raw.lau__w_2;
                                break;

                            case 3:
                                resId = R.raw.lau__w_3;
                                break;

                            case 4:
                                resId = R.raw.lau_ru_w_0;
                                break;

                            case 5:
                                resId = R.raw.lau_ru_w_1;
                                break;

                            case 6:
                                resId = R.raw.lau_ru_w_2;
                                break;

                            case 7:
                                resId = R.raw.lau_ru_w_3;
                                break;

                            case 8:
                                resId = R.raw.lau_ru_w_4;
                                break;

                            case 9:
                                resId = R.raw.lau_ru_w_5;
                                break;

                            case 10:
                                resId = R.raw.lau_ru_w_6;
                                break;

                            case 11:
                                resId = R.raw.lau_ru_w_7;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: nine clips, two shared plus lau_en_m_0..6. Because
                        // laughMaleIndex is shared, an index of 9..12 left by a Ukrainian or
                        // Russian call does not restrict this draw.
                        laughMaleIndex = pickOtherIndex(laughMaleIndex, 9);
                        switch (laughMaleIndex) {
                            case 0:
                                resId = R.raw.lau__m_0;
                                break;

                            case 1:
                                resId = R.raw.lau__m_1;
                                break;

                            case 2:
                                resId = R.raw.lau_en_m_0;
                                break;

                            case 3:
                                resId = R.raw.lau_en_m_1;
                                break;

                            case 4:
                                resId = R.raw.lau_en_m_2;
                                break;

                            case 5:
                                resId = R.raw.lau_en_m_3;
                                break;

                            case 6:
                                resId = R.raw.lau_en_m_4;
                                break;

                            case 7:
                                resId = R.raw.lau_en_m_5;
                                break;

                            case 8:
                                resId = R.raw.lau_en_m_6;
                                break;
                        }
                    } else {
                        // English female: nine clips, four shared plus lau_en_w_0..4.
                        laughFemaleIndex = pickOtherIndex(laughFemaleIndex, 9);
                        switch (laughFemaleIndex) {
                            case 0:
                                resId = R.raw.lau__w_0;
                                break;

                            case 1:
                                resId = R.raw.lau__w_1;
                                break;

                            case 2:
                                resId = R.raw.lau__w_2;
                                break;

                            case 3:
                                resId = R.raw.lau__w_3;
                                break;

                            case 4:
                                resId = R.raw.lau_en_w_0;
                                break;

                            case 5:
                                resId = R.raw.lau_en_w_1;
                                break;

                            case 6:
                                resId = R.raw.lau_en_w_2;
                                break;

                            case 7:
                                resId = R.raw.lau_en_w_3;
                                break;

                            case 8:
                                resId = R.raw.lau_en_w_4;
                                break;
                        }
                    }
            }
            // Log text such as l_5_s_false comes from the default branch, which any language value
            // other than 1 and 24 reaches.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_la", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Logged under s_la.
            AppUtils.logDebug("s_la", th.getMessage());
        }
    }

    /**
     * Plays an hod_ clip. turnIndex is also advanced by playLeaving, so either method avoids the
     * index the other one last used.
     */
    public static void playYourTurn() {
        int resId = 0;
        try {
            switch (Strings.language) {
                case 1: // Ukrainian
                    // Five Ukrainian clips, 0..4; after a Russian playLeaving draw of 5..7 all
                    // five are possible, since that index lies outside this range.
                    turnIndex = pickOtherIndex(turnIndex, 5);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.hod_ua_0;
                            break;

                        case 1:
                            resId = R.raw.hod_ua_1;
                            break;

                        case 2:
                            resId = R.raw.hod_ua_2;
                            break;

                        case 3:
                            resId = R.raw.hod_ua_3;
                            break;

                        case 4:
                            resId = R.raw.hod_ua_4;
                            break;
                    }
                    break;

                case 24: // Russian
                    // Seven Russian clips, 0..6.
                    turnIndex = pickOtherIndex(turnIndex, 7);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.hod_ru_0;
                            break;

                        case 1:
                            resId = R.raw.hod_ru_1;
                            break;

                        case 2:
                            resId = R.raw.hod_ru_2;
                            break;

                        case 3:
                            resId = R.raw.hod_ru_3;
                            break;

                        case 4:
                            resId = R.raw.hod_ru_4;
                            break;

                        case 5:
                            resId = R.raw.hod_ru_5;
                            break;

                        case 6:
                            resId = R.raw.hod_ru_6;
                            break;
                    }
                    break;

                default:
                    // Four English clips, 0..3. An English playLeaving call leaves 0 or 1 in
                    // turnIndex, which this draw then avoids.
                    turnIndex = pickOtherIndex(turnIndex, 4);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.hod_en_0;
                            break;

                        case 1:
                            resId = R.raw.hod_en_1;
                            break;

                        case 2:
                            resId = R.raw.hod_en_2;
                            break;

                        case 3:
                            resId = R.raw.hod_en_3;
                            break;
                    }
            }
            // No linkType gate in this method, so only soundEnabled and a missing player can keep
            // a found clip silent. The log carries only the language, such as l_24.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_ho", "l_" + Strings.language);
        } catch (Throwable th) {
            // Logged under s_ho.
            AppUtils.logDebug("s_ho", th.getMessage());
        }
    }

    /**
     * Plays a win or lose clip. The win and lose lists share winLoseIndex, so a lose call avoids
     * the index of the last win clip and the reverse. linkType is not checked.
     */
    public static void playWinLose(boolean win) {
        try {
            int resId = 0;
            // win picks between the won_ and los_ lists; both draw through winLoseIndex.
            if (win) {
                switch (Strings.language) {
                    case 1: // Ukrainian
                        // Ukrainian win: nine clips, won__0..4 at 0..4, which every win list
                        // shares, then won_ua_0..3.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 9);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.won__0;
                                break;

                            case 1:
                                resId = R.raw.won__1;
                                break;

                            case 2:
                                resId = R.raw.won__2;
                                break;

                            case 3:
                                resId = R.raw.won__3;
                                break;

                            case 4:
                                resId = R.raw.won__4;
                                break;

                            case 5:
                                resId = R.raw.won_ua_0;
                                break;

                            case 6:
                                resId = R.raw.won_ua_1;
                                break;

                            case 7:
                                resId = R.raw.won_ua_2;
                                break;

                            case 8:
                                resId = R.raw.won_ua_3;
                                break;
                        }
                        break;

                    case 24: // Russian
                        // Russian win: fourteen clips, the five shared ones plus won_ru_0..8.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 14);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.won__0;
                                break;

                            case 1:
                                resId = R.raw.won__1;
                                break;

                            case 2:
                                resId = R.raw.won__2;
                                break;

                            case 3:
                                resId = R.raw.won__3;
                                break;

                            case 4:
                                resId = R.raw.won__4;
                                break;

                            case 5:
                                resId = R.raw.won_ru_0;
                                break;

                            case 6:
                                resId = R.raw.won_ru_1;
                                break;

                            case 7:
                                resId = R.raw.won_ru_2;
                                break;

                            case 8:
                                resId = R.raw.won_ru_3;
                                break;

                            case 9:
                                resId = R.raw.won_ru_4;
                                break;

                            case 10:
                                resId = R.raw.won_ru_5;
                                break;

                            case 11:
                                resId = R.raw.won_ru_6;
                                break;

                            case 12:
                                resId = R.raw.won_ru_7;
                                break;

                            case 13:
                                resId = R.raw.won_ru_8;
                                break;
                        }
                        break;

                    default:
                        // English win: eight clips, five shared plus won_en_0..2.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 8);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.won__0;
                                break;

                            case 1:
                                resId = R.raw.won__1;
                                break;

                            case 2:
                                resId = R.raw.won__2;
                                break;

                            case 3:
                                resId = R.raw.won__3;
                                break;

                            case 4:
                                resId = R.raw.won__4;
                                break;

                            case 5:
                                resId = R.raw.won_en_0;
                                break;

                            case 6:
                                resId = R.raw.won_en_1;
                                break;

                            case 7:
                                resId = R.raw.won_en_2;
                                break;
                        }
                }
            } else {
                // The lose lists draw through the same winLoseIndex the win branch writes.
                switch (Strings.language) {
                    case 1: // Ukrainian
                        // Ukrainian lose: eight clips, los__0..2 at 0..2, which every lose list
                        // shares, then los_ua_0..4. A previous win index of 8 does not restrict
                        // this draw; a previous 3 excludes los_ua_0.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 8);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.los__0;
                                break;

                            case 1:
                                resId = R.raw.los__1;
                                break;

                            case 2:
                                resId = R.raw.los__2;
                                break;

                            case 3:
                                resId = R.raw.los_ua_0;
                                break;

                            case 4:
                                resId = R.raw.los_ua_1;
                                break;

                            case 5:
                                resId = R.raw.los_ua_2;
                                break;

                            case 6:
                                resId = R.raw.los_ua_3;
                                break;

                            case 7:
                                resId = R.raw.los_ua_4;
                                break;
                        }
                        break;

                    case 24: // Russian
                        // Russian lose: seven clips, three shared plus los_ru_0..3. After a
                        // Russian win draw of 7..13 every lose clip is possible.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 7);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.los__0;
                                break;

                            case 1:
                                resId = R.raw.los__1;
                                break;

                            case 2:
                                resId = R.raw.los__2;
                                break;

                            case 3:
                                resId = R.raw.los_ru_0;
                                break;

                            case 4:
                                resId = R.raw.los_ru_1;
                                break;

                            case 5:
                                resId = R.raw.los_ru_2;
                                break;

                            case 6:
                                resId = R.raw.los_ru_3;
                                break;
                        }
                        break;

                    default:
                        // English lose: only four clips, three shared and los_en_0.
                        winLoseIndex = pickOtherIndex(winLoseIndex, 4);
                        switch (winLoseIndex) {
                            case 0:
                                resId = R.raw.los__0;
                                break;

                            case 1:
                                resId = R.raw.los__1;
                                break;

                            case 2:
                                resId = R.raw.los__2;
                                break;

                            case 3:
                                resId = R.raw.los_en_0;
                                break;
                        }
                }
            }
            // Log text adds the win flag, for example l_1_s_true for a Ukrainian win with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_lo", "l_" + Strings.language + "_s_" + win);
        } catch (Throwable th) {
            // Logged under s_lo.
            AppUtils.logDebug("s_lo", th.getMessage());
        }
    }

    /**
     * Plays an uho_ clip. It draws from turnIndex, the same field playYourTurn uses, so the two
     * methods avoid each other's last index. linkType is not checked.
     */
    public static void playLeaving() {
        int resId = 0;

        try {
            switch (Strings.language) {
                case 1: // Ukrainian
                    // Five Ukrainian clips: the shared uho__0 and uho__1 at 0..1, then
                    // uho_ua_0..2.
                    turnIndex = pickOtherIndex(turnIndex, 5);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.uho__0;
                            break;

                        case 1:
                            resId = R.raw.uho__1;
                            break;

                        case 2:
                            resId = R.raw.uho_ua_0;
                            break;

                        case 3:
                            resId = R.raw.uho_ua_1;
                            break;

                        case 4:
                            resId = R.raw.uho_ua_2;
                            break;
                    }
                    break;

                case 24: // Russian
                    // Eight Russian clips: the two shared ones plus uho_ru_0..5.
                    turnIndex = pickOtherIndex(turnIndex, 8);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.uho__0;
                            break;

                        case 1:
                            resId = R.raw.uho__1;
                            break;

                        case 2:
                            resId = R.raw.uho_ru_0;
                            break;

                        case 3:
                            resId = R.raw.uho_ru_1;
                            break;

                        case 4:
                            resId = R.raw.uho_ru_2;
                            break;

                        case 5:
                            resId = R.raw.uho_ru_3;
                            break;

                        case 6:
                            resId = R.raw.uho_ru_4;
                            break;

                        case 7:
                            resId = R.raw.uho_ru_5;
                            break;
                    }
                    break;

                default:
                    // English has only the two shared clips. With a previous index of 0 the draw
                    // always returns 1, and with 1 it always returns 0, so back-to-back English
                    // calls alternate. A previous index of 2..7, for example from playYourTurn, lets
                    // either clip through.
                    turnIndex = pickOtherIndex(turnIndex, 2);
                    switch (turnIndex) {
                        case 0:
                            resId = R.raw.uho__0;
                            break;

                        case 1:
                            resId = R.raw.uho__1;
                            break;
                    }
            }
            // Log text carries only the language, such as l_1.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_u", "l_" + Strings.language);
        } catch (Throwable th) {
            // Logged under s_u.
            AppUtils.logDebug("s_u", th.getMessage());
        }
    }

    /**
     * Plays one nem_ clip for the given gender, avoiding the last nem index for that gender.
     */
    public static void playNemPhrase(boolean male) {
        try {
            // Returns before any draw, so nemMaleIndex and nemFemaleIndex keep their values while
            // silenced.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            int resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male: nine clips, 0..8.
                        nemMaleIndex = pickOtherIndex(nemMaleIndex, 9);
                        switch (nemMaleIndex) {
                            case 0:
                                resId = R.raw.nem_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.nem_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.nem_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.nem_ua_m_3;
                                break;

                            case 4:
                                resId = R.raw.nem_ua_m_4;
                                break;

                            case 5:
                                resId = R.raw.nem_ua_m_5;
                                break;

                            case 6:
                                resId = R.raw.nem_ua_m_6;
                                break;

                            case 7:
                                resId = R.raw.nem_ua_m_7;
                                break;

                            case 8:
                                resId = R.raw.nem_ua_m_8;
                                break;
                        }
                    } else {
                        // Ukrainian female: seven clips, 0..6.
                        nemFemaleIndex = pickOtherIndex(nemFemaleIndex, 7);
                        switch (nemFemaleIndex) {
                            case 0:
                                resId = R.raw.nem_ua_w_0;
                                break;

                            case 1:
                                resId = R.raw.nem_ua_w_1;
                                break;

                            case 2:
                                resId = R.raw.nem_ua_w_2;
                                break;

                            case 3:
                                resId = R.raw.nem_ua_w_3;
                                break;

                            case 4:
                                resId = R.raw.nem_ua_w_4;
                                break;

                            case 5:
                                resId = R.raw.nem_ua_w_5;
                                break;

                            case 6:
                                resId = R.raw.nem_ua_w_6;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Russian male: six clips, 0..5; a Ukrainian male draw of 6..8 leaves this
                        // draw unrestricted.
                        nemMaleIndex = pickOtherIndex(nemMaleIndex, 6);
                        switch (nemMaleIndex) {
                            case 0:
                                resId = R.raw.nem_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.nem_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.nem_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.nem_ru_m_3;
                                break;

                            case 4:
                                resId = R.raw.nem_ru_m_4;
                                break;

                            case 5:
                                resId = R.raw.nem_ru_m_5;
                                break;
                        }
                    } else {
                        // Russian female: seven clips, the same count as Ukrainian female, so any
                        // female index drawn before falls in range and is excluded here.
                        nemFemaleIndex = pickOtherIndex(nemFemaleIndex, 7);
                        switch (nemFemaleIndex) {
                            case 0:
                                resId = R.raw.nem_ru_w_0;
                                break;

                            case 1:
                                resId = R.raw.nem_ru_w_1;
                                break;

                            case 2:
                                resId = R.raw.nem_ru_w_2;
                                break;

                            case 3:
                                resId = R.raw.nem_ru_w_3;
                                break;

                            case 4:
                                resId = R.raw.nem_ru_w_4;
                                break;

                            case 5:
                                resId = R.raw.nem_ru_w_5;
                                break;

                            case 6:
                                resId = R.raw.nem_ru_w_6;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: five clips, 0..4, the smallest nem list.
                        nemMaleIndex = pickOtherIndex(nemMaleIndex, 5);
                        switch (nemMaleIndex) {
                            case 0:
                                resId = R.raw.nem_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.nem_en_m_1;
                                break;

                            case 2:
                                resId = R.raw.nem_en_m_2;
                                break;

                            case 3:
                                resId = R.raw.nem_en_m_3;
                                break;

                            case 4:
                                resId = R.raw.nem_en_m_4;
                                break;
                        }
                    } else {
                        // English female: six clips, 0..5.
                        nemFemaleIndex = pickOtherIndex(nemFemaleIndex, 6);
                        switch (nemFemaleIndex) {
                            case 0:
                                resId = R.raw.nem_en_w_0;
                                break;

                            case 1:
                                resId = R.raw.nem_en_w_1;
                                break;

                            case 2:
                                resId = R.raw.nem_en_w_2;
                                break;

                            case 3:
                                resId = R.raw.nem_en_w_3;
                                break;

                            case 4:
                                resId = R.raw.nem_en_w_4;
                                break;

                            case 5:
                                resId = R.raw.nem_en_w_5;
                                break;
                        }
                    }
            }
            // Log text such as l_1_s_true marks a Ukrainian male call with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_n", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Logged under s_n.
            AppUtils.logDebug("s_n", th.getMessage());
        }
    }

    /**
     * Plays one otb_ clip for the given gender, avoiding the last otb index for that gender.
     */
    public static void playOtbPhrase(boolean male) {
        try {
            // Returns before any draw, so otbMaleIndex and otbFemaleIndex keep their values while
            // silenced.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            int resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male: six clips, 0..5.
                        otbMaleIndex = pickOtherIndex(otbMaleIndex, 6);
                        switch (otbMaleIndex) {
                            case 0:
                                resId = R.raw.otb_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.otb_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.otb_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.otb_ua_m_3;
                                break;

                            case 4:
                                resId = R.raw.otb_ua_m_4;
                                break;

                            case 5:
                                resId = R.raw.otb_ua_m_5;
                                break;
                        }
                    } else {
                        // Ukrainian female: ten clips, 0..9.
                        otbFemaleIndex = pickOtherIndex(otbFemaleIndex, 9 + 1);
                        switch (otbFemaleIndex) {
                            case 0:
                                resId = R.raw.otb_ua_w_0;
                                break;

                            case 1:
                                resId = R.raw.otb_ua_w_1;
                                break;

                            case 2:
                                resId = R.raw.otb_ua_w_2;
                                break;

                            case 3:
                                resId = R.raw.otb_ua_w_3;
                                break;

                            case 4:
                                resId = R.raw.otb_ua_w_4;
                                break;

                            case 5:
                                resId = R.raw.otb_ua_w_5;
                                break;

                            case 6:
                                resId = R.raw.otb_ua_w_6;
                                break;

                            case 7:
                                resId = R.raw.otb_ua_w_7;
                                break;

                            case 8:
                                resId = R.raw.otb_ua_w_8;
                                break;

                            case 9:
                                resId = R.raw.otb_ua_w_9;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Russian male: four clips, 0..3. A previous male draw of 4 or 5 from the
                        // other lists leaves all four possible.
                        otbMaleIndex = pickOtherIndex(otbMaleIndex, 4);
                        switch (otbMaleIndex) {
                            case 0:
                                resId = R.raw.otb_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.otb_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.otb_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.otb_ru_m_3;
                                break;
                        }
                    } else {
                        // Russian female: nine clips, 0..8.
                        otbFemaleIndex = pickOtherIndex(otbFemaleIndex, 8 + 1);
                        switch (otbFemaleIndex) {
                            case 0:
                                resId = R.raw.otb_ru_w_0;
                                break;

                            case 1:
                                resId = R.raw.otb_ru_w_1;
                                break;

                            case 2:
                                resId = R.raw.otb_ru_w_2;
                                break;

                            case 3:
                                resId = R.raw.otb_ru_w_3;
                                break;

                            case 4:
                                resId = R.raw.otb_ru_w_4;
                                break;

                            case 5:
                                resId = R.raw.otb_ru_w_5;
                                break;

                            case 6:
                                resId = R.raw.otb_ru_w_6;
                                break;

                            case 7:
                                resId = R.raw.otb_ru_w_7;
                                break;

                            case 8:
                                resId = R.raw.otb_ru_w_8;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: six clips, like Ukrainian male.
                        otbMaleIndex = pickOtherIndex(otbMaleIndex, 6);
                        switch (otbMaleIndex) {
                            case 0:
                                resId = R.raw.otb_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.otb_en_m_1;
                                break;

                            case 2:
                                resId = R.raw.otb_en_m_2;
                                break;

                            case 3:
                                resId = R.raw.otb_en_m_3;
                                break;

                            case 4:
                                resId = R.raw.otb_en_m_4;
                                break;

                            case 5:
                                resId = R.raw.otb_en_m_5;
                                break;
                        }
                    } else {
                        // English female: four clips, 0..3; a previous female index of 4..9 does
                        // not restrict it.
                        otbFemaleIndex = pickOtherIndex(otbFemaleIndex, 4);
                        switch (otbFemaleIndex) {
                            case 0:
                                resId = R.raw.otb_en_w_0;
                                break;

                            case 1:
                                resId = R.raw.otb_en_w_1;
                                break;

                            case 2:
                                resId = R.raw.otb_en_w_2;
                                break;

                            case 3:
                                resId = R.raw.otb_en_w_3;
                                break;
                        }
                    }
            }
            // Log text such as l_24_s_false marks a Russian female call with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_o", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Logged under s_o.
            AppUtils.logDebug("s_o", th.getMessage());
        }
    }

    /**
     * Plays one tak_ clip for the given gender, avoiding the last tak index for that gender.
     */
    public static void playYes(boolean male) {
        try {
            // Returns before any draw, so takMaleIndex and takFemaleIndex keep their values while
            // silenced.
            if (AppUtils.linkType == 1 || AppUtils.linkType == 3) return;
            int resId = 0;

            switch (Strings.language) {
                case 1: // Ukrainian
                    if (male) {
                        // Ukrainian male: sixteen clips, 0..15. Every male tak list has sixteen,
                        // so any male index drawn before falls in range and is excluded here.
                        takMaleIndex = pickOtherIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                resId = R.raw.tak_ua_m_0;
                                break;

                            case 1:
                                resId = R.raw.tak_ua_m_1;
                                break;

                            case 2:
                                resId = R.raw.tak_ua_m_2;
                                break;

                            case 3:
                                resId = R.raw.tak_ua_m_3;
                                break;

                            case 4:
                                resId = R.raw.tak_ua_m_4;
                                break;

                            case 5:
                                resId = R.raw.tak_ua_m_5;
                                break;

                            case 6:
                                resId = R.raw.tak_ua_m_6;
                                break;

                            case 7:
                                resId = R.raw.tak_ua_m_7;
                                break;

                            case 8:
                                resId = R.raw.tak_ua_m_8;
                                break;

                            case 9:
                                resId = R.raw.tak_ua_m_9;
                                break;

                            case 10:
                                resId = R.raw.tak_ua_m_10;
                                break;

                            case 11:
                                resId = R.raw.tak_ua_m_11;
                                break;

                            case 12:
                                resId = R.raw.tak_ua_m_12;
                                break;

                            case 13:
                                resId = R.raw.tak_ua_m_13;
                                break;

                            case 14:
                                resId = R.raw.tak_ua_m_14;
                                break;

                            case 15:
                                resId = R.raw.tak_ua_m_15;
                                break;
                        }
                    } else {
                        // Ukrainian female: sixteen clips, 0..15.
                        takFemaleIndex = pickOtherIndex(takFemaleIndex, 16);
                        switch (takFemaleIndex) {
                            case 0:
                                resId = R.raw.tak_ua_w_0;
                                break;

                            case 1:
                                resId = R.raw.tak_ua_w_1;
                                break;

                            case 2:
                                resId = R.raw.tak_ua_w_2;
                                break;

                            case 3:
                                resId = R.raw.tak_ua_w_3;
                                break;

                            case 4:
                                resId = R.raw.tak_ua_w_4;
                                break;

                            case 5:
                                resId = R.raw.tak_ua_w_5;
                                break;

                            case 6:
                                resId = R.raw.tak_ua_w_6;
                                break;

                            case 7:
                                resId = R.raw.tak_ua_w_7;
                                break;

                            case 8:
                                resId = R.raw.tak_ua_w_8;
                                break;

                            case 9:
                                resId = R.raw.tak_ua_w_9;
                                break;

                            case 10:
                                resId = R.raw.tak_ua_w_10;
                                break;

                            case 11:
                                resId = R.raw.tak_ua_w_11;
                                break;

                            case 12:
                                resId = R.raw.tak_ua_w_12;
                                break;

                            case 13:
                                resId = R.raw.tak_ua_w_13;
                                break;

                            case 14:
                                resId = R.raw.tak_ua_w_14;
                                break;

                            case 15:
                                resId = R.raw.tak_ua_w_15;
                                break;
                        }
                    }
                    break;

                case 24: // Russian
                    if (male) {
                        // Russian male: sixteen clips, 0..15.
                        takMaleIndex = pickOtherIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                resId = R.raw.tak_ru_m_0;
                                break;

                            case 1:
                                resId = R.raw.tak_ru_m_1;
                                break;

                            case 2:
                                resId = R.raw.tak_ru_m_2;
                                break;

                            case 3:
                                resId = R.raw.tak_ru_m_3;
                                break;

                            case 4:
                                resId = R.raw.tak_ru_m_4;
                                break;

                            case 5:
                                resId = R.raw.tak_ru_m_5;
                                break;

                            case 6:
                                resId = R.raw.tak_ru_m_6;
                                break;

                            case 7:
                                resId = R.raw.tak_ru_m_7;
                                break;

                            case 8:
                                resId = R.raw.tak_ru_m_8;
                                break;

                            case 9:
                                resId = R.raw.tak_ru_m_9;
                                break;

                            case 10:
                                resId = R.raw.tak_ru_m_10;
                                break;

                            case 11:
                                resId = R.raw.tak_ru_m_11;
                                break;

                            case 12:
                                resId = R.raw.tak_ru_m_12;
                                break;

                            case 13:
                                resId = R.raw.tak_ru_m_13;
                                break;

                            case 14:
                                resId = R.raw.tak_ru_m_14;
                                break;

                            case 15:
                                resId = R.raw.tak_ru_m_15;
                                break;
                        }
                    } else {
                        // Russian female: twenty-two clips, 0..21, the largest list in this class.
                        // A draw of 16..21 here leaves the next Ukrainian (0..15) or English
                        // (0..12) female call unrestricted.
                        takFemaleIndex = pickOtherIndex(takFemaleIndex, 22);
                        switch (takFemaleIndex) {
                            case 0:
                                resId = R.raw.tak_ru_w_0;
                                break;

                            case 1:
                                resId = R.raw.tak_ru_w_1;
                                break;

                            case 2:
                                resId = R.raw.tak_ru_w_2;
                                break;

                            case 3:
                                resId = R.raw.tak_ru_w_3;
                                break;

                            case 4:
                                resId = R.raw.tak_ru_w_4;
                                break;

                            case 5:
                                resId = R.raw.tak_ru_w_5;
                                break;

                            case 6:
                                resId = R.raw.tak_ru_w_6;
                                break;

                            case 7:
                                resId = R.raw.tak_ru_w_7;
                                break;

                            case 8:
                                resId = R.raw.tak_ru_w_8;
                                break;

                            case 9:
                                resId = R.raw.tak_ru_w_9;
                                break;

                            case 10:
                                resId = R.raw.tak_ru_w_10;
                                break;

                            case 11:
                                resId = R.raw.tak_ru_w_11;
                                break;

                            case 12:
                                resId = R.raw.tak_ru_w_12;
                                break;

                            case 13:
                                resId = R.raw.tak_ru_w_13;
                                break;

                            case 14:
                                resId = R.raw.tak_ru_w_14;
                                break;

                            case 15:
                                resId = R.raw.tak_ru_w_15;
                                break;

                            case 16:
                                resId = R.raw.tak_ru_w_16;
                                break;

                            case 17:
                                resId = R.raw.tak_ru_w_17;
                                break;

                            case 18:
                                resId = R.raw.tak_ru_w_18;
                                break;

                            case 19:
                                resId = R.raw.tak_ru_w_19;
                                break;

                            case 20:
                                resId = R.raw.tak_ru_w_20;
                                break;

                            case 21:
                                resId = R.raw.tak_ru_w_21;
                                break;
                        }
                    }
                    break;

                default:
                    if (male) {
                        // English male: sixteen clips, the same count as the other male lists.
                        takMaleIndex = pickOtherIndex(takMaleIndex, 16);
                        switch (takMaleIndex) {
                            case 0:
                                resId = R.raw.tak_en_m_0;
                                break;

                            case 1:
                                resId = R.raw.tak_en_m_1;
                                break;

                            case 2:
                                resId = R.raw.tak_en_m_2;
                                break;

                            case 3:
                                resId = R.raw.tak_en_m_3;
                                break;

                            case 4:
                                resId = R.raw.tak_en_m_4;
                                break;

                            case 5:
                                resId = R.raw.tak_en_m_5;
                                break;

                            case 6:
                                resId = R.raw.tak_en_m_6;
                                break;

                            case 7:
                                resId = R.raw.tak_en_m_7;
                                break;

                            case 8:
                                resId = R.raw.tak_en_m_8;
                                break;

                            case 9:
                                resId = R.raw.tak_en_m_9;
                                break;

                            case 10:
                                resId = R.raw.tak_en_m_10;
                                break;

                            case 11:
                                resId = R.raw.tak_en_m_11;
                                break;

                            case 12:
                                resId = R.raw.tak_en_m_12;
                                break;

                            case 13:
                                resId = R.raw.tak_en_m_13;
                                break;

                            case 14:
                                resId = R.raw.tak_en_m_14;
                                break;

                            case 15:
                                resId = R.raw.tak_en_m_15;
                                break;
                        }
                    } else {
                        // English female: thirteen clips, 0..12.
                        takFemaleIndex = pickOtherIndex(takFemaleIndex, 13);
                        switch (takFemaleIndex) {
                            case 0:
                                resId = R.raw.tak_en_w_0;
                                break;

                            case 1:
                                resId = R.raw.tak_en_w_1;
                                break;

                            case 2:
                                resId = R.raw.tak_en_w_2;
                                break;

                            case 3:
                                resId = R.raw.tak_en_w_3;
                                break;

                            case 4:
                                resId = R.raw.tak_en_w_4;
                                break;

                            case 5:
                                resId = R.raw.tak_en_w_5;
                                break;

                            case 6:
                                resId = R.raw.tak_en_w_6;
                                break;

                            case 7:
                                resId = R.raw.tak_en_w_7;
                                break;

                            case 8:
                                resId = R.raw.tak_en_w_8;
                                break;

                            case 9:
                                resId = R.raw.tak_en_w_9;
                                break;

                            case 10:
                                resId = R.raw.tak_en_w_10;
                                break;

                            case 11:
                                resId = R.raw.tak_en_w_11;
                                break;

                            case 12:
                                resId = R.raw.tak_en_w_12;
                                break;
                        }
                    }
            }
            // Log text such as l_0_s_true marks a default-branch male call with no clip.
            if (resId > 0) playResource(resId);
            else AppUtils.logDebug("s_t", "l_" + Strings.language + "_s_" + male);
        } catch (Throwable th) {
            // Logged under s_t.
            AppUtils.logDebug("s_t", th.getMessage());
        }
    }
}
