/*
 * Stores temporary profiles in one SQLite table and looks them up or removes them by either user
 * ID or temporary sequence. Each profile holds a user ID, a temporary sequence and a temporary
 * key. The constructor opens a single connection with auto-commit turned off, so each writing
 * method commits its own statement and rolls back on failure. Reads run on the same connection
 * without committing. The table must exist, by way of existTable and create, before the other
 * queries can succeed, and close releases the connection.
 */
package garvotec.database;

import garvotec.secret.TemporaryProfile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

public class SQLiteTemporaryProfileDatabase implements TemporaryProfileDatabase, AutoCloseable {

    static {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single connection shared by every method; it stays null until connect runs.
     */
    protected Connection connection = null;
    protected String path;

    public SQLiteTemporaryProfileDatabase(String path) throws SQLException {
        this.path = path;
        connect();
    }

    /**
     * With auto-commit off, nothing written is kept until a method calls commit, which is why
     * every write below ends with commit or rollback.
     */
    protected void connect() throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        connection.setAutoCommit(false);
    }

    /**
     * Closes the current connection first, so it needs connection to be non-null.
     */
    protected void reconnect() throws SQLException {
        close();
        connect();
    }

    @Override
    public boolean existTable() throws SQLException {
        // Asks the driver's metadata for a table named exactly TemporaryProfiles; any matching row
        // means it exists.
        try (ResultSet res = connection.getMetaData()
                .getTables(null, null, "TemporaryProfiles", null)) {
            return res.next();
        }
    }

    @Override
    public void create() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // UserID and TemporarySequence are both unique, and TemporarySequence is also the
            // primary key, so one row links one user to one sequence and its key.
            statement.executeUpdate("create table TemporaryProfiles(" +
                    "UserID            BLOB NOT NULL UNIQUE, " +
                    "TemporarySequence BLOB NOT NULL UNIQUE, " +
                    "TemporaryKey      BLOB NOT NULL, " +
                    "PRIMARY KEY(TemporarySequence)" +
                    ")");
            connection.commit();
        } catch (SQLException e) {
            // Rollback clears the failed statement from the open transaction before the exception
            // is rethrown.
            connection.rollback();
            throw e;
        }
    }

    @Override
    public int count() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The result column's label is the expression text itself, so getInt must use the same
            // "count(UserID)" string; an empty table gives 0.
            try (ResultSet res = statement
                    .executeQuery("select count(UserID) from TemporaryProfiles;")) {
                res.next();
                return res.getInt("count(UserID)");
            }
        }
    }

    @Override
    public boolean existTS(byte[] temporarySequence) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "select 1 from TemporaryProfiles where TemporarySequence == ?;")) {
            // At most one row can match because the column is unique; next then tells whether that
            // row exists.
            statement.setMaxRows(1);
            statement.setBytes(1, temporarySequence);
            try (ResultSet res = statement.executeQuery()) {
                return res.next();
            }
        }
    }

    @Override
    public boolean existID(byte[] userId) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("select 1 from TemporaryProfiles where UserID == ?;")) {
            statement.setMaxRows(1);
            statement.setBytes(1, userId);
            try (ResultSet res = statement.executeQuery()) {
                return res.next();
            }
        }
    }

    @Override
    public TemporaryProfile queryTS(byte[] temporarySequence) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("select * from TemporaryProfiles where TemporarySequence == ?;")) {
            statement.setMaxRows(1);
            statement.setBytes(1, temporarySequence);
            try (ResultSet res = statement.executeQuery()) {
                // Builds the profile from the three stored columns of the matching row, or returns
                // null when no row matches.
                return res.next() ? new TemporaryProfile(
                        res.getBytes("UserID"),
                        res.getBytes("TemporarySequence"),
                        res.getBytes("TemporaryKey")) : null;
            }
        }
    }

    @Override
    public TemporaryProfile queryID(byte[] userId) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("select * from TemporaryProfiles where UserID == ?;")) {
            statement.setMaxRows(1);
            statement.setBytes(1, userId);
            try (ResultSet res = statement.executeQuery()) {
                return res.next() ? new TemporaryProfile(
                        res.getBytes("UserID"),
                        res.getBytes("TemporarySequence"),
                        res.getBytes("TemporaryKey")) : null;
            }
        }
    }

    @Override
    public void insert(TemporaryProfile profile) throws SQLException {
        // Only a duplicate sequence is checked here; a duplicate user ID is refused by the UNIQUE
        // constraint at executeUpdate, which leads to the rollback below.
        if (existTS(profile.getTemporarySequence())) {
            throw new SQLException("TemporarySequence " + Arrays.toString(profile.getTemporarySequence()) + " has been exist.");
        }
        try (PreparedStatement statement = connection
                .prepareStatement("insert into TemporaryProfiles values(?,?,?);")) {
            // The three placeholders follow the table's column order: identifier, sequence, key.
            statement.setBytes(1, profile.getIdentifier());
            statement.setBytes(2, profile.getTemporarySequence());
            statement.setBytes(3, profile.getTemporaryKey());
            statement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    @Override
    public void deleteTS(byte[] temporarySequence) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("delete from TemporaryProfiles where TemporarySequence == ?;")) {
            statement.setBytes(1, temporarySequence);
            // Deleting a sequence that has no row removes nothing and does not throw; the commit
            // still runs.
            statement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    @Override
    public void deleteID(byte[] userId) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("delete from TemporaryProfiles where UserID == ?;")) {
            statement.setBytes(1, userId);
            statement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    @Override
    public void close() throws SQLException {
        // Ends the connection; the instance cannot be used again unless reconnect opens a new one.
        connection.close();
    }
}
