/*
 * Declares the Retrofit endpoints, relative to the base URL that ApiService picks. They cover a
 * paged event search that posts its filter as the request body, and user listings whose overloads
 * differ only in which of the query and page parameters they add. The rest are single-event and
 * friend-suggestion lookups whose ids fill path segments.
 */
package com.calrabex.pursuitapp.android.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiClient {

    /**
     * pageNo is a boxed Integer, so a null value leaves the page parameter out of the URL.
     */
    @POST("api/events/search")
    Call<EventsResponse> searchEvents(@Body EventsRequest content, @Query("page") Integer pageNo);

    @GET("api/users")
    Call<UsersResponse> getUsers();

    @GET("api/users")
    Call<UsersResponse> getUsers(@Query("page") int pageNo);

    @GET("api/users")
    Call<UsersResponse> getUsers(@Query("query") String query, @Query("page") int pageNo);

    @GET("api/users")
    Call<UsersResponse> getUsers(@Query("query") String query);

    @GET("api/events/{eventId}")
    Call<SingleEventResponse> getEvent(@Path("eventId") String eventId);

    @GET("api/users/{userId}/friends/suggestions")
    Call<UsersResponse> getSuggestedFriends(@Path("userId") String userId);

    @GET("api/users/{userId}/friends/suggestions")
    Call<UsersResponse> getSuggestedFriends(@Path("userId") String userId,
                                            @Query("excludeProfileIds") String excludeProfileIds);

}
