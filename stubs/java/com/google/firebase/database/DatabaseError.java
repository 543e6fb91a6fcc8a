// Stand-in for Firebase Realtime Database: com.google.firebase.database.DatabaseError (not served by any registry).
package com.google.firebase.database;

/**
 * Why a listener was cancelled or a write failed. The in-memory database never fails, so none is made.
 */
public class DatabaseError {
}
