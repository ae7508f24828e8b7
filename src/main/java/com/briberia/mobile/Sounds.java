/*
 * Maps sound key constants to raw audio resource IDs through a static SparseIntArray filled once
 * when the class loads. Callers can look up a sound by key or walk every mapped sound by index,
 * using getSoundCount and getSoundResourceAt.
 */
package com.briberia.mobile;

import android.util.SparseIntArray;

public class Sounds {
    public static final int CARD_DROP_0 = 0;
    public static final int CARD_DROP_1 = 1;
    public static final int CARD_DROP_2 = 2;
    public static final int CARD_DROP_3 = 3;
    public static final int CARD_DROP_4 = 4;
    public static final int CARD_DROP_5 = 5;
    public static final int CARD_DROP_6 = 6;
    /**
     * CARD_DROP_RANDOM has no entry in the map, so getSoundResource returns -1 for it.
     */
    public static final int CARD_DROP_RANDOM = 7;
    public static final int CHALLENGE_RECEIVED = 8;
    public static final int CARDS_DEALING_1 = 9;
    public static final int CARDS_DEALING_2 = 10;
    public static final int CARDS_DEALING_3 = 11;
    public static final int CARDS_PUT_ON_TABLE = 12;
    public static final int TABLE = 13;
    public static final int TICK = 14;
    public static final int ERROR = 15;
    public static final int LOSER = 16;
    public static final int WINNER = 17;

    private final static SparseIntArray SOUND_RESOURCES;

    static {
        SOUND_RESOURCES = new SparseIntArray();
        SOUND_RESOURCES.put(CARD_DROP_0, R.raw.card0);
        SOUND_RESOURCES.put(CARD_DROP_1, R.raw.card1);
        SOUND_RESOURCES.put(CARD_DROP_2, R.raw.card2);
        SOUND_RESOURCES.put(CARD_DROP_3, R.raw.card3);
        SOUND_RESOURCES.put(CARD_DROP_4, R.raw.card4);
        SOUND_RESOURCES.put(CARD_DROP_5, R.raw.card5);
        SOUND_RESOURCES.put(CARD_DROP_6, R.raw.card6);
        SOUND_RESOURCES.put(CHALLENGE_RECEIVED, R.raw.challenge_received);
        SOUND_RESOURCES.put(CARDS_DEALING_1, R.raw.cards_dealing_1);
        SOUND_RESOURCES.put(CARDS_DEALING_2, R.raw.cards_dealing_2);
        SOUND_RESOURCES.put(CARDS_DEALING_3, R.raw.cards_dealing_3);
        SOUND_RESOURCES.put(CARDS_PUT_ON_TABLE, R.raw.cards_put_on_table);
        SOUND_RESOURCES.put(TABLE, R.raw.table);
        SOUND_RESOURCES.put(TICK, R.raw.watch_tick);
        SOUND_RESOURCES.put(ERROR, R.raw.error);
        SOUND_RESOURCES.put(LOSER, R.raw.loser);
        SOUND_RESOURCES.put(WINNER, R.raw.winner);
    }

    public static int getSoundResource(int key) {
        // Returns -1 for any key without a mapping, such as 7 or a value outside 0 to 17.
        return SOUND_RESOURCES.get(key, -1);
    }

    public static int getSoundCount() {
        // Counts mapped entries: 17, because key 7 is absent.
        return SOUND_RESOURCES.size();
    }

    public static int getSoundResourceAt(int index) {
        // SparseIntArray keeps keys sorted and packed, so index 7 holds key 8, CHALLENGE_RECEIVED,
        // not key 7. Valid indexes run from 0 to getSoundCount() - 1.
        return SOUND_RESOURCES.valueAt(index);
    }
}
