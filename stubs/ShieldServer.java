// A plain stand-in for the Arduino/Nucleo Wi-Fi shield, a device these machines lack. On loopback,
// it answers each writeUTF of STX + text + ETX with one line: the text.
// Start it with: java stubs/ShieldServer.java [port]   (default 4567)
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ShieldServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4567;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> answer(client)).start();
        }
    }

    private static void answer(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String message = in.readUTF();
                String text = message.substring(message.indexOf(2) + 1, message.lastIndexOf(3));
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (EOFException closed) {
            // the app closed its socket
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
