/*
 * Defines a fixed ladder of access levels, each a rank paired with an inclusive flag, and compares
 * two levels through includes. The static block builds ranks 0 to 9 in order, with the flag off at
 * even ranks and on at odd ones. VALUES lists those ten by ascending rank, then adds two extra
 * rank-10 levels, one with each flag value.
 */
package app.level;

public final class AccessLevel {
    public static final AccessLevel LOWEST = new AccessLevel(0, false);
    public static final AccessLevel MEDIUM;
    public static final AccessLevel RANK_4;
    public static final AccessLevel RANK_6;
    public static final AccessLevel HIGHEST;

    public static final AccessLevel[] VALUES;
    public final int rank;
    public final boolean inclusive;

    static {
        AccessLevel low = new AccessLevel(1, true);
        MEDIUM = new AccessLevel(2, false);
        AccessLevel high = new AccessLevel(3, true);
        RANK_4 = new AccessLevel(4, false);
        AccessLevel rank5 = new AccessLevel(5, true);
        RANK_6 = new AccessLevel(6, false);
        AccessLevel rank7 = new AccessLevel(7, true);
        AccessLevel rank8 = new AccessLevel(8, false);
        HIGHEST = new AccessLevel(9, true);
        // For the first ten entries the index equals the rank. The two rank-10 entries are created
        // here and can only be reached through this array.
        VALUES = new AccessLevel[]{
                LOWEST, low, MEDIUM, high, RANK_4, rank5, RANK_6, rank7, rank8, HIGHEST,
                new AccessLevel(10, false), new AccessLevel(10, true),
        };
    }

    public AccessLevel(int rank, boolean inclusive) {
        this.rank = rank;
        this.inclusive = inclusive;
    }

    // A lower rank always qualifies; at the same rank only levels without the flag, or HIGHEST, do.
    public final boolean includes(AccessLevel other) {
        // Since && binds tighter than ||, a rank below other.rank wins outright. For example,
        // MEDIUM.includes(RANK_4) is true because 2 < 4, and new AccessLevel(1, true) does not
        // include a rank-1 level. HIGHEST is matched by identity, so a separate new AccessLevel(9,
        // true) does not include rank 9.
        return rank < other.rank || (!inclusive || this == HIGHEST) && rank == other.rank;
    }
}
