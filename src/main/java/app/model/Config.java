package app.model;

/**
 * Plain holder; debug and verbose default to false, and every other field to null or 0.
 */
public final class Config {
    public String host;
    public int port;
    public String endpoint;
    public String region;
    public String token;
    public boolean debug = false;
    public String path;
    public float threshold;
    public String user;
    public String name;
    public float weight;
    public String mode;
    public String proxy;
    public boolean verbose = false;
    public float timeout;
    public int id;
    public int retries;
}
