// Replacement for the printer SDK (not served): encodes ESC/POS commands and writes them to, and reads
// from, one open port, a TCP socket ("WiFi,<ip>,<port>") or a Bluetooth RFCOMM socket. Every call
// returns 0 when done and a negative number when not.
package print;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esc.PrinterHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one open connection in static fields that every call shares. PortOpen or portOpenBT first
 * closes any earlier port, then stores the new socket and its streams. Every command method builds
 * its ESC/POS bytes and sends them through WriteData, which returns -1 while no port is open.
 * PortOpen accepts only "WiFi,<host>,<port>", returns -2 for any other form, and waits at most
 * 5000 ms to connect. ReadData checks every 10 ms until bytes arrive or the time runs out, and
 * gives an empty array in that case.
 */
public class Print {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

    private static Closeable port;
    private static InputStream in;
    private static OutputStream out;

    public static int PortOpen(Context context, String portSetting) {
        PortClose();
        try {
            String[] parts = portSetting.split(",");
            if (parts.length != 3 || !parts[0].equalsIgnoreCase("WiFi")) {
                return -2;
            }
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(parts[1].trim(), Integer.parseInt(parts[2].trim())), 5000);
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            return -1;
        }
    }

    public static int portOpenBT(Context context, String address) {
        PortClose();
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothSocket socket = manager.getAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (Exception e) {
            return -1;
        }
    }

    private static int opened(Closeable socket, InputStream input, OutputStream output) {
        port = socket;
        in = input;
        out = output;
        return 0;
    }

    public static int PortClose() {
        Closeable open = port;
        port = null;
        in = null;
        out = null;
        try {
            open.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int WriteData(byte[] data) {
        if (out == null) {
            return -1;
        }
        try {
            if (PrinterHelper.isLog) {
                Log.d("Print", "send " + PrinterHelper.bytetohex(data));
            }
            out.write(data);
            out.flush();
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }

    /** What the printer sends within time ms: returns as soon as anything has come. */
    public static byte[] ReadData(int time) {
        try {
            long end = System.currentTimeMillis() + time;
            while (in != null && in.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            if (in != null && in.available() > 0) {
                byte[] buffer = new byte[in.available()];
                return Arrays.copyOf(buffer, in.read(buffer));
            }
        } catch (Exception e) {
            Log.e("Print", "read failed: " + e.getMessage());
        }
        return new byte[0];
    }

    public static byte[] GetRealTimeStatus(byte n) {
        return WriteData(new byte[] {0x10, 0x04, n}) == 0 ? ReadData(2000) : new byte[0];
    }

    public static int Initialize() {
        return WriteData(new byte[] {0x1B, 0x40});
    }

    public static int SetCharacterSet(byte n) {
        return WriteData(new byte[] {0x1B, 0x74, n});
    }

    public static int SelectCharacterFont(byte n) {
        return WriteData(new byte[] {0x1B, 0x4D, n});
    }

    public static int SetJustification(int n) {
        return WriteData(new byte[] {0x1B, 0x61, (byte) n});
    }

    public static int PrintAndFeedNLine(byte n) {
        return WriteData(new byte[] {0x1B, 0x64, n});
    }

    public static int CutPaper(int m) {
        return WriteData(new byte[] {0x1D, 0x56, (byte) m});
    }

    public static int GotoNextLabel() {
        return WriteData(new byte[] {0x1D, 0x0C});
    }

    public static int PrintText(String data, int alignment, int attribute, int textSize) throws IOException {
        return send(new byte[] {0x1B, 0x61, (byte) alignment, 0x1B, 0x21, (byte) attribute, 0x1D, 0x21, (byte) textSize},
                data.getBytes(PrinterHelper.LanguageEncode));
    }

    public static int PrintBarCode(int type, String data, int width, int height, int hriPosition, int justification)
            throws IOException {
        byte[] code = data.getBytes(PrinterHelper.LanguageEncode);
        return send(new byte[] {0x1B, 0x61, (byte) justification, 0x1D, 0x77, (byte) width, 0x1D, 0x68, (byte) height,
                0x1D, 0x48, (byte) hriPosition, 0x1D, 0x6B, (byte) type, (byte) code.length}, code);
    }

    /** errorLevel 0 to 3 is L, M, Q, H. */
    public static int PrintQRCode(String data, int moduleSize, int errorLevel, int justification) throws IOException {
        byte[] code = data.getBytes(PrinterHelper.LanguageEncode);
        int stored = code.length + 3;
        return send(new byte[] {0x1B, 0x61, (byte) justification,
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + errorLevel),
                0x1D, 0x28, 0x6B, (byte) stored, (byte) (stored >> 8), 0x31, 0x50, 0x30}, code,
                new byte[] {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    private static int send(byte[] head, byte[] data, byte... tail) {
        byte[] command = Arrays.copyOf(head, head.length + data.length + tail.length);
        System.arraycopy(data, 0, command, head.length, data.length);
        System.arraycopy(tail, 0, command, head.length + data.length, tail.length);
        return WriteData(command);
    }

    /** A raster image (GS v 0) of black dots: halftoneType 0 cuts at mid-grey, others dither. */
    public static int PrintBitmap(Bitmap bitmap, int halftoneType, int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = pixel >>> 24;
                int grey = (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
                grey = (grey * alpha + 255 * (255 - alpha)) / 255;
                int threshold = halftoneType == 0 ? 128 : BAYER[y % 4][x % 4] * 16 + 8;
                if (grey < threshold) {
                    dots[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return send(new byte[] {0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height,
                (byte) (height >> 8)}, dots);
    }

    public static int PrintImage(String path, byte halftoneType, byte mode, int reserved) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? -4 : PrintBitmap(bitmap, halftoneType, mode);
    }
}
