package com.calvodex.erp.server.sql;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.erp.server.util.DBUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeDBServer {

    /**
     * Returns names from ERP_MetaTable on the destination database. Any failure is only printed,
     * so the caller gets an empty or partial list, never an exception.
     */
    public ArrayList getTableList(Logger logger, String tableName, String query, String dbName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        ArrayList tableList = new ArrayList();
        boolean addTableName = false;
        try {
            logger.log(Level.INFO, "getTableList erpmetatable: " + tableName);
            connection = DBMigrationUtil.getDestConnection();
            // The default query matches names starting with tableName. MSSQL compares DELETED with
            // 0, other databases with boolean false.
            if (query == null && dbName.equalsIgnoreCase("mssql")) {
                query = "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like ? and DELETED=0";
                addTableName = true;
            } else if (query == null) {
                query = "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like ? and DELETED=false";
                addTableName = true;
            }
            preparedStatement = connection.prepareStatement(query);
            // A caller-supplied query runs as given with no parameter bound, so it must contain no
            // placeholder.
            if (addTableName) {
                preparedStatement.setString(1, tableName + '%');
            }
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                String s = rs.getString(1);
                tableList.add(s);
            }
            logger.log(Level.INFO, "getTableList erpmetatable ends: " + tableName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return tableList;
    }

    /**
     * The name is matched with LIKE, so '%' or '_' in tableName act as wildcards. If several rows
     * match, the last one wins. Returns null when nothing matches or the lookup fails.
     */
    public String getPrimaryKey(Logger logger, String tableName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String pk = null;
        try {
            logger.log(Level.INFO, "getPrimaryKey: " + tableName);
            connection = DBMigrationUtil.getDestConnection();
            preparedStatement = connection.prepareStatement("select CONSTRAINT_NAME from information_schema.table_constraints where constraint_type = 'Primary Key' and table_name like ?");
            preparedStatement.setString(1, tableName);
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                pk = rs.getString(1);
            }
            logger.log(Level.INFO, "getPrimaryKey ends: " + pk);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return pk;
    }

    /**
     * The caller owns the connection and it stays open. Only the statement is closed here. Errors
     * are printed, not thrown.
     */
    public void dropPrimaryKey(String tableName, String pkName,
                               Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            // Identifiers cannot be bind parameters, so the names are formatted into the DDL text.
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s DROP CONSTRAINT %s", tableName, pkName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void dropColumn(String tableName, String columnName,
                           Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses SQL Server IDENTITY syntax. The constraint is named after the table, e.g. table Orders
     * gets Orders_PK.
     */
    public void addColumn(String tableName, String columnName,
                          Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s ADD %s INT NOT NULL IDENTITY CONSTRAINT %s_PK PRIMARY KEY",
                                                              tableName, columnName, tableName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as the three-argument form, but the caller picks the constraint name, for example one
     * read by getPrimaryKey before dropping it.
     */
    public void addColumn(String tableName, String columnName,
                          String pkConstraint, Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s ADD %s INT NOT NULL IDENTITY CONSTRAINT %s PRIMARY KEY",
                                                              tableName, columnName, pkConstraint));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * SERIAL fills existing rows with sequence values. The database picks the primary key
     * constraint name.
     */
    public void addPostgresColumn(String tableName, String columnName,
                          Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                connection.prepareStatement(String.format("ALTER TABLE %s ADD COLUMN %s SERIAL PRIMARY KEY", tableName, columnName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
