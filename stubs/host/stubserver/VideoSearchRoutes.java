/*
 * Stand-in: the video search service that the older version's video search (BlinkxActivity) asks, on
 * videos.search.example (stubs/hosts). Its catalogue is ReplacementServer.table("videosearch.videos"): by id, a
 * video's "name", its "video" bytes (MP4) and its "thumbnail" bytes (an image); empty until a test or run
 * stores videos. GET /search?q=<words> answers a JSON array of the videos whose names hold every word (all
 * of them without words), each {"name", "url", "thumbnail"}; /videos/<id>.mp4 and /thumbnails/<id> serve
 * them, 404 for an unknown id.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VideoSearchRoutes implements ReplacementServer.RouteSet {

    static final String HOST = "videos.search.example";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The catalogue: by id, the video's name, video and thumbnail. */
    public static Map<String, Map<String, Object>> videos() {
        return ReplacementServer.table("videosearch.videos", ConcurrentHashMap::new);
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, byte[] body) throws IOException {
        if (!HOST.equals(host)) {
            return false;
        }
        if ("/search".equals(path)) {
            String words = new ContentRoutes.Call(exchange, body).get("q");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> video : videos().entrySet()) {
                if (matches((String) video.getValue().get("name"), words)) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("name", video.getValue().get("name"));
                    result.put("url", "https://" + HOST + "/videos/" + video.getKey() + ".mp4");
                    result.put("thumbnail", "https://" + HOST + "/thumbnails/" + video.getKey());
                    found.add(result);
                }
            }
            ReplacementServer.send(exchange, 200, "application/json", JSON.writeValueAsBytes(found));
            return true;
        }
        boolean isVideo = path.startsWith("/videos/") && path.endsWith(".mp4");
        String id = isVideo ? path.substring(8, path.length() - 4) : path.substring(path.lastIndexOf('/') + 1);
        Map<String, Object> video = videos().get(id);
        if (video == null || !isVideo && !path.startsWith("/thumbnails/")) {
            ReplacementServer.send(exchange, 404, "text/plain", "no video " + path);
        } else {
            ReplacementServer.send(exchange, 200, isVideo ? "video/mp4" : "image/png", (byte[]) video.get(isVideo ? "video" : "thumbnail"));
        }
        return true;
    }

    /** Whether the name holds every word, in any case. */
    private static boolean matches(String name, String words) {
        if (words != null) {
            for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(word)) {
                    return false;
                }
            }
        }
        return true;
    }
}
