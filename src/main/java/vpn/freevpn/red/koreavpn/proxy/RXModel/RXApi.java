/*
 * Gson model of the endpoint addresses; AppLoader.api keeps its Data part.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// api_url_.php: 各接口地址
public class RXApi {
    public Data data;

    public static class Data {
        public Api update_app;
        public Api lang_package;
        public Api free_login;
        public Api line;
    }

    public static class Api {
        public String url;
    }
}
