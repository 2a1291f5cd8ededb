/*
 * Builds a V2Ray JSON configuration string from a template read from the app's assets. The
 * constructor parses the template once. create mutates that parsed object in place: it appends a
 * VMess outbound and a freedom outbound to its "outbounds" array and replaces the routing rules
 * according to mode. The three builders each return a fresh JSON value and swallow JSON errors, so
 * they give partial results instead of throwing.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;

public class V2rayConfig {
    /**
     * Parsed template shared by every create call; it stays null when the asset text is not valid
     * JSON.
     */
    private JSONObject rootJson;

    public V2rayConfig() {
        try {
            String jsonStr = Tools.readTextFromAssets("v2ray_config.json");
            rootJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outbound order sets the default route, since V2Ray sends traffic that matches no rule to the
     * first outbound. Mode 1 defaults to direct and proxies only the cn IP list; modes 2 and 3
     * default to the proxy and send the chosen country's IPs, or private IPs, direct. Any other
     * mode leaves outbounds and routing as in the template, and a JSON error yields an empty
     * string.
     */
    public String create(String addr, int port, String uuid, int alterId, int mode) {
        try {
            JSONArray outbounds = rootJson.getJSONArray("outbounds");
            JSONObject v = buildVmess(addr, port, uuid, alterId);
            JSONObject f = buildFreedom();
            // Putting "rules" replaces whatever rule list the template's routing object already
            // had.
            JSONObject ret = rootJson.getJSONObject("routing");
            if (mode == 1) {
                outbounds.put(f);
                outbounds.put(v);
                JSONArray rules = buildRules(new String[]{}, new String[]{"ext:../../data/data/vpn.freevpn.red.koreavpn.proxy/files/geoip.dat:cn"}, "redirect");
                ret.put("rules", rules);
            }else if(mode == 2){
                outbounds.put(v);
                outbounds.put(f);
                // The stored country code is lowercased to name a list inside the geoip file, e.g.
                // "KR" becomes "kr", with "cn" as the default.
                String country = SPUtil.getString("key.country", "cn").toLowerCase();
                JSONArray rules = buildRules(new String[]{}, new String[]{"ext:../../data/data/vpn.freevpn.red.koreavpn.proxy/files/geoip.dat:" + country}, "direct");
                ret.put("rules", rules);
            }else if(mode == 3){
                outbounds.put(v);
                outbounds.put(f);
                JSONArray rules = buildRules(new String[]{}, new String[]{"ext:../../data/data/vpn.freevpn.red.koreavpn.proxy/files/geoip.dat:private"}, "direct");
                ret.put("rules", rules);
            }
            return rootJson.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * One VMess outbound with a single server and a single user, tagged "redirect" so the rules
     * from create can target it; multiplexing is off. An error midway returns whatever fields were
     * set before it.
     */
    public JSONObject buildVmess(String addr, int port, String uuid, int alterId) {
        JSONObject out = new JSONObject();
        try {
            out.put("protocol", "vmess");
            out.put("tag", "redirect");
            JSONObject s = new JSONObject();
            JSONArray vnext = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("address", addr);
            item.put("port", port);
            JSONArray users = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("id", uuid);
            user.put("alterId", alterId);
            user.put("security", "auto");
            users.put(user);
            item.put("users", users);
            vnext.put(item);
            s.put("vnext", vnext);
            out.put("settings", s);
            JSONObject ms = new JSONObject();
            ms.put("enabled", false);
            out.put("mux", ms);
        } catch (Exception e) {
        }
        return out;
    }

    public JSONObject buildFreedom() {
        JSONObject out = new JSONObject();
        try {
            out.put("protocol", "freedom");
            JSONObject s = new JSONObject();
            out.put("settings", s);
            out.put("tag", "direct");
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Returns a one-element array holding one field rule, and an empty domain or ip array leaves
     * that key out; e.g. ({}, {"a"}, "direct") gives a rule with only type, outboundTag and ip.
     */
    public JSONArray buildRules(String[] domainStr, String[] ipStr, String outTag) {
        JSONArray rules = new JSONArray();
        try {
            JSONObject rule = new JSONObject();
            rule.put("type", "field");
            rule.put("outboundTag", outTag);
            if (domainStr.length > 0) {
                JSONArray domains = new JSONArray();
                for (String s : domainStr) {
                    domains.put(s);
                }
                rule.put("domain", domains);
            }
            if (ipStr.length > 0) {
                JSONArray ips = new JSONArray();
                for (String s : ipStr) {
                    ips.put(s);
                }
                rule.put("ip", ips);
            }
            rules.put(rule);
        } catch (JSONException e) {
        }

        return rules;
    }
}
