/*
 * Wraps one shared writable SQLite database in simple per-table operations: creating a table whose
 * first column is its primary key, inserting rows, testing whether a key exists, reading rows as
 * column-name maps, and deleting by key. createTable records each table's key column in this
 * instance. has, query and delete look that column up and return false or an empty list for any
 * table not registered on the same SqlHelper, so createTable must come first. Values are passed
 * to SQLite as bound parameters, and SQL errors are logged at debug level and reported as false
 * or an empty list.
 */
package csdk.gluapptracking.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlHelper
{
    private final        YLogger                  mLog        = YLoggerFactory.getLogger(getClass());

    private              SQLiteDatabase           mDB;
    /**
     * Filled only by createTable; has, query and delete treat a table missing here as unknown even
     * if it exists in the database file.
     */
    private              Map<String,String>       mMainKeys; // tableName -> mainKeyName

    //region LifeCycle
    public SqlHelper(Context context)
    {
        mDB = new DatabaseHelper(context).getWritableDatabase();
        mMainKeys = new HashMap<>();
    }
    //endregion

    //region API Impl
    public boolean createTable(String tableName, String[] keyNames, String[] keyTypes)
    {
        if(    Common.isNullOrEmpty(tableName)
            || Common.isNullOrEmpty(keyNames)
            || Common.isNullOrEmpty(keyTypes)
            || keyNames.length != keyTypes.length)
            return false;

        StringBuilder sbSql = new StringBuilder();
        sbSql.append(String.format("CREATE TABLE IF NOT EXISTS %s (",tableName));
        for(int i = 0; i < keyNames.length; i++)
        {
            if(i != 0) sbSql.append(", ");
            sbSql.append(String.format("'%s' %s", keyNames[i].replace("'", "''"), keyTypes[i]));
            if(i == 0) sbSql.append(" PRIMARY KEY UNIQUE"); // assign keyName[0] as primary key
        }

        // create/open table db
        if(!run(sbSql.append(")").toString(), new Object[0]))
            return false;

        // record tableName:mainKeyName
        mMainKeys.put(tableName, keyNames[0]);
        return true;
    }

    /**
     * Values are positional, because the INSERT names no columns, so their count and order must
     * match the table's columns.
     */
    public boolean add(String tableName, Object[] values)
    {
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(values))
            return false;

        StringBuilder sbSql = new StringBuilder();
        sbSql.append(String.format("INSERT OR IGNORE INTO %s VALUES (", tableName)); // ignore duplicate PRIMARY-KEY
        for(int i = 0; i < values.length; i++)
            sbSql.append(i != 0 ? ", ?" : "?");
        return run(sbSql.append(")").toString(), values);
    }

    /**
     * A null key checks whether the table has any row at all; otherwise it matches the recorded
     * key column against key.
     */
    public boolean has(String tableName, String key)
    {
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(mMainKeys.get(tableName)))
            return false;

        Cursor c = null;
        boolean bHas = false;
        try
        {
            c = mDB.rawQuery(String.format("SELECT EXISTS (SELECT * FROM %s%s)", tableName, where(tableName, key)), args(key));
            if(c.moveToNext() && c.getLong(0) == 1)
                bHas = true;
        }
        catch(Exception ex)
        {
            mLog.d("HAS", "Exception", ex.getMessage());
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return bHas;
    }

    /**
     * A null key returns every row. An unregistered table, no match or any exception gives an
     * empty list, never null.
     */
    public List<Map<String, Object>> query(String tableName, String key) // key is unique
    {
        List<Map<String, Object>> list = new ArrayList<>();
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(mMainKeys.get(tableName)))
            return list;

        Cursor c = null;
        try
        {
            c = mDB.rawQuery(String.format("SELECT * FROM %s%s", tableName, where(tableName, key)), args(key));

            while(c.moveToNext())
            {
                Map<String,Object> element = new HashMap<>();
                for(int j = 0; j < c.getColumnCount(); j++)
                {
                    String colName = c.getColumnName(j);
                    int colType = c.getType(j);
                    if(colType == Cursor.FIELD_TYPE_STRING)
                        element.put(colName, c.getString(j));
                    else if(colType == Cursor.FIELD_TYPE_INTEGER)
                        element.put(colName, c.getLong(j));
                    else if(colType == Cursor.FIELD_TYPE_FLOAT)
                        element.put(colName, c.getDouble(j));
                    else if(colType == Cursor.FIELD_TYPE_NULL)
                        element.put(colName, null);
                    else
                    {
                        element = null;
                        break;
                    }
                }
                if(element != null)
                    list.add(element);
            }
        }
        catch(Exception ex)
        {
            mLog.d("QUERY", "Exception", ex.getMessage());
            list = new ArrayList<>();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return list;
    }

    public boolean delete(String tableName, String key)
    {
        // Unlike has and query, a null or empty key is refused, so this never deletes every row.
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(key) || Common.isNullOrEmpty(mMainKeys.get(tableName)))
            return false;

        return run(String.format("DELETE FROM %s%s", tableName, where(tableName, key)), args(key));
    }
    //endregion

    //region Helper
    private boolean run(String sql, Object[] bindArgs)
    {
        // Any exception from execSQL is logged and turned into false, so callers never see SQL
        // errors thrown.
        try
        {
            mDB.execSQL(sql, bindArgs);
            return true;
        }
        catch(Exception ex)
        {
            mLog.d("RUN", "Exception", ex.getMessage());
        }

        return false;
    }

    private String where(String tableName, String key)
    {
        return key != null ? String.format(" WHERE %s = ?", mMainKeys.get(tableName)) : "";
    }

    private String[] args(String key)
    {
        return key != null ? new String[]{key} : null;
    }
    //endregion

    //---------------------------------------------------------------------
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String           DATABASE_NAME     = "AppTracking.db";
        private static final int              DATABASE_VERSION  = 1;

        private DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }
}
