// Stand-in for the app's server (https://app-server.example/pfc/api/...), its object storage
// (https://<bucket>.oss-cn-hangzhou.aliyuncs.com, as the OSS SDK calls it) and its media host
// (https://media-bucket.example/<key>), none of which can be had here. It listens on 127.0.0.1
// only, on 443 with TLS, tells the hosts apart by the Host header, and answers from its
// own state: what the app sends and the seller data that the launcher or a test gives it.
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    public static final String BUCKET = "media-bucket";
    public static final String MEDIA = "https://media-bucket.example/";
    private static final String OK = "请求成功";
    private static final String PATH = "temp/";

    /** Stored objects, keyed "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** openId → {wxPic, wxNickname}. */
    private final Map<String, String[]> sellers = new ConcurrentHashMap<>();
    /** picture id → openId of its seller. */
    public final Map<String, String> pictures = new ConcurrentHashMap<>();
    public final Map<String, String> remarks = new ConcurrentHashMap<>();
    public final Map<String, String> videos = new ConcurrentHashMap<>();
    public final Map<String, List<String>> frames = new ConcurrentHashMap<>();
    /** AccessKeyId → {security token, expiry in ms}. */
    public final Map<String, Object[]> credentials = new ConcurrentHashMap<>();
    /** How long issued credentials last. */
    public long credentialSeconds = 3600;

    private HttpsServer https;

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    public void stop() {
        https.stop(0);
    }

    /** Gives the server a seller with the avatar (a key of media-bucket) and nickname. */
    public void addSeller(String openId, String avatarKey, String nickname) {
        sellers.put(openId, new String[]{MEDIA + avatarKey, nickname});
    }

    /** Gives the seller a picture, stored in media-bucket under key; returns its URL. */
    public String addPicture(String openId, String picId, String key, byte[] data) {
        pictures.put(picId, openId);
        objects.put(BUCKET + "/" + key, data);
        return MEDIA + key;
    }

    private void route(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.endsWith(".oss-cn-hangzhou.aliyuncs.com")) {
            putObject(exchange, host.substring(0, host.indexOf('.')), path.substring(1));
        } else if (host.equals("media-bucket.example")) {
            serve(exchange, objects.get(BUCKET + "/" + path.substring(1)));
        } else if (path.startsWith("/pfc/qrcode/")) {
            serve(exchange, objects.get("qrcode/" + path.substring("/pfc/qrcode/".length())));
        } else if (path.startsWith("/pfc/api/")) {
            Object[] reply = api(path.substring("/pfc/api/".length()), form(exchange));
            JSONObject body = new JSONObject().put("msg", reply[0]).put("data", reply[1] == null ? "" : reply[1]);
            send(exchange, 200, "application/json;charset=utf-8", body.toString().getBytes("UTF-8"));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Answers one API call as {msg, data}. */
    private Object[] api(String call, Map<String, String> p) throws Exception {
        String openId = p.get("openId");
        String waresId = p.get("waresId");
        switch (call) {
            case "common/GenTempOss": {
                String id = "STS." + UUID.randomUUID().toString().replace("-", "");
                String token = UUID.randomUUID().toString();
                long expiry = System.currentTimeMillis() + credentialSeconds * 1000;
                credentials.put(id, new Object[]{token, expiry});
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new Object[]{OK, new JSONObject().put("SecurityToken", token).put("AccessKeyId", id)
                        .put("AccessKeySecret", UUID.randomUUID().toString()).put("Expiration", utc.format(new Date(expiry)))
                        .put("BucketName", BUCKET).put("BucketPath", PATH)};
            }
            case "seller/onlybuyersinformation": {
                String[] seller = sellers.get(String.valueOf(p.get("buyersOpenId")));
                if (seller == null) {
                    return new Object[]{"用户不存在", null};
                }
                return new Object[]{OK, new JSONArray().put(new JSONObject().put("wxPic", seller[0]).put("wxNickname", seller[1]))};
            }
            case "qrcode/createimgwaresId": {
                if (!sellers.containsKey(String.valueOf(openId))) {
                    return new Object[]{"用户不存在", null};
                }
                String link = "https://app-server.example/pfc/wares?openId=" + openId + "&waresId=" + waresId;
                BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200);
                BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < matrix.getWidth(); x++) {
                    for (int y = 0; y < matrix.getHeight(); y++) {
                        image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                String name = openId + "_" + waresId + ".png";
                objects.put("qrcode/" + name, png.toByteArray());
                return new Object[]{OK, new JSONObject().put("path", "/pfc/qrcode/" + name)};
            }
            case "pic/edit":
                remarks.put(p.get("goodsId"), p.get("remarks"));
                return new Object[]{OK, null};
            case "pic/picDelete":
                return new Object[]{pictures.remove(p.get("picIds"), openId) ? OK : "图片不存在", null};
            case "seller/addVideo":
                videos.put(waresId, p.get("ossUrl"));
                return new Object[]{OK, null};
            case "seller/searchVideo":
                return videos.containsKey(waresId)
                        ? new Object[]{OK, new JSONObject().put("videoAddress", videos.get(waresId))}
                        : new Object[]{"没有视频", null};
            case "seller/add3D": {
                JSONObject names = new JSONObject(p.get("ossurl"));
                List<String> keys = new ArrayList<>();
                for (int i = 1; names.has(String.valueOf(i)); i++) {
                    keys.add(PATH + names.getString(String.valueOf(i)));
                }
                frames.put(waresId, keys);
                return new Object[]{OK, null};
            }
            case "seller/search3D":
                return frames.containsKey(waresId)
                        ? new Object[]{OK, new JSONArray(frames.get(waresId))}
                        : new Object[]{"没有3D图片", null};
            default:
                return new Object[]{"接口不存在", null};
        }
    }

    /** Stores an authorised PUT's body; anything else gets 403 with an OSS error body. */
    private void putObject(HttpExchange exchange, String bucket, String key) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only the AccessKeyId before the last colon is read and the signature after it is never
        // checked, whereas OSS rejects a request whose signature does not match the
        // AccessKeySecret.
        String id = auth.startsWith("OSS ") && auth.contains(":") ? auth.substring(4, auth.lastIndexOf(':')) : "";
        Object[] issued = credentials.get(id);
        boolean valid = issued != null && issued[0].equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))
                && (Long) issued[1] > System.currentTimeMillis();
        // Any method but PUT gets 403 here even with valid credentials, unlike OSS, which also
        // serves GET, HEAD and DELETE on objects.
        if (!"PUT".equals(exchange.getRequestMethod()) || !valid) {
            // Every refusal carries the code AccessDenied, while OSS names the cause, for example
            // InvalidAccessKeyId or SignatureDoesNotMatch.
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
                    + "<Message>The security token is not valid or has expired.</Message>"
                    + "<RequestId>" + UUID.randomUUID() + "</RequestId><HostId>" + bucket + "</HostId></Error>";
            send(exchange, 403, "application/xml", error.getBytes("UTF-8"));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Whatever bucket the host names is written to, unlike OSS, which answers NoSuchBucket for
        // a bucket that does not exist.
        objects.put(bucket + "/" + key, body);
        // The ETag is the hex of the body's Java hash code, whereas OSS gives the MD5 of the
        // content for a simple upload, so the two never agree.
        exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void serve(HttpExchange exchange, byte[] data) throws IOException {
        send(exchange, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
