package kr.or.zalsalin.cubecalllite.sqlite.orm;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import dao.DaoProvider;

/**
 * Base of the ORMLite models: each model reaches its own table through the app's database helper.
 */
public abstract class BaseModel<T, ID> {

    public Dao<T, ID> getDao() throws SQLException {
        Dao<T, ID> dao = DaoProvider.getDao((Class<T>) getClass());
        if (dao == null) {
            throw new SQLException("No DAO for " + getClass().getName());
        }
        return dao;
    }

    /**
     * Inserts this model and returns the number of rows created.
     */
    public Integer create() throws SQLException {
        return getDao().create((T) this);
    }
}
