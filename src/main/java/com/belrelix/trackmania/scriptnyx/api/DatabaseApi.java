/*
 * Gives scripts JDBC access. connect loads a driver, opens a connection, files it in a static
 * table under a string id and returns that id as a native script string. execute looks the
 * connection up by id and runs SQL. For a query it returns a script array of column labels and
 * rows, built by generating script source and evaluating it; for an update it returns the update
 * count. close removes the connection from the table and closes it. The table is static, so an id
 * works from any DatabaseApi instance until it is closed. Errors are logged and the call returns
 * the shared undefined value.
 */
package com.belrelix.trackmania.scriptnyx.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptContext;
import javax.script.ScriptException;

public class DatabaseApi extends AbstractApi {

    /**
     * Prefix for the script variables that are generated; System.currentTimeMillis() is appended
     * to make each name.
     */
    private final static String SCRIPT_VAR_NAME = "varDatabaseApi";

    //////////////////////////////////////////////////////
    private static Map<String, Connection> connectionTables = new Hashtable<String, Connection>();

    //////////////////////////////////////////////////////
    public DatabaseApi(Object bindings) throws ScriptException {
        super(bindings);
    }

    //////////////////////////////////////////////////////
    /**
     *
     * @param connectionURL
     * @param username
     * @param password
     * @param driver
     * @return connection's id
     */
    public Object connect(String connectionURL, String username, String password, String driver) {
        Connection con = null;
        String scriptEval = null;

        try {
            // Loading the class lets a driver that registers itself in a static initializer become
            // visible to DriverManager.
            Class.forName(driver).newInstance();
            // Credentials are used only when both are non-null; otherwise only the URL is passed.
            if (username != null && password != null) {
                con = DriverManager.getConnection(connectionURL, username, password);
            } else {
                con = DriverManager.getConnection(connectionURL);
            }
            // The id depends on the driver's toString of the connection and is escaped so it can
            // sit inside the double-quoted literal built below.
            String connectionID = cleanJavaScriptString("DBCon:" + con);
            String varName = DatabaseApi.SCRIPT_VAR_NAME + System.currentTimeMillis();
            // Evaluating the assignment and then reading the variable back turns the id into a
            // script-native string rather than a Java String.
            scriptEval = "var " + varName + "=\"" + connectionID + "\"";
            this.javanyx.getScriptEngine().eval(scriptEval, this.context);

            // The connection is stored only after the eval succeeds. If the eval fails, the catch
            // block closes the connection and it never reaches the table.
            connectionTables.put(connectionID, con);
            return this.javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(varName);
        } catch (Exception ex) {
            // The generated script, if one was built, is logged with the error, and a half-opened
            // connection is closed.
            try {
                Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(connect)\n" + scriptEval, ex);
                if (con != null) {
                    con.close();
                }
            } catch (SQLException ex1) {
                Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(connect)", ex1);
            }
            Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "!!!Please ensure the JDBC driver is in the TMNyxServer directory " + getScriptName() + "(connect)");
            return undefined;
        }
    }

    //////////////////////////////////////////////////////
    /**
     *
     * @param connectionURL
     * @param driver
     * @return connection's id
     */
    public Object connect(String connectionURL, String driver) {
        // Passing null credentials selects the URL-only getConnection branch.
        return connect(connectionURL, null, null, driver);
    }

    //////////////////////////////////////////////////////
    /**
     *
     * @param connectionID Connection's id
     * @param sql
     * @return sql result
     */
    public Object execute(String connectionID, String sql) {
        // Hashtable rejects null keys, so a null id throws NullPointerException here, before the
        // try.
        Connection con = DatabaseApi.connectionTables.get(connectionID);
        String scriptEval = null;

        if (con != null) {
            // try-with-resources closes the statement on every exit, including the returns inside.
            try (Statement st = con.createStatement()) {
                // If there is neither a result set nor an update count, no branch returns and the
                // method falls through to undefined.
                if (st.execute(sql) || st.getUpdateCount() != -1) {
                    ResultSet rs = st.getResultSet();
                    if (rs != null) {
                        // Each name is built once and then reused, so it does not matter if the
                        // clock ticks between these three calls.
                        String arrayName = DatabaseApi.SCRIPT_VAR_NAME + System.currentTimeMillis();
                        String arrayNameMetaData = DatabaseApi.SCRIPT_VAR_NAME + System.currentTimeMillis() + "_metadata";
                        String arrayNameData = DatabaseApi.SCRIPT_VAR_NAME + System.currentTimeMillis() + "_data";
                        scriptEval = "var " + arrayName + " = new Array();\n";
                        scriptEval += "var " + arrayNameMetaData + " = new Array();\n";
                        scriptEval += "var " + arrayNameData + " = new Array();\n";

                        //////////////////////////////////////////////////////
                        // get meta data
                        ResultSetMetaData rsmd = rs.getMetaData();
                        int numberCols = rsmd.getColumnCount();
                        // JDBC column indexes start at 1.
                        for (int i = 1; i <= numberCols; i++) {
                            //get column name
                            scriptEval += arrayNameMetaData + ".push(\"" + cleanJavaScriptString(rsmd.getColumnLabel(i)) + "\");\n";
                        }

                        //////////////////////////////////////////////////////
                        // get the data
                        while (rs.next()) {
                            // Columns are read until getString throws SQLException for an index
                            // past the last column; numberCols is not used here. Any other
                            // SQLException also ends the row early.
                            int index = 1;
                            List<String> values = new ArrayList<String>();
                            try {
                                while (true) {
                                    String value = rs.getString(index++);
                                    values.add(value == null ? null : cleanJavaScriptString(value));
                                }
                            } catch (SQLException e) {
                                // end of result
                            }

                            // For a row (1, NULL, O'Neil) this builds "1",null,"O\'Neil"; every
                            // non-null value becomes a string, numbers included.
                            String strValues = "";
                            for (String value : values) {
                                if (strValues.length() != 0) {
                                    strValues += ",";
                                }
                                // a NULL column is the script's null
                                strValues += (value == null) ? "null" : "\"" + value + "\"";
                            }
                            scriptEval += arrayNameData + ".push(new Array(" + strValues + "));\n";
                        }

                        // The result has the shape [labels, rows]. For SELECT id, name with two
                        // rows it is [["id","name"],[["1","a"],["2","b"]]].
                        scriptEval += arrayName + ".push(" + arrayNameMetaData + ");\n";
                        scriptEval += arrayName + ".push(" + arrayNameData + ");\n";

                        rs.close();

                        // The whole result is built in one eval and then read back by name from
                        // the engine-scope bindings.
                        this.javanyx.getScriptEngine().eval(scriptEval);
                        return this.javanyx.getScriptEngine().getBindings(ScriptContext.ENGINE_SCOPE).get(arrayName);
                    } else { // The update count
                        // The update count is returned as a boxed Integer.
                        int updateCount = st.getUpdateCount();
                        if (updateCount != -1) {
                            return updateCount;
                        }
                    }
                }
            } catch (Exception ex) {
                // scriptEval holds whatever had been built when the failure occurred, or null if
                // none was built.
                Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(execute)\n" + scriptEval, ex);
            }
        } else {
            Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(execute): No connection attached to this ID");
        }
        return undefined;
    }

    //////////////////////////////////////////////////////
    /**
     *
     * @param connectionID Connection's id
     */
    public void close(String connectionID) {
        try {
            // The entry is removed before closing, so the id is dropped even if close throws.
            Connection con = DatabaseApi.connectionTables.remove(connectionID);

            // An unknown or already-closed id only logs a warning.
            if (con == null) {
                Logger.getLogger(DatabaseApi.class.getName()).log(Level.WARNING, "Error in script " + getScriptName() + "(close): No connection attached to this ID");
            } else {
                con.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(DatabaseApi.class.getName()).log(Level.SEVERE, "Error in script " + getScriptName() + "(close)", ex);
        }
    }
}
