/*
 * Drives DatabaseApi from a script against an in-memory H2 database: the script builds the api and
 * one connection, then each eval runs a single statement through execute and checks what comes
 * back.
 */
package com.belrelix.trackmania.scriptnyx.api;

import com.belrelix.trackmania.Support;
import com.belrelix.trackmania.scriptnyx.JavaNyx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class DatabaseApiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aScriptQueriesAndUpdatesADatabase() throws Exception {
        Support.startServer(folder.getRoot());
        JavaNyx nyx = Support.runScript(folder.getRoot(), "db.nyx", "var db = new com.belrelix.trackmania.scriptnyx.api.DatabaseApi(this);\n"
                + "var con = db.connect('jdbc:h2:mem:race', 'org.h2.Driver');\n");

        assertEquals(0, Support.eval(nyx, "db.execute(con, 'CREATE TABLE times (login VARCHAR(20), best INT)')"));
        assertEquals(2, Support.eval(nyx, "db.execute(con, \"INSERT INTO times VALUES ('bob', 45000), ('alice', 47000)\")"));
        // A query is expected to return an array whose first element holds the column names, which
        // H2 upper-cases, and whose second holds the rows. ORDER BY best puts 45000 first, so
        // rows[1][0] is bob's row.
        assertEquals("LOGIN,BEST bob,45000 alice,47000", Support.eval(nyx, "var rows = db.execute(con, 'SELECT login, best FROM times ORDER BY best');"
                + " rows[0].join(',') + ' ' + rows[1][0].join(',') + ' ' + rows[1][1].join(',')"));
        // An SQL NULL in a result is expected to come back as a script null, not as 0 or the text
        // null.
        assertEquals(true, Support.eval(nyx, "db.execute(con, \"INSERT INTO times VALUES ('carl', NULL)\");"
                + " db.execute(con, \"SELECT login, best FROM times WHERE login = 'carl'\")[1][0][1] === null"));
        // After close, execute on the same connection is expected to give null rather than throw
        // into the script.
        assertEquals(true, Support.eval(nyx, "db.close(con); db.execute(con, 'SELECT 1') == null"));
    }
}
