/*
 * Parses a URL string into scheme, user info, host, port, path, query and fragment, stores each
 * part decoded, and rebuilds an encoded URL in toString. init takes the parts off in turn: the
 * fragment at "#", the query at "?", the scheme at "://", the path at the first "/", the user info
 * at "@", and the port at ":". The path is held in a Path and the query in a QueryParams. Setters
 * return this for chaining, and add, set and merge fill a template through Template and fold it
 * into this instance.
 */
package com.quaradex.sit.atf.common.sleepy.uri;

import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a URL that manages URL path, query, and fragment details easily.
 * <p/> URI's do not manage SSL Contexts. That is the responsibility of the Transport. In general, anything that
 * can be called an HTTP/HTTPS URL can be represented by a URI.
 * <p/> Query parameters are handled gracefully. Keys and values do not need to be encoded. Calling String values for URL
 * details returns well-formed URL components.
 * <p/> URI templates can be set, appended, or merged onto existing URI instances.
 *
 */
public class URI {

    protected static Logger log = LoggerFactory.getLogger(URI.class);

    public static final String UTF_8 = "UTF-8";
    private String scheme;
    private String username;
    private String password;
    private String host;
    /**
     * A port of -1 means none; toString writes a port only when it is above zero.
     */
    private int port = -1;
    /**
     * Stays null until a path is set or appended; path() then reports "/", while toString writes
     * no path at all.
     */
    private Path path;
    private QueryParams queryTerms = new QueryParams();
    private String fragment;

    public static URI build(String url) {
        return new URI(url);
    }

    public URI(String url) {
        init(url);
    }

    public void init(String url) {
        String temp[] = divide(url, "#");
        if (temp.length > 1) {
            fragment(temp[1]);
        }
        temp = divide(temp[0], "?");
        if (temp.length > 1) {
            setQuery(temp[1]);
        }
        temp = divide(temp[0], "://");
        if (temp.length > 1) {
            this.scheme(temp[0]);
            temp[0] = temp[1];
        }
        // The first "/" is used up here, so the path is stored without its leading slash.
        // Path.toString puts the slash back.
        temp = divide(temp[0], "/");
        if (temp.length > 1) {
            setPath(temp[1]);
        }
        temp = divide(temp[0], "@");
        if (temp.length > 1) {
            this.userInfo(temp[0]);
            temp[0] = temp[1];
        }
        // '@' was removed first, so a ':' in the password is not taken as the port. The port is
        // looked for after an IPv6 literal's "]", so no ':' inside the brackets is taken either.
        String ipv6 = temp[0].substring(0, temp[0].indexOf(']') + 1);
        // Integer.valueOf throws NumberFormatException when the text after ":" is not a number,
        // including when it is empty, as in "h:".
        temp = divide(temp[0].substring(ipv6.length()), ":");
        if (temp.length > 1) {
            port(Integer.valueOf(temp[1]));
        }
        // The host is set only when text remains, so for a bare "/a" the host stays null.
        if (ipv6.length() + temp[0].length() > 0) {
            host(ipv6 + temp[0]);
        }
    }

    /**
     * Splits at the first match only, so divide("a?b?c", "?") gives "a" and "b?c". With no match
     * it returns the whole string as the only element.
     */
    private static String[] divide(String str, String around) {
        int i = str.indexOf(around);
        if (i < 0) {
            return new String[]{str};
        }
        return new String[]{str.substring(0, i), str.substring(i + around.length(), str.length())};
    }

    public String scheme() {
        return scheme;
    }

    public String userInfo() {
        if (username == null) {
            return null;
        }
        return username + ":" + password;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String path() {
        if (path == null){
            return "/";
        } else {
            return path.toString();
        }
    }

    public String query() {
        return queryTerms.toString();
    }

    public QueryParams getQueryParams() {
        return queryTerms;
    }

    public String fragment() {
        return fragment;
    }

    public URI scheme(String scheme) {
        this.scheme = Encoder.decode(scheme);
        return this;
    }

    /**
     * A value without ":" sets nothing. Only the first ":" splits the value, so the password may
     * contain ":".
     */
    public URI userInfo(String userinfo) {
        if(userinfo != null && userinfo.contains(":")){
            String[] userInfoSplit = userinfo.split(":", 2);
            userInfo(userInfoSplit[0],userInfoSplit[1]);
        }
        return this;
    }

    public URI userInfo(String username, String password) {
        this.username = Encoder.decode(username);
        this.password = Encoder.decode(password);
        return this;
    }

    public URI host(String host) {
        this.host = Encoder.decode(host);
        return this;
    }

    public URI port(int port) {
        this.port = port;
        return this;
    }

    /**
     * Replaces all earlier segments, while appendPath keeps them and adds to them.
     */
    public URI setPath(String path) {
        this.path = new Path();
        this.path.set(path);
        return this;
    }

    public URI appendPath(Object... segments) {
        // The Path is created on first use, so appending to a URI that has no path starts from an
        // empty one.
        if(path == null){
            this.path = new Path();
        }
        this.path.append(segments);
        return this;
    }

    public URI setQuery(String query) {
        queryTerms.set(query);
        return this;
    }

    public URI setQuery(Map<String,String> queryTerms) {
        this.queryTerms.set(queryTerms);
        return this;
    }

    public URI appendQuery(String query) {
        if (query == null || query.isEmpty()) {
            return this;
        } else {
            // Terms are trimmed and blank ones skipped. Replace is false, so values add to
            // existing keys. Limit 2 keeps any later '=' in the value, and query decodes once.
            Stream.of(query.split("&")).map(String::trim).filter(s -> !s.isEmpty()).forEach(
                    s -> {
                        String[] split = s.split("=", 2);
                        if (split.length == 2) {
                            query(split[0], split[1], false);
                        } else if (split.length == 1) {
                            query(split[0], null, false);
                        }
                    }
            );
            return this;
        }
    }

    public URI query(String key, String value) {
        return query(key, value, true);
    }

    /**
     * Goes straight to QueryParams.param, which decodes the key and value, so both may be passed
     * either encoded or plain.
     */
    public URI query(String key, String value, boolean replace) {
        queryTerms.param(key, value, replace);
        return this;
    }

    public URI removeQuery(String key){
        queryTerms.removeQuery(key);
        return this;
    }

    public URI fragment(String fragment) {
        this.fragment = Encoder.decode(fragment);
        return this;
    }

    /**
     * Appends the filled template's path and query to this URI. set replaces them instead. Both
     * also take the template's fragment.
     */
    public URI add(String partialUrlTemplate, Object... values) {
        return merge(false,partialUrlTemplate,values);
    }

    public URI set(String partialUrlTemplate, Object... values) {
        return merge(true,partialUrlTemplate,values);
    }

    public URI merge(boolean overwrite, String partialUrlTemplate, Object... values){
        Template.merge(this,overwrite,partialUrlTemplate,values);
        return this;
    }

    public String getBaseUri() {
        StringBuilder b = new StringBuilder(32);
        b.append(this.scheme());
        b.append("://");
        b.append(this.host());
        int port = this.port();
        if (port != -1 && port != 80 && port != 443){
            b.append(":");
            b.append(this.port());
        }
        b.append(this.path());
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(Encoder.SCHEME.encode(scheme)).append("://");
        }
        if (username != null) {
            sb.append(Encoder.USER_INFO.encode(userInfo())).append("@");
        }
        if (host != null) {
            // A host that starts with "[" is taken as an IPv6 literal and encoded with its own
            // rule.
            if(host.startsWith("[")){
                sb.append(Encoder.HOST_IPV6.encode(host));
            } else {
                sb.append(Encoder.HOST_IPV4.encode(host));
            }
        }
        if (port > 0) {
            sb.append(":").append(port);
        }
        if(path != null){
            sb.append(path.toString());
        }
        // The "?" is written only when at least one term exists, so an empty query leaves no
        // trailing "?".
        if (!queryTerms.isEmpty()) {
            sb.append("?").append(query());
        }
        if (fragment != null) {
            sb.append("#").append(Encoder.FRAGMENT.encode(fragment));
        }
        return sb.toString();
    }

}
