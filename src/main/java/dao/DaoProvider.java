package dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import util.Logger;

/**
 * Hands out the DAOs of the database helper that the Application registers.
 */
public class DaoProvider {
    private static DatabaseHelper helper;

    public static void setHelper(DatabaseHelper databaseHelper) {
        helper = databaseHelper;
    }

    /**
     * Returns null when no helper is registered or the DAO cannot be made.
     */
    public static <T, ID> Dao<T, ID> getDao(Class<T> modelClass) {
        if (helper == null) {
            return null;
        }
        try {
            return helper.getDao(modelClass);
        } catch (SQLException e) {
            Logger.logError(e.toString());
            return null;
        }
    }
}
