/*
 * Reads the whole body into a JsonObject, checks code, and maps only the data member to the
 * requested type.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.exception.ParseException;

/**
 * 广告与积分接口的转换器: {"code":200,"msg":"","data":...} 取出 data，code 不是 200 时抛 ParseException
 */
public class ADResponseConverter implements IConverter {
    private final Gson gson = new Gson();

    @Override
    public <T> T convert(ResponseBody body, Type type, boolean needDecodeResult) throws IOException {
        JsonObject obj = gson.fromJson(body.string(), JsonObject.class);
        // getAsString makes a numeric 200 and the string "200" compare the same.
        String code = obj.get("code").getAsString();
        if (!code.equals("200")) {
            // For example, code 409 throws a ParseException carrying "409" and the msg text, which
            // JPRewardAd then toasts.
            throw new ParseException(code, obj.get("msg").getAsString());
        }
        // type may be a list type built by ADResponseParser.list.
        return gson.fromJson(obj.get("data"), type);
    }
}
