// Stand-in for the Huawei Audio Editor Kit (com.huawei.hms.audioeditor, not served by any registry):
// undo/redo of the project being edited (the timeline of the editor with a play callback).
package com.huawei.hms.audioeditor.sdk.history;

import com.huawei.hms.audioeditor.sdk.HAETimeLine;

import java.util.ArrayDeque;
import java.util.Deque;

public class HistoryManager {
    private static final HistoryManager INSTANCE = new HistoryManager();
    private final Deque<HAETimeLine> timeLines = new ArrayDeque<>();

    public static HistoryManager getInstance() {
        return INSTANCE;
    }

    public synchronized void attach(HAETimeLine timeLine) {
        timeLines.remove(timeLine);
        timeLines.push(timeLine);
    }

    public synchronized void detach(HAETimeLine timeLine) {
        timeLines.remove(timeLine);
    }

    public void undo(HistoryCallback callback) {
        HAETimeLine t;
        synchronized (this) {
            t = timeLines.peek();
        }
        String name = t == null ? null : t.undoStep();
        if (name == null) callback.onFailed(); else callback.success(name);
    }

    public void redo(HistoryCallback callback) {
        HAETimeLine t;
        synchronized (this) {
            t = timeLines.peek();
        }
        String name = t == null ? null : t.redoStep();
        if (name == null) callback.onFailed(); else callback.success(name);
    }
}
