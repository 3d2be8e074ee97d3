/*
 * Stand-in for the wallpaper service that the app is a client of, which can't be had here. It serves
 * a picture library folder (<root>/<Section>/<Category>/<pictures> plus <root>/setting.json) on
 * 127.0.0.1 and is reached as the app's HTTP proxy, so it routes on the host and path of the whole
 * request URL. Test classpath only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WallpaperServer {
    private static final String IMAGE_HOST = "http://img.ggpht.example/";
    private static final String LIST_HOST = "http://wallpapers.example/";
    private static final int PAGE_SIZE = 4;
    private static final Pattern LIST = Pattern.compile("/(.+)_(LATEST|POPULAR|RANDOM)/page_(\\d+)");
    private static final Pattern PICTURE = Pattern.compile("/([^/]+)/([^/]+)/s(\\d+)(-c)?/([^/]+)");

    private final File root;
    private final Map<String, Integer> fetches = new HashMap<String, Integer>();
    private final long shuffleSeed = new Random().nextLong();
    private int opens;
    private HttpServer server;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public WallpaperServer(File root) {
        this.root = root;
    }

    /** Starts listening on a free loopback port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the app went away before the answer was sent
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = URLDecoder.decode(uri.getRawPath(), "UTF-8");
        Map<String, String> query = query(uri.getRawQuery());
        Matcher m;
        if (host.contains("ggpht") && (m = PICTURE.matcher(path)).matches()) {
            picture(exchange, m.group(1), m.group(2), Integer.parseInt(m.group(3)), m.group(4) != null, m.group(5));
        } else if (host.equals("wallpapers.example") && path.equals("/categories.xml")) {
            text(exchange, "text/xml", categories());
        } else if (host.equals("wallpapers.example") && (m = LIST.matcher(path)).matches()) {
            List<File> pictures = m.group(1).equals("all") ? all() : folder(m.group(1));
            page(exchange, order(pictures, m.group(2)), Integer.parseInt(m.group(3)), PAGE_SIZE);
        } else if (host.equals("search.wallpapers.example") && path.equals("/pics_all_pageA.php")) {
            String key = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<File> found = new ArrayList<File>();
            for (File f : all()) {
                if (relative(f).toLowerCase(Locale.ROOT).contains(key)) {
                    found.add(f);
                }
            }
            page(exchange, order(found, "LATEST"), Integer.parseInt(query.getOrDefault("page", "0")),
                    Integer.parseInt(query.getOrDefault("per", "4")));
        } else if (host.equals("pics.wallpaper-service.example") && path.equals("/tags")) {
            text(exchange, "application/json", tags());
        } else if (host.equals("pics.wallpaper-service.example") && path.equals("/uploadimg2.php")) {
            text(exchange, "text/plain", upload(exchange));
        } else if (host.equals("appconfig.example") && path.equals("/setting")) {
            send(exchange, 200, "application/json", Files.readAllBytes(new File(root, "setting.json").toPath()));
        } else if (host.equals("stats.example") && path.equals("/status.php")) {
            text(exchange, "text/plain", String.valueOf(++opens));
        } else if (host.equals("stats.example") && path.equals("/operation.php")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                try (OutputStream out = new FileOutputStream(new File(root, "operation.log"), true)) {
                    out.write(body);
                }
            }
            text(exchange, "text/plain", body.length > 0 ? "1" : "0");
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<File> sorted(File dir, boolean directories) {
        File[] files = dir.listFiles(f -> f.isDirectory() == directories && !f.getName().startsWith("."));
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private List<File> all() {
        List<File> pictures = new ArrayList<File>();
        for (File section : sorted(root, true)) {
            for (File category : sorted(section, true)) {
                pictures.addAll(sorted(category, false));
            }
        }
        return pictures;
    }

    private List<File> folder(String list) {
        File dir = new File(root, list);
        return dir.isDirectory() && dir.getParentFile().getParentFile().equals(root) ? sorted(dir, false)
                : new ArrayList<File>();
    }

    private String relative(File picture) {
        File category = picture.getParentFile();
        return category.getParentFile().getName() + "/" + category.getName() + "/" + picture.getName();
    }

    private String url(File picture) {
        File category = picture.getParentFile();
        return IMAGE_HOST + encode(category.getParentFile().getName()) + "/" + encode(category.getName()) + "/s0/"
                + encode(picture.getName());
    }

    /** A name as one URL path segment, a space as %20. */
    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private List<File> order(List<File> pictures, String order) {
        List<File> list = new ArrayList<File>(pictures);
        Comparator<File> latest = Comparator.comparingLong(File::lastModified).reversed();
        if (order.equals("LATEST")) {
            list.sort(latest);
        } else if (order.equals("POPULAR")) {
            list.sort(Comparator.comparingInt((File f) -> -fetches.getOrDefault(relative(f), 0)).thenComparing(latest));
        } else {
            Collections.shuffle(list, new Random(shuffleSeed));
        }
        return list;
    }

    private void page(HttpExchange exchange, List<File> pictures, int page, int per) throws IOException {
        if (page == 0) {
            text(exchange, "text/plain", String.valueOf((pictures.size() + per - 1) / per));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pictures>\n");
        for (int i = (page - 1) * per; i >= 0 && i < Math.min(page * per, pictures.size()); i++) {
            String url = url(pictures.get(i));
            xml.append("<picture><thumbnail>").append(url).append("</thumbnail><fullpic>").append(url)
                    .append("</fullpic></picture>\n");
        }
        text(exchange, "text/xml", xml.append("</pictures>\n").toString());
    }

    private void picture(HttpExchange exchange, String section, String category, int size, boolean crop, String name)
            throws IOException {
        File file = new File(new File(new File(root, section), category), name);
        if (!file.isFile() || !file.getParentFile().getParentFile().getParentFile().equals(root)) {
            send(exchange, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (size == 0 || size > 240) {
            fetches.merge(relative(file), 1, Integer::sum);
        }
        if (size == 0) {
            send(exchange, 200, "image/" + (name.endsWith(".png") ? "png" : "jpeg"), Files.readAllBytes(file.toPath()));
            return;
        }
        BufferedImage source = ImageIO.read(file);
        int w = source.getWidth(), h = source.getHeight();
        double scale = crop ? (double) size / Math.min(w, h) : (double) size / Math.max(w, h);
        int sw = Math.max(1, (int) Math.round(w * scale)), sh = Math.max(1, (int) Math.round(h * scale));
        int tw = crop ? size : sw, th = crop ? size : sh;
        BufferedImage target = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (tw - sw) / 2, (th - sh) / 2, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private String categories() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<picturesources>\n");
        for (File section : sorted(root, true)) {
            for (File category : sorted(section, true)) {
                List<File> pictures = sorted(category, false);
                xml.append("<picturesource section=\"").append(section.getName()).append("\">")
                        .append("<title>").append(category.getName()).append("</title>")
                        .append("<description>").append(section.getName()).append(" / ").append(category.getName())
                        .append("</description>")
                        .append("<cover>").append(pictures.isEmpty() ? "" : url(pictures.get(0))).append("</cover>")
                        .append("<sourceurl>").append(LIST_HOST).append(encode(section.getName())).append("/")
                        .append(encode(category.getName())).append("</sourceurl></picturesource>\n");
            }
        }
        return xml.append("</picturesources>\n").toString();
    }

    private String tags() {
        StringBuilder json = new StringBuilder("[");
        for (File section : sorted(root, true)) {
            for (File category : sorted(section, true)) {
                List<File> pictures = sorted(category, false);
                json.append(json.length() > 1 ? "," : "").append("{\"tag\":\"").append(category.getName())
                        .append("\",\"value\":\"").append(section.getName()).append("/").append(category.getName())
                        .append("\",\"cover\":\"").append(pictures.isEmpty() ? "" : url(pictures.get(0))).append("\"}");
            }
        }
        return json.append("]").toString();
    }

    /** Stores the posted picture in each category its tags name; answers where it went or what is missing. */
    private String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> form = type != null && type.contains("boundary=")
                ? multipart(exchange.getRequestBody(), type.substring(type.indexOf("boundary=") + 9))
                : new HashMap<String, byte[]>();
        List<String> missing = new ArrayList<String>();
        String email = form.containsKey("email") ? new String(form.get("email"), StandardCharsets.UTF_8).trim() : "";
        String tags = form.containsKey("tags") ? new String(form.get("tags"), StandardCharsets.UTF_8).trim() : "";
        if (email.isEmpty()) {
            missing.add("e-mail");
        }
        if (!form.containsKey("image") || form.get("image").length == 0) {
            missing.add("image");
        }
        List<File> folders = new ArrayList<File>();
        for (String tag : tags.split(";")) {
            File dir = new File(root, tag.trim());
            if (!tag.trim().isEmpty() && dir.isDirectory() && dir.getParentFile().getParentFile().equals(root)) {
                folders.add(dir);
            }
        }
        if (folders.isEmpty()) {
            missing.add("tags");
        }
        if (!missing.isEmpty()) {
            return "Upload refused, missing: " + String.join(", ", missing) + ".";
        }
        String name = "upload_" + System.currentTimeMillis() + ".jpg";
        List<String> names = new ArrayList<String>();
        for (File dir : folders) {
            File file = new File(dir, name);
            Files.write(file.toPath(), form.get("image"));
            names.add(dir.getName());
        }
        return "Thank you, " + email + ": your picture was added to " + String.join(", ", names) + ".";
    }

    private static Map<String, byte[]> multipart(InputStream in, String boundary) throws IOException {
        byte[] body = in.readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void text(HttpExchange exchange, String type, String text) throws IOException {
        send(exchange, 200, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
