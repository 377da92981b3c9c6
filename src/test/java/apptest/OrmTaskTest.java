/*
 * Runs OrmTask synchronously through execute against the app database under Robolectric, one
 * operation type at a time. The listener records each callback in outcomes, so the order of
 * successes and failures can be checked. ContactTask prepares what each operation needs: the model
 * to insert, or an update or delete builder from the model's DAO. select builds a query by name
 * through createQueryBuilder. The type of execute's return value depends on the operation, and the
 * tests cast it to match.
 */
package apptest;

import com.j256.ormlite.dao.GenericRawResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import callback.TaskListener;
import db.query.OrmTask;
import kr.or.zalsalin.cubecalllite.model.ContactModel;
import task.BaseTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** OrmTask's operations against the app's real database, through BaseModel and DaoProvider. */
@RunWith(RobolectricTestRunner.class)
public class OrmTaskTest {
    /**
     * Filled by the listener in callback order. JUnit makes a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final TaskListener listener = new TaskListener() {
        @Override
        public void onSuccess(BaseTask task) {
            outcomes.add("success");
        }

        @Override
        public void onFailure(BaseTask task) {
            outcomes.add("failure");
        }
    };

    /** A task on ContactModel whose model and builders are prepared as a caller would. */
    private static class ContactTask extends OrmTask {
        /**
         * Sets only the type and the model class. insert, updateNumber or delete must follow for
         * the matching operation; otherwise no builder is set.
         */
        ContactTask(OperationType type) {
            setOperationType(type);
            setDaoClass(ContactModel.class);
        }

        ContactTask insert(int seq, String name, String number) {
            ContactModel contact = new ContactModel();
            contact.setCONTACT_SEQ(seq);
            contact.setNAME(name);
            contact.setNUMBER(number);
            // An INSERT writes the model held in the inherited dao field.
            dao = contact;
            return this;
        }

        ContactTask updateNumber(int seq, String number) throws Exception {
            updateBuilder = dao.getDao().updateBuilder();
            // Sets NUMBER on the rows whose CONTACT_SEQ equals seq.
            updateBuilder.updateColumnValue("NUMBER", number).where().eq("CONTACT_SEQ", seq);
            return this;
        }

        ContactTask delete(int seq) throws Exception {
            deleteBuilder = dao.getDao().deleteBuilder();
            deleteBuilder.where().eq("CONTACT_SEQ", seq);
            return this;
        }
    }

    /**
     * Returns every contact whose NAME equals the argument exactly; each call adds one outcome.
     */
    private List<ContactModel> select(String name) throws Exception {
        OrmTask task = new OrmTask();
        task.setOperationType(OrmTask.OperationType.SELECT);
        task.setDaoClass(ContactModel.class);
        task.createQueryBuilder().where().eq("NAME", name);
        return (List<ContactModel>) task.execute(listener);
    }

    @Test
    public void insertSelectUpdateAndDeleteRunAgainstTheDatabase() throws Exception {
        // An insert returns the number of rows written, here 1.
        assertEquals(1, new ContactTask(OrmTask.OperationType.INSERT).insert(1, "홍길동", "01012345678").execute(listener));
        new ContactTask(OrmTask.OperationType.INSERT).insert(2, "김철수", "01022223333").execute(listener);
        assertEquals("01012345678", select("홍길동").get(0).getNUMBER());

        OrmTask raw = new OrmTask();
        raw.setOperationType(OrmTask.OperationType.SELECT_RAW);
        raw.setDaoClass(ContactModel.class);
        // SELECT_RAW returns rows of strings. Only NAME is selected, in ascending order, so the
        // second insert's name sorts first by code point.
        raw.createQueryBuilder().selectColumns("NAME").orderBy("NAME", true);
        List<String[]> rows = ((GenericRawResults<String[]>) raw.execute(listener)).getResults();
        assertEquals("김철수", rows.get(0)[0]);
        assertEquals(2, rows.size());

        // UPDATE and DELETE return true when they change a row.
        assertEquals(true, new ContactTask(OrmTask.OperationType.UPDATE).updateNumber(1, "01099990000").execute(listener));
        assertEquals("01099990000", select("홍길동").get(0).getNUMBER());

        assertEquals(true, new ContactTask(OrmTask.OperationType.DELETE).delete(1).execute(listener));
        assertEquals(0, select("홍길동").size());
        // Deleting the same seq again finds nothing: it returns false and reports failure. That is
        // the ninth outcome, after eight successes: two inserts, three selects, the raw select,
        // the update and the delete.
        assertEquals(false, new ContactTask(OrmTask.OperationType.DELETE).delete(1).execute(listener));
        assertEquals(List.of("success", "success", "success", "success", "success", "success", "success", "success", "failure"), outcomes);
    }

    @Test
    public void anUnpreparedBuilderFailsThroughTheListener() {
        for (OrmTask.OperationType type : new OrmTask.OperationType[]{OrmTask.OperationType.SELECT,
                OrmTask.OperationType.UPDATE, OrmTask.OperationType.DELETE}) {
            // With no builder prepared, each of the three types returns null and reports one
            // failure.
            assertNull(new ContactTask(type).execute(listener));
        }
        assertEquals(List.of("failure", "failure", "failure"), outcomes);
    }
}
