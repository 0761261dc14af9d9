/*
 * Starts the ACS's authentication, profile-registration and signature-verification services inside
 * the test JVM, so tests can reach them over loopback. The private constructor makes a temporary
 * folder, points the hbase.rootdir system property at it and writes fresh ports into ACS's static
 * port fields. It runs before any service is launched. enhanced or plain then pick the databases
 * and launch two services, and withSignatureService launches the third and records all three
 * channels, which close shuts in turn.
 */
package garvotec;

import garvotec.database.EmergencyProfileDatabase;
import garvotec.database.HbaseEmergencyProfileDatabase;
import garvotec.database.HbaseProfileDatabase;
import garvotec.database.HbaseTemporaryProfileDatabase;
import garvotec.database.ProfileDatabase;
import garvotec.database.SQLiteEmergencyProfileDatabase;
import garvotec.database.SQLiteProfileDatabase;
import garvotec.database.SQLiteTemporaryProfileDatabase;
import garvotec.database.TemporaryProfileDatabase;
import garvotec.service.acs.ACS;
import garvotec.service.acs.AuthenticationACS;
import garvotec.service.acs.EnhancedAuthenticationACS;
import garvotec.service.acs.EnhancedProfileRegistrationACS;
import garvotec.service.acs.ProfileRegistrationACS;
import garvotec.service.acs.SignatureVerificationACS;

import io.netty.channel.Channel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the ACS's three services in-process, on free loopback ports, with their databases
 * in a temporary folder (SQLite files, or the HBase stand-in's tables).
 */
public class AcsFixture implements AutoCloseable {

	/**
	 * Holds the SQLite files and is the value given to hbase.rootdir; close does not remove it.
	 */
	public final File folder;
	/**
	 * Channels of the authentication, registration and signature services, in that order, filled
	 * only by withSignatureService.
	 */
	private final List<Channel> channels = new ArrayList<Channel>();

	private AcsFixture() throws Exception {
		folder = Files.createTempDirectory("acs").toFile();
		// Set in the constructor, so it is in place before enhanced or plain build any Hbase
		// database object.
		System.setProperty("hbase.rootdir", folder.getPath());
		// These are static fields, so each new fixture overwrites the ports set by the one before.
		ACS.auth_port = freePort();
		ACS.reg_port = freePort();
		ACS.sign_port = freePort();
	}

	/**
	 * Port 0 makes the OS pick an unused port; the socket closes before returning, so the caller
	 * binds that number afresh.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The enhanced ACS (as EnhancedACSExecutor starts it), on SQLite or on the HBase stand-in. */
	public static AcsFixture enhanced(boolean sqlite) throws Exception {
		AcsFixture acs = new AcsFixture();
		ProfileDatabase db;
		TemporaryProfileDatabase tdb;
		EmergencyProfileDatabase edb;
		// Only the SQLite branch calls create(), once per file; the Hbase objects are used as
		// constructed.
		if (sqlite) {
			db = new SQLiteProfileDatabase(new File(acs.folder, "profiles.db").getPath());
			tdb = new SQLiteTemporaryProfileDatabase(new File(acs.folder, "tprofiles.db").getPath());
			edb = new SQLiteEmergencyProfileDatabase(new File(acs.folder, "eprofiles.db").getPath());
			db.create();
			tdb.create();
			edb.create();
		} else {
			db = new HbaseProfileDatabase();
			tdb = new HbaseTemporaryProfileDatabase();
			edb = new HbaseEmergencyProfileDatabase();
		}
		// Authentication and registration services are given the same three database objects.
		EnhancedAuthenticationACS auth = new EnhancedAuthenticationACS(db, tdb, edb);
		auth.launch();
		EnhancedProfileRegistrationACS reg = new EnhancedProfileRegistrationACS(db, tdb, edb);
		reg.launch();
		// The signature service is given only the profile database, not the temporary or emergency
		// ones.
		return acs.withSignatureService(db, auth.getChannel(), reg.getChannel());
	}

	/** The plain ACS (as ACSExecutor starts it) on the HBase stand-in. */
	public static AcsFixture plain() throws Exception {
		AcsFixture acs = new AcsFixture();
		HbaseProfileDatabase db = new HbaseProfileDatabase();
		AuthenticationACS auth = new AuthenticationACS(db);
		auth.launch();
		ProfileRegistrationACS reg = new ProfileRegistrationACS(db);
		reg.launch();
		return acs.withSignatureService(db, auth.getChannel(), reg.getChannel());
	}

	/**
	 * Launches the signature service, records all three channels and returns this, so both
	 * factories end with one call.
	 */
	private AcsFixture withSignatureService(ProfileDatabase db, Channel auth, Channel reg) throws Exception {
		SignatureVerificationACS sign = new SignatureVerificationACS(db);
		sign.launch();
		channels.add(auth);
		channels.add(reg);
		channels.add(sign.getChannel());
		return this;
	}

	@Override
	public void close() throws Exception {
		// sync waits for each close to complete before the next channel is closed.
		for (Channel channel : channels)
			channel.close().sync();
	}
}
