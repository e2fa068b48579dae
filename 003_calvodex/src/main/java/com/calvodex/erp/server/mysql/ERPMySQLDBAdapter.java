/*
 * Subclasses the MySQL database adapter and adds or overrides nothing.
 */
package com.calvodex.erp.server.mysql;

import com.adventnet.db.adapter.mysql.MysqlDBAdapter;

public class ERPMySQLDBAdapter extends MysqlDBAdapter {
    
}
