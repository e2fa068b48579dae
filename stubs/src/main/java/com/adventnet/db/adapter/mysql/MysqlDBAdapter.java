// Stand-in for the maker's persistence framework (com.adventnet.db.adapter.mysql): the MySQL adapter the program
// extends. This install runs on PostgreSQL only; the class exists so the subclass compiles and answers like the
// PostgreSQL adapter.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

public class MysqlDBAdapter extends PostgresDBAdapter {
}
