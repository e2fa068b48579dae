// Stand-in for the maker's framework (com.zoho.mickey.tools.ChangePassword): changes a PostgreSQL user's password,
// connecting as that user with the old password to the database of database_params.conf.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangePassword {
    public static boolean changePassword(DBAdapter adapter, String user, String oldPassword, String newPassword) {
        String url = PersistenceInitializer.getDefaultDBProps().getProperty("url");
        try (Connection c = DriverManager.getConnection(url, user, oldPassword); Statement s = c.createStatement()) {
            s.execute("ALTER USER \"" + user.replace("\"", "\"\"") + "\" WITH PASSWORD '" + newPassword.replace("'", "''") + "'");
            return true;
        } catch (Exception e) {
            Logger.getLogger(ChangePassword.class.getName()).log(Level.WARNING, "Password of database user " + user + " not changed", e);
            return false;
        }
    }
}
