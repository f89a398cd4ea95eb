// Stand-in for the woeid-based weather service, which can't be reached here: a small HTTP server
// on this machine that searches its places (places.csv beside it) by name and serves a woeid's
// current weather and five forecast days, converted to °F and mph when asked for "f".
//   GET /search?q=NAME          -> [{"woeid","name","country","timezone"}...], names holding NAME
//   GET /weather?w=WOEID&u=c|f  -> {"location":{...},"condition":{"code","temp","text"},
//                                   "atmosphere":{"humidity","pressure"},"wind":{"speed","direction"},
//                                   "forecasts":[{"day","high","low","code"}...]}
// Start: java stubs/server/weatherserver/WeatherServer.java [PORT [PLACES_FILE]]
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer(int port, Path placesFile) throws IOException {
        for (String line : Files.readAllLines(placesFile)) {
            if (!line.isBlank() && !line.startsWith("#")) places.add(line.split(";"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", exchange -> {
            String name = query(exchange).getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<String> found = new ArrayList<>();
            for (String[] place : places) {
                if (!name.isBlank() && place[1].toLowerCase(Locale.ROOT).contains(name)) found.add(location(place));
            }
            answer(exchange, 200, "[" + String.join(",", found) + "]");
        });
        server.createContext("/weather", exchange -> {
            Map<String, String> query = query(exchange);
            for (String[] place : places) {
                if (place[0].equals(query.get("w"))) {
                    answer(exchange, 200, weather(place, "f".equals(query.get("u"))));
                    return;
                }
            }
            answer(exchange, 404, "{}");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String location(String[] place) {
        return String.format("{\"woeid\":\"%s\",\"name\":\"%s\",\"country\":\"%s\",\"timezone\":\"%s\"}",
                place[0], place[1], place[2], place[3]);
    }

    private static String weather(String[] place, boolean fahrenheit) {
        LocalDate today = LocalDate.now(ZoneId.of(place[3]));
        List<String> forecasts = new ArrayList<>();
        String[] days = place[11].split(",");
        for (int i = 0; i < days.length; i++) {
            String[] day = days[i].split("/");
            forecasts.add(String.format("{\"day\":\"%s\",\"code\":\"%s\",\"high\":\"%d\",\"low\":\"%d\"}",
                    today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US), day[0],
                    temperature(day[1], fahrenheit), temperature(day[2], fahrenheit)));
        }
        long speed = Math.round(Double.parseDouble(place[9]) * (fahrenheit ? 2.23694 : 1));
        return String.format("{\"location\":%s,\"condition\":{\"code\":\"%s\",\"temp\":\"%d\",\"text\":\"%s\"},"
                        + "\"atmosphere\":{\"humidity\":\"%s\",\"pressure\":\"%s\"},"
                        + "\"wind\":{\"speed\":\"%d\",\"direction\":\"%s\"},\"forecasts\":[%s]}",
                location(place), place[4], temperature(place[5], fahrenheit), place[6], place[7], place[8],
                speed, place[10], String.join(",", forecasts));
    }

    private static long temperature(String celsius, boolean fahrenheit) {
        double value = Double.parseDouble(celsius);
        return Math.round(fahrenheit ? value * 9 / 5 + 32 : value);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new WeatherServer(port, Path.of(args.length > 1 ? args[1] : "stubs/server/places.csv"));
        System.out.println("Weather server on http://127.0.0.1:" + port + "/");
    }
}
