// Stand-in for the printer (a device): listens on 127.0.0.1, keeps every byte it receives in a file,
// and answers each real-time status request (10 04 n) with 0x12, online with no error.
// Run: java stubs/printer/StandInPrinter.java <file> [port, 9100 by default]
package printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter extends Thread {
    private final ServerSocket server;
    private final FileOutputStream kept;

    public StandInPrinter(String file, int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        kept = new FileOutputStream(file, true);
    }

    public static void main(String[] args) throws IOException {
        new StandInPrinter(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 9100).run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            int last = -1;
            int beforeLast = -1;
            for (int b; (b = in.read()) != -1; beforeLast = last, last = b) {
                synchronized (kept) {
                    kept.write(b);
                }
                if (beforeLast == 0x10 && last == 0x04) {
                    out.write(0x12);
                    out.flush();
                }
            }
        } catch (IOException gone) {
        }
    }

    /** Returns once the port is no longer listened on. */
    public void close() throws IOException, InterruptedException {
        server.close();
        join();
        kept.close();
    }
}
