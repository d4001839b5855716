/*
 * Holds the status, headers and raw body returned for a Request, plus a link back to that request.
 * Conversion goes through as, which uses either the shared EntityConverter or a given function.
 * The on, onSuccess and onError methods run a callback only when the status matches, and return
 * this so checks can be chained.
 */
package com.quaradex.sit.atf.common.sleepy;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public class Response {

    private Request request;
    private byte[] body;
    private Status status;
    private Headers headers;

    public Response() {
    }

    public Response(int status, Headers headers, byte[] body) {
        this();
        this.body = body;
        this.status = Status.valueOf(status);
        this.headers = headers;
    }

    public Request request() {
        return request;
    }

    /**
     * Package-private: the request's execution chain sets this after the executor returns.
     */
    void request(Request request) {
        this.request = request;
    }

    public byte[] body() {
        return body;
    }

    /**
     * Package-private, so only code in this package, such as the gunzip helper, can replace the
     * body.
     */
    void body(byte[] body) {
        this.body = body;
    }

    public Status status() {
        return status;
    }

    public Headers headers() {
        return headers;
    }

    public String header(String headerName) {
        return headers.get(headerName);
    }


    public <T> T as(Class<T> clazz) {
        return EntityConverter.getInstance().convert(this, clazz);
    }

    public <T> T as(Function<Response, T> converter) {
        return converter.apply(this);
    }

    /* (Optional) Conditional Processing */

    public Response onError(Consumer<Response> consumer) {
        return on(() -> status.isError(), consumer);
    }

    public Response onSuccess(Consumer<Response> consumer) {
        return on(() -> status.isSuccess(), consumer);
    }

    public Response on(int status, Consumer<Response> consumer) {
        // The code is turned into a Status with Status.valueOf and compared by equals against the
        // stored status.
        return on(() -> this.status.equals(Status.valueOf(status)), consumer);
    }

    public Response on(Status status, Consumer<Response> consumer) {
        return on(() -> this.status.equals(status), consumer);
    }

    public Response on(BooleanSupplier bool, Consumer<Response> consumer) {
        if (bool.getAsBoolean())
            consumer.accept(this);
        return this;
    }

    public Response then(Consumer<Response> consumer) {
        consumer.accept(this);
        return this;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(": [\n\t");
        sb.append("Status: [").append(status).append("]\n\t");
        sb.append("Headers: [");
        for (Map.Entry<String, String> header : headers) {
            sb.append("\n\t\t").append(header.getKey()).append(" : ").append(header.getValue());
        }
        sb.append("\n\t]\n\t");
        sb.append("Body: [");
        if (body != null)
            sb.append(as(String.class));
        sb.append("]\n]");
        return sb.toString();
    }

}
