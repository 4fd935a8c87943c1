package app.model;

/**
 * Plain holder; canCancelBloodSugarMeter and canCancelBloodSugarTestPaper default to false, and every other
 * field to null or 0.
 */
public final class Config {
    public String title;
    public int port;
    public String bloodSugarTestPaperTitle;
    public String bloodSugarMeterImage;
    public String bloodSugarMeterTitle;
    public boolean canCancelBloodSugarMeter = false;
    public String description;
    public float bloodSugarMeterPrice;
    public String imageUrl;
    public String simpleTitle;
    public float currentPrice;
    public String imageTextDescription;
    public String bloodSugarTestPaperImage;
    public boolean canCancelBloodSugarTestPaper = false;
    public float bloodSugarTestPaperPrice;
    public int id;
    public int retries;
}
