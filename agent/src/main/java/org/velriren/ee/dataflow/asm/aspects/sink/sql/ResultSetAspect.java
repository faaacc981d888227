package org.velriren.ee.dataflow.asm.aspects.sink.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * ResultSet.getString as a source: each non-empty value read from the database is tainted with
 * DATABASE origin under its column name.
 */
public class ResultSetAspect extends DataFlowTools {

    public static String getString(ResultSet resultSet, int columnIndex) throws SQLException {
        final String value = resultSet.getString(columnIndex);
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null && value != null && value.length() != 0) {
            return taintDatabaseValue(resultSet, value, to, columnName(resultSet, columnIndex));
        }
        return value;
    }

    public static String getString(ResultSet resultSet, String columnLabel) throws SQLException {
        final String value = resultSet.getString(columnLabel);
        final TaintedObjects to = ContextHolder.getTaintedObjects();
        if (to != null && value != null && value.length() != 0) {
            return taintDatabaseValue(resultSet, value, to, columnLabel);
        }
        return value;
    }

    /**
     * The column label from the metadata, or the index as text when the driver can't give it.
     */
    private static String columnName(ResultSet resultSet, int columnIndex) {
        try {
            return resultSet.getMetaData().getColumnLabel(columnIndex);
        } catch (Exception e) {
            return String.valueOf(columnIndex);
        }
    }
}
