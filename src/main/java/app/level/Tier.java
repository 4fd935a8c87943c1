/*
 * Defines five fixed tiers, each a rank with visible and pinned flags, and VALUES lists them so
 * that VALUES[i].rank equals i. Only the rank-1 tier is pinned, only ACTIVE is not visible, and
 * the rank-1 tier can only be reached through VALUES.
 */
package app.level;

public final class Tier {
    public static final Tier DEFAULT = new Tier(0, true, false);
    public static final Tier ACTIVE;
    public static final Tier PAUSED;
    public static final Tier LAST;
    public static final Tier[] VALUES;
    public final int rank;
    public final boolean visible;
    public final boolean pinned;

    static {
        Tier blocked = new Tier(1, true, true);
        ACTIVE = new Tier(2, false, false);
        PAUSED = new Tier(3, true, false);
        LAST = new Tier(4, true, false);
        VALUES = new Tier[]{
                DEFAULT, blocked, ACTIVE, PAUSED, LAST,
        };
    }

    public Tier(int rank, boolean visible, boolean pinned) {
        this.rank = rank;
        this.visible = visible;
        this.pinned = pinned;
    }
}
