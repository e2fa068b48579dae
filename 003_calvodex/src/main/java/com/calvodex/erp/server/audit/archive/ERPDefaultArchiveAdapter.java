/*
 * Extends the default archive adapter. When the first alter operation has type 8, the text from
 * the query generator is appended to the parent's SQL. All other alter queries go through
 * unchanged.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.archive.DefaultArchiveAdapter;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.util.List;

public class ERPDefaultArchiveAdapter extends DefaultArchiveAdapter {
	
	@Override
	protected String getSQLStringForAlterQuery(AlterTableQuery atq)
		throws QueryConstructionException {
		List<AlterOperation> aoList = atq.getAlterOperations();
		// Checking the size first keeps get(0) from being called on an empty operation list.
		if ( (aoList.size() > 0) && (aoList.get(0).getOperationType() == 8) ) {
			QueryGenerator qr = QueryGeneratorFactory.getInstance()
					.getQueryGenerator();
			String query = super.getSQLStringForAlterQuery(atq);
			query += qr.getAlterQuery();
			return query;
		}
		return super.getSQLStringForAlterQuery(atq);
	}
}
