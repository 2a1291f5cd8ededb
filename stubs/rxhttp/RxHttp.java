// Stand-in for RxHttp (com.github.liujingxing.rxhttp, JitPack only): the members the app calls.
// Real HTTP through one shared OkHttpClient, results as RxJava 3 Observables run on Schedulers.io().
// With the system property koreavpn.backend set (e.g. http://127.0.0.1:PORT), https://HOST/PATH is sent to
// ${koreavpn.backend}/HOST/PATH, so the backend stand-in (stubs/server) can tell the hosts apart.
package rxhttp;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.converter.GsonConverter;
import rxhttp.wrapper.parse.Parser;
import rxhttp.wrapper.parse.SimpleParser;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseParser;
import vpn.freevpn.red.koreavpn.proxy.base.ResponseParser;

public class RxHttp {
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final boolean post;
    private RequestBody body;
    private IConverter converter = GsonConverter.create();

    private RxHttp(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static RxHttp postBody(String url) {
        return new RxHttp(url, true);
    }

    public static RxHttp get(String url) {
        return new RxHttp(url, false);
    }

    public RxHttp setBody(Object value, MediaType type) {
        body = RequestBody.create(value instanceof String ? (String) value : new Gson().toJson(value), type);
        return this;
    }

    public RxHttp setConverter(IConverter converter) {
        this.converter = converter;
        return this;
    }

    public Observable<String> asString() {
        return asParser(new SimpleParser<>(String.class));
    }

    // 下载到 path，发出 path
    public Observable<String> asDownload(String path) {
        return asParser(response -> {
            Files.copy(response.body().byteStream(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            return path;
        });
    }

    public <T> Observable<T> asResponse(Class<T> type) {
        return asParser(new ResponseParser<>(type));
    }

    public <T> Observable<T> asADResponse(Class<T> type) {
        return asParser(new ADResponseParser<>(type));
    }

    public <T> Observable<List<T>> asADResponseList(Class<T> type) {
        return asParser(ADResponseParser.list(type));
    }

    public <T> Observable<T> asParser(Parser<T> parser) {
        Request.Builder builder = new Request.Builder().url(backendUrl(url)).tag(IConverter.class, converter);
        if (post) {
            builder.post(body != null ? body : RequestBody.create(new byte[0], null));
        }
        Request request = builder.build();
        return Observable.fromCallable(() -> {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + request.url());
                }
                return parser.onParse(response);
            }
        }).subscribeOn(Schedulers.io());
    }

    private static String backendUrl(String url) {
        String backend = System.getProperty("koreavpn.backend");
        return backend == null ? url : backend + "/" + url.replaceFirst("^https?://", "");
    }
}
