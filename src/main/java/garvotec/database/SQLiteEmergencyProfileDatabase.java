/*
 * Keeps emergency profiles, each a row of user id, emergency identifier and emergency key blobs,
 * in an SQLite table named EmergencyProfiles that is keyed by the emergency identifier. The
 * constructor opens one connection with auto-commit off, and every method shares it; each write
 * commits on success, or rolls back and rethrows on SQLException. existTable and create let a
 * caller set up the table in a new file before the lookup and write methods are used. Lookups
 * match the identifier by exact blob equality.
 */
package garvotec.database;

import garvotec.secret.EmergencyProfile;
import garvotec.toolkit.CipherUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * {@link SQLiteEmergencyProfileDatabase} implements {@link EmergencyProfileDatabase}.
 */
public class SQLiteEmergencyProfileDatabase implements EmergencyProfileDatabase, AutoCloseable {

    // Database connection.
    protected Connection connection = null;
    // Database path.
    protected String path;

    static {
        // Loading the driver class registers it with DriverManager so "jdbc:sqlite:" URLs resolve;
        // a failure here is only printed, so a missing driver shows up later as an SQLException
        // from getConnection.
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
    public SQLiteEmergencyProfileDatabase(String path) throws SQLException {
        // The path is kept so that reconnect can reopen the same database file.
        this.path = path;
        this.connect();
    }

    /**
     * Opens the connection to the database with auto-commit disabled.
     */
    protected void connect() throws SQLException {
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        // With auto-commit off, changes stay pending until commit, so each write method below ends
        // with its own commit or rollback.
        this.connection.setAutoCommit(false);
    }

    /**
     * Closes and reopens the connection to the database.
     */
    protected void reconnect() throws SQLException {
        // The old connection is closed before a new one is assigned to the shared field, so
        // statements made on the old one cannot be reused.
        this.close();
        this.connect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existTable() throws SQLException {
        // Looks the table up by name in the connection metadata, with null catalog and schema
        // patterns; any returned row means the table exists.
        try (ResultSet resultSet = this.connection.getMetaData().getTables(null, null, "EmergencyProfiles", null)) {
            return resultSet.next();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void create() throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            // EmergencyIdentifier is the primary key, so SQLite itself rejects a duplicate; UserID
            // is not unique, so one user may own several emergency rows.
            statement.executeUpdate(
                    "create table EmergencyProfiles(" +
                            "UserID              BLOB NOT NULL, " +
                            "EmergencyIdentifier BLOB NOT NULL UNIQUE, " +
                            "EmergencyKey        BLOB NOT NULL, " +
                            "PRIMARY KEY(EmergencyIdentifier)" +
                            ")"
            );
            this.connection.commit();
        } catch (SQLException ex) {
            // Rolling back leaves no pending change on the shared connection before the error is
            // passed on.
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
            try (ResultSet resultSet = statement.executeQuery("select count(UserID) from EmergencyProfiles;")) {
                // An aggregate query yields one row even on an empty table (count 0), so next() is
                // not checked; the column is read by the label SQLite gives the expression.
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
        try (PreparedStatement statement = this.connection.prepareStatement("select 1 from EmergencyProfiles where EmergencyIdentifier == ?;")) {
            // At most one row can match a primary key, so one row is enough to answer.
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
    public EmergencyProfile query(byte[] identifier) throws SQLException {
        try (PreparedStatement statement = this.connection.prepareStatement("select * from EmergencyProfiles where EmergencyIdentifier == ?;")) {
            statement.setMaxRows(1);
            statement.setBytes(1, identifier);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Columns are read by name, so the column order of select * does not matter here;
                // an unknown identifier gives null, not an exception.
                if (resultSet.next())
                    return new EmergencyProfile(
                            resultSet.getBytes("UserID"),
                            resultSet.getBytes("EmergencyIdentifier"),
                            resultSet.getBytes("EmergencyKey")
                    );
                return null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insert(EmergencyProfile profile) throws SQLException {
        // The pre-check turns a duplicate into an SQLException whose message shows the identifier
        // as a hex dump.
        if (this.exist(profile.getEmergencyIdentifier()))
            throw new SQLException("EmergencyIdentifier " + CipherUtil.hexDump(profile.getEmergencyIdentifier()) + " has been exist.");
        try (PreparedStatement statement = this.connection.prepareStatement("insert into EmergencyProfiles values(?,?,?);")) {
            // Values are positional and must follow the column order of create: the profile's
            // identifier fills UserID, then EmergencyIdentifier, then EmergencyKey.
            statement.setBytes(1, profile.getIdentifier());
            statement.setBytes(2, profile.getEmergencyIdentifier());
            statement.setBytes(3, profile.getEmergencyKey());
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
        try (PreparedStatement statement = this.connection.prepareStatement("delete from EmergencyProfiles where EmergencyIdentifier == ?;")) {
            statement.setBytes(1, identifier);
            // An identifier with no row affects zero rows and still commits without error.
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
        // Afterwards every method fails until connect runs again, as reconnect does.
        this.connection.close();
    }
}
