// Stand-in for the public phone-number region web service (webservice.webxml.com.cn MobileCodeWS getMobileCodeInfo), reached on port 80 through stubs/hosts.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers from the prefix table mobile-prefix.txt beside this file (lines "prefix TAB region TAB card"; the
 * longest matching prefix wins) as the XML string "number：region card"; unknown numbers get a text without
 * that form.
 */
final class PhoneRegion {
    private PhoneRegion() {
    }

    static void register(HttpServer api, HttpServer port80, File dataDir) throws IOException {
        Map<String, String[]> table = new LinkedHashMap<String, String[]>();
        for (String line : Files.readAllLines(new File(Main.SERVER_DIR, "mobile-prefix.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 3 && !line.startsWith("#"))
                table.put(f[0], new String[]{f[1], f[2]});
        }
        port80.createContext("/WebServices/MobileCodeWS.asmx/getMobileCodeInfo", ex -> {
            String code = new Http.Req(ex).get("mobileCode");
            String answer;
            if (code == null || !code.matches("1\\d{10}")) {
                answer = "手机号码错误";
            } else {
                String[] hit = null;
                for (int n = 7; n >= 3 && hit == null; n--)
                    hit = table.get(code.substring(0, n));
                answer = hit == null ? "没有此号码记录" : code + "：" + hit[0] + " " + hit[1];
            }
            Http.sendText(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                    + "<string xmlns=\"http://WebXml.com.cn/\">" + answer + "</string>");
        });
    }
}
