package io.evrebex.inst.runtime.util;

import io.evrebex.agent.bootstrap.DataCollector;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.util.drop.DropReason;
import io.evrebex.inst.runtime.util.drop.DropStage;
import io.evrebex.inst.runtime.util.drop.DropTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves mockers in batches: checkAndSplit cuts a list into batches bounded in count and in body
 * size, asyncExecuteRecord hands one batch to the DataCollector, which queues it and sends it off
 * the caller's thread.
 */
public class MergeRecordUtil {

    /**
     * Most mockers in one batch.
     */
    private static final int MAX_BATCH_COUNT = 10;

    /**
     * Most characters of request and response bodies in one batch; a single larger mocker still
     * forms a batch of its own.
     */
    private static final long MAX_BATCH_BODY_LENGTH = 1024 * 1024;

    private MergeRecordUtil() {
    }

    /**
     * Null entries are left out.
     */
    public static List<List<Mocker>> checkAndSplit(List<Mocker> mockers) {
        if (mockers == null || mockers.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<Mocker>> batches = new ArrayList<>();
        List<Mocker> batch = new ArrayList<>();
        long batchLength = 0;
        for (Mocker mocker : mockers) {
            if (mocker == null) {
                continue;
            }
            long length = bodyLength(mocker);
            if (!batch.isEmpty() && (batch.size() >= MAX_BATCH_COUNT || batchLength + length > MAX_BATCH_BODY_LENGTH)) {
                batches.add(batch);
                batch = new ArrayList<>();
                batchLength = 0;
            }
            batch.add(mocker);
            batchLength += length;
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Hands the batch to the DataCollector; without one (the start has not handed it in yet) the
     * batch is dropped and counted.
     */
    public static void asyncExecuteRecord(List<Mocker> mockers) {
        if (mockers == null || mockers.isEmpty()) {
            return;
        }
        DataCollector collector = MockUtils.getDataCollector();
        if (collector == null) {
            DropTracker.reportFromMockers(mockers, DropStage.DEPENDENCY_INIT, DropReason.INIT_NOT_READY);
            return;
        }
        collector.save(mockers);
    }

    private static long bodyLength(Mocker mocker) {
        return length(mocker.getTargetRequest()) + length(mocker.getTargetResponse());
    }

    private static long length(Mocker.Target target) {
        return target == null || target.getBody() == null ? 0 : target.getBody().length();
    }
}
