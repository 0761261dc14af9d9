/*
 * Keeps user profiles, each a row of user id, private key and signature key blobs, in an SQLite
 * table named Profiles that is keyed by the user id. One connection, opened with auto-commit off
 * by the constructor, is shared by all methods; writes commit on success, or roll back and rethrow
 * on SQLException. A caller can use existTable and create to set up the table in a new file before
 * reading or writing rows. Each lookup matches the id by exact blob equality.
 */
package garvotec.database;

import garvotec.secret.Profile;
import garvotec.toolkit.CipherUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link SQLiteProfileDatabase} implements {@link ProfileDatabase}.
 */
public class SQLiteProfileDatabase implements ProfileDatabase, AutoCloseable {

    // Database connection.
    protected Connection connection = null;
    // Database path.
    protected String path;

    static {
        // Loading this class registers the SQLite driver with DriverManager; if it fails, only a
        // stack trace is printed and getConnection later throws.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Construct to open database by the giving path.
     * @param path Database path.
     * @throws SQLException SQL Exception.
     */
    public SQLiteProfileDatabase(String path) throws SQLException {
        // The path is stored for reconnect, which opens the same file again.
        this.path = path;
        this.connect();
    }

    /**
     * Opens the connection to the database with auto-commit disabled.
     */
    protected void connect() throws SQLException {
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        // Auto-commit is disabled, so nothing written is saved until one of the write methods
        // calls commit.
        this.connection.setAutoCommit(false);
    }

    /**
     * Closes and reopens the connection to the database.
     */
    protected void reconnect() throws SQLException {
        // close runs first, then connect replaces the connection field with a fresh connection.
        this.close();
        this.connect();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existTable() throws SQLException {
        // The table is found through connection metadata by its name; one result row is enough to
        // report that it exists.
        try (ResultSet resultSet = this.connection.getMetaData().getTables(null, null, "Profiles", null)) {
            return resultSet.next();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void create() throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            // UserID is the primary key, so each user has at most one row and SQLite refuses a
            // second insert with the same id.
            statement.executeUpdate(
                    "create table Profiles(" +
                            "UserID       BLOB NOT NULL UNIQUE, " +
                            "PrivateKey   BLOB NOT NULL, " +
                            "SignatureKey BLOB NOT NULL, " +
                            "PRIMARY KEY(UserID)" +
                            ")"
            );
            this.connection.commit();
        } catch (SQLException ex) {
            // The failed statement is rolled back so the shared connection carries no pending work
            // when the exception is rethrown.
            this.connection.rollback();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int count() throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("select count(UserID) from Profiles;")) {
                // count always returns one row, 0 for an empty table, so the result of next() can
                // be ignored.
                resultSet.next();
                return resultSet.getInt("count(UserID)");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exist(byte[] identifier) throws SQLException {
        try (PreparedStatement statement = this.connection.prepareStatement("select 1 from Profiles where UserID == ?;")) {
            // Only existence matters, so the row limit of one stops the search at the first match.
            statement.setMaxRows(1);
            statement.setBytes(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Profile query(byte[] identifier) throws SQLException {
        try (PreparedStatement statement = this.connection.prepareStatement("select * from Profiles where UserID == ?;")) {
            statement.setMaxRows(1);
            statement.setBytes(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Reading columns by name keeps this independent of the table's column order; no
                // match returns null.
                if (resultSet.next())
                    return new Profile(
                            resultSet.getBytes("UserID"),
                            resultSet.getBytes("PrivateKey"),
                            resultSet.getBytes("SignatureKey")
                    );
                return null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insert(Profile profile) throws SQLException {
        // Checking first gives a readable duplicate error carrying the user id in hex.
        if (this.exist(profile.getIdentifier()))
            throw new SQLException("Identity " + CipherUtil.hexDump(profile.getIdentifier())+ " has been exist.");
        try (PreparedStatement statement = this.connection.prepareStatement("insert into Profiles values(?,?,?);")) {
            // Parameters are bound by position in the table's column order: UserID, PrivateKey,
            // SignatureKey.
            statement.setBytes(1, profile.getIdentifier());
            statement.setBytes(2, profile.getPrivateKey());
            statement.setBytes(3, profile.getSignatureKey());
            statement.executeUpdate();
            this.connection.commit();
        } catch (SQLException ex) {
            this.connection.rollback();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(byte[] identifier) throws SQLException {
        try (PreparedStatement statement = this.connection.prepareStatement("delete from Profiles where UserID == ?;")) {
            statement.setBytes(1, identifier);
            // Deleting an unknown id changes no rows, and the commit still runs.
            statement.executeUpdate();
            this.connection.commit();
        } catch (SQLException ex) {
            this.connection.rollback();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException {
        // Only the connection is closed; the path is kept, so reconnect can open it again.
        this.connection.close();
    }
}
