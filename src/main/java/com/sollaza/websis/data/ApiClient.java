/*
 * Builds one shared Retrofit instance and hands out ApiService proxies for form-encoded POST
 * endpoints. The base URL comes from the "websis.server" system property, with a built-in default.
 * Every endpoint sends the registration number, birth date and token as form fields. The two
 * academics calls also send the selected semester, and the GPA call also sends a URL. Gson parses
 * each response into the matching model type, and saveFirebaseToken expects no body.
 */
package com.sollaza.websis.data;

import okhttp3.OkHttpClient;

import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.GpaDetailed;
import com.sollaza.websis.model.Profile;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * In OkHttp a timeout of zero means no timeout, so connects and reads on this shared client
     * wait with no limit.
     */
    private static final OkHttpClient httpClient = new OkHttpClient().newBuilder().readTimeout(0L, TimeUnit.SECONDS).connectTimeout(0L, TimeUnit.SECONDS).build();
    private static Retrofit retrofit = null;

    /**
     * Builds the Retrofit instance lazily on the first call and then reuses it. The system
     * property is therefore read only once, and changing it later has no effect. Each call still
     * returns a new proxy from create.
     */
    public static ApiService getService() {

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("websis.server", "https://203.0.113.10/"))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit.create(ApiService.class);
    }

    /**
     * Endpoint paths are relative, so Retrofit resolves them against the base URL, which must end
     * with a slash.
     */
    public interface ApiService {

        @FormUrlEncoded
        @POST("websis/profile.php")
        Call<Profile> fetchProfile(@Field("registrationNumber") String registrationNumber,
                                    @Field("birthDate") String birthDate, @Field("token") String token);

        @FormUrlEncoded
        @POST("websis/academics-together.php")
        Call<Academics> fetchAcademics(@Field("registrationNumber") String registrationNumber,
                                        @Field("birthDate") String birthDate, @Field("token") String token,
                                        @Field("selectedSemester") int selectedSemester);

        @FormUrlEncoded
        @POST("websis/gpa.php")
        Call<GpaDetailed> fetchGpa(@Field("registrationNumber") String registrationNumber, @Field("birthDate") String birthDate, @Field("token") String token,
                                    @Field("gpaUrl") String url);

        @FormUrlEncoded
        @POST("websis/saveFirebaseToken.php")
        Call<Void> saveFirebaseToken(@Field("registrationNumber") String registrationNumber,
                                      @Field("birthDate") String birthDate, @Field("token") String token);

        @FormUrlEncoded
        @POST("websis/academics-nocookie.php")
        Call<Academics> fetchAcademicsNoCookie(@Field("registrationNumber") String registrationNumber,
                                                @Field("birthDate") String birthDate, @Field("token") String token,
                                                @Field("selectedSemester") int selectedSemester);
    }
}
