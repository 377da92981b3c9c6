/*
 * Creates and rebuilds the app's SQLite schema through ORMLite. onCreate makes the ContactModel
 * table, and onUpgrade drops that table and calls onCreate again, so any version change discards
 * the stored contacts.
 */
package dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import kr.or.zalsalin.cubecalllite.model.ContactModel;

import util.Logger;

/**
 * The app's SQLite database, holding the NV_CONTACT table of ContactModel.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure is only logged and not rethrown, so opening the database carries on.
            TableUtils.createTable(connectionSource, ContactModel.class);
        } catch (SQLException e) {
            Logger.logError(e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true makes dropTable ignore errors such as a missing table, so the upgrade
            // still reaches onCreate.
            TableUtils.dropTable(connectionSource, ContactModel.class, true);
        } catch (SQLException e) {
            Logger.logError(e.toString());
        }
        onCreate(database, connectionSource);
    }
}
