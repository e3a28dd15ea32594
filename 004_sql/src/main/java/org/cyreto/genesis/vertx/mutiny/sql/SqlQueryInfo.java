/*
 * Records where a column list was found in a query and which column definition belongs to each
 * field name. SqlCommand keeps one of these and asks it for a field's definition, throwing when
 * none exists.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import java.util.LinkedHashMap;
import java.util.Map;

public class SqlQueryInfo
{
    private final int columnsStartIndex;

    private final int columnsEndIndex;

    private final Map<String, String> columnDefinitions = new LinkedHashMap<>();

    /**
     * -1 marks that no column list was found, so columnsFound() returns false.
     */
    public SqlQueryInfo()
    {
        this(-1, -1);
    }

    public SqlQueryInfo(int columnsStartIndex, int columnsEndIndex)
    {
        this.columnsStartIndex = columnsStartIndex;
        this.columnsEndIndex = columnsEndIndex;
    }

    public Map<String, String> getColumnDefinitions()
    {
        return columnDefinitions;
    }

    public SqlQueryInfo addColumnDefinitions(String fieldName, String columnDefinition)
    {
        columnDefinitions.put(fieldName, columnDefinition);
        return this;
    }

    public int getColumnsStartIndex()
    {
        return columnsStartIndex;
    }

    public int getColumnsEndIndex()
    {
        return columnsEndIndex;
    }

    public boolean columnsFound()
    {
        return columnsStartIndex > -1;
    }

    protected String getColumnDefinition(String fieldName)
    {
        return columnDefinitions.get(fieldName);
    }

}
