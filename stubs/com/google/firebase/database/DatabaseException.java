// Stand-in for the Firebase Realtime Database client: the exception form of a DatabaseError.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) { super(message); }
}
