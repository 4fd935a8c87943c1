/*
 * Holds a static instance slot and a database helper reference.
 */
package app.db;

/**
 * 数据库管理器
 */
public final class DbHolder {
    public static DbHolder instance;

    public UserDbHelper dbHelper;
}
