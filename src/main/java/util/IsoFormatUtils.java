package util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import api.ApiRequest;
import app.identity.legacy.LegacyInstallationId;
import app.identity.legacy.LegacyUserAgentBuilder;
import n4.h_2;
import n4.i_2;
import n4.j_2;

import org.json.JSONException;
import org.json.JSONObject;

public class IsoFormatUtils {

    public static n4.b_2 yearFormatter;
    public static n4.b_2 monthFormatter;
    public static n4.b_2 dayFormatter;
    public static n4.b_2 hourFormatter;
    public static n4.b_2 minuteFormatter;
    public static n4.b_2 secondFormatter;
    public static n4.b_2 fractionFormatter;
    public static n4.b_2 offsetFormatter;
    public static n4.b_2 separatorFormatter;
    public static n4.b_2 dateFormatter;
    public static n4.b_2 timeFormatter;
    public static n4.b_2 timeWithOffsetFormatter;
    public static n4.b_2 dateTimeFormatter;
    public static n4.b_2 isoFormatter;
    public static t.c_2 periodFormatter;

    /**
     * ISO 날짜/시간 포매터를 처음 호출될 때 만들어 반환한다.
     *
     * @return ISO 날짜/시간 포매터
     */
    public static n4.b_2 getIsoFormatter() {
        // Each piece is built once and kept in its static field. Later calls, and the composite
        // formatters built here, reuse those same instances.
        if (isoFormatter == null) {
            n4.c_2 result = new n4.c_2();
            if (dateFormatter == null) {
                n4.c_2 builder = new n4.c_2();
                if (yearFormatter == null) {
                    n4.c_2 tmp = new n4.c_2();
                    yearFormatter = tmp.g(i4.c_2.g, 4, 9).j();
                }
                builder.a(yearFormatter);
                if (monthFormatter == null) {
                    n4.c_2 tmp = new n4.c_2();
                    tmp.e('-');
                    monthFormatter = tmp.c(i4.c_2.i, 2, 2).j();
                }
                builder.a(monthFormatter);
                if (dayFormatter == null) {
                    n4.c_2 tmp = new n4.c_2();
                    tmp.e('-');
                    dayFormatter = tmp.c(i4.c_2.j, 2, 2).j();
                }
                builder.a(dayFormatter);
                dateFormatter = builder.j();
            }
            // Append order fixes the layout: date, separator, hour, minute, second, fraction, then
            // offset.
            result.a(dateFormatter);
            if (dateTimeFormatter == null) {
                n4.c_2 builder = new n4.c_2();
                if (separatorFormatter == null) {
                    n4.c_2 tmp = new n4.c_2();
                    tmp.e('T');
                    separatorFormatter = tmp.j();
                }
                builder.a(separatorFormatter);
                if (timeWithOffsetFormatter == null) {
                    n4.c_2 tmp = new n4.c_2();
                    if (timeFormatter == null) {
                        n4.c_2 builder2 = new n4.c_2();
                        if (hourFormatter == null) {
                            n4.c_2 tmp2 = new n4.c_2();
                            hourFormatter = tmp2.c(i4.c_2.s, 2, 2).j();
                        }
                        builder2.a(hourFormatter);
                        if (minuteFormatter == null) {
                            n4.c_2 tmp2 = new n4.c_2();
                            tmp2.e(':');
                            i4.c_2 ft = i4.c_2.c;
                            minuteFormatter = tmp2.c(i4.c_2.u, 2, 2).j();
                        }
                        builder2.a(minuteFormatter);
                        if (secondFormatter == null) {
                            n4.c_2 tmp2 = new n4.c_2();
                            tmp2.e(':');
                            i4.c_2 ft = i4.c_2.c;
                            secondFormatter = tmp2.c(i4.c_2.w, 2, 2).j();
                        }
                        builder2.a(secondFormatter);
                        if (fractionFormatter == null) {
                            n4.c_2 tmp2 = new n4.c_2();
                            tmp2.e('.');
                            tmp2.d(3, 9);
                            fractionFormatter = tmp2.j();
                        }
                        builder2.a(fractionFormatter);
                        timeFormatter = builder2.j();
                    }
                    tmp.a(timeFormatter);
                    if (offsetFormatter == null) {
                        n4.c_2 tmp2 = new n4.c_2();
                        tmp2.i("Z", true, 2, 4);
                        offsetFormatter = tmp2.j();
                    }
                    tmp.a(offsetFormatter);
                    timeWithOffsetFormatter = tmp.j();
                }
                builder.a(timeWithOffsetFormatter);
                dateTimeFormatter = builder.j();
            }
            result.a(dateTimeFormatter);
            isoFormatter = result.j();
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
        // Returns true only when the current mode type is 4. A null service fails fast with
        // NullPointerException.
        return uiModeManager.getCurrentModeType() == 4;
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
    public static JSONObject fetchJson(Context context, ApiRequest request) throws IOException, JSONException {

        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();

        // User-Agent 문자열 생성
        String generatedUserAgent = new LegacyUserAgentBuilder(context.getApplicationContext(), LegacyInstallationId.create(context.getApplicationContext()).getOrCreateId()).buildUserAgent(null, null, getHashMap(context));

        // KEEP_USER_AGENT 가 켜져 있으면 저장된 User-Agent 를 우선 사용한다
        int resId = context.getResources().getIdentifier("KEEP_USER_AGENT", "bool", context.getPackageName());
        // KEEP_USER_AGENT must exist as a bool resource, because a missing one gives id 0 and
        // getBoolean throws. When no stored value exists, the generated agent is kept.
        if (context.getResources().getBoolean(resId)) {
            SharedPreferences pref = context.getSharedPreferences("temp_useragent", 0);
            generatedUserAgent = pref.getString("UserAgent", generatedUserAgent);
        }

        conn.setRequestProperty("User-Agent", generatedUserAgent);
        Iterator<String> iterator = new HashMap<String, String>().keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            conn.setRequestProperty(key, new HashMap<String, String>().get(key));
        }


        conn.setRequestMethod(request.method);
        // Connect and read each wait at most 15000 ms (15 s) before timing out.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        // For GET the request is opened with connect(). For other methods, getResponseCode() sends
        // it and waits for the status.
        if (request.method.equals("GET")) {
            conn.connect();
        }
        else {
            conn.getResponseCode();
        }
        // getInputStream throws IOException for error status codes, so only successful bodies
        // reach parsing. A body that is not a JSON object throws JSONException.
        String body = new String(Util.toByteArray(conn.getInputStream()));
        conn.disconnect();
        return new JSONObject(body);
    }

    /**
     * 플랫폼 정보를 담은 맵을 만든다.
     *
     * @param context 컨텍스트
     * @return "platform" 키를 가진 맵
     */
    private static HashMap<String, String> getHashMap(Context context) {
        // Passed as extra fields to the User-Agent builder. Only the platform key is set.
        HashMap<String, String> platformFmt = new HashMap<>();
        platformFmt.put("platform", IsoFormatUtils.isTelevision(context) ? "AndroidTV" : "Android");
        return platformFmt;
    }

    /**
     * Built once and cached. The pattern is P, then the Y, M, W, D fields, the T separator, then
     * the H, M, S fields.
     */
    public static t.c_2 getPeriodFormatter() {
        if (periodFormatter == null) {
            h_2 parser = new h_2();

            parser.d();
            h_2.d_2 p = new h_2.d_2("P");
            parser.a(p, p);
            parser.b(0);
            parser.c("Y");
            parser.b(1);
            parser.c("M");
            parser.b(2);
            parser.c("W");
            parser.b(3);
            parser.c("D");

            parser.d();

            // 날짜 부분 뒤에 'T' 구분자를 붙인다 (구분자가 연달아 오면 예외)
            List parts = parser.d;
            int size = parts.size();
            h_2.f_2 sep = null;
            if(size != 0) {
                int i = parts.size();
                while(true) {
                    --i;
                    if(i < 0) {
                        break;
                    }

                    if(parts.get(i) instanceof h_2.f_2) {
                        sep = (h_2.f_2)parts.get(i);
                        parts = parts.subList(i + 1, parts.size());
                        break;
                    }
                }
                
                // A separator with nothing after it would sit right next to the new T, so this is
                // rejected.
                if(sep != null && parts.size() == 0) {
                    throw new IllegalStateException("Cannot have two adjacent separators");
                }

                Object[] arr = h_2.e(parts);
                // parts may be a subList view, so clear and add change parser.d itself. The
                // wrapped entries are replaced by one T separator, added twice like parser.a(fp,
                // fp) below.
                parts.clear();

                j_2 printerPart = (j_2)arr[0];
                i_2 parserPart = (i_2)arr[1];

                h_2.f_2 p2 = new h_2.f_2("T", "T", null, printerPart, parserPart, false, true);
                parts.add(p2);
                parts.add(p2);
            }
            else {
                // An empty list gets a T separator with h_2.d_2.b on both sides.
                h_2.d_2 p2 = h_2.d_2.b;
                h_2.d_2 p3 = h_2.d_2.b;

                h_2.f_2 fp = new h_2.f_2("T", "T", null, p2, p3, false, true);
                parser.a(fp, fp);
            }

            parser.b(4);
            parser.c("H");
            parser.b(5);
            parser.c("M");
            parser.b(9);
            parser.c("S");

            periodFormatter = parser.f();
        }
        return periodFormatter;
    }

    /**
     * Bounds are inclusive. field must be an m4.b_2, and its a goes into the exception.
     */
    public static void checkFieldRange(i4.b_2 field, int v, int min, int max) {
        if(v < min || v > max) {
            throw new i4.i_2(((m4.b_2)field).a, new Integer(v), new Integer(min), new Integer(max));
        }
    }

    /**
     * The same reference, including two nulls, counts as equal. Exactly one null counts as
     * unequal.
     */
    public static boolean objectsEqual(Object a, Object b) {
        if(a == b) {
            return true;
        }
        return a != null && b != null ? a.equals(b) : false;
    }

    public static long addExact(long a, long b) {
        long sum = a + b;
        // 오버 플로우를 검사한다.
        if((a ^ sum) < 0 && (a ^ b) >= 0) {
            throw new ArithmeticException(new StringBuffer().append("The calculation caused an overflow: ").append(a).append(" + ").append(b).toString());
        }
        return sum;
    }

    public static long subtractExact(long a, long b) {
        // 오버 플로우를 검사한다.
        long v = a - b;
        // Overflow happens only when a and b differ in sign and the result's sign differs from a.
        // For example, Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE and throws.
        if((a ^ v) < 0 && (a ^ b) < 0) {
            throw new ArithmeticException(new StringBuffer().append("The calculation caused an overflow: ").append(a).append(" - ").append(b).toString());

        }
        return v;
    }

    public static int toIntExact(long v) {
        // Accepts only the int range, -2147483648 to 2147483647. For example, 2147483648L throws.
        if(-2147483648L <= v && v <= 2147483647) {
            return (int)v;
        }
        throw new ArithmeticException(new StringBuffer().append("Value cannot fit in an int: ").append(v).toString());
    }
}
