/*
 * Stand-in for the game's ranking server (a game server is not rebuilt here). It keeps, per role
 * name, the last three figures posted to it (exp, level, money) and answers every post with the
 * three tables, each ranked from the highest figure down, and the sender's place in each:
 *   ok;count,name,value,...;count,name,value,...;count,name,value,...;rank1,rank2,rank3
 * Request body: "name\nexp,level,money" (UTF-8). Start: java stubs/RankingServer.java [port]
 * (port 8089 by default, on localhost only); the game finds it through Ranking-URL in game.jad.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    static final Map<String, int[]> scores = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String[] parts = body.toString(StandardCharsets.UTF_8).split("\n");
            byte[] answer;
            int status = 200;
            try {
                String[] figures = parts[1].trim().split(",");
                int[] values = new int[3];
                for (int i = 0; i < 3; i++) values[i] = Integer.parseInt(figures[i]);
                answer = rank(parts[0], values).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 400;
                answer = "bad request".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("ranking server on 127.0.0.1:" + port);
    }

    static synchronized String rank(String name, int[] values) {
        scores.put(name, values);
        StringBuilder text = new StringBuilder("ok");
        String ranks = "";
        for (int category = 0; category < 3; category++) {
            final int c = category;
            List<String> names = new ArrayList<>(scores.keySet());
            names.sort((a, b) -> scores.get(b)[c] - scores.get(a)[c]);
            text.append(';').append(names.size());
            for (String role : names) text.append(',').append(role).append(',').append(scores.get(role)[c]);
            ranks += (category > 0 ? "," : "") + (names.indexOf(name) + 1);
        }
        return text.append(';').append(ranks).toString();
    }
}
