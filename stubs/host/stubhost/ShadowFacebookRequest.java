/*
 * Stand-in for Android's HttpURLConnection under the Facebook SDK's requests. The SDK puts every connection in
 * chunked streaming mode, GETs too; Android's HttpURLConnection (OkHttp's) sends a GET so, while the JDK's,
 * which Robolectric hands out, refuses to read a GET in streaming mode. This opens the SDK's connections on
 * OkHttp's URLConnection, as Android does; the SDK's own createConnection does the rest.
 */
package stubhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {

    /** Connections are not kept for reuse: the replacement server may close them between requests. */
    private static final OkUrlFactory ANDROID_CONNECTIONS =
            new OkUrlFactory(new OkHttpClient().setConnectionPool(new ConnectionPool(0, 1)));

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        URL onAndroid = new URL(null, url.toString(), ANDROID_CONNECTIONS.createURLStreamHandler(url.getProtocol()));
        return reflector(RequestDirect.class).createConnection(onAndroid);
    }

    /** The SDK's createConnection, past the shadow. */
    @ForType(className = "com.facebook.Request")
    interface RequestDirect {
        @Static
        @Direct
        HttpURLConnection createConnection(URL url);
    }
}
