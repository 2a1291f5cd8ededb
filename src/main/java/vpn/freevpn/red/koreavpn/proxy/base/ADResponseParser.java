/*
 * SimpleParser that only supplies the target type; the converter set on the request does the
 * actual parsing.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import rxhttp.wrapper.parse.SimpleParser;

/**
 * 广告与积分接口 (asADResponse / asADResponseList): 用请求设置的转换器 (ADResponseConverter) 转成 T 或 List<T>
 */
public class ADResponseParser<T> extends SimpleParser<T> {

    public ADResponseParser(Type type) {
        super(type);
    }

    public static <E> ADResponseParser<List<E>> list(Class<E> type) {
        // Builds the parameterized type at runtime, so list(RXAdList.Item.class) parses data as
        // List<RXAdList.Item>.
        return new ADResponseParser<>(TypeToken.getParameterized(List.class, type).getType());
    }
}
