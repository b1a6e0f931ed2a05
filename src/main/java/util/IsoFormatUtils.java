/*
 * Collects static helpers: lazily built Joda formatters for ISO-8601 timestamps and durations, an
 * HTTP fetch that returns a JSON object and sets a User-Agent, a television check, and exact long
 * arithmetic with range checks. The formatter getters build each piece once, store it in public
 * static fields, and reuse any piece already set, so later calls return the same instance.
 * fetchJson calls getPlatformFields, which calls isTelevision, to label the User-Agent. The
 * arithmetic helpers throw ArithmeticException or IllegalFieldValueException instead of returning
 * wrapped or out-of-range values.
 */
package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import config.ApiParams;
import app.identity.legacy.LegacyInstallationId;
import app.identity.legacy.LegacyUserAgentBuilder;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.IllegalFieldValueException;

import org.json.JSONException;
import org.json.JSONObject;

public class IsoFormatUtils {

    /**
     * Pieces of the ISO timestamp formatter, each filled on first use by getIsoFormatter; the
     * composite fields (date, time, timeWithOffset, dateTime, iso) embed the smaller ones.
     */
    public static DateTimeFormatter yearFormatter;
    public static DateTimeFormatter monthFormatter;
    public static DateTimeFormatter dayFormatter;
    public static DateTimeFormatter hourFormatter;
    public static DateTimeFormatter minuteFormatter;
    public static DateTimeFormatter secondFormatter;
    public static DateTimeFormatter fractionFormatter;
    public static DateTimeFormatter offsetFormatter;
    public static DateTimeFormatter separatorFormatter;
    public static DateTimeFormatter dateFormatter;
    public static DateTimeFormatter timeFormatter;
    public static DateTimeFormatter timeWithOffsetFormatter;
    public static DateTimeFormatter dateTimeFormatter;
    public static DateTimeFormatter isoFormatter;
    /**
     * Cached by getPeriodFormatter after its first call.
     */
    public static PeriodFormatter periodFormatter;

    /**
     * ISO 날짜/시간 포매터를 처음 호출될 때 만들어 반환한다.
     *
     * @return ISO 날짜/시간 포매터
     */
    public static DateTimeFormatter getIsoFormatter() {
        // Builds only when the composite is missing, yet each sub-piece is still checked, so a
        // piece set earlier is reused inside the new composite.
        if (isoFormatter == null) {
            DateTimeFormatterBuilder result = new DateTimeFormatterBuilder();
            if (dateFormatter == null) {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                if (yearFormatter == null) {
                    DateTimeFormatterBuilder tmp = new DateTimeFormatterBuilder();
                    // Signed year padded to at least 4 digits and at most 9, so year 5 prints as
                    // 0005 and negative years get a leading minus.
                    yearFormatter = tmp.appendSignedDecimal(DateTimeFieldType.year(), 4, 9).toFormatter();
                }
                builder.append(yearFormatter);
                if (monthFormatter == null) {
                    DateTimeFormatterBuilder tmp = new DateTimeFormatterBuilder();
                    tmp.appendLiteral('-');
                    // Month and day are fixed at two digits, each led by '-'.
                    monthFormatter = tmp.appendDecimal(DateTimeFieldType.monthOfYear(), 2, 2).toFormatter();
                }
                builder.append(monthFormatter);
                if (dayFormatter == null) {
                    DateTimeFormatterBuilder tmp = new DateTimeFormatterBuilder();
                    tmp.appendLiteral('-');
                    dayFormatter = tmp.appendDecimal(DateTimeFieldType.dayOfMonth(), 2, 2).toFormatter();
                }
                builder.append(dayFormatter);
                dateFormatter = builder.toFormatter();
            }
            result.append(dateFormatter);
            if (dateTimeFormatter == null) {
                DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
                if (separatorFormatter == null) {
                    DateTimeFormatterBuilder tmp = new DateTimeFormatterBuilder();
                    tmp.appendLiteral('T');
                    separatorFormatter = tmp.toFormatter();
                }
                builder.append(separatorFormatter);
                if (timeWithOffsetFormatter == null) {
                    DateTimeFormatterBuilder tmp = new DateTimeFormatterBuilder();
                    if (timeFormatter == null) {
                        DateTimeFormatterBuilder builder2 = new DateTimeFormatterBuilder();
                        if (hourFormatter == null) {
                            DateTimeFormatterBuilder tmp2 = new DateTimeFormatterBuilder();
                            hourFormatter = tmp2.appendDecimal(DateTimeFieldType.hourOfDay(), 2, 2).toFormatter();
                        }
                        builder2.append(hourFormatter);
                        if (minuteFormatter == null) {
                            DateTimeFormatterBuilder tmp2 = new DateTimeFormatterBuilder();
                            tmp2.appendLiteral(':');
                            minuteFormatter = tmp2.appendDecimal(DateTimeFieldType.minuteOfHour(), 2, 2).toFormatter();
                        }
                        builder2.append(minuteFormatter);
                        if (secondFormatter == null) {
                            DateTimeFormatterBuilder tmp2 = new DateTimeFormatterBuilder();
                            tmp2.appendLiteral(':');
                            secondFormatter = tmp2.appendDecimal(DateTimeFieldType.secondOfMinute(), 2, 2).toFormatter();
                        }
                        builder2.append(secondFormatter);
                        if (fractionFormatter == null) {
                            DateTimeFormatterBuilder tmp2 = new DateTimeFormatterBuilder();
                            tmp2.appendLiteral('.');
                            // Fraction of a second with at least 3 and at most 9 digits, so 7 ms
                            // prints as .007.
                            tmp2.appendFractionOfSecond(3, 9);
                            fractionFormatter = tmp2.toFormatter();
                        }
                        builder2.append(fractionFormatter);
                        timeFormatter = builder2.toFormatter();
                    }
                    tmp.append(timeFormatter);
                    if (offsetFormatter == null) {
                        DateTimeFormatterBuilder tmp2 = new DateTimeFormatterBuilder();
                        // Prints "Z" for a zero offset, otherwise a signed offset with ':'
                        // separators showing at least hours and minutes, such as +09:00; parsing
                        // accepts up to four fields.
                        tmp2.appendTimeZoneOffset("Z", true, 2, 4);
                        offsetFormatter = tmp2.toFormatter();
                    }
                    tmp.append(offsetFormatter);
                    timeWithOffsetFormatter = tmp.toFormatter();
                }
                builder.append(timeWithOffsetFormatter);
                dateTimeFormatter = builder.toFormatter();
            }
            result.append(dateTimeFormatter);
            // Final shape is date, 'T', time with fraction, then offset; every part is appended as
            // required, so parsing needs all of them.
            isoFormatter = result.toFormatter();
        }
        return isoFormatter;
    }

    /**
     * 디바이스가 TV 타입인지 체크한다.
     *
     * @param context 컨텍스트
     * @return true: TV
     */
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        Objects.requireNonNull(uiModeManager);
        // Returns true only when the current mode type is television. A null service fails fast
        // with NullPointerException.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * HTTP 요청 수행.
     *
     * @param context 컨텍스트
     * @param request 요청
     * @return 결과 JSON 객체
     * @throws IOException   IO 예외
     * @throws JSONException JSON 예외
     */
    public static JSONObject fetchJson(Context context, ApiParams request) throws IOException, JSONException {

        // Opening the connection sends nothing yet; headers, method and timeouts must be set
        // before connect or getResponseCode below.
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();

        // User-Agent 문자열 생성
        String generatedUserAgent = new LegacyUserAgentBuilder(context.getApplicationContext(), LegacyInstallationId.create(context.getApplicationContext()).getOrCreateId()).buildUserAgent(null, null, getPlatformFields(context));

        // KEEP_USER_AGENT 가 켜져 있으면 저장된 User-Agent 를 우선 사용한다
        int resId = context.getResources().getIdentifier("KEEP_USER_AGENT", "bool", context.getPackageName());
        // The flag is looked up by name at runtime; when it is true, the generated User-Agent
        // stays as the fallback if no "UserAgent" value is saved in the temp_useragent
        // preferences.
        if (context.getResources().getBoolean(resId)) {
            SharedPreferences pref = context.getSharedPreferences("temp_useragent", Context.MODE_PRIVATE);
            generatedUserAgent = pref.getString("UserAgent", generatedUserAgent);
        }

        conn.setRequestProperty("User-Agent", generatedUserAgent);
        Iterator<String> iterator = new HashMap<String, String>().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            conn.setRequestProperty(key, new HashMap<String, String>().get(key));
        }


        // The method comes straight from the request and must be one HttpURLConnection accepts, or
        // setRequestMethod throws ProtocolException.
        conn.setRequestMethod(request.method);
        // 15000 ms for connecting and again for each read wait; exceeding either throws
        // SocketTimeoutException, an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        // The comparison is case-sensitive, so "get" takes the else branch, where getResponseCode
        // sends the request and reads the status; no request body is written here.
        if (request.method.equals("GET")) {
            conn.connect();
        }
        else {
            conn.getResponseCode();
        }
        // getInputStream throws IOException on an error status, and the finally disconnect still
        // runs; try-with-resources closes the stream before that finally block.
        try (InputStream in = conn.getInputStream()) {
            // Decodes with the platform default charset; a body that is not a JSON object makes
            // the constructor throw JSONException.
            String body = new String(Util.toByteArray(in));
            return new JSONObject(body);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 플랫폼 정보를 담은 맵을 만든다.
     *
     * @param context 컨텍스트
     * @return "platform" 키를 가진 맵
     */
    private static HashMap<String, String> getPlatformFields(Context context) {
        HashMap<String, String> fields = new HashMap<>();
        // Single entry: "AndroidTV" in television UI mode, "Android" otherwise, handed to the
        // User-Agent builder.
        fields.put("platform", IsoFormatUtils.isTelevision(context) ? "AndroidTV" : "Android");
        return fields;
    }

    public static PeriodFormatter getPeriodFormatter() {
        if (periodFormatter == null) {
            PeriodFormatterBuilder builder = new PeriodFormatterBuilder();

            // Each suffix attaches to the field just before it, so the two "M" suffixes stay
            // distinct: the first marks months, the second minutes.
            builder.appendLiteral("P");
            builder.appendYears();
            builder.appendSuffix("Y");
            builder.appendMonths();
            builder.appendSuffix("M");
            builder.appendWeeks();
            builder.appendSuffix("W");
            builder.appendDays();
            builder.appendSuffix("D");


            // 날짜 부분 뒤에 'T' 구분자를 붙인다 (구분자가 연달아 오면 예외)
            builder.appendSeparatorIfFieldsAfter("T");

            builder.appendHours();
            builder.appendSuffix("H");
            builder.appendMinutes();
            builder.appendSuffix("M");
            // Seconds may carry a millisecond fraction after a '.'.
            builder.appendSecondsWithOptionalMillis();
            builder.appendSuffix("S");

            // With the builder's default zero handling, a period of 1 hour 30 minutes prints
            // PT1H30M, and 2 days prints P2D without the 'T'.
            periodFormatter = builder.toFormatter();
        }
        return periodFormatter;
    }

    /**
     * Bounds are inclusive. The field's type goes into the exception.
     */
    public static void checkFieldRange(DateTimeField field, int v, int min, int max) {
        // Inclusive bounds: with min 1 and max 12, v 12 passes and v 13 throws; field.getType() is
        // only evaluated on the failing path.
        if(v < min || v > max) {
            throw new IllegalFieldValueException(field.getType(), v, min, max);
        }
    }

    public static boolean objectsEqual(Object a, Object b) {
        // The same reference, including both null, returns true; otherwise a single null gives
        // false before equals is ever called.
        if(a == b) {
            return true;
        }
        return a != null && b != null && a.equals(b);
    }

    public static long addExact(long a, long b) {
        long sum = a + b;
        // 오버 플로우를 검사한다.
        if((a ^ sum) < 0 && (a ^ b) >= 0) {
            throw new ArithmeticException("The calculation caused an overflow: " + a + " + " + b);
        }
        return sum;
    }

    public static long subtractExact(long a, long b) {
        // 오버 플로우를 검사한다.
        long v = a - b;
        // For subtraction the operands must differ in sign: Long.MIN_VALUE - 1 wraps to
        // Long.MAX_VALUE, both XORs are negative, so it throws; 5 - 3 leaves a ^ v non-negative
        // and passes.
        if((a ^ v) < 0 && (a ^ b) < 0) {
            throw new ArithmeticException("The calculation caused an overflow: " + a + " - " + b);

        }
        return v;
    }

    public static int toIntExact(long v) {
        // Inclusive int range check: 2147483648L fails and reaches the throw, while -2147483648L
        // casts unchanged.
        if(Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE) {
            return (int)v;
        }
        throw new ArithmeticException("Value cannot fit in an int: " + v);
    }
}
