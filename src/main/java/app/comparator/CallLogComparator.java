/*
 * Sorts call logs newest first: Long.compare with its arguments swapped puts timestamp 200 before
 * 100.
 */
package app.comparator;

import java.util.Comparator;

import kr.or.zalsalin.cubecalllite.model.CallLogModel;

/**
 * Orders call logs newest first by START_TIMESTAMP.
 */
public class CallLogComparator implements Comparator<CallLogModel> {

    @Override
    public int compare(CallLogModel first, CallLogModel second) {
        return Long.compare(second.START_TIMESTAMP, first.START_TIMESTAMP);
    }
}
