// Stand-in for the maker's web client framework (com.adventnet.client.components.table.web.TableDatasetModel): a table
// of column names and row values filled from a query's DataSet.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.DataSet;
import java.util.ArrayList;
import java.util.List;

public class TableDatasetModel {
    protected List columnNames = new ArrayList();
    protected List<Object[]> rows = new ArrayList<>();

    public void updateModel(ViewContext context, DataSet ds) throws Exception {
        columnNames = new ArrayList();
        rows = new ArrayList<>();
        int n = ds.getColumnCount();
        for (int i = 1; i <= n; i++) columnNames.add(ds.getColumnName(i));
        while (ds.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) r[i] = ds.getValue(i + 1);
            rows.add(r);
        }
    }

    public int getRowCount() { return rows.size(); }
    public Object getValueAt(int row, int column) { return rows.get(row)[column]; }
}
