/*
 * Stand-in for a CORS caster: a small NTRIP 1.0 caster for trying the app on this machine.
 * Start it with: java stubs/NtripCaster.java PORT [DIR]
 * It listens on loopback only and reads its sourcetable (STR rows) from DIR/sourcetable.txt and
 * its accounts (user:password, one a line) from DIR/accounts.txt; DIR defaults to stubs.
 *   GET /            -> SOURCETABLE 200 OK, the table, ENDSOURCETABLE, then closes
 *   GET /MOUNT       -> ICY 200 OK for a listed account, then prints each line the rover sends
 *                       (its GGA) until the rover closes; 401 for a wrong or missing account,
 *                       404 for a mount point not in the table
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NtripCaster {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
        List<String> table = Files.readAllLines(dir.resolve("sourcetable.txt"));
        Set<String> accounts = new HashSet<>(Files.readAllLines(dir.resolve("accounts.txt")));
        Set<String> mountPoints = new HashSet<>();
        for (String row : table) {
            if (row.startsWith("STR;")) {
                mountPoints.add(row.split(";")[1]);
            }
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("caster listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, table, accounts, mountPoints)).start();
        }
    }

    private static void serve(Socket client, List<String> table, Set<String> accounts, Set<String> mountPoints) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            String request = in.readLine();
            String account = null;
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith("authorization: basic ")) {
                    account = new String(Base64.getMimeDecoder().decode(header.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            String mountPoint = request.split(" ")[1].substring(1);
            if (mountPoint.isEmpty()) {
                String body = String.join("\r\n", table) + "\r\nENDSOURCETABLE\r\n";
                out.write(("SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\nContent-Type: text/plain\r\n"
                        + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
            } else if (!mountPoints.contains(mountPoint)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (account == null || !accounts.contains(account)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                System.out.println(account + " logged in to " + mountPoint);
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        System.out.println("GGA from " + account + ": " + line);
                    }
                }
                System.out.println(account + " closed " + mountPoint);
            }
        } catch (Exception e) {
            System.out.println("connection error: " + e);
        }
    }
}
