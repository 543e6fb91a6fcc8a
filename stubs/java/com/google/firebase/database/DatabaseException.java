// Stand-in for Firebase Realtime Database: com.google.firebase.database.DatabaseException (not served by any registry).
package com.google.firebase.database;

/**
 * Thrown for a bad path, a value that cannot be stored, or data that does not fit a class.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
