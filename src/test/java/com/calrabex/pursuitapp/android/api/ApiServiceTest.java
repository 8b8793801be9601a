/*
 * Tests the API client's user search against a local REST API server. setUp resets stored data,
 * starts the server, puts its URL in a system property and signs up two users, keeping Ann's uid.
 * Each test gets a client through ApiService's callback, enqueues a search and waits on a Reply.
 * Reply records whether ApiCallback ended in onSuccess or onError.
 */
package com.calrabex.pursuitapp.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.main.SignedInUser;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import restapi.RestApiServer;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private RestApiServer server;
    private String annUid;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        server = RestApiServer.start();
        // Set before any test asks ApiService for a client, so the client is built against this
        // server's URL.
        System.setProperty("pursuit.api.url", server.baseUrl());
        SignedInUser.signUp("bob@example.com", "Bob", "Stone", "bobstone");
        // Bob is there so the search has a user it must not match; Ann's uid is kept for the
        // assertion.
        annUid = SignedInUser.signUp("ann@example.com", "Ann", "Lee", "annlee");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userSearchFindsTheUserByNameAndNoOneElse() throws Exception {
        Reply<UsersResponse> reply = new Reply<>();

        service().getUsers("lee").enqueue(reply);

        User found = reply.await().body().getUsers().get(0);
        // "lee" matches Ann Lee's last name but nothing of Bob Stone's, so exactly one user comes
        // back.
        assertEquals(1, reply.response.body().getUsers().size());
        assertEquals(annUid, found.getId());
        assertEquals("Ann", found.getAttributes().getFirstName());
        assertEquals("annlee", found.getAttributes().getDisplayName());
        assertEquals(1, reply.response.body().getMeta().getPagination().getCurrentPage());
    }

    @Test
    public void replyWithoutAValidTokenEndsInOnError() throws Exception {
        // The client is built while Ann is still signed in; only then does the sign-out happen.
        ApiClient client = service();
        // Signed out while the screen still holds its client: the request goes without a token.
        UserSingleton.getInstance().signOut(true);
        Reply<UsersResponse> reply = new Reply<>();

        client.getUsers("lee").enqueue(reply);

        reply.await();
        assertTrue(reply.failed);
    }

    private static ApiClient service() throws Exception {
        // A one-element array lets the lambda hand the client out; settle runs the main thread so
        // the callback has filled it.
        ApiClient[] client = new ApiClient[1];
        ApiService.getService(service -> client[0] = service);
        StandIns.settle();
        return client[0];
    }

    /** Records which path of ApiCallback a call ended in. */
    private static class Reply<T> extends ApiCallback<T> {
        /**
         * Either callback counts it down once, so await ends on success or error alike.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Response<T> response;
        private boolean failed;

        @Override
        public void onSuccess(@NonNull Call<T> call, @NonNull Response<T> response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onError(@NonNull Call<T> call) {
            failed = true;
            done.countDown();
        }

        /** Replies come on the main thread, as on a device: run it until one has come. */
        Response<T> await() throws Exception {
            // Up to 100 settle rounds, stopping early once the latch hits zero; the zero-timeout
            // await then only checks, never blocks.
            for (int i = 0; i < 100 && done.getCount() > 0; i++) StandIns.settle();
            assertTrue("no reply", done.await(0, TimeUnit.SECONDS));
            return response;
        }
    }
}
