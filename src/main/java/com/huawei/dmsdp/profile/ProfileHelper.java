/*
 * Runs profile-service work on a TaskExecutor task with a freshly created profile client. Each
 * attempt builds a client, hands it a ConnectionListener that completes a future, and waits up to
 * 3 s for that future. If the future yields true, the caller's task runs with (client, true) and
 * the client's a() is called afterwards. Up to three attempts are made, and if none succeeds the
 * task is called once with (null, false), so every task checks the flag before touching the
 * client.
 */
package com.huawei.dmsdp.profile;

import android.content.Context;

import com.huawei.common.executor.TaskExecutor;
import com.huawei.common.util.DmsdpLog;
import com.huawei.profile.a.b.a_2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

/**
 * ProfileHelper.
 */
public final class ProfileHelper {

    private final Context context;

    /**
     * constructor.
     *
     * @param context application context
     */
    public ProfileHelper(Context context) {
        DmsdpLog.logInfo("ProfileHelper", "ProfileHelper construct");
        this.context = context;
    }

    /**
     * execute task with profile client ready.
     *
     * @param task task need to run when profile client ready
     */
    public final void execute(BiFunction<a_2, Boolean, Boolean> task) {
        // Returns at once, and the Boolean the task returns is never read.
        TaskExecutor.execute(() -> executeWithRetry(task));
    }

    private void executeWithRetry(BiFunction<a_2, Boolean, Boolean> task) {
        DmsdpLog.logInfo("ProfileHelper", "in execute");
        // count holds failed attempts: success on the second attempt leaves it at 1, and three
        // failures leave it at 3, which triggers the fallback call.
        int count = 0;
        while (count < 3 && !tryExecute(task)) {
            count++;
        }
        if (count >= 3) {
            DmsdpLog.logInfo("ProfileHelper", "failed to get the client");
            task.apply(null, false);
        }
    }

    /**
     * Returns false only when the listener registration call returns false or the future does not
     * yield true in time. Once connected it returns true even if the task threw
     * IllegalStateException, so that task is not retried.
     */
    private boolean tryExecute(BiFunction<a_2, Boolean, Boolean> task) {
        a_2 profileClient = new a_2(this.context);
        CompletableFuture<Boolean> statusFuture = new CompletableFuture<>();
        if (!profileClient.a(new ConnectionListener(statusFuture))) {
            DmsdpLog.logInfo("ProfileHelper", "failed to connect profile service");
            return false;
        }
        if (!awaitConnection(profileClient, statusFuture)) {
            return false;
        }
        try {
            task.apply(profileClient, true);
        } catch (IllegalStateException err) {
            DmsdpLog.logError("ProfileHelper", "profile service state illegal");
        } finally {
            // A new client is built per attempt and released here, so no client is reused across
            // calls.
            profileClient.a();
        }
        return true;
    }

    private static boolean awaitConnection(a_2 profileClient, CompletableFuture<Boolean> statusFuture) {
        try {
            // Blocks this worker for up to 3 seconds, so three failed attempts hold it for about 9
            // seconds before the fallback runs.
            Boolean state = statusFuture.get(3, TimeUnit.SECONDS);
            return state;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            DmsdpLog.logError("ProfileHelper", "get client exception " + e.toString());
            profileClient.a();
            return false;
        }
    }

    /**
     * The first callback decides the attempt. CompletableFuture ignores later completions, so a
     * callback after the wait has already ended changes nothing.
     */
    static final class ConnectionListener implements com.huawei.profile.a.a.b {
        private final CompletableFuture<Boolean> future;

        private ConnectionListener(CompletableFuture<Boolean> future) {
            this.future = future;
        }

        @Override
        public void a() {
            DmsdpLog.logError("ProfileHelper", "profile service is connected");
            this.future.complete(true);
        }

        @Override
        public void b() {
            DmsdpLog.logError("ProfileHelper", "profile service is disconnceted");
            this.future.complete(false);
        }
    }
}
