/*
 * Stand-in for the OpenWeatherMap current weather service, which this machine cannot reach: a
 * small HTTP server on a loopback port that answers /data/2.5/weather from its query. The
 * temperature is worked out from the latitude (warm at the equator, cold at the poles) in the
 * units asked for. Point the app's weatherUrl setting at url().
 * By hand: java -cp target/classes weather.WeatherServer [port]
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherServer implements AutoCloseable {
  private final HttpServer server;

  /** Starts on the given loopback port; 0 picks a free one. */
  public WeatherServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/data/2.5/weather", this::answer);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
  }

  /** The temperature in degrees Celsius at a latitude. */
  static double celsiusAt(double latitude) {
    return 30.0 - 0.6 * Math.abs(latitude);
  }

  /**
   * Ignores appid and every key other than lat, lon and units; the real service answers 401
   * without a valid API key.
   */
  private void answer(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    int status = 200;
    String body;
    try {
      double lat = Double.parseDouble(query.get("lat"));
      double lon = Double.parseDouble(query.get("lon"));
      double celsius = celsiusAt(lat);
      String units = query.getOrDefault("units", "standard");
      double temp = units.equals("imperial") ? celsius * 9 / 5 + 32
          : units.equals("metric") ? celsius : celsius + 273.15;
      String main = celsius < 0 ? "Snow" : celsius < 10 ? "Clouds" : "Clear";
      String description = celsius < 0 ? "light snow" : celsius < 10 ? "overcast clouds" : "clear sky";
      // Sends only coord, one weather entry, main.temp and cod; the real reply also carries fields
      // such as humidity, wind and the place name.
      body = String.format(Locale.US,
          "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"main\":\"%s\",\"description\":\"%s\"}],"
              + "\"main\":{\"temp\":%.2f},\"cod\":200}",
          lon, lat, main, description, temp);
    } catch (NullPointerException | NumberFormatException e) {
      status = 400;
      body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("Weather stand-in at " + server.url());
  }
}
