/*
 * Builds SQL text for insert, delete and update statements, wrapping identifiers in double quotes
 * and writing a ? placeholder for every value; values are never inlined and must be bound
 * afterwards in placeholder order. The private build methods assemble whole statements from the
 * public append helpers, which write into the given StringBuilder and return it for chaining.
 */
package com.ss.android.socialbase.downloader.i;

/**
 * SQL 片段构造工具：生成 INSERT/DELETE/UPDATE 语句，表名列名包裹双引号。
 */
public final class SqlStatements {

    /**
     * The prefix is appended as is, so it must carry the verb and a trailing space. For prefix
     * INSERT INTO , table t and columns {a, b}, the result is INSERT INTO "t" ("a","b") VALUES
     * (?,?), with one placeholder per column.
     */
    private static String buildInsert(String prefix, String table, String[] columns) {
        StringBuilder builder = new StringBuilder(prefix);
        // 表名2边双引号.
        builder.append('\"').append(table).append('\"').append(" (");
        appendColumns(builder, columns);
        builder.append(") VALUES (");
        appendPlaceholders(builder, columns.length);
        builder.append(')');
        return builder.toString();
    }

    /**
     * Null or empty keys leave out WHERE, so every row is deleted. Keys {id} on table t give
     * DELETE FROM "t" WHERE "t"."id"=?, because the already quoted table name is passed on to
     * qualify the columns.
     */
    private static String buildDelete(String table, String[] keys) {
        String tableName = "\"" + table + "\"";
        StringBuilder deleteBuilder = new StringBuilder("DELETE FROM ");
        deleteBuilder.append(tableName);
        if (keys != null && keys.length > 0) {
            deleteBuilder.append(" WHERE ");
            appendQualifiedAssignments(deleteBuilder, tableName, keys);
        }

        return deleteBuilder.toString();
    }

    /**
     * Bind the SET values first, then the WHERE values, to match placeholder order. Table t,
     * updateKeys {a, b} and keys {id} give UPDATE "t" SET "a"=?,"b"=? WHERE "t"."id"=?; null or
     * empty keys leave out WHERE, so every row is updated.
     */
    private static String buildUpdate(String table, String[] updateKeys, String[] keys) {
        String tableName = "\"" + table + "\"";
        StringBuilder updateBuilder = new StringBuilder("UPDATE ");
        updateBuilder.append(tableName).append(" SET ");
        appendAssignments(updateBuilder, updateKeys);
        if (keys != null && keys.length > 0) {
            updateBuilder.append(" WHERE ");
            appendQualifiedAssignments(updateBuilder, tableName, keys);
        }
        return updateBuilder.toString();
    }


    /**
     * Writes count placeholders separated by commas, so 3 gives ?,?,?; a count of 0 or less writes
     * nothing.
     */
    public static StringBuilder appendPlaceholders(final StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            if (i < count - 1) {
                builder.append("?,");
            } else {
                builder.append('?');
            }
        }
        return builder;
    }

    @SuppressWarnings("UnusedReturnValue")
    private static StringBuilder appendQuoted(final StringBuilder builder, String str) {
        builder.append('\"').append(str).append('\"');
        return builder;
    }

    /**
     * The table is written raw and only the column is quoted, so callers pass an already quoted
     * table name.
     */
    @SuppressWarnings("UnusedReturnValue")
    private static StringBuilder appendQualifiedColumn(final StringBuilder builder, String table, String column) {
        builder.append(table).append(".\"").append(column).append('\"');
        return builder;
    }

    /**
     * Each key becomes table."key"=? and the entries are joined by commas. The table is written
     * without adding quotes, and a null array throws NullPointerException.
     */
    public static StringBuilder appendQualifiedAssignments(final StringBuilder builder, String table, String sets[]) {
        String key = null;
        for (int i = 0; i < sets.length; i++) {
            key = sets[i];
            builder.append(table).append(".\"").append(key).append('\"');
            builder.append("=?");
            if (i < sets.length - 1) {
                builder.append(',');
            }
        }
        return builder;
    }

    /**
     * Quotes each name and joins the names with commas, so {a, b} gives "a","b"; an empty array
     * writes nothing.
     */
    public static StringBuilder appendColumns(final StringBuilder builder, String sets[]) {
        String key = null;
        for (int i = 0, limit = sets.length; i < limit; i++) {
            key = sets[i];
            builder.append('\"').append(key).append('\"');
            if (i < limit - 1) {
                builder.append(',');
            }
        }
        return builder;
    }

    /**
     * Same as appendColumns but adds =? after each quoted name, so {a, b} gives "a"=?,"b"=? for a
     * SET clause.
     */
    public static StringBuilder appendAssignments(final StringBuilder builder, String sets[]) {
        String key = null;
        for (int i = 0; i < sets.length; i++) {
            key = sets[i];
            builder.append('\"').append(key).append('\"');
            builder.append("=?");
            if (i < sets.length - 1) {
                builder.append(',');
            }
        }
        return builder;
    }

}
