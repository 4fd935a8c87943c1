package app.model;

/**
 * One entry of the baby's baby_change_list: the size and growth text for a month range.
 * currentMonth marks the range the baby is in now.
 */
public final class BabyGrowthInfo {
    public String weight, height;
    public String growthSituation;
    public String timeDescription;
    public int startMonth, endMonth;
    public boolean currentMonth;
}
