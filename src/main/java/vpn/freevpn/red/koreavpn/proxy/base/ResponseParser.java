/*
 * Parser for main-API replies whose fields sit beside code and msg rather than under data. The
 * whole object is mapped to T, so RXLogin reads user_info from the top level.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Response;
import rxhttp.wrapper.exception.ParseException;
import rxhttp.wrapper.parse.SimpleParser;

/**
 * 主接口 (asResponse): {"code":200,"msg":"ok", ...T 的字段}，code 不是 200 时抛 ParseException
 */
public class ResponseParser<T> extends SimpleParser<T> {

    public ResponseParser(Class<T> type) {
        super(type);
    }

    @Override
    public T onParse(Response response) throws IOException {
        JsonObject obj = convert(response, JsonObject.class);
        // getAsString makes a numeric 200 and the string "200" compare the same.
        String code = obj.get("code").getAsString();
        if (!code.equals("200")) {
            throw new ParseException(code, obj.get("msg").getAsString());
        }
        // Gson ignores code and msg when T has no fields with those names.
        return new Gson().fromJson(obj, mType);
    }
}
