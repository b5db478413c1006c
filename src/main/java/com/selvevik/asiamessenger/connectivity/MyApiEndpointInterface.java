package com.selvevik.asiamessenger.connectivity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The REST API. Every method posts the AES-encrypted JSON request as text/plain and gets back a
 * quoted string holding the encrypted JSON reply.
 */
public interface MyApiEndpointInterface {

    /** RegistrationRequest → NextStepResponse (encrypted with AppHelper.getEncryptionKey()). */
    @POST("Init/Registration")
    Call<String> Registration(@Body String encryptedBody);

    /** DeviceInfoRequest → PackagesResponse */
    @POST("Init/verifyPinCode")
    Call<String> verifyPinCode(@Body String encryptedBody);

    /** UserPackageRequest → StatusMessageResponse */
    @POST("Init/UpdatePackage")
    Call<String> UpdatePackage(@Body String encryptedBody);

    /** ContactSyncRequest → AppConfigResponse */
    @POST("Init/Initialization")
    Call<String> Initialization(@Body String encryptedBody);

    /** ChannelPagingRequest → ChannelListResponse */
    @POST("Init/SelectChannels")
    Call<String> SelectChannels(@Body String encryptedBody);

    /** LastFeedRequest → FeedsResponse */
    @POST("Init/SelectFeeds")
    Call<String> SelectFeeds(@Body String encryptedBody);

    /** UserIdRequest → BlockedUsersResponse */
    @POST("Init/BLockedUser")
    Call<String> BLockedUser(@Body String encryptedBody);

    /** BlockUserRequest → StatusResponse */
    @POST("Init/BlockUser")
    Call<String> BlockUser(@Body String encryptedBody);

    /** UserOption → UserSearchResponse */
    @POST("Init/Search")
    Call<String> Search(@Body String encryptedBody);

    /** LocationBounds → UserSearchResponse */
    @POST("Init/SearchMap")
    Call<String> SearchMap(@Body String encryptedBody);

    /** DiscoveryFilterRequest → SearchResponse */
    @POST("Init/DiscoverySetSettings")
    Call<String> DiscoverySetSettings(@Body String encryptedBody);

    /** DiscoveryRequest → StatusResponse */
    @POST("Init/setDiscoveryLike")
    Call<String> setDiscoveryLike(@Body String encryptedBody);

    /** NotificationSettingsRequest → StatusResponse */
    @POST("Init/setSettings")
    Call<String> setSettings(@Body String encryptedBody);

    /** IdUserRequest → StatusResponse */
    @POST("Init/DeactivateAccount")
    Call<String> DeactivateAccount(@Body String encryptedBody);

    /** UserProfileRequest → StatusResponse */
    @POST("Init/setProfile")
    Call<String> setProfile(@Body String encryptedBody);

    /** ChannelFeedRequest → ChannelFeedResponse */
    @POST("Init/detailedChannel")
    Call<String> detailedChannel(@Body String encryptedBody);

    /** FacebookConnectRequest → StatusResponse */
    @POST("Init/requestChannel")
    Call<String> requestChannel(@Body String encryptedBody);

    /** ContactSyncRequest2 → FavoritesResponse */
    @POST("Init/RefreshFavorite")
    Call<String> RefreshFavorite(@Body String encryptedBody);

    /** ChannelJoinRequest → StatusResponse */
    @POST("Init/joinChannel")
    Call<String> joinChannel(@Body String encryptedBody);

    /** ChannelStateRequest → StatusResponse */
    @POST("Init/deleteChannel")
    Call<String> deleteChannel(@Body String encryptedBody);

    /** UserReport → StatusResponse */
    @POST("Init/ReportUser")
    Call<String> ReportUser(@Body String encryptedBody);
}
