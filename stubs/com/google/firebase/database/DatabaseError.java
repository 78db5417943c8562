// Stand-in for the Firebase Realtime Database client: a failed read or write. The in-memory tree
// refuses nothing, so none is ever made.
package com.google.firebase.database;

/**
 * Holds only a message; Firebase's DatabaseError also has getCode and getDetails.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) { this.message = message; }
    public String getMessage() { return message; }
    public DatabaseException toException() { return new DatabaseException(message); }
}
