/*
 * Manual smoke test for three HBase-backed stores: profile, temporary profile and emergency
 * profile. It inserts one record into each and prints the result of an existence lookup with bytes
 * it just used. The temporary store is queried through existTS rather than exist.
 */
package garvotec.test;

import garvotec.database.HbaseEmergencyProfileDatabase;
import garvotec.database.HbaseProfileDatabase;
import garvotec.database.HbaseTemporaryProfileDatabase;
import garvotec.secret.EmergencyProfile;
import garvotec.secret.Profile;
import garvotec.secret.TemporaryProfile;

public class Hbasetest {

    public static void main(String[] args) throws Exception{

        HbaseProfileDatabase database = new HbaseProfileDatabase();
        database.insert(new Profile(
                "00000000000000000000000000000000".getBytes(),
                "0000000000000000".getBytes(),
                "0000000000000000".getBytes()));

        // exist is queried with the same bytes given as the first Profile constructor argument, so
        // true shows the record is found through that field.
        System.out.println(database.exist("00000000000000000000000000000000".getBytes()));

        HbaseTemporaryProfileDatabase tdatabase = new HbaseTemporaryProfileDatabase();
        tdatabase.insert(new TemporaryProfile(
                        "10000000000000000000000000000000".getBytes(),
                        "10000000000000000000000000000000".getBytes(),
                        "10000000000000000000000000000000".getBytes())
                        );

        // existTS gets the string that all three TemporaryProfile arguments share, so the lookup
        // does not show which field it matches.
        System.out.println(tdatabase.existTS("10000000000000000000000000000000".getBytes()));

        HbaseEmergencyProfileDatabase edatabase = new HbaseEmergencyProfileDatabase();
        edatabase.insert(new EmergencyProfile(
                "00000000000000000000000000000000".getBytes(),
                "00000000000000000000000000000000".getBytes(),
                "00000000000000000000000000000000".getBytes()
        ));

        // The emergency record reuses the profile record's key string, but it goes to a separate
        // database object, so this lookup is independent of the first.
        System.out.println(edatabase.exist("00000000000000000000000000000000".getBytes()));

    }
}
