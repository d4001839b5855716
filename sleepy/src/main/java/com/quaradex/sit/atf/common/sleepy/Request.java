/*
 * A mutable, chainable HTTP request whose URI, headers, body and timeout are set through fluent
 * calls and then sent by a verb method such as get or post. Each verb records the method and runs
 * executionChain, a Supplier that executor builds and that execChain, beforeExec and afterExec
 * then wrap layer by layer. The innermost layer calls the RequestExecutor and attaches this
 * request to the Response. Because executor replaces the whole chain, it must be set before any
 * wrapper is added. The request keeps its state between calls, so it can be sent again.
 */
package com.quaradex.sit.atf.common.sleepy;

import com.quaradex.sit.atf.common.sleepy.uri.URI;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class Request {

    /**
     * 2 × 60000 = 120000; this is used when no other timeout is set.
     */
    public static final int DEFAULT_TIMEOUT = 2 * 60000;


    private Method method;
    /**
     * Kept so that resetURI and reset can rebuild the URI from the starting URL after path, query
     * or host changes.
     */
    private String originalUrl;
    private URI uri;
    private Headers headers;
    private byte[] body;
    private int timeout;
    private RequestExecutor requestExecutor;
    /**
     * Null until executor is called, so a verb called before that fails with a
     * NullPointerException inside execute.
     */
    private Supplier<Response> executionChain;

    protected Request(String baseUrl) {
        this.method = Method.GET;
        this.originalUrl = "";
        this.timeout = DEFAULT_TIMEOUT;
        this.originalUrl = baseUrl;
        this.uri = URI.build(baseUrl);
        headers = new Headers();
    }

    public Method method() {
        return method;
    }

    public URI uri() {
        return uri;
    }

    public Request uri(URI uri) {
        this.uri = uri;
        return this;
    }

    public Request scheme(String scheme) {
        uri.scheme(scheme);
        return this;
    }

    public Request host(String host) {
        uri.host(host);
        return this;
    }

    public Request port(int port) {
        uri.port(port);
        return this;
    }

    public Request setPath(String newPath) {
        uri.setPath(newPath);
        return this;
    }

    public Request path(Object... segments) {
        uri.appendPath(segments);
        return this;
    }

    public Request fragment(String fragment) {
        uri.fragment(fragment);
        return this;
    }

    public Request query(String queryString) {
        uri.setQuery(queryString);
        return this;
    }

    /**
     * A null value is passed on as a null parameter. For a Collection or an array, each element is
     * passed as text to the three-argument URI query with false. Any other value is passed in its
     * String.valueOf form.
     */
    public Request query(String name, Object value) {
        if(value == null){
            uri.query(name,null);
        }else if(value instanceof Collection){
            Collection<?> c = (Collection<?>) value;
            for(Object o : c){
                uri.query(name,String.valueOf(o),false);
            }
        }else if(value instanceof Object[]){
            Object[] arr = (Object[]) value;
            for(Object o : arr){
                uri.query(name,String.valueOf(o),false);
            }
        }else{
            uri.query(name, String.valueOf(value));
        }
        return this;
    }

    public Request removeQueryParam(String name) {
        uri.removeQuery(name);
        return this;
    }


    public Request add(String partialUrlTemplate, Object... values) {
        uri.add(partialUrlTemplate, values);
        return this;
    }

    public Request set(String partialUrlTemplate, Object... values) {
        uri.set(partialUrlTemplate, values);
        return this;
    }

    /**
     * Replaces the current headers rather than extending them, including any Host or
     * Content-Length set earlier.
     */
    public Request headers(Map<String, String> headers) {
        clearHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            this.headers.add(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public Request header(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public Request removeHeader(String name) {
        headers.remove(name);
        return this;
    }

    /**
     * Rebuilds the URI from the starting URL, empties the headers and clears the body, which also
     * removes Content-Length. The executor and chain stay in place.
     */
    public Request reset() {
        resetURI();
        clearHeaders();
        body(null);
        return this;
    }

    public Request resetURI(){
        this.uri = URI.build(originalUrl);
        return this;
    }

    public Headers headers() {
        return headers;
    }

    /**
     * Swaps the Headers object itself, so later body calls write Content-Length into the new
     * object.
     */
    public void headers(Headers headers) {
        this.headers = headers;
    }

    public Request clearHeaders() {
        headers.clear();
        return this;
    }

    public byte[] body() {
        return body;
    }

    /**
     * Keeps Content-Length in step with the body: a 5-byte body sets it to "5", while a null or
     * empty body removes the header and stores null.
     */
    public Request body(byte[] body) {
        if (body == null || body.length == 0) {
            headers.remove(Headers.CONTENT_LENGTH);
            this.body = null;
        } else {
            headers.set(Headers.CONTENT_LENGTH, String.valueOf(body.length));
            this.body = body;
        }
        return this;
    }

    public int timeout() {
        return timeout;
    }

    public Request timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }


    /* Executor Methods (GET, POST, etc.) */

    public Response get() {
        // The method is recorded before execute so that chain layers reading method(), such as the
        // OAuth signer, see the current verb.
        method = Method.GET;
        return execute();
    }

    public <T> T get(Function<Response, T> function) {
        return function.apply(get());
    }

    public void get(Consumer<Response> consumer) {
        consumer.accept(get());
    }


    public Response put() {
        method = Method.PUT;
        return execute();
    }

    public void put(Consumer<Response> consumer) {
        consumer.accept(put());
    }

    public <T> T put(Function<Response, T> function) {
        return function.apply(put());
    }


    /**
     * The body stays set after the call, so a later get or post on the same request sends it again
     * unless body(null) or reset is called.
     */
    public Response put(byte[] body) {
        body(body);
        return put();
    }

    public void put(byte[] body, Consumer<Response> consumer) {
        consumer.accept(put(body));
    }

    public <T> T put(byte[] body, Function<Response, T> function) {
        return function.apply(put(body));
    }


    public Response post() {
        method = Method.POST;
        return execute();
    }

    public void post(Consumer<Response> consumer) {
        consumer.accept(post());
    }

    public <T> T post(Function<Response, T> function) {
        return function.apply(post());
    }

    public Response post(byte[] body) {
        body(body);
        return post();
    }

    public void post(byte[] body, Consumer<Response> consumer) {
        consumer.accept(post(body));
    }

    public <T> T post(byte[] body, Function<Response, T> function) {
        return function.apply(post(body));
    }


    public Response delete() {
    	method = Method.DELETE;
        return execute();
    }

    public void delete(Consumer<Response> consumer) {
        consumer.accept(delete());
    }

    public <T> T delete(Function<Response, T> function) {
        return function.apply(delete());
    }


    public Response head() {
        method = Method.HEAD;
        return execute();
    }

    public void head(Consumer<Response> consumer) {
        consumer.accept(head());
    }

    public <T> T head(Function<Response, T> function) {
        return function.apply(head());
    }


    public Response options() {
        method = Method.OPTIONS;
        return execute();
    }


    /* Makes the request happen and then returns the result wrapped in a Response */
    private Response execute() {
        return executionChain.get();
    }


    /* Methods for building the execution chain for the requestExecutor */

    public Request execChain(Function<Supplier<Response>, Response> wrapper) {
        // The current chain is captured first, so each wrapper runs outside those added before it.
        // The last one registered runs first on the way in and last on the way out.
        Supplier<Response> temp = executionChain;
        executionChain = () -> wrapper.apply(temp);
        return this;
    }

    public Request beforeExec(Runnable preExec) {
        execChain(exec -> {
            preExec.run();
            return exec.get();
        });
        return this;
    }

    public Request afterExec(Consumer<Response> postExec) {
        execChain(exec -> {
            Response r = exec.get();
            postExec.accept(r);
            return r;
        });
        return this;
    }

    /**
     * Any wrappers already added are discarded here, because the chain is rebuilt from scratch
     * around the executor.
     */
    public Request executor(RequestExecutor executor) {
        this.requestExecutor = executor;
        this.executionChain = () -> {
            Response response = requestExecutor.execute(Request.this);
            // Links the response back to the request that produced it, using the package-private
            // setter.
            response.request(Request.this);
            return response;
        };
        return this;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(": [\n\t");
        sb.append(method).append(" ").append(uri).append("]\n\t");
        sb.append("Headers: [");
        for (Map.Entry<String, String> header : headers) {
            sb.append("\n\t\t").append(header.getKey()).append(" : ").append(header.getValue());
        }
        sb.append("\n\t]\n\t");
        sb.append("Body: [");
        if (body != null)
            sb.append(new String(body, StandardCharsets.UTF_8));
        sb.append("]\n]");
        return sb.toString();
    }

}
