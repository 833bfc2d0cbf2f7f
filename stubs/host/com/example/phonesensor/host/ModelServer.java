// Stand-in for the model server the app posts spectra to (it can't be had here). It serves the five
// paths the app calls on this machine, at the app's ports: POST /lin and /andan on 6000, /spa/lin,
// /spa/andan and /spa/gmsy on 5000. It reads {"features":[...]} as transmittance values and answers
// {"prediction":[c]}, c = the path's coefficient x the mean absorbance (-log10 T), as Beer-Lambert
// gives it; a body without a numeric features array, or with a value that is no positive
// transmittance, gets HTTP 400. Start it with `java stubs/host/com/example/phonesensor/host/ModelServer.java`
// and point the app at it with -Dphonesensor.model.host=127.0.0.1.
package com.example.phonesensor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelServer {
    /** mg/L per unit of absorbance, for each model path. */
    private static final Map<String, Double> COEFFICIENTS = Map.of(
            "/lin", 2.5, "/andan", 4.0, "/spa/lin", 2.5, "/spa/andan", 4.0, "/spa/gmsy", 6.0);
    private static final Pattern FEATURES = Pattern.compile("\"features\"\\s*:\\s*\\[([^\\]]*)\\]");

    private final HttpServer[] servers;

    private ModelServer(HttpServer... servers) {
        this.servers = servers;
    }

    /** Listens on 127.0.0.1 at ports 6000 and 5000. */
    public static ModelServer start() throws IOException {
        HttpServer models = listen(6000, "/lin", "/andan");
        HttpServer spa = listen(5000, "/spa/lin", "/spa/andan", "/spa/gmsy");
        return new ModelServer(models, spa);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** The concentration the server answers for these transmittance values on this path. */
    public static double concentration(String path, double[] transmittance) {
        double absorbance = 0;
        for (double t : transmittance) {
            absorbance += -Math.log10(t);
        }
        return COEFFICIENTS.get(path) * absorbance / transmittance.length;
    }

    private static HttpServer listen(int port, String... paths) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : paths) {
            server.createContext(path, exchange -> answer(exchange, path));
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String path) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals(path)) {
            reply(exchange, 404, "{\"error\":\"no such model\"}");
            return;
        }
        double[] values = features(body);
        if (values == null) {
            reply(exchange, 400, "{\"error\":\"features must be positive transmittance values\"}");
            return;
        }
        reply(exchange, 200, String.format(Locale.US, "{\"prediction\":[%.6f]}", concentration(path, values)));
    }

    /** The features array, or null when it is missing, empty, not numeric or holds a value <= 0. */
    private static double[] features(String body) {
        Matcher matcher = FEATURES.matcher(body);
        if (!matcher.find() || matcher.group(1).isBlank()) {
            return null;
        }
        String[] parts = matcher.group(1).split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (!(values[i] > 0) || Double.isInfinite(values[i])) {
                return null;
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Model server stand-in on 127.0.0.1:6000 (/lin, /andan) and 127.0.0.1:5000 (/spa/lin, /spa/andan, /spa/gmsy)");
    }
}
