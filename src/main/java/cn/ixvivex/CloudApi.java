/*
 * Builds, signs and sends HTTP requests to the game service's REST API, and turns each response
 * into a CloudEvent that is handed to CloudEventDispatcher. Helpers such as getGameInfo call
 * asyncOp, which starts a low-priority thread that runs one of the syncOp overloads. syncOp checks
 * ApiCache for GETs, builds the request through getAPIUrl and getAPIRequest (or builds a multipart
 * body), runs it on a fresh client from createHttpClient and shuts that client down afterwards.
 * Every request carries an MD5 "sig" computed over the method, the path and the sorted parameters.
 * Failed calls are kept in the static sFailedOps map, keyed by event id, so that redo,
 * redoUnauthorizedOps and deliverUnauthorizedOps can later resend or re-deliver them; sRedoOps
 * holds the ones already handed back.
 */
package cn.ixvivex;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.commons.codec.digest.DigestUtils;
import cn.ixvivex.event.CloudEvent;
import cn.ixvivex.event.CloudEventDispatcher;
import cn.ixvivex.event.EventResultParser;
import org.apache.http.client.entity.GzipDecompressingEntity;
import cn.ixvivex.multipart.ByteArrayPartSource;
import cn.ixvivex.multipart.FilePart;
import cn.ixvivex.multipart.MultipartEntity;
import cn.ixvivex.multipart.Part;
import cn.ixvivex.multipart.StringPart;
import cn.ixvivex.util.ApiCache;
import cn.ixvivex.util.NetworkWatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * WEB API
 * 
 */
public class CloudApi {

    /**
     * DOMAIN and DOMAIN_USED hold the same string, so every DOMAIN.equals(DOMAIN_USED) test below
     * takes its first branch: HTTPS port "443", API path "/api" and web path "/m/".
     */
    public static final String DOMAIN = "gamehub.example";
    public static final String DOMAIN_USED = "gamehub.example";
    static final String HTTP_GET = "GET";
    static final String HTTP_POST = "POST";
    static final String HTTP_DELETE = "DELETE";
    static final String HTTP_PUT = "PUT";

    /**
     * The "game7.api.port" system property can override the port; without it the plain endpoint
     * uses "80".
     */
    static String getHttpPort() {
        return System.getProperty("game7.api.port", "80");
    }

    static String getHttpsPort() {
        return DOMAIN.equals(DOMAIN_USED) ? "443" : "8000";
    }

    static String getApiPath() {
        return DOMAIN.equals(DOMAIN_USED) ? "/api" : "/api";
    }

    static String getWebPath() {
        return DOMAIN.equals(DOMAIN_USED) ? "/m/" : "/wigame/";
    }

    static String getWebFirstPath() {
        return "http://gamehub.example/home/app.html#main";
    }

    public static String getWWWHost() {
        return "gamehub.example";
    }

    /**
     * The host follows the same pattern as the port: a system property override with a fixed
     * default.
     */
    static String getApiHost() {
        return System.getProperty("game7.api.host", "www.gamehub.example");
    }

    static String getHttpsEndpoint() {
        return DOMAIN.equals(DOMAIN_USED) ? "https://" + getApiHost() + ":" + getHttpsPort() + getApiPath()
                : getHttpEndpoint();
    }

    static String getHttpEndpoint() {
        return "http://" + getApiHost() + ":" + getHttpPort() + getApiPath();
    }

    // 设定请求超时（毫秒）
    private final static int TIMEOUT = 10000;

    // 创建 HTTP 客户端
    static DefaultHttpClient createHttpClient() {
        // Wi-Fi state is read once per client. It sets both timeouts (10000 ms on Wi-Fi, 30000 ms
        // otherwise) and decides whether the mobile proxy is applied. A new client is built for
        // each request, and callers must shut down its connection manager when done.
        boolean wifi_connected = NetworkWatcher.isWifiConnected();

        // 注册协议
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            // A failure to register the HTTPS scheme is swallowed, so the client is still returned
            // and plain http keeps working.
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        } catch (Exception ignored) {
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Expect: 100-continue is turned off, so POST bodies are sent at once instead of after an
        // interim server reply.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpConnectionParams
                .setConnectionTimeout(params, wifi_connected ? TIMEOUT : TIMEOUT * 3);
        HttpConnectionParams.setSoTimeout(params, wifi_connected ? TIMEOUT : TIMEOUT * 3);

        // 创建网络请求
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, params);

        // Installs the shared interceptor, which swaps gzip-encoded entities for a decompressing
        // wrapper before any body is read. This matches the Accept-Encoding header set in
        // addCommonHeader.
        client.addResponseInterceptor(sInterceptor);

        // The proxy is applied only off Wi-Fi, and only when NetworkWatcher reports one and
        // returns a non-null host. "http.route.default-proxy" is the HttpClient 4 parameter for
        // the default route proxy.
        if (!wifi_connected && NetworkWatcher.hasProxy()) {
            HttpHost proxy = NetworkWatcher.getProxy();

            if (proxy != null) {
                client.getParams().setParameter("http.route.default-proxy", proxy);
            }
        }

        return client;
    }

    /**
     * Obtains the text of the body content.
     *
     * @return The text of the body content
     */
    private static String getBodyAsString(HttpEntity entity) {
        // Reads the whole entity into memory in 2048-byte chunks, then decodes it as UTF-8 through
        // Utilities. bodyText is assigned only after the loop ends, so any exception while reading
        // yields "" rather than partial text.
        String bodyText = "";

        try {
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            byte[] rawdata = new byte[2048];
            int len;
            InputStream instream = entity.getContent();

            while ((len = instream.read(rawdata)) != -1) {
                outputstream.write(rawdata, 0, len);
            }

            rawdata = outputstream.toByteArray();
            bodyText = Utilities.getUTF8String(rawdata);
        } catch (Exception e) {
        }

        return bodyText;
    }

    /**
     * Appends '?' before the pair whenever the builder is non-empty. getAPIUrl calls it with the
     * base URL already present, so the first pair is joined as "...?key=value". A null or empty
     * value appends nothing. Values are URL-encoded as UTF-8, so "a b" becomes "a+b".
     */
    private static void appendFirstEncodedParams(StringBuilder param, String key, String val)
            throws UnsupportedEncodingException {
        if (val != null && val.length() > 0) {
            if (param.length() > 0) {
                param.append('?');
            }

            param.append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
        }
    }

    /**
     * Works like appendFirstEncodedParams but joins with '&'. A null or empty value is skipped
     * entirely, leaving no bare "key=" in the URL.
     */
    private static void appendEncodedParams(StringBuilder param, String key, String val)
            throws UnsupportedEncodingException {
        if (val != null && val.length() > 0) {
            if (param.length() > 0) {
                param.append('&');
            }

            param.append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
        }
    }

    /**
     * Signature for query-string requests. It concatenates the method, the path and every
     * key=value with no separators, with keys in String natural order (case-sensitive, so "Brand"
     * sorts before "app_key"). It hashes that with MD5 and stores 32 lowercase hex digits under
     * "sig". If params held only {game_id=5}, GET on "/game" would hash "GET/gamegame_id=5". sig
     * is put in afterwards, so it never takes part in its own hash.
     */
    private static void signParams(Map<String, String> params, String method, String path) {
        StringBuilder buf = new StringBuilder();
        buf.append(method).append(path);
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);

        for (String key : keys) {
            buf.append(key).append('=').append(params.get(key));
        }

        byte[] md5 = DigestUtils.md5(Utilities.getUTF8Bytes(buf.toString()));
        buf.setLength(0);

        // Masking with 0xff turns the signed byte into 0–255, so %02x always prints two digits: a
        // byte of -1 becomes 255 and prints "ff", and 10 prints "0a".
        for (int i = 0; i < md5.length; i++) {
            buf.append(String.format("%02x", md5[i] & 0xff));
        }

        params.put("sig", buf.toString());
    }

    /**
     * Multipart variant. Only StringPart entries are signed, so file parts never affect sig.
     * getRawValue supplies each value for the hash. The "sig" part is appended to the end of the
     * list, after every part used in the hash.
     */
    private static void signParts(List<Part> parts, String method, String path) {
        StringBuilder buf = new StringBuilder();
        buf.append(method).append(path);

        List<StringPart> tmp = new ArrayList<StringPart>();

        for (Part part : parts) {
            if (part instanceof StringPart) {
                tmp.add((StringPart) part);
            }
        }

        Collections.sort(tmp, new Comparator<StringPart>() {
            @Override
            public int compare(StringPart object1, StringPart object2) {
                // Names are compared ignoring case, unlike the map version, so "Name" and "name"
                // tie and keep their list order, because Collections.sort is stable.
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });

        for (StringPart part : tmp) {
            buf.append(part.getName()).append('=').append(part.getRawValue());
        }

        byte[] md5 = DigestUtils.md5(Utilities.getUTF8Bytes(buf.toString()));
        buf.setLength(0);

        for (int i = 0; i < md5.length; i++) {
            buf.append(String.format("%02x", md5[i] & 0xff));
        }

        parts.add(new StringPart("sig", buf.toString()));
    }

    /**
     * Form-body variant used for POST and PUT. It sorts the caller's list in place by
     * case-insensitive name, so the body is also sent in that order, and it appends the "sig" pair
     * last. Values are hashed as given, before UrlEncodedFormEntity encodes them.
     */
    private static void signParams(List<NameValuePair> params, String method, String path) {
        StringBuilder buf = new StringBuilder();
        buf.append(method).append(path);

        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });

        for (NameValuePair pair : params) {
            buf.append(pair.getName()).append('=').append(pair.getValue());
        }

        byte[] md5 = DigestUtils.md5(Utilities.getUTF8Bytes(buf.toString()));
        buf.setLength(0);

        for (int i = 0; i < md5.length; i++) {
            buf.append(String.format("%02x", md5[i] & 0xff));
        }

        params.add(new BasicNameValuePair("sig", buf.toString()));
    }

    /**
     * Everything needed to resend a failed call. redo replays through the plain syncOp with
     * httpMethod when partNames is null, and otherwise through the multipart overload with
     * partNames and partDatas. event is the CloudEvent delivered for the failure; it supplies the
     * id and key values for the retry.
     */
    static final class FailedOp {
        /**
         * Status copied from the failed event. A value of 401 marks the ops that
         * redoUnauthorizedOps and deliverUnauthorizedOps pick up.
         */
        int statusCode;

        boolean monitorProgress;

        String path;

        String httpMethod;

        String[] partNames;

        byte[][] partDatas;

        CloudEvent event;
    }

    /**
     * Failed calls keyed by event id; a later failure with the same id replaces the earlier entry.
     * Every access synchronizes on this map.
     */
    private static Map<Integer, FailedOp> sFailedOps = new HashMap<Integer, FailedOp>();

    /**
     * Snapshot filled while holding the sFailedOps lock, so the unauthorized-op loops can iterate
     * while redo and removal change sFailedOps itself.
     */
    private static Map<Integer, FailedOp> sFailedOpCopy = new HashMap<Integer, FailedOp>();

    /**
     * Ops that have been resent or re-delivered and not yet removed, keyed by event id; isRedoing
     * reports whether an id is present.
     */
    private static Map<Integer, FailedOp> sRedoOps = new HashMap<Integer, FailedOp>();

    static void removeFailedOp(int id) {
        synchronized (sFailedOps) {
            sFailedOps.remove(id);
        }
    }

    static void clearFailedOps() {
        synchronized (sFailedOps) {
            sFailedOps.clear();
        }
    }

    static boolean isRedoing(int id) {
        synchronized (sRedoOps) {
            return sRedoOps.containsKey(id);
        }
    }

    static void removeRedoOp(int id) {
        synchronized (sRedoOps) {
            sRedoOps.remove(id);
        }
    }

    static void clearRedoOps() {
        synchronized (sRedoOps) {
            sRedoOps.clear();
        }
    }

    /**
     * Resends every recorded op whose status was 401. Each redo call removes its own entry from
     * sFailedOps and starts a thread, so this method returns without waiting for any response.
     */
    static void redoUnauthorizedOps() {
        synchronized (sFailedOps) {
            sFailedOpCopy.clear();
            sFailedOpCopy.putAll(sFailedOps);
        }

        for (Map.Entry<Integer, FailedOp> entry : sFailedOpCopy.entrySet()) {
            FailedOp op = entry.getValue();

            if (op.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                redo(op.event.id);
            }
        }
    }

    /**
     * Instead of resending, moves each 401 op from sFailedOps into sRedoOps, sets doit on its
     * event and dispatches that same event again. The removal happens before delivery, so a
     * listener that then calls redo for the id finds nothing in sFailedOps and nothing is resent.
     */
    static void deliverUnauthorizedOps() {
        synchronized (sFailedOps) {
            sFailedOpCopy.clear();
            sFailedOpCopy.putAll(sFailedOps);
        }

        for (Map.Entry<Integer, FailedOp> entry : sFailedOpCopy.entrySet()) {
            FailedOp op = entry.getValue();

            if (op.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                synchronized (sFailedOps) {
                    sFailedOps.remove(entry.getKey());
                }
                op.event.doit = true;

                synchronized (sRedoOps) {
                    sRedoOps.put(op.event.id, op);
                }

                CloudEventDispatcher.getInstance().deliver(op.event);
            }
        }
    }

    /**
     * Removes the op while holding the sFailedOps lock, so concurrent redo calls for one id start
     * at most one retry; an unknown id does nothing. Locks are taken in the order sFailedOps then
     * sRedoOps. The retry runs on a new thread with the original path, method and key values; if
     * it fails again, syncOp records a fresh FailedOp under the same id.
     */
    static void redo(final int id) {
        synchronized (sFailedOps) {
            final FailedOp op = sFailedOps.remove(id);

            if (op != null) {
                synchronized (sRedoOps) {
                    sRedoOps.put(op.event.id, op);
                }

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        if (op.partNames == null) {
                            syncOp(op.path, op.httpMethod, op.event.id, op.event.keyValues);
                        } else {
                            syncOp(op.monitorProgress, op.path, op.event.id, op.partNames,
                                    op.partDatas, op.event.keyValues);
                        }
                    }
                };

                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("WiGame HTTP thread");
                t.start();
            }
        }
    }

    /**
     * Runs on every response before the body is read. If any element of Content-Encoding is gzip,
     * in any case, the entity is replaced with a GzipDecompressingEntity, so getBodyAsString
     * receives decompressed text. Other encodings leave the entity untouched.
     */
    private static HttpResponseInterceptor sInterceptor = new HttpResponseInterceptor() {
        @Override
        public void process(final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            Header ceheader = entity.getContentEncoding();

            if (ceheader != null) {
                HeaderElement[] codecs = ceheader.getElements();

                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));

                        return;
                    }
                }
            }
        }
    };

    /**
     * Sends the default locale's language code, such as "zh", only when one is set, and always
     * advertises gzip and deflate.
     */
    static void addCommonHeader(HttpUriRequest request) {
        final String lan = Locale.getDefault().getLanguage();

        if (!TextUtils.isEmpty(lan)) {
            request.setHeader("Accept-Language", lan);
        }
        request.setHeader("Accept-Encoding", "gzip,deflate");
    }

    /**
     * Only "/device/bind", "/register" and "/shop/buy" go to the HTTPS endpoint. The match ignores
     * case, so "/Register" also counts. Every other path uses plain http, and no query string is
     * added here.
     */
    private static String getAPIBaseUrl(String api) {
        boolean useSecure = false;

        if (api.equalsIgnoreCase("/device/bind")
                || api.equalsIgnoreCase("/register") //
                || api.equalsIgnoreCase("/shop/buy")) {
            useSecure = true;
        }

        StringBuilder buf = new StringBuilder(useSecure ? getHttpsEndpoint() : getHttpEndpoint());
        buf.append(api);

        return buf.toString();

    }

    /**
     * Produces the full URL. For GET and DELETE, non-empty caller pairs are merged with device and
     * app fields, signed, and appended as a query string; a fixed field such as "Model" overwrites
     * a caller key of the same name. For POST and PUT the base URL is returned unchanged, and the
     * parameters travel in the body.
     */
    static String getAPIUrl(String api, String http_method, String... keyvalue)
            throws UnsupportedEncodingException {
        StringBuilder buf = new StringBuilder(getAPIBaseUrl(api));

        final String cc = Locale.getDefault().getCountry();
        if (HTTP_GET.equalsIgnoreCase(http_method) || HTTP_DELETE.equalsIgnoreCase(http_method)) {
            Map<String, String> params = new HashMap<String, String>();
            int size = keyvalue.length;

            // An odd-length keyvalue throws ArrayIndexOutOfBoundsException at keyvalue[i + 1].
            // Pairs with a null or empty value are dropped before signing.
            for (int i = 0; i < size; i += 2) {
                if (!TextUtils.isEmpty(keyvalue[i + 1])) {
                    params.put(keyvalue[i], keyvalue[i + 1]);

                    if (keyvalue[i].compareTo("app_key") == 0) {

                    }
                }
            }

            params.put("Platform", "android");
            params.put("Brand", DeviceInfo.getBrand());
            params.put("Model", DeviceInfo.getModel());
            // Yields "2" when the screen density is at least DisplayMetrics.DENSITY_XHIGH (320
            // dpi) and "1" otherwise, so 480 gives "2" and 240 gives "1".
            params.put("HighDpi",
                    DeviceInfo.getScreenDpi() >= DisplayMetrics.DENSITY_XHIGH ? "2" : "1");
            params.put("Dpi", String.valueOf(DeviceInfo.getScreenDpi()));
            params.put("device_id", DeviceInfo.getDeviceId());
            params.put("Native", "1");
            params.put("UUID", DeviceInfo.getMacAddressMd5());
            params.put("Version", Global.VERSION);
            params.put("WiYun-Channel", Global.getChannel());
            params.put("IMSI", DeviceInfo.getIMSI());

            // country is the locale's country code, such as "CN", and is left out when the locale
            // has none.
            if (!TextUtils.isEmpty(cc)) {
                params.put("country", cc);
            }

            // Signing happens after every field is in the map, so sig covers them all. sig is then
            // written out with the rest in HashMap iteration order, which is not sorted.
            signParams(params, http_method, api);
            // first_one stays true until a non-empty value has actually been written, so an empty
            // first entry does not cost the query its leading '?'.
            boolean first_one = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first_one) {
                    appendFirstEncodedParams(buf, entry.getKey(), entry.getValue());

                    if (entry.getValue() != null && entry.getValue().length() > 0) {
                        first_one = false;
                    }
                } else {
                    appendEncodedParams(buf, entry.getKey(), entry.getValue());
                }
            }
        }

        return buf.toString();
    }

    /**
     * Builds the request to execute. GET and DELETE carry everything in the URL from getAPIUrl.
     * POST and PUT send a separately signed UTF-8 form body whose only added field is country.
     * Only the four method constants produce a request, and the common headers are set last.
     */
    private static HttpUriRequest getAPIRequest(int id, String api, String http_method,
            String... keyvalue) throws UnsupportedEncodingException {
        HttpUriRequest req = null;
        final String cc = Locale.getDefault().getCountry();
        String url = getAPIUrl(api, http_method, keyvalue);

        if (HTTP_GET.equalsIgnoreCase(http_method) || HTTP_DELETE.equalsIgnoreCase(http_method)) {
            if (HTTP_GET.equalsIgnoreCase(http_method)) {
                req = new HttpGet(url);
            } else if (HTTP_DELETE.equalsIgnoreCase(http_method)) {
                req = new HttpDelete(url);
            }
        } else {
            // No device fields are added on this path, so callers such as postFeedBack pass Model
            // and Version in keyvalue themselves.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            int size = keyvalue.length;

            for (int i = 0; i < size; i += 2) {
                if (!TextUtils.isEmpty(keyvalue[i + 1])) {
                    params.add(new BasicNameValuePair(keyvalue[i], keyvalue[i + 1]));

                    if (keyvalue[i].compareTo("app_key") == 0) {

                    }
                }
            }

            if (!TextUtils.isEmpty(cc)) {
                params.add(new BasicNameValuePair("country", cc));
            }

            // Signed with the same method and path as the URL. The list is sorted in place first,
            // which also fixes the order of the form fields.
            signParams(params, http_method, api);

            if (HTTP_POST.equalsIgnoreCase(http_method)) {
                HttpPost post = new HttpPost(url);

                post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

                req = post;
            } else if (HTTP_PUT.equalsIgnoreCase(http_method)) {

                HttpPut put = new HttpPut(url);

                put.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                req = put;
            }
        }

        addCommonHeader(req);

        return req;
    }

    /**
     * 同步方式获取 API 请求返回结果
     *
     * @param client
     * @param api
     * @param http_method
     * @param keyvalue
     * @return 成功时返回非 null, 失败时返回 null
     */
    static HttpResponse syncOp(DefaultHttpClient client, String api, String http_method,
            String... keyvalue) {
        // Uses the caller's client and never shuts it down, so the caller owns its connection
        // manager. Any failure, including a bad key/value list, returns null instead of throwing.
        // No cache, event or retry bookkeeping happens here.
        HttpResponse response = null;

        try {
            response = client.execute(getAPIRequest(-1, api, http_method, keyvalue));
        } catch (Exception ignored) {
        }

        return response;
    }

    /**
     * 同步方式获取 API 请求返回结果并且处理返回结果
     *
     * @param api
     * @param http_method
     * @param id
     * @param keyvalue
     */
    static void syncOp(String api, String http_method, int id, String... keyvalue) {
        // status_code starts at 500 and body at null. On a cache hit client stays null, which is
        // why the finally block checks it before shutdown.
        DefaultHttpClient client = null;
        HttpResponse response = null;
        int status_code = 500;
        String body = null;
        CloudEvent result = null;

        try {
            boolean hasCache = false;

            // A GET first tries ApiCache with the same path and key values. Any other method
            // clears the whole cache, so the next GET of any path goes to the network.
            if (HTTP_GET.equalsIgnoreCase(http_method)) {
                body = ApiCache.getCache(api, keyvalue);
                hasCache = !TextUtils.isEmpty(body);
            } else {
                ApiCache.clearCache();
            }

            if (!hasCache) {
                client = createHttpClient();
            }

            if (!hasCache) {
                // The request is built inside the try, so a malformed key/value list lands in the
                // generic catch with status 500.
                response = client.execute(getAPIRequest(id, api, http_method, keyvalue));
            }

            // A cache hit is reported as 200 with the cached text as body, so the delivered event
            // has the same shape as a fresh response.
            if (hasCache) {
                status_code = HttpStatus.SC_OK;
            } else {
                status_code = response.getStatusLine().getStatusCode();
            }

            if (!hasCache) {
                body = getBodyAsString(response.getEntity());
            }

            // Only successful network GETs (status below 300) are stored. A Cache-Control value is
            // compared whole and ignoring case, so only exactly "no-cache" prevents storing.
            // "max-age=60" is stored, and so is a response with no Cache-Control header.
            if (!hasCache && status_code < 300 && HTTP_GET.equalsIgnoreCase(http_method)) {
                final Header h = response.getFirstHeader("Cache-Control");

                if (h != null) {
                    if (!"no-cache".equalsIgnoreCase(h.getValue())) {
                        ApiCache.setCache(body, api, keyvalue);
                    }
                } else {
                    ApiCache.setCache(body, api, keyvalue);
                }
            }

            result = new CloudEvent();
            result.statusCode = status_code;
            result.id = id;
            result.keyValues = keyvalue;

            // For status 400 and above, data becomes the "msg" field of a JSON body, or "" when
            // that field is missing. If the body is not JSON, data keeps its default. Successful
            // responses keep the raw body text.
            if (status_code >= 400) {
                result.failed = true;

                try {
                    JSONObject json = new JSONObject(body);
                    result.data = json.optString("msg");
                } catch (Exception ignored) {
                }
            } else {
                result.data = body;
            }
        } catch (SocketException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 501;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (SocketTimeoutException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 501;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (UnknownHostException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 501;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (Exception ignored) {
            Log.w("game7", "failed opearation body: " + body);

            result = new CloudEvent();
            result.id = id;
            result.statusCode = 500;
            result.failed = true;
            result.keyValues = keyvalue;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // processBody runs for every outcome, including failures where body is null, and runs
        // before call_id is looked up. A call_id that is not a valid long leaves callId unchanged.
        EventResultParser.processBody(body, result);
        final String call_id_value = result.valueForKey("call_id");

        if (!TextUtils.isEmpty(call_id_value)) {
            try {
                result.callId = Long.parseLong(call_id_value);
            } catch (NumberFormatException ignored) {
            }
        }

        // 自动重发
        if (result.failed) {
            // Any failure, from the network or from an HTTP status, is recorded for redo under
            // this id and replaces an older entry with the same id. The record is stored before
            // delivery, so a listener that reacts to the event can already call redo.
            FailedOp op = new FailedOp();
            op.path = api;
            op.httpMethod = http_method;
            op.statusCode = result.statusCode;
            op.event = result;

            synchronized (sFailedOps) {
                sFailedOps.put(id, op);
            }
        }

        CloudEventDispatcher.getInstance().deliver(result);
    }

    static void syncOp(boolean monitorProgress, String api, int id, String[] names,
            byte[][] datas, String... keyvalue) {
        // Multipart upload, always sent as POST and never served from cache; it clears ApiCache
        // first. The client is created outside the try, so the finally block shuts it down without
        // a null check.
        DefaultHttpClient client = createHttpClient();
        String body = null;
        CloudEvent result = null;

        try {
            ApiCache.clearCache();

            final String cc = Locale.getDefault().getCountry();

            List<Part> parts = new ArrayList<Part>();
            int size = keyvalue.length;

            // File parts come first: one for each non-empty name with non-null data, each wrapped
            // as a "blob" byte source. names and datas are paired by index, so datas must be at
            // least as long as names.
            if (datas != null && names != null) {
                size = names.length;

                for (int i = 0; i < size; ++i) {
                    if (!TextUtils.isEmpty(names[i]) && datas[i] != null) {
                        parts.add(new FilePart(names[i], new ByteArrayPartSource("blob", datas[i])));
                    }
                }
            }

            size = keyvalue.length;

            // Key/value pairs become StringParts after the file parts, with the same even-length
            // rule and empty-value filtering as the other paths. The country part is added before
            // signing, so sig covers it.
            for (int i = 0; i < size; i += 2) {
                if (!TextUtils.isEmpty(keyvalue[i + 1])) {
                    parts.add(new StringPart(keyvalue[i], keyvalue[i + 1]));

                    if (keyvalue[i].compareTo("app_key") == 0) {

                    }
                }
            }

            if (!TextUtils.isEmpty(cc)) {
                parts.add(new StringPart("country", cc));
            }

            signParts(parts, HTTP_POST, api);
            int total = 0;
            // name comes from the caller's key values and is null when absent. With progress
            // monitoring on, it is set as the owner name of every part.
            final String name = valueForKey(keyvalue, "name");

            if (monitorProgress) {
                for (Part part : parts) {
                    part.setMonitorProgress(true);
                    part.setPartOwnerName(name);
                    total += part.lengthOfData();
                }
            }

            // getAPIBaseUrl adds no query string, so every parameter, including sig, travels in
            // the multipart body.
            HttpPost request = new HttpPost(getAPIBaseUrl(api));

            request.setEntity(new MultipartEntity(parts.toArray(new Part[parts.size()])));
            addCommonHeader(request);

            HttpResponse response = client.execute(request);
            final int status_code = response.getStatusLine().getStatusCode();
            body = getBodyAsString(response.getEntity());

            result = new CloudEvent();

            result.statusCode = status_code;
            result.id = id;
            result.keyValues = keyvalue;

            if (status_code >= 400) {
                result.failed = true;

                try {
                    JSONObject json = new JSONObject(body);
                    result.data = json.optString("msg");
                } catch (Exception ignored) {
                }
            } else {
                result.data = body;
            }
        } catch (SocketException e) {
            result = new CloudEvent();
            result.id = id;
            // Network failures on uploads report 600, not the 501 used by the plain overload.
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (SocketTimeoutException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (UnknownHostException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
        } catch (Exception ignored) {
            Log.w("game7", "failed opearation body: " + body);

            result = new CloudEvent();
            result.id = id;
            result.statusCode = 500;
            result.failed = true;
            result.keyValues = keyvalue;
        } finally {
            client.getConnectionManager().shutdown();
        }

        EventResultParser.processBody(body, result);
        final String call_id_value = result.valueForKey("call_id");

        if (!TextUtils.isEmpty(call_id_value)) {
            try {
                result.callId = Long.parseLong(call_id_value);
            } catch (NumberFormatException ignored) {
            }
        }

        // 自动重发
        if (result.failed) {
            // The part arrays are kept as given, so redo can resend the same bytes through the
            // multipart overload when partNames is non-null.
            FailedOp op = new FailedOp();
            op.monitorProgress = monitorProgress;
            op.path = api;
            op.statusCode = result.statusCode;
            op.event = result;
            op.partNames = names;
            op.partDatas = datas;

            synchronized (sFailedOps) {
                sFailedOps.put(id, op);
            }
        }

        CloudEventDispatcher.getInstance().deliver(result);
    }

    /**
     * 同步方式获取 API 请求返回结果并且处理返回结果
     *
     * @param api       请求地址
     * @param http_method Http 请求方法
     * @param id        事件 ID
     * @param tag
     * @param keyvalue  键值对列表
     */
    static void syncOp(String api, String http_method, int id, String tag, String... keyvalue) {
        // Variant used by ajaxCall through the tagged asyncOp. It has the same cache and error
        // handling as the plain overload, but it also returns the tag in data2 on every outcome.
        // It also copies the first Set-Cookie header into the WebView cookie store.
        DefaultHttpClient client = null;
        HttpResponse response = null;
        int status_code = 500;
        String body = null;
        CloudEvent result = null;

        try {
            boolean hasCache = false;

            if (HTTP_GET.equalsIgnoreCase(http_method)) {
                body = ApiCache.getCache(api, keyvalue);
                hasCache = !TextUtils.isEmpty(body);
            } else {
                ApiCache.clearCache();
            }

            if (!hasCache) {
                client = createHttpClient();
            }

            if (!hasCache) {
                // The request is built with -1 rather than id; id still identifies the result
                // event and the FailedOp entry.
                response = client.execute(getAPIRequest(-1, api, http_method, keyvalue));
            }

            if (hasCache) {
                status_code = HttpStatus.SC_OK;
            } else {
                status_code = response.getStatusLine().getStatusCode();
            }

            if (!hasCache) {
                body = getBodyAsString(response.getEntity());
            }

            if (!hasCache && status_code < 300 && HTTP_GET.equalsIgnoreCase(http_method)) {
                final Header h = response.getFirstHeader("Cache-Control");

                if (h != null) {
                    if (!"no-cache".equalsIgnoreCase(h.getValue())) {
                        ApiCache.setCache(body, api, keyvalue);
                    }
                } else {
                    ApiCache.setCache(body, api, keyvalue);
                }
            }

            result = new CloudEvent();
            result.statusCode = status_code;
            result.id = id;

            if (status_code >= 400) {
                result.failed = true;

                try {
                    JSONObject json = new JSONObject(body);
                    result.data = json.optString("msg");
                } catch (Exception ignored) {
                }
            } else {
                result.data = body;
            }

            // data2 carries the caller's tag back unchanged, so receivers can match the response
            // to the request that passed the tag.
            result.data2 = tag;
            result.keyValues = keyvalue;

            if (response != null) {
                Header[] headers = response.getAllHeaders();

                if (headers != null) {
                    for (Header h1 : headers) {
                        if ("Set-Cookie".equalsIgnoreCase(h1.getName())) {
                            CookieManager cm = CookieManager.getInstance();

                            cm.setCookie("http://" + getWWWHost(),
                                    String.format("%s;domain=%s", h1.getValue(), getWWWHost()));
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            result = new CloudEvent();
            result.id = id;
            // Network failures here use 600, as in the multipart overload.
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
            result.data2 = tag;
        } catch (SocketTimeoutException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
            result.data2 = tag;
        } catch (UnknownHostException e) {
            result = new CloudEvent();
            result.id = id;
            result.statusCode = 600;
            result.failed = true;
            result.keyValues = keyvalue;
            result.data2 = tag;
        } catch (Exception ignored) {
            Log.w("game7", "failed opearation body: " + body);

            result = new CloudEvent();
            result.id = id;
            result.statusCode = 500;
            result.failed = true;
            result.keyValues = keyvalue;
            result.data2 = tag;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // Unlike the other two overloads, this one does not pass the body to
        // EventResultParser.processBody before call_id is looked up.
        final String call_id_value = result.valueForKey("call_id");

        if (!TextUtils.isEmpty(call_id_value)) {
            try {
                result.callId = Long.parseLong(call_id_value);
            } catch (NumberFormatException ignored) {
            }
        }

        // When called through the tagged asyncOp the id is always CloudEvent.EV_AJAX_EVENT, so
        // sFailedOps holds at most one failed ajax call, the newest. The tag is not stored, and
        // redo replays through the plain overload. A retried call therefore comes back without
        // data2 and does not copy cookies.
        if (result.failed) {
            FailedOp op = new FailedOp();

            op.path = api;
            op.httpMethod = http_method;
            op.statusCode = result.statusCode;
            op.event = result;

            synchronized (sFailedOps) {
                sFailedOps.put(id, op);
            }
        }

        CloudEventDispatcher.getInstance().deliver(result);
    }

    /**
     * 异步方式获取 API 请求返回结果并且处理返回结果
     *
     * @param api       请求地址
     * @param http_method Http 请求方法
     * @param tag
     * @param keyvalue  键值对列表
     */
    static void asyncOp(final String api, final String http_method, final String tag,
            final String... keyvalue) {
        // The thread is not kept, so callers learn the outcome only from the CloudEvent with id
        // EV_AJAX_EVENT delivered through CloudEventDispatcher.
        Thread t = new Thread() {
            @Override
            public void run() {
                syncOp(api, http_method, CloudEvent.EV_AJAX_EVENT, tag, keyvalue);
            }
        };

        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Runs the plain syncOp on a new low-priority thread, so the result arrives as a CloudEvent
     * carrying eventId; keyvalue must hold key/value pairs.
     */
    static void asyncOp(final int eventId, final int statusCode,
            final String testAsset, final String api, final String http_method,
            final String... keyvalue) {
        Thread t = new Thread() {
            @Override
            public void run() {
                syncOp(api, http_method, eventId, keyvalue);
            }
        };

        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * Wraps one file into one-element arrays and uploads it without progress monitoring. A null
     * partData or empty partName means no file part is sent, only the signed string parts.
     */
    static void asyncOp(final int eventId, final int statusCode,
            final String testAsset, final String api, final String partName, final byte[] partData,
            final String... keyvalue) {
        final String[] names = {
            partName
        };
        final byte[][] datas = {
            partData
        };

        asyncOp(false, eventId, statusCode, testAsset, api, names, datas, keyvalue);
    }

    /**
     * Starts the multipart upload on its own low-priority thread; the result arrives as a
     * CloudEvent carrying eventId.
     */
    static void asyncOp(final boolean monitorProgress, final int eventId,
            final int statusCode, final String testAsset, final String api,
            final String[] names, final byte[][] datas, final String... keyvalue) {
        Thread t = new Thread() {
            @Override
            public void run() {
                syncOp(monitorProgress, api, eventId, names, datas, keyvalue);
            }
        };

        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiGame HTTP thread");
        t.start();
    }

    /**
     * WEB JS CALL API
     *
     * @param api       请求地址
     * @param http_method 请求方法
     * @return 返回请求 ID
     */
    static long ajaxCall(String api, String http_method, String tag, String... keyvalue) {
        // The current time in milliseconds doubles as the call id, so two calls made in the same
        // millisecond get the same value.
        long call_id = System.currentTimeMillis();
        String[] newKV = null;
        int len = 0;

        // A null keyvalue is treated as empty and gives a two-entry array.
        if (keyvalue == null) {
            len = 2;
        } else {
            len = keyvalue.length + 2;
        }

        newKV = new String[len];

        int j = 0;

        if (keyvalue != null) {
            for (int i = 0; i < keyvalue.length; i++, j++) {
                newKV[j] = keyvalue[i];
            }
        }

        // call_id is appended as the last pair, so it is signed and sent like any other parameter
        // and ends up in the event's key values. For example, {"page","1"} becomes
        // {"page","1","call_id","12345"} when the clock reads 12345.
        newKV[j++] = "call_id";
        newKV[j++] = String.valueOf(call_id);
        asyncOp(api, http_method, tag, newKV);

        return call_id;
    }

    /**
     * 最新版本获取
     */
    static void getVerionInfo() {
        // GET with no parameters beyond the device fields that getAPIUrl adds.
        asyncOp(CloudEvent.EV_GET_VERSION, 200, "EV_GET_VERSION", "/game/version", HTTP_GET);
    }

    /**
     * 系统公告
     */
    static void getSysNotice() {
        // count is fixed at "1".
        asyncOp(CloudEvent.EV_GET_SYSNOTICE, 200, "EV_GET_SYSNOTICE", "/game/notices", HTTP_GET,
                "count", "1");
    }

    static void getSysPushAnnouncement() {
        asyncOp(CloudEvent.EV_GET_SYSPUSHANNO, 200, "EV_GET_SYSANNO", "/notice/push/msg", HTTP_GET);
    }

    static void getGameToday(final String showDate) {
        // A null or empty showDate is dropped before signing, and the request then goes out
        // without show_date.
        asyncOp(CloudEvent.EV_GET_GAMETODAY, 200, "EV_GET_GAMETODAY", "/games", HTTP_GET,
                "show_date", showDate);
    }

    static void getGameAd() {
        // getTopicAd uses the same path with home_page=1 added, so the two are looked up in
        // ApiCache under different key values.
        asyncOp(CloudEvent.EV_GET_AD, 200, "EV_GET_AD", "/game/home/adv", HTTP_GET);
    }

    static void getGameInfo(final String game_id) {
        // A null or empty game_id is dropped, and the request is sent without it.
        asyncOp(CloudEvent.EV_GET_GAMEINFO, 200, "EV_GET_GAMEINFO", "/game", HTTP_GET, "game_id",
                game_id);
    }

    static void getGameInfoHistoryList(final String start_int_date, final String end_int_date) {
        asyncOp(CloudEvent.EV_GET_GAMEHISTORY, 200, "EV_GET_GAMEHISTORY", "/game/history", HTTP_GET,
                "start_int_date", start_int_date, "end_int_date", end_int_date);
    }

    static void getGameCategory() {
        asyncOp(CloudEvent.EV_GET_GAMECATEGORY, 200, "EV_GET_GAMECATEGORY", "/game/category",
                HTTP_GET);
    }

    static void getGameCategoryItem(final int category_id, final int offset, final int size) {
        // The integers are sent as decimal strings, with offset as "start" and size as "count".
        asyncOp(CloudEvent.EV_GET_GAMECATEGORYITEM, 200, "EV_GET_GAMECATEGORYLIST",
                "/game/categorys", HTTP_GET, "category_id", Integer.toString(category_id), "start",
                Integer.toString(offset), "count", Integer.toString(size));
    }

    /**
     * Sent as GET to /record/game/event. A null or empty game_id or status is left out of the
     * query.
     */
    public static void putDownloadState(final String game_id, final String status) {
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT",
                "/record/game/event", HTTP_GET, "game_id", game_id, "status", status);
    }

    public static void recordTracing(final String from, final String to, final String game_id) {
        // Goes to /record/trac, unlike the other record methods, which share /record/game/event.
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT", "/record/trac",
                HTTP_GET, "from", from, "to", to, "game_id", game_id);
    }

    public static void recordPageView(final String page, final String time, final String start) {
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT",
                "/record/game/event", HTTP_GET, "page", page, "time", time, "start", start);
    }

    public static void recordCategorySelect(final String category_id) {
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT",
                "/record/game/event", HTTP_GET, "category_id", category_id);
    }

    public static void recordTopicSelect(final String topic_id) {
        // page is fixed to "topic"; topic_id is dropped when it is null or empty.
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT",
                "/record/game/event", HTTP_GET, "page", "topic", "topic_id", topic_id);
    }

    /**
     * page is fixed to "sharegame", with the game id alongside it.
     */
    public static void recordShareGame(final String game_id) {
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMERECORDEVENT",
                "/record/game/event", HTTP_GET, "page", "sharegame", "game_id", game_id);
    }

    /**
     * Same as the three-argument recordPageView plus game_id, under the same event id.
     */
    public static void recordPageView(final String page, final String time, final String start,
            final String game_id) {
        asyncOp(CloudEvent.EV_PUT_GAMERECORDEVENT, 200, "EV_PUT_GAMEDOWNLOADEVENT",
                "/record/game/event", HTTP_GET, "page", page, "time", time, "start", start,
                "game_id", game_id);
    }

    public static void postFeedBack(final String contact, final String feedback,
            final String model) {
        // POST, so the device fields that getAPIUrl adds for GET are absent; Model and Version are
        // sent explicitly in the form body. The call also clears ApiCache.
        asyncOp(CloudEvent.EV_POST_FEEDBACK, 200, "EV_POST_FEEDBACK", "/game/feedback", HTTP_POST,
                "contact", contact, "feedback", feedback, "Model", model, "Version",
                Global.VERSION);
    }

    public static void postGameError(final String contact, final String game_id,
            final String model, final String error_info) {
        // Same form-body pattern as postFeedBack, with Version taken from Global.VERSION and the
        // error text sent as error_info.
        asyncOp(CloudEvent.EV_POST_GAMEERROR, 200, "EV_POST_ERRORGAME", "/game/error", HTTP_POST,
                "contact", contact, "game_id", game_id, "Model", model, "error_info", error_info,
                "Version", Global.VERSION);
    }

    public static void getLoadingPicInfo() {
        asyncOp(CloudEvent.EV_GET_LOADINGPIC, 200, "EV_GET_LOADINGPIC", "/game/simage", HTTP_GET);
    }

    public static void getGameComments(final String game_id, final int offset, final int size) {
        // offset is sent as "start" and size as "count".
        asyncOp(CloudEvent.EV_GET_GAMECOMMENT, 200, "EV_GET_GAMECOMMENT", "/game/comments",
                HTTP_GET, "game_id", game_id, "start", Integer.toString(offset), "count",
                Integer.toString(size));
    }

    public static void postGameComments(final String game_id, final String nickname,
            final String device, final String comment) {
        // POST clears ApiCache, so a following getGameComments fetches fresh data from the
        // network.
        asyncOp(CloudEvent.EV_POST_GAMECOMMENT, 200, "EV_POST_GAMECOMMENT", "/game/comment",
                HTTP_POST, "game_id", game_id, "nickname", nickname, "device", device, "comment",
                comment);
    }

    static void getGameTopicList(final int offset, final int size) {
        asyncOp(CloudEvent.EV_GET_GAMETOPICLIST, 200, "EV_GET_GAMETOPICLIST", "/game/topics",
                HTTP_GET, "start", Integer.toString(offset), "count", Integer.toString(size));
    }

    static void getGameTopic(final int topic_id, final int offset, final int size) {
        asyncOp(CloudEvent.EV_GET_GAMETOPIC, 200, "EV_GET_GAMETOPIC", "/game/topicapps", HTTP_GET,
                "topic_id", Integer.toString(topic_id), "start", Integer.toString(offset), "count",
                Integer.toString(size));
    }

    static void getTopicAd() {
        asyncOp(CloudEvent.EV_GET_TOPIC_AD, 200, "EV_GET_TOPIC_AD", "/game/home/adv", HTTP_GET,
                "home_page", "1");
    }

    public static void postAppLists(final String apps, final String device) {
        // uuid carries DeviceInfo.getDeviceId(), the same value that getAPIUrl sends as device_id
        // on GET requests.
        asyncOp(CloudEvent.EV_POST_APPLIST, 200, "EV_POST_APPLISTS", "/game/sync", HTTP_POST,
                "apps", apps, "uuid", DeviceInfo.getDeviceId(), "device", device);
    }

    static void getGameTags() {
        // Always asks for the first 100 tags, starting at 0.
        asyncOp(CloudEvent.EV_GET_GAMETAGS, 200, "EV_GET_GAMETAGS", "/game/tags", HTTP_GET, "start",
                "0", "count", "100");
    }

    static void getTagGameList(final int tag_id, final int offset, final int size) {
        asyncOp(CloudEvent.EV_GET_TAGGAMELIST, 200, "EV_GET_TAGGAMELIST", "/game/tag", HTTP_GET,
                "tag_id", Integer.toString(tag_id), "start", Integer.toString(offset), "count",
                Integer.toString(size));
    }

    static void getSearchGameList(final String search_key, final boolean autocomplete,
            final int offset, final int size) {
        // autocomplete is sent as "true" or "false". The search text goes in as "name" and is
        // URL-encoded by getAPIUrl, so a space becomes "+".
        asyncOp(CloudEvent.EV_GET_GAMESEARCH, 200, "EV_GET_GAMESEARCH", "/game/search", HTTP_GET,
                "name", search_key, "autocomplete", autocomplete ? "true" : "false", "start",
                Integer.toString(offset), "count", Integer.toString(size));
    }

    static void getRecomendAppList(final int offset, final int size) {
        // offset is sent as "start" and size as "count".
        asyncOp(CloudEvent.EV_GET_RECOMMEND_APPS, 200, "EV_GET_RECOMMEND_APPS", "/game/recommend",
                HTTP_GET, "start", Integer.toString(offset), "count", Integer.toString(size));
    }

    /**
     * Compares only even indexes, so a value is never matched as a key, and the length - 1 bound
     * ignores a trailing key with no value. Returns the first match, or null when keyValues is
     * null or the key is absent. The comparison is case-sensitive.
     */
    private static String valueForKey(String[] keyValues, String key) {
        String value = null;

        if (keyValues != null) {
            for (int i = 0; i < keyValues.length - 1; i += 2) {
                if (keyValues[i].equals(key)) {
                    value = keyValues[i + 1];
                    break;
                }
            }
        }

        return value;
    }
}
