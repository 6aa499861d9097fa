/*
 * Stand-in for the matchpro HTTP server, which can't be had here: a small working replacement,
 * written from the client's calls, on the JDK's com.sun.net.httpserver, listening on port 80 and
 * storing posts and remarks in the same MySQL/MariaDB database as the client. Accounts and the
 * imagesql records stay in memory; images are kept under stubs/files/. Start it after the build:
 *   java -Dmatchpro.host=127.0.0.1 -Dmatchpro.db.password= -cp "target/matchpro-1.0-SNAPSHOT.jar:target/lib/*" stubs/MatchproServer.java
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import main.PostInfo;
import main.RemarkInfo;
import net.coobird.thumbnailator.Thumbnails;

public class MatchproServer {
    static final String DB = "jdbc:mysql://" + System.getProperty("matchpro.host", "127.0.0.1") + ":3306/matchpro";
    static final String PASSWORD = System.getProperty("matchpro.db.password", "");
    static final File ROOT = new File("stubs/files");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/image-path/") || path.startsWith("/small-image-path/")) {
                    serve(exchange, new File(ROOT, path).getCanonicalFile());
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                switch (path) {
                    case "/matchpro/register": case "/matchpro/login": case "/matchpro/update":
                        reply(exchange, 200, account(path.substring("/matchpro/".length()), json(body)));
                        break;
                    case "/matchpro/imagesql":
                        System.out.println("imagesql: " + json(body));
                        reply(exchange, 200, "SUCCESS;recorded");
                        break;
                    case "/matchpro/image":
                        reply(exchange, 200, images(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                        break;
                    case "/matchpro/share":
                        reply(exchange, 200, share(json(body)));
                        break;
                    default:
                        reply(exchange, 404, "ERROR;no such path");
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "ERROR;" + e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("matchpro stub server on port 80, database " + DB);
    }

    static JSONObject json(byte[] body) {
        return JSONObject.parseObject(new String(body, UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    /** register, login, update: CODE;message. */
    static synchronized String account(String action, JSONObject user) {
        String name = user.getString("username");
        String password = user.getString("password");
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return "ERROR;username and password needed";
        }
        JSONObject known = users.get(name);
        if (action.equals("register")) {
            if (known != null) {
                return "FAILED;name taken";
            }
            users.put(name, user);
            return "SUCCESS;registered";
        }
        if (known == null || !password.equals(known.getString("password"))) {
            return "FAILED;unknown user or wrong password";
        }
        if (action.equals("update")) {
            users.put(name, user);
        }
        return "SUCCESS;" + action;
    }

    /** Each multipart "image" part to image-path/today/name, and shrunk to small-image-path/today/small_name. */
    static String images(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int count = 0;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = FILENAME.matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) {
                continue;
            }
            String fileName = new File(name.group(1)).getName();
            File full = new File(ROOT, "image-path/" + day + "/" + fileName);
            File small = new File(ROOT, "small-image-path/" + day + "/small_" + fileName);
            full.getParentFile().mkdirs();
            small.getParentFile().mkdirs();
            Files.write(full.toPath(), part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
            Thumbnails.of(full).size(200, 200).toFile(small);
            count++;
        }
        return "SUCCESS;" + count + " images stored";
    }

    static void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.toPath().startsWith(ROOT.getCanonicalFile().toPath()) || !file.isFile()) {
            reply(exchange, 404, "ERROR;no such image");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** A post (action "post") or a remark (action "remark"), read with the client's own classes and stored. */
    static String share(JSONObject json) throws SQLException {
        try (Connection conn = DriverManager.getConnection(DB, "root", PASSWORD)) {
            PreparedStatement st;
            if ("post".equals(json.getString("action"))) {
                PostInfo post = new PostInfo(json);
                st = conn.prepareStatement("insert into posts(title,content,img_num,img_urls,time,username,like_num) values (?,?,?,?,?,?,?)");
                st.setString(1, post.getTitle());
                st.setString(2, post.getContent());
                st.setInt(3, post.getImg_num());
                st.setString(4, String.join(";", post.getImgs()));
                st.setString(5, post.getTime());
                st.setString(6, post.getUsername());
                st.setInt(7, post.getLike_num());
            } else if ("remark".equals(json.getString("action"))) {
                RemarkInfo remark = new RemarkInfo(json);
                st = conn.prepareStatement("insert into remarks(post_id,username,time,content) values (?,?,?,?)");
                st.setInt(1, remark.getPost_id());
                st.setString(2, remark.getUsername());
                st.setString(3, remark.getTime());
                st.setString(4, remark.getContent());
            } else {
                return "ERROR;unknown action";
            }
            st.executeUpdate();
            return "SUCCESS;stored";
        }
    }
}
