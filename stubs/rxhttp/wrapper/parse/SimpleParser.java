// Stand-in for RxHttp's rxhttp.wrapper.parse.SimpleParser (JitPack only): converts the body to the type with
// the converter the request carries as its IConverter tag (RxHttp.setConverter, GsonConverter by default).
package rxhttp.wrapper.parse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;
import rxhttp.wrapper.callback.IConverter;

public class SimpleParser<T> implements Parser<T> {
    protected final Type mType;

    public SimpleParser(Type type) {
        mType = type;
    }

    @Override
    public T onParse(Response response) throws IOException {
        return convert(response, mType);
    }

    protected <R> R convert(Response response, Type type) throws IOException {
        return response.request().tag(IConverter.class).convert(response.body(), type, true);
    }
}
