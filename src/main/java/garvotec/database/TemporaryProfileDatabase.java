/*
 * Declares the profile store's operations: a table check, table creation, a row count, existence
 * checks, lookups, insertion, and deletion keyed by user ID or by temporary sequence. Every
 * operation may throw when storage fails.
 */
package garvotec.database;

import garvotec.secret.TemporaryProfile;

import java.sql.SQLException;

public interface TemporaryProfileDatabase {

    boolean existTable() throws SQLException;

    void create() throws Exception;

    int count() throws Exception;

    boolean existTS(byte[] temporarySequence) throws Exception;

    boolean existID(byte[] userId) throws Exception;

    TemporaryProfile queryTS(byte[] temporarySequence) throws Exception;

    TemporaryProfile queryID(byte[] userId) throws Exception;

    void insert(TemporaryProfile profile) throws Exception;

    void deleteTS(byte[] temporarySequence) throws Exception;

    void deleteID(byte[] userId) throws Exception;
}
