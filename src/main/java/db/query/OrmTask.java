/*
 * Runs one ORMLite database operation against a model's DAO and reports the outcome to a listener.
 * A caller picks the model with setDaoClass and the kind of operation with setOperationType. For
 * selects it builds the query through createQueryBuilder; update and delete builders go on the
 * protected fields. The caller then calls execute, which dispatches on the operation type, stores
 * the value in the inherited result field and signals success or failure. Every builder-based path
 * refuses to run until its builder is set.
 */
package db.query;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import callback.TaskListener;
import exception.BuilderNotPreparedException;
import kr.or.zalsalin.cubecalllite.sqlite.orm.BaseModel;
import task.BaseTask;
import util.Logger;

public class OrmTask extends BaseTask {

    /**
     * SELECT returns mapped model objects; SELECT_RAW runs the same built query as SQL text and
     * returns the DAO's raw result instead.
     */
    public enum OperationType {
        SELECT, SELECT_RAW, UPDATE, DELETE, INSERT
    }

    protected BaseModel dao;
    protected OperationType operationType;
    protected long lastId = 0;

    protected QueryBuilder queryBuilder;
    protected UpdateBuilder updateBuilder;
    protected DeleteBuilder deleteBuilder;

    public OrmTask() {
        // The base task receives the string form of a random double as its constructor argument.
        super(String.valueOf(Math.random()));
    }

    public QueryBuilder createQueryBuilder() {
        try {
            // The builder is kept in the field so executeQuery later prepares exactly what the
            // caller configured; on SQLException the field keeps its prior value and null is
            // returned.
            queryBuilder = dao.getDao().queryBuilder();
            return queryBuilder;
        } catch (SQLException e) {
            Logger.logError(e.toString());
            return null;
        }
    }

    protected boolean executeDelete() throws Exception {
        if(deleteBuilder == null) throw new BuilderNotPreparedException();

        PreparedDelete preparedDelete = deleteBuilder.prepare();
        return dao.getDao().delete(preparedDelete) > 0;
    }

    protected Object executeQuery() throws Exception {
        if(queryBuilder == null) throw new BuilderNotPreparedException();

        PreparedQuery preparedQuery = queryBuilder.prepare();
        // The statement is prepared first in both branches, so an invalid builder fails here even
        // for raw queries; the raw branch then renders it as an SQL string.
        if (operationType == OperationType.SELECT_RAW) {
            return dao.getDao().queryRaw(queryBuilder.prepareStatementString());
        } else {
            return dao.getDao().query(preparedQuery);
        }
    }

    protected boolean executeUpdate() throws Exception {
        if(updateBuilder == null) throw new BuilderNotPreparedException();

        PreparedUpdate preparedUpdate = updateBuilder.prepare();
        return dao.getDao().update(preparedUpdate) > 0;
    }

    public Object execute(TaskListener listener) {
        Object resultObject = null;

        if (isCancelled()) {
            // A cancelled task never touches the database and notifies no listener: write
            // operations return 0 and selects return null.
            switch (operationType) {
                case INSERT:
                case UPDATE:
                case DELETE:
                    resultObject = 0;
                    break;
            }
            return resultObject;
        }

        try {
            switch (operationType) {
                case INSERT:
                    // Insert goes through the model's own create() rather than a builder; a
                    // positive count means success, e.g. a result of 1 sets succeeded to true and
                    // returns 1.
                    Integer result = dao.create();
                    succeeded = result > 0;
                    resultObject = result;
                    break;
                case UPDATE:
                    succeeded = executeUpdate();
                    resultObject = succeeded;
                    break;
                case DELETE:
                    succeeded = executeDelete();
                    resultObject = succeeded;
                    break;
                case SELECT:
                case SELECT_RAW:
                    resultObject = executeQuery();
                    succeeded = true;
                    break;
            }
            // Only reached when no exception was thrown; on failure resultData keeps whatever it
            // held before, and that is what gets returned.
            resultData = resultObject;

        } catch (Exception e) {
            Logger.logError(e.toString());
            succeeded = false;
        }

        // The result is stored before the callback runs, so it is already set when the listener
        // receives this task.
        if (listener != null) {
            if (succeeded) {
                listener.onSuccess(this);
            } else {
                listener.onFailure(this);
            }
        }

        return resultData;
    }

    public void setDaoClass(Class daoClass) {
        try {
            // Needs a BaseModel class with an accessible no-argument constructor; on any failure
            // the error is logged and dao keeps its previous value, which is null on a fresh task.
            dao = (BaseModel) daoClass.newInstance();
        }catch (Exception e){
            Logger.logError(e.toString());
        }
    }

    public void setOperationType(OperationType operationType){
        this.operationType = operationType;
    }
}
