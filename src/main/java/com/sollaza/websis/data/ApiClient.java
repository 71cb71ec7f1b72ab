package com.sollaza.websis.data;

import b.w;

import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.GpaDetailed;
import com.sollaza.websis.model.Profile;

import d.b.o;
import d.m;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    private static final w httpClient = new w().x().b(0L, TimeUnit.SECONDS).a(0L, TimeUnit.SECONDS).a();
    private static m retrofit = null;

    public static ApiService getService() {

        if (retrofit == null) {
            retrofit = new m.a_2()
                    .a("http://203.0.113.10/")
                    .a(httpClient)
                    .a(d.a.a.a_2.a())
                    .a();
        }

        return retrofit.a(ApiService.class);
    }

    public interface ApiService {

        @d.b.e
        @o(a = "websis/profile.php")
        d.b_2<Profile> fetchProfile(@d.b.c_2(a = "registrationNumber") String registrationNumber,
                                    @d.b.c_2(a = "birthDate") String birthDate, @d.b.c_2(a = "token") String token);

        @d.b.e
        @o(a = "websis/academics-together.php")
        d.b_2<Academics> fetchAcademics(@d.b.c_2(a = "registrationNumber") String registrationNumber,
                                        @d.b.c_2(a = "birthDate") String birthDate, @d.b.c_2(a = "token") String token,
                                        @d.b.c_2(a = "selectedSemester") int selectedSemester);

        @d.b.e
        @o(a = "websis/gpa.php")
        d.b_2<GpaDetailed> fetchGpa(@d.b.c_2(a = "registrationNumber") String registrationNumber, @d.b.c_2(a = "birthDate") String birthDate, @d.b.c_2(a = "token") String token,
                                    @d.b.c_2(a = "gpaUrl") String url);

        @d.b.e
        @o(a = "websis/saveFirebaseToken.php")
        d.b_2<Void> saveFirebaseToken(@d.b.c_2(a = "registrationNumber") String registrationNumber,
                                      @d.b.c_2(a = "birthDate") String birthDate, @d.b.c_2(a = "token") String token);

        @d.b.e
        @o(a = "websis/academics-nocookie.php")
        d.b_2<Academics> fetchAcademicsNoCookie(@d.b.c_2(a = "registrationNumber") String registrationNumber,
                                                @d.b.c_2(a = "birthDate") String birthDate, @d.b.c_2(a = "token") String token,
                                                @d.b.c_2(a = "selectedSemester") int selectedSemester);
    }
}
