package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Web side of the backend replacement: real-name check (GB 11643 check digit, adult/minor from the
 * birth date), content filter (a word list), the page host /h5/ and its package as a zip
 * (/geeputao/webver names the version and the download). /geeputao/ocr is a plain stand-in for an
 * OCR engine: its text only describes the uploaded image (its size in bytes).
 */
public class WebApi {
    public static final int WEB_VERSION = 2;
    public static final Map<String, String> PAGES = new LinkedHashMap<>();
    static final List<String> FORBIDDEN = List.of("赌博", "毒品", "色情", "枪支", "诈骗");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    static {
        PAGES.put("index.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>geeputao</title>"
                + "<script src=\"js/app.js\"></script></head><body><div id=\"app\">v" + WEB_VERSION + "</div></body></html>");
        PAGES.put("js/app.js", "window.onload = function () { window._dsbridge.call('loadOk', '{}'); };");
        PAGES.put("protocol.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>用户协议</title></head>"
                + "<body><h1>用户协议</h1><p>使用本应用即表示您同意按本协议使用我们的服务。</p></body></html>");
        PAGES.put("policy.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head>"
                + "<body><h1>隐私政策</h1><p>我们仅为提供服务收集必要的信息，并保护您的个人信息安全。</p></body></html>");
    }

    public static void register(BackendServer s) {
        s.route("/geeputao/realname", true, (body, uid) -> new JSONObject(Map.of("adult", checkId(body.getString("name"), body.getString("idno")))));
        s.route("/geeputao/filter", true, (body, uid) -> FORBIDDEN.stream().noneMatch(w -> String.valueOf(body.getString("text")).contains(w)));
        s.route("/geeputao/ocr", true, (body, uid) -> "图片 " + Base64.getDecoder().decode(body.getString("image")).length + " 字节");
        s.route("/geeputao/webver", false, (body, uid) -> new JSONObject(Map.of("version", WEB_VERSION, "url", "/geeputao/webzip")));
        s.raw("/geeputao/webzip", ex -> BackendServer.send(ex, 200, "application/zip", zip()));
        s.raw("/h5/", ex -> {
            String page = PAGES.get(ex.getRequestURI().getPath().substring(4));
            BackendServer.send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** True for an adult, false for a minor; an ApiError for an empty name or a wrong ID number. */
    static boolean checkId(String name, String id) throws BackendServer.ApiError {
        if (name == null || name.trim().isEmpty()) {
            throw new BackendServer.ApiError(400, "请输入真实姓名");
        }
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            throw new BackendServer.ApiError(400, "身份证号码格式错误");
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        LocalDate birth;
        try {
            birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception e) {
            birth = null;
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17)) || birth == null || birth.isAfter(LocalDate.now())) {
            throw new BackendServer.ApiError(400, "身份证号码无效");
        }
        return Period.between(birth, LocalDate.now()).getYears() >= 18;
    }

    static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : PAGES.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
