/*
 * Holds the player's id and user id in memory and loads or stores them in a private preferences
 * file named "Account". getInstance builds a new record from the stored values on every call, so a
 * change to one record reaches the others only through save.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's account record, kept in the app's own preferences. Nothing in the app signs in; the
 * record stays signed out until an account with an id is handed to PuzzleListDatabase.setAccount.
 */
public class Account {

    private static final String PREFS = "Account";
    private String id;
    private String userId;

    public Account(String id, String userId) {
        // Nulls become empty strings, so the getters never return null and isSignedIn can test the
        // length.
        this.id = id == null ? "" : id;
        this.userId = userId == null ? "" : userId;
    }

    public static Account getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Account(prefs.getString("id", ""), prefs.getString("userId", ""));
    }

    public boolean isSignedIn() {
        // Only id decides the signed-in state; a userId alone does not count.
        return id.length() > 0;
    }

    public void save(Context context) {
        // apply writes to disk in the background, while SharedPreferences updates its in-memory
        // copy at once, so a getInstance call made right after already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("userId", userId).apply();
    }

    public void clear() {
        // Clears the in-memory fields only; save must follow for the sign-out to reach the stored
        // record.
        id = "";
        userId = "";
    }

    public String getUserId() {
        return userId;
    }

    public String getId() {
        return id;
    }
}
