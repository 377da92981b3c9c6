/*
 * LinearLayoutManager whose child layout pass catches IndexOutOfBoundsException and logs a fixed
 * message instead of letting the exception propagate out of the RecyclerView layout.
 */
package kr.or.zalsalin.cubecalllite.manager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.Logger;

public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is dropped after logging, so that layout pass simply ends early and
            // the method returns normally.
            Logger.logError("meet a IndexOutOfBoundsException in RecyclerView");
        }
    }
}
