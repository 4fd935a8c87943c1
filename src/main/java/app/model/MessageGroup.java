package app.model;

import java.util.List;

/**
 * priority starts at -1, and members stays null until assigned.
 */
public final class MessageGroup {
    public String name;
    public List<String> members;
    public long createdAt;
    public boolean enabled;
    public int priority = -1;
    public boolean muted = false;
    public String description;

}
