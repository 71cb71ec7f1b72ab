/*
 * Stand-in for the academic server (WebSIS behind the app's backend), which cannot be reached from
 * here. It is NOT that server: a small HTTP server on 127.0.0.1 that answers the five form-encoded
 * POST paths ApiClient calls, each answer worked out from the request and from the student data
 * file (system property "websis.data", default stubs/server/students.json, read on every request).
 * Tests start it with start(0) and point the app at getUrl(); main() runs it on its own.
 */
package com.sollaza.websis.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsisServer {

    // Texts the app compares errorDetails with (error_invalid_credentials_title, error_websis_down_title)
    static final String INVALID_CREDENTIALS = "Invalid credentials";
    static final String WEBSIS_DOWN = "WebSIS is down";

    private static final Map<String, Integer> GRADE_POINTS = new HashMap<>();

    static {
        GRADE_POINTS.put("A+", 10);
        GRADE_POINTS.put("A", 9);
        GRADE_POINTS.put("B", 8);
        GRADE_POINTS.put("C", 7);
        GRADE_POINTS.put("D", 6);
        GRADE_POINTS.put("E", 5);
        GRADE_POINTS.put("F", 0);
    }

    private static final String INCOMPLETE = "I";

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private WebsisServer(HttpServer server) {
        this.server = server;
    }

    public static WebsisServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final WebsisServer websisServer = new WebsisServer(httpServer);
        httpServer.createContext("/websis/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                websisServer.handle(exchange);
            }
        });
        httpServer.start();
        return websisServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last token saveFirebaseToken.php kept for the student, or null. */
    public String getFirebaseToken(String registrationNumber) {
        return tokens.get(registrationNumber);
    }

    /** How many requests the path (such as "/websis/academics-together.php") has had. */
    public int getRequestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    public static void main(String[] args) throws IOException {
        WebsisServer websisServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(websisServer.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        if (!path.equals("/websis/profile.php") && !path.equals("/websis/academics-together.php")
                && !path.equals("/websis/academics-nocookie.php") && !path.equals("/websis/gpa.php")
                && !path.equals("/websis/saveFirebaseToken.php")) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, null);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, HttpURLConnection.HTTP_BAD_METHOD, null);
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        JsonObject data = readData();
        JsonObject student = findStudent(data, form.get("registrationNumber"), form.get("birthDate"));
        boolean down = data.has("websisDown") && data.get("websisDown").getAsBoolean();

        JsonObject answer;
        if (student == null) {
            answer = error(INVALID_CREDENTIALS);
        } else if (down) {
            answer = error(WEBSIS_DOWN);
            // The profile as last known still comes with the error
            if (path.equals("/websis/profile.php")) {
                answer.add("data", studentData(student));
            }
        } else if (path.equals("/websis/profile.php")) {
            answer = new JsonObject();
            answer.addProperty("error", false);
            answer.add("data", studentData(student));
        } else if (path.equals("/websis/academics-together.php")) {
            answer = academics(student, parseInt(form.get("selectedSemester")), true);
        } else if (path.equals("/websis/academics-nocookie.php")) {
            answer = academics(student, parseInt(form.get("selectedSemester")), false);
        } else if (path.equals("/websis/gpa.php")) {
            answer = gpaDetailed(student, form.get("gpaUrl"));
        } else {
            if (form.get("token") != null) {
                tokens.put(student.get("registrationNumber").getAsString(), form.get("token"));
            }
            answer = new JsonObject();
            answer.addProperty("error", false);
        }
        send(exchange, HttpURLConnection.HTTP_OK, answer);
    }

    private static JsonObject error(String details) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("errorDetails", details);
        return answer;
    }

    /** Profile.data: the student's blocks, with the current semester and date of birth filled in. */
    private static JsonObject studentData(JsonObject student) {
        JsonObject information = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : student.getAsJsonObject("STUDENT_INFORMATION").entrySet()) {
            information.add(entry.getKey(), entry.getValue());
        }
        information.addProperty("semester", String.valueOf(currentSemester(student)));
        String[] date = student.get("birthDate").getAsString().split("-");
        information.addProperty("dateOfBirth", date[2] + "/" + date[1] + "/" + date[0]);

        JsonObject data = new JsonObject();
        data.add("STUDENT_INFORMATION", information);
        data.add("CONTACT_INFORMATION", student.get("CONTACT_INFORMATION"));
        data.add("ID_NUMBERS", student.get("ID_NUMBERS"));
        data.add("registrationNumber", student.get("registrationNumber"));
        data.add("birthDate", student.get("birthDate"));
        return data;
    }

    private static JsonObject academics(JsonObject student, int selectedSemester, boolean withGrades) {
        int semester = selectedSemester == 0 ? currentSemester(student) : selectedSemester;
        JsonObject semesterData = findSemester(student, semester);

        JsonArray subjects = new JsonArray();
        JsonArray marks = new JsonArray();
        int lessAttendance = 0;
        double obtainedMarks = 0, maximumMarks = 0;

        if (semesterData != null) {
            for (JsonElement element : semesterData.getAsJsonArray("subjects")) {
                JsonObject course = element.getAsJsonObject();
                int total = course.get("totalClasses").getAsInt();
                int attended = course.get("attendedClasses").getAsInt();
                int percentage = total > 0 ? (int) Math.round(attended * 100.0 / total) : 0;
                boolean ignore = course.has("ignore") && course.get("ignore").getAsBoolean();

                JsonObject subject = new JsonObject();
                subject.add("credits", course.get("credits"));
                // The attendance list carries the name under subjectCode and the code under
                // subjectName: AttendanceAdapter shows and abbreviates them that way round.
                subject.add("subjectCode", course.get("subjectName"));
                subject.add("subjectName", course.get("subjectCode"));
                subject.addProperty("totalClasses", total);
                subject.addProperty("attendedClasses", attended);
                subject.addProperty("absentClasses", total - attended);
                subject.addProperty("percentage", percentage);
                subject.add("timestamp", course.get("timestamp"));
                subject.addProperty("ignore", ignore);
                subjects.add(subject);

                // Counted as the attendance page counts: held classes, under 75%, not ignored
                if (total > 0 && percentage < 75 && !ignore) {
                    lessAttendance++;
                }

                JsonArray assessments = course.getAsJsonArray("marks");
                if (assessments != null && assessments.size() > 0) {
                    double obtained = 0;
                    for (JsonElement assessment : assessments) {
                        obtained += assessment.getAsDouble();
                    }
                    double maximum = maximumMarks(assessments.size());

                    JsonObject mark = new JsonObject();
                    mark.add("credits", course.get("credits"));
                    mark.add("subjectCode", course.get("subjectCode"));
                    mark.add("subjectName", course.get("subjectName"));
                    mark.add("marks", assessments);
                    mark.addProperty("total", String.valueOf(obtained));
                    mark.addProperty("percentage", (int) Math.round(obtained * 100 / maximum));
                    marks.add(mark);

                    obtainedMarks += obtained;
                    maximumMarks += maximum;
                }
            }
        }

        JsonArray gpas = new JsonArray();
        boolean allGpas = true;
        double points = 0;
        int credits = 0;
        for (JsonElement element : student.getAsJsonArray("semesters")) {
            JsonObject semesterEntry = element.getAsJsonObject();
            if (!hasGrades(semesterEntry)) {
                continue;
            }
            JsonObject gpa = gpa(semesterEntry, withGrades);
            gpas.add(gpa);
            allGpas &= withGrades && !gpa.get("gpa").getAsString().equals("N/A");
            for (JsonElement course : semesterEntry.getAsJsonArray("subjects")) {
                String grade = grade(course.getAsJsonObject());
                if (grade != null && !grade.equals(INCOMPLETE)) {
                    points += GRADE_POINTS.get(grade) * course.getAsJsonObject().get("credits").getAsInt();
                    credits += course.getAsJsonObject().get("credits").getAsInt();
                }
            }
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.addProperty("semester", String.valueOf(semester));
        answer.addProperty("ordinalSelectedSemester", ordinal(semester));
        answer.addProperty("selectedSemester", semester);
        answer.addProperty("allGpas", allGpas);
        answer.addProperty("lessAttendance", lessAttendance);
        answer.addProperty("cgpa", credits > 0 ? Math.round(points * 100 / credits) / 100.0 : 0);
        answer.addProperty("maximumMarks", maximumMarks);
        answer.addProperty("obtainedMarks", obtainedMarks);
        answer.add("subjects", subjects);
        answer.add("GPAs", gpas);
        answer.add("marks", marks);
        return answer;
    }

    /** The app's own rule (MarksFragment): 15 per assessment, 5 more when there are three. */
    private static double maximumMarks(int assessments) {
        return 15 * assessments + (assessments == 3 ? 5 : 0);
    }

    /** One Gpa entry; its details (session, credits, grades) only when asked for. */
    private static JsonObject gpa(JsonObject semesterData, boolean withGrades) {
        int semester = semesterData.get("semester").getAsInt();
        String session = semesterData.get("session").getAsString();
        JsonArray grades = new JsonArray();
        JsonArray incompleteGrades = new JsonArray();
        double points = 0;
        int credits = 0;

        for (JsonElement element : semesterData.getAsJsonArray("subjects")) {
            JsonObject course = element.getAsJsonObject();
            String grade = grade(course);
            if (grade == null) {
                continue;
            }
            if (grade.equals(INCOMPLETE)) {
                double internal = 0;
                if (course.has("marks")) {
                    for (JsonElement assessment : course.getAsJsonArray("marks")) {
                        internal += assessment.getAsDouble();
                    }
                }
                JsonObject incomplete = new JsonObject();
                incomplete.add("subjectCode", course.get("subjectCode"));
                incomplete.add("subjectName", course.get("subjectName"));
                incomplete.add("component", course.get("incompleteComponent"));
                incomplete.addProperty("marks", internal);
                incomplete.addProperty("session", session);
                incompleteGrades.add(incomplete);
            } else {
                int subjectCredits = course.get("credits").getAsInt();
                points += GRADE_POINTS.get(grade) * subjectCredits;
                credits += subjectCredits;

                JsonObject graded = new JsonObject();
                graded.add("subjectCode", course.get("subjectCode"));
                graded.add("subjectName", course.get("subjectName"));
                graded.addProperty("credits", subjectCredits);
                graded.addProperty("grade", grade);
                graded.addProperty("session", session);
                grades.add(graded);
            }
        }

        JsonObject gpa = new JsonObject();
        gpa.addProperty("url", "websis/gpa.php?semester=" + semester);
        gpa.addProperty("gpa", credits > 0 ? String.format(Locale.US, "%.2f", points / credits) : "N/A");
        gpa.addProperty("ordinalSemester", ordinal(semester));
        gpa.addProperty("semester", String.valueOf(semester));
        gpa.addProperty("isDetailed", withGrades);
        gpa.addProperty("hasIncomplete", incompleteGrades.size() > 0);
        // Session, credits and grades come with the details only (else from gpa.php)
        if (withGrades) {
            gpa.addProperty("session", session);
            gpa.addProperty("credits", credits);
            gpa.add("grades", grades);
        }
        if (incompleteGrades.size() > 0) {
            gpa.add("incompleteGrades", incompleteGrades);
        }
        return gpa;
    }

    /** GpaDetailed for the semester that the gpaUrl (a Gpa entry's url) names. */
    private static JsonObject gpaDetailed(JsonObject student, String gpaUrl) {
        Matcher matcher = Pattern.compile("semester=(\\d+)").matcher(gpaUrl != null ? gpaUrl : "");
        int semester = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        JsonObject semesterData = findSemester(student, semester);

        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.addProperty("ordinalSemester", ordinal(semester));
        answer.addProperty("semester", String.valueOf(semester));
        if (semesterData != null && hasGrades(semesterData)) {
            JsonObject gpa = gpa(semesterData, true);
            answer.add("session", gpa.get("session"));
            answer.add("credits", gpa.get("credits"));
            answer.add("grades", gpa.get("grades"));
        } else {
            answer.addProperty("credits", 0);
            answer.add("grades", new JsonArray());
        }
        return answer;
    }

    private static String grade(JsonObject course) {
        return course.has("grade") ? course.get("grade").getAsString() : null;
    }

    private static boolean hasGrades(JsonObject semesterData) {
        for (JsonElement course : semesterData.getAsJsonArray("subjects")) {
            if (grade(course.getAsJsonObject()) != null) {
                return true;
            }
        }
        return false;
    }

    /** The student's current semester is the latest one in the data. */
    private static int currentSemester(JsonObject student) {
        int current = 0;
        for (JsonElement semester : student.getAsJsonArray("semesters")) {
            current = Math.max(current, semester.getAsJsonObject().get("semester").getAsInt());
        }
        return current;
    }

    private static JsonObject findSemester(JsonObject student, int semester) {
        for (JsonElement element : student.getAsJsonArray("semesters")) {
            if (element.getAsJsonObject().get("semester").getAsInt() == semester) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findStudent(JsonObject data, String registrationNumber, String birthDate) {
        for (JsonElement element : data.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            if (student.get("registrationNumber").getAsString().equals(registrationNumber)
                    && student.get("birthDate").getAsString().equals(birthDate)) {
                return student;
            }
        }
        return null;
    }

    private static String ordinal(int number) {
        if (number % 100 >= 11 && number % 100 <= 13) {
            return number + "th";
        }
        switch (number % 10) {
            case 1:
                return number + "st";
            case 2:
                return number + "nd";
            case 3:
                return number + "rd";
            default:
                return number + "th";
        }
    }

    private static int parseInt(String value) {
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static JsonObject readData() throws IOException {
        String path = System.getProperty("websis.data", "stubs/server/students.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = body.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            form.put(name, value);
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = answer != null ? new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
