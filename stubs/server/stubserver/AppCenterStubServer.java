/*
 * Stand-in for the servers that the SDK reads and that cannot be had here: the app center
 * (sdk.appcenter.example), the score tasks (sdk.example), the stats (gamelog.example) and the hosts
 * of the icons and apks. The SDK reaches it unchanged through the JVM's http.proxyHost /
 * http.proxyPort settings, so each request arrives with its absolute URL.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers /index.php by its r parameter, computing each answer from the request and the data file
 * (games, history, note, instruction), and any other path with the file of that path from the
 * files folder, from the offset that a Range header asks for.
 */
public class AppCenterStubServer implements HttpHandler {

    private final HttpServer server;
    private final JSONObject data;
    private final File files;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> noticed = new HashSet<String>();

    private AppCenterStubServer(File data, File files) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static AppCenterStubServer start(File data, File filesFolder) throws IOException, JSONException {
        return new AppCenterStubServer(data, filesFolder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every /index.php request so far, in arrival order, as its query string.
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/index.php")) {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(query);
                byte[] body = answer(params(query)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, body, 0, body.length);
            } else {
                serveFile(exchange, new File(files, path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private JSONObject answer(Map<String, String> p) throws JSONException, IOException {
        String r = p.get("r");
        if ("game/gamesList".equals(r)) {
            JSONArray all = games(false);
            JSONObject result = new JSONObject()
                    .put("versionifm", new JSONObject().put("num", all.length()).put("version", "1"))
                    .put("list", range(all, Integer.parseInt(p.get("Start")) - 1, Integer.parseInt(p.get("End"))));
            return ok(result);
        } else if ("game/SingleGamesList".equals(r)) {
            JSONArray list = range(games(true), Integer.parseInt(p.get("Start")) - 1, Integer.parseInt(p.get("End")));
            for (int i = 0; i < list.length(); i++) {
                list.getJSONObject(i).put("versionname", list.getJSONObject(i).getString("version"));
            }
            return ok(new JSONObject().put("des", data.has("note") ? new JSONObject().put("note", data.getString("note")) : null)
                    .put("list", list));
        } else if ("game/searchgames".equals(r)) {
            String keyword = URLDecoder.decode(p.get("keyword"), "GBK");
            JSONArray found = new JSONArray();
            JSONArray all = games(false);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("gamename").contains(keyword)) {
                    found.put(all.getJSONObject(i));
                }
            }
            if (found.length() == 0) {
                return response("1", "搜索失败");
            }
            int size = Integer.parseInt(p.get("pageSize"));
            int page = Integer.parseInt(p.get("page"));
            return response("0", "").put("result", range(found, (page - 1) * size, page * size));
        } else if ("game/gameInfo".equals(r)) {
            JSONArray all = games(false);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("gameid").equals(p.get("GameId"))) {
                    return ok(all.getJSONObject(i));
                }
            }
            return response("1", "游戏不存在");
        } else if ("game/gamesHistory".equals(r)) {
            JSONArray ids = data.getJSONObject("history").optJSONArray(URLDecoder.decode(p.get("UserName"), "GBK"));
            JSONArray all = games(false);
            JSONArray list = new JSONArray();
            for (int i = 0; ids != null && i < ids.length() && list.length() < Integer.parseInt(p.get("Num")); i++) {
                for (int j = 0; j < all.length(); j++) {
                    if (all.getJSONObject(j).getString("gameid").equals(ids.getString(i))) {
                        list.put(all.getJSONObject(j));
                    }
                }
            }
            return ok(new JSONObject().put("num", String.valueOf(list.length())).put("list", list));
        } else if ("task/AwardNotice".equals(r)) {
            String meeting = URLDecoder.decode(p.get("UserName"), "GBK") + "|" + p.get("FromGameId") + "|" + p.get("ToGameId");
            synchronized (noticed) {
                return noticed.add(meeting) ? response("0", "领取成功") : response("-2", "奖励已领取");
            }
        } else if ("task/Instruction".equals(r)) {
            JSONObject instruction = response("1", "");
            instruction.getJSONObject("response").put("data", data.getString("instruction"));
            return instruction;
        } else if ("stat/index".equals(r) || "stat/IntegralWall".equals(r)) {
            return response("0", "");
        }
        return response("1", "未知请求");
    }

    private static JSONObject response(String code, String messageCn) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("code", code).put("message", messageCn)
                .put("message_cn", messageCn).put("prompt", messageCn));
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return response("0", "").put("result", result);
    }

    /**
     * Copies of the sample's games, or of those with an award, each with the size of its apk where
     * the files folder holds it.
     */
    private JSONArray games(boolean awarded) throws JSONException {
        JSONArray all = data.getJSONArray("games");
        JSONArray games = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = new JSONObject(all.getJSONObject(i).toString());
            File apk = new File(files, URI.create(game.getString("installpath")).getPath());
            if (apk.isFile()) {
                game.put("size", apk.length());
            }
            if (!awarded || game.optString("award").length() > 0) {
                games.put(game);
            }
        }
        return games;
    }

    /**
     * Items from (0-based, inclusive) to (exclusive), cut to the array.
     */
    private static JSONArray range(JSONArray array, int from, int to) throws JSONException {
        JSONArray part = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(to, array.length()); i++) {
            part.put(array.get(i));
        }
        return part;
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0], 0, 0);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        send(exchange, range == null ? 200 : 206, content, from, content.length - from);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, int offset, int length)
            throws IOException {
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, offset, length);
        out.close();
    }
}
