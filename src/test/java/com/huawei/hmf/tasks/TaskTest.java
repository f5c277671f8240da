/*
 * Checks how tasks deliver outcomes to success and failure listeners, using a silent sign-in with
 * no account and a TaskCompletionSource that is completed several times.
 */
package com.huawei.hmf.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TaskTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void silentSignInWithoutAccountReachesOnlyTheFailureListener() {
        Task<AuthHuaweiId> task = HuaweiIdAuthManager.getService(null,
                new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).createParams())
                .silentSignIn();
        // The task has already failed when the listeners are added, and the failure listener still
        // runs at once with status SIGN_IN_REQUIRED.
        task.addOnSuccessListener(id -> events.add("signed in " + id.getDisplayName()))
                .addOnFailureListener(e -> events.add("failed " + ((ApiException) e).getStatusCode()));
        assertEquals("[failed " + HuaweiIdAuthManager.SIGN_IN_REQUIRED + "]", events.toString());
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
    }

    @Test
    public void listenersAddedBeforeCompletionRunOnceWithTheFirstOutcome() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // The listeners are attached before completion; only the first outcome counts.
        source.a.addOnSuccessListener(result -> events.add("success " + result))
                .addOnFailureListener(e -> events.add("failure"));
        assertFalse(source.a.isComplete());
        source.setResult("name");
        // The later exception and result calls change nothing: no failure event appears, and the
        // result stays name.
        source.setException(new IllegalStateException());
        source.setResult("other");
        assertEquals("[success name]", events.toString());
        assertEquals("name", source.a.getResult());
    }
}
