package com.calvodex.erp.server.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies the QueryGenerator of the database the product runs on, named by the persistence
 * configuration value DBName: "mssql", "mysql", or "postgres" (also the default when the value is
 * missing). The generator is built once and shared.
 */
public class QueryGeneratorFactory {

	private static Logger logger = Logger.getLogger("ERPLogger");

	private static volatile QueryGeneratorFactory instance = null;

	private volatile QueryGenerator queryGenerator = null;

	private QueryGeneratorFactory() {

	}

	public static QueryGeneratorFactory getInstance() {
		if (instance == null) {
			synchronized (QueryGeneratorFactory.class) {
				if (instance == null) {
					instance = new QueryGeneratorFactory();
				}
			}
		}
		return instance;
	}

	public QueryGenerator getQueryGenerator() {
		if (queryGenerator == null) {
			synchronized (this) {
				if (queryGenerator == null) {
					String dbName = null;
					try {
						dbName = PersistenceInitializer.getConfigurationValue("DBName");
					} catch (Exception e) {
						logger.log(Level.WARNING, "QueryGeneratorFactory: DBName not readable, using PostgreSQL", e);
					}
					if ("mssql".equalsIgnoreCase(dbName)) {
						queryGenerator = new MSSQLQueryGenerator();
					} else if ("mysql".equalsIgnoreCase(dbName)) {
						queryGenerator = new MySQLQueryGenerator();
					} else {
						queryGenerator = new PostGreSQLQueryGenerator();
					}
				}
			}
		}
		return queryGenerator;
	}
}
