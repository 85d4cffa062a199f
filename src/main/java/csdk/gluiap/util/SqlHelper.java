/*
 * Wraps one shared writable SQLite database in simple per-table operations: creating a table whose
 * first column is its primary key, inserting rows, testing whether a key exists, reading rows as
 * column-name maps, and deleting by key. createTable records each table's key column in this
 * instance. has, query and delete look that column up and return false or an empty list for any
 * table not registered on the same SqlHelper, so createTable must come first. A per-table flag is
 * set by createTable and add and cleared by queryIfHasNew, which lets callers poll for changes.
 * Values are written into SQL text with single quotes doubled, and SQL errors are logged at debug
 * level and reported as false or an empty list.
 */
package csdk.gluiap.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import csdk.gluiap.util.log.YLogger;
import csdk.gluiap.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlHelper
{
    /**
     * Created for the runtime class; the only calls are the debug logs in catch blocks.
     */
    private final        YLogger                  mLog        = YLoggerFactory.getLogger(getClass());

    /**
     * Comes from the process-wide DatabaseHelper singleton, so every SqlHelper instance works on
     * the same database.
     */
    private              SQLiteDatabase           mDB;
    /**
     * Filled only by createTable; has, query and delete treat a table missing here as unknown even
     * if it exists in the database file.
     */
    private              Map<String,String>       mMainKeys; // tableName -> mainKeyName
    /**
     * Set true by createTable and add and false by queryIfHasNew; add and queryIfHasNew touch it
     * under synchronized(this).
     */
    private              Map<String,Boolean>      mHasNewData; // tableName -> no/yes

    //region LifeCycle
    public SqlHelper(Context context)
    {
        mDB = DatabaseHelper.getDatabase(context);
        mMainKeys = new HashMap<>();
        mHasNewData = new HashMap<>();
    }

    //endregion

    //region API Impl
    public boolean createTable(String tableName, String[] keyNames, String[] keyTypes)
    {
        // Mismatched arrays are rejected before any SQL runs, e.g. names {"id","price"} with types
        // {"TEXT"} returns false.
        if(    Common.isNullOrEmpty(tableName)
            || Common.isNullOrEmpty(keyNames)
            || Common.isNullOrEmpty(keyTypes)
            || keyNames.length != keyTypes.length)
            return false;

        StringBuilder sbSql = new StringBuilder();
        // The table name goes into the SQL as is; only column names are quoted, with their
        // embedded quotes doubled.
        sbSql.append(String.format("CREATE TABLE IF NOT EXISTS %s (",tableName));
        for(int i = 0; i < keyNames.length; i++)
        {
            if(i != 0) sbSql.append(", ");
            // Example: names {"id","price"} and types {"TEXT","REAL"} build CREATE TABLE IF NOT
            // EXISTS t ('id' TEXT PRIMARY KEY UNIQUE, 'price' REAL).
            sbSql.append(String.format("'%s' %s", validateString(keyNames[i]), keyTypes[i]));
            if(i == 0) sbSql.append(" PRIMARY KEY UNIQUE"); // assign keyName[0] as primary key
        }

        // create/open table db
        if(!run(sbSql.append(")").toString()))
            return false;

        // record tableName:mainKeyName
        mMainKeys.put(tableName, keyNames[0]);
        // Set even when the table already existed, so the first queryIfHasNew after createTable
        // always reads the table.
        mHasNewData.put(tableName, true);
        return true;
    }

    /**
     * Values are positional, because the INSERT names no columns, so their count and order must
     * match the table's columns.
     */
    public boolean add(String tableName, Object... values)
    {
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(values))
            return false;

        StringBuilder sbSql = new StringBuilder();
        sbSql.append(String.format("INSERT OR IGNORE INTO %s VALUES (", tableName)); // ignore duplicate PRIMARY-KEY
        // Only String, Double, Boolean and null are accepted; an Integer or Long makes the whole
        // call return false with nothing inserted. Example: {"sku1", 0.99, true} builds INSERT OR
        // IGNORE INTO t VALUES ('sku1', 0.99, 1).
        for(int i = 0; i < values.length; i++)
        {
            if(i != 0) sbSql.append(", ");
            Object value = values[i];
            if(value instanceof String)
                sbSql.append(String.format("'%s'", validateString((String)value)));
            else if(value instanceof Double)
                sbSql.append(value);
            else if(value instanceof Boolean)
                sbSql.append(((boolean)value) ? 1 : 0);
            else if(value == null)
                sbSql.append("NULL");
            else
                return false;
        }
        sbSql.append(")");

        synchronized (this)
        {
            // The flag is set even if the row is ignored as a duplicate or the insert fails.
            // Holding the lock over both steps means queryIfHasNew, which clears and reads under
            // the same lock, cannot see the flag before the row is written.
            mHasNewData.put(tableName, true);
            return run(sbSql.toString());
        }
    }

    /**
     * A null key checks whether the table has any row at all; otherwise it matches the recorded
     * key column against key.
     */
    public boolean has(String tableName, String key)
    {
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(mMainKeys.get(tableName)))
            return false;

        String sql;
        Cursor c = null;
        boolean bHas = false;
        try
        {
            // EXISTS returns one row holding 0 or 1. Example: key "o'1" becomes WHERE id = 'o''1'.
            sql = String.format("SELECT EXISTS (SELECT * FROM %s%s)", tableName,
                    (key != null) ? String.format(" WHERE %s = '%s'",mMainKeys.get(tableName), validateString(key)) : "");
            c = mDB.rawQuery(sql, null);

            if(c.moveToNext())
            {
                if (c.getLong(0) == 1)
                    bHas = true;
            }
        }
        catch(Exception ex)
        {
            // Failures such as a missing table leave bHas false, so an error reads the same as
            // "not found".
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

        String sql;
        Cursor c = null;
        try
        {
            sql = String.format("SELECT * FROM %s%s", tableName,
                    (key != null) ? String.format(" WHERE %s = '%s'",mMainKeys.get(tableName), validateString(key)) : "");
            c = mDB.rawQuery(sql, null);

            while(c.moveToNext())
            {
                Map<String,Object> element = new HashMap<>();
                for(int j = 0; j < c.getColumnCount(); j++)
                {
                    String colName = c.getColumnName(j);
                    // SQLite INTEGER comes back as Long, so Booleans stored by add read back as
                    // Long 0 or 1. REAL comes back as Double.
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
                        // Any other column type, such as a BLOB, drops that whole row while the
                        // other rows are still collected.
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
            // Rows gathered before the exception are discarded, so the caller gets all matching
            // rows or none.
            list = new ArrayList<>();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return list;
    }

    /**
     * Expects tableName to have been passed to createTable or add first, so a flag exists for it.
     * The flag is cleared and the query runs while the lock is held, so an add waits until this
     * read is done.
     */
    public List<Map<String, Object>> queryIfHasNew(String tableName, String key)
    {
        synchronized (this)
        {
            if (mHasNewData.get(tableName))
            {
                mHasNewData.put(tableName, false);
                return query(tableName, key);
            }
        }

        // null means "no change since the last call", which is distinct from an empty list
        // returned by the query.
        return null;
    }

    public boolean delete(String tableName, String key)
    {
        // Unlike has and query, a null or empty key is refused, so this never deletes every row.
        if(Common.isNullOrEmpty(tableName) || Common.isNullOrEmpty(key) || Common.isNullOrEmpty(mMainKeys.get(tableName)))
            return false;

        // Returns true even when no row matches, and it does not set the new-data flag.
        return run(String.format("DELETE FROM %s WHERE %s = '%s'",
                tableName, mMainKeys.get(tableName), validateString(key)));
    }
    //endregion

    //region Helper
    private boolean run(String sql)
    {
        // Any exception from execSQL is logged and turned into false, so callers never see SQL
        // errors thrown.
        try
        {
            mDB.execSQL(sql);
            return true;
        }
        catch(Exception ex)
        {
            mLog.d("RUN", "Exception", ex.getMessage());
        }

        return false;
    }

    /**
     * Doubles each single quote so the value stays inside a quoted SQL literal, e.g. it's becomes
     * it''s; s must not be null.
     */
    private String validateString(String s)
    {
        return s.replace("'", "''");
    }
    //endregion

    //---------------------------------------------------------------------
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private static final String           DATABASE_NAME     = "InAppPurchase.db";
        /**
         * onCreate and onUpgrade are empty, so tables exist only through createTable and a version
         * change leaves existing tables as they are.
         */
        private static final int              DATABASE_VERSION  = 2;


        //-----------------------------------------------------------------
        private static          volatile DatabaseHelper  mInstance = null;

        private DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Only the first caller's context builds the helper; later contexts are ignored. The
         * writable database is fetched from the helper on every call.
         */
        public static SQLiteDatabase getDatabase(Context context)
        {
            if(mInstance == null)
            {
                synchronized (DatabaseHelper.class)
                {
                    if(mInstance == null) // Thread2 may enter safely
                        mInstance = new DatabaseHelper(context);
                }
            }
            return mInstance.getWritableDatabase();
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
