/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation and resolves
 * each path against the base URL set where the Retrofit instance is created. Every call returns an
 * RxJava Observable, so no request is sent until something subscribes. Apart from login,
 * registration and password reset, each call carries the session JWT explicitly, as a form field,
 * query parameter or multipart part, and never through a header. List screens page through results
 * with a page number and get a PaginatedResponse back.
 */
package com.belberia.adamdateseve.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.belberia.adamdateseve.model.ChatChannel
import com.belberia.adamdateseve.model.GenericResponse
import com.belberia.adamdateseve.model.Like
import com.belberia.adamdateseve.model.MatchedUser
import com.belberia.adamdateseve.model.Message
import com.belberia.adamdateseve.model.NotificationCount
import com.belberia.adamdateseve.model.PaginatedResponse
import com.belberia.adamdateseve.model.SubscriptionStatus
import com.belberia.adamdateseve.model.User
import com.belberia.adamdateseve.model.UserPhoto
import com.belberia.adamdateseve.model.UserView
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * Sends an external login token together with its type and gets the app User back.
     * registerViaSocial sends the same token and type fields along with the profile data.
     */
    @FormUrlEncoded
    @POST("handlesociallogin")
    fun handleSocialLogin (
        @Field("token") token: String,
        @Field("type") type: String): Observable<User>

    /**
     * Values are bound by parameter position. Swapping two String arguments such as gender and
     * interested_in still compiles but sends the wrong values.
     */
    @FormUrlEncoded
    @POST("register")
    fun registerViaEmail (
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("latitude") latitude: Float,
        @Field("longitude") longitude: Float,
        @Field("address") address: String,
        @Field("birthday") birthday: String,
        @Field("gender") gender: String,
        @Field("interested_in") interested_in: String
    ): Observable<User>

    @FormUrlEncoded
    @POST("registerviasocial")
    fun registerViaSocial (
        @Field("name") name: String,
        @Field("birthday") birthday: String,
        @Field("latitude") latitude: Float,
        @Field("longitude") longitude: Float,
        @Field("address") address: String,
        @Field("token") token: String,
        @Field("gender") gender: String,
        @Field("interested_in") interested_in: String,
        @Field("type") type: String
    ): Observable<User>

    @FormUrlEncoded
    @POST("handleemaillogin")
    fun handleEmailLogin (
        @Field("email") email: String,
        @Field("password") password: String): Observable<User>

    /**
     * The JWT travels in the URL query string here, as it does on the other GET calls.
     */
    @GET("deleteprofile")
    fun deleteProfile(@Query("token") jwtToken: String): Observable<JsonArray>

    /**
     * The image part carries its own form name and file name inside MultipartBody.Part. The token
     * has to be wrapped as a RequestBody so that it goes out as the part named token.
     */
    @Multipart
    @POST("savephoto")
    fun savePhoto (
        @Part image: MultipartBody.Part,
        @Part("token") token: RequestBody): Observable<UserPhoto>

    /**
     * Has the same request shape as savePhoto, but the raw body comes back unparsed, so callers
     * have to read it themselves.
     */
    @Multipart
    @POST("saveprofilephoto")
    fun saveProfilePhoto (
        @Part image: MultipartBody.Part,
        @Part("token") token: RequestBody
    ): Observable<ResponseBody>

    @GET("removephoto")
    fun removePhoto(@Query("id") id: Int,
                    @Query("token") jwtToken: String): Observable<ResponseBody>

    /**
     * None of the parameters is nullable, so every profile field is sent on each update, including
     * fields the user did not change.
     */
    @FormUrlEncoded
    @POST("updateprofile")
    fun updateProfile(@Field("name") name: String,
                      @Field("email") email: String,
                      @Field("password") password: String,
                      @Field("latitude") latitude: Float,
                      @Field("longitude") longitude: Float,
                      @Field("address") address: String,
                      @Field("birthday") birthday: String,
                      @Field("gender") gender: String,
                      @Field("interested_in") interested_in: String,
                      @Field("description") description: String,
                      @Field("token") jwtToken: String): Observable<User>

    /**
     * Location goes as Double here, while registration and profile updates send Float. Retrofit
     * leaves out a field whose value is null, so a null interested_in or description is simply
     * absent from the form body.
     */
    @FormUrlEncoded
    @POST("matches")
    fun matches(@Field("page") page: Int,
                @Field("token") jwtToken: String,
                @Field("radius") radius: Int,
                @Field("latitude") latitude: Double,
                @Field("longitude") longitude: Double,
                @Field("interested_in") interested_in: String?,
                @Field("description") description: String?): Observable<PaginatedResponse<MatchedUser>>

    @GET("likes")
    fun likes(@Query("page") page: Int,
              @Query("token") jwtToken: String): Observable<PaginatedResponse<Like>>

    @GET("views")
    fun views(@Query("page") page: Int,
              @Query("token") jwtToken: String): Observable<PaginatedResponse<UserView>>

    @GET("messages")
    fun messages(@Query("page") page: Int,
                 @Query("token") jwtToken: String): Observable<PaginatedResponse<ChatChannel>>

    /**
     * Pages through the conversation with one user; receiverId goes out as user_id.
     */
    @GET("messagesfromuser")
    fun messagesFromUser(@Query("user_id") receiverId: Int,
                         @Query("page") page: Int,
                         @Query("token") jwtToken: String): Observable<PaginatedResponse<Message>>

    /**
     * Unlike messagesFromUser, this sends last_message_id instead of a page and gets a plain list
     * back, the same shape createMessage returns.
     */
    @GET("topmessagesfromuser")
    fun topMessagesFromUser(@Query("user_id") receiverId: Int,
                         @Query("last_message_id") lastMessageId : Int,
                         @Query("token") jwtToken: String): Observable<List<Message>>

    @GET("userdetails")
    fun userDetails( @Query("user_id") receiverId: Int,
                     @Query("token") jwtToken: String): Observable<User>

    @FormUrlEncoded
    @POST("pushtoken")
    fun savePushToken( @Field("push_token") pushToken: String,
                       @Field("token") jwtToken: String): Observable<ResponseBody>

    /**
     * Posting a message also sends last_message_id and returns a List of Message rather than a
     * single Message.
     */
    @FormUrlEncoded
    @POST("createmessage")
    fun createMessage(  @Field("receiver_id") receiverId: Int,
                        @Field("message") message: String,
                        @Field("last_message_id") lastMessageId : Int,
                        @Field("token") jwtToken: String): Observable<List<Message>>

    @FormUrlEncoded
    @POST("setlikesviewed")
    fun setAllLikesViewed(  @Field("token") jwtToken: String): Observable<JsonObject>

    @FormUrlEncoded
    @POST("setviewsviewed")
    fun setAllViewsViewed(  @Field("token") jwtToken: String): Observable<JsonObject>

    /**
     * A form POST that still puts user_id in the URL query string, while the token goes in the
     * body.
     */
    @FormUrlEncoded
    @POST("setmessagesviewed")
    fun setAllMessagesViewed(  @Field("token") jwtToken: String,
                               @Query("user_id") receiverId: Int): Observable<JsonObject>

    @GET("unread_notifications")
    fun unreadNotifications(  @Query("token") jwtToken: String): Observable<List<NotificationCount>>

    @GET("subscriptionstatus")
    fun subscriptionStatus(  @Query("token") jwtToken: String): Observable<SubscriptionStatus>

    /**
     * Sends subscription_id and purchase_token as given, together with the session JWT, and gets
     * the resulting SubscriptionStatus back.
     */
    @FormUrlEncoded
    @POST("validatesubscription")
    fun validateSubscription( @Field("subscription_id") subscriptionId: String,
                              @Field("purchase_token") purchaseToken: String,
                              @Field("token") jwtToken: String): Observable<SubscriptionStatus>

    @GET("cancelsubscription")
    fun cancelSubscription(  @Query("token") jwtToken: String): Observable<JsonObject>

    @FormUrlEncoded
    @POST("answersecretquestion")
    fun answerSecretQuestion(  @Field("user_id") userId: String,
                               @Field("answer") answer: String,
                               @Field("token") jwtToken: String): Observable<JsonObject>

    /**
     * The id goes under the key userId, while answerSecretQuestion and the message calls use
     * user_id.
     */
    @FormUrlEncoded
    @POST("reportuser")
    fun reportUser(  @Field("userId") userId: String,
                               @Field("message") message: String,
                               @Field("token") jwtToken: String): Observable<JsonObject>
    /**
     * Needs only the email, and no session token is sent.
     */
    @FormUrlEncoded
    @POST("forgotpassword")
    fun forgotPassword (
        @Field("email") email: String): Observable<GenericResponse>
}
