package com.evbelor.uni.esc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.esc.PrinterHelper;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintModuleTest {
    /** An 8 x 1 PNG whose left half is black. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAABAQAAAADLe9LuAAAACklEQVR42mPgBwAAEQAQBOQ5bQAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintModule module = new PrintModule();
    /**
     * Holds every object a callback received; result() expects JSONObjects with a "result" key.
     */
    private final List<Object> results = new ArrayList<>();
    private File kept;
    private StandInPrinter printer;

    @Before
    public void startPrinter() throws Exception {
        module.mUniSDKInstance = new UniSDKInstance(app);
        kept = File.createTempFile("printer", ".bin");
        printer = new StandInPrinter(kept.getPath(), 9100);
        printer.start();
    }

    @After
    public void stopPrinter() throws Exception {
        module.closePort();
        printer.close();
        // These are static, so setLanguageEncode and setLog in one test would otherwise change the
        // bytes and logs of later ones.
        PrinterHelper.LanguageEncode = "gb2312";
        PrinterHelper.isLog = false;
    }

    private static JSONObject args(Object... keysAndValues) {
        JSONObject args = new JSONObject();
        // Keys sit at even indexes with their values next to them; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    /** The last result handed back; none is left for the next call. */
    private Object result() {
        // Throws IndexOutOfBoundsException when no callback has run yet.
        Object result = ((JSONObject) results.get(results.size() - 1)).get("result");
        results.clear();
        return result;
    }

    private void connect() {
        module.connectWifi(args("IP", "127.0.0.1"), results::add);
        assertEquals(0, result());
    }

    private void printText(String data) {
        // Alignment 1, attribute 8 and textSize 0x11 show up as the parameters of the three
        // commands in front of the text in the expected bytes.
        module.printText(args("data", data, "alignment", 1, "attribute", 8, "textSize", 0x11), results::add);
    }

    private void assertReceived(int... expected) throws Exception {
        for (int i = 0; i < 300 && kept.length() < expected.length; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(bytes(expected), Files.readAllBytes(kept.toPath()));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xA8 (168) becomes -88.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void connectBTWritesToTheRfcommSocket() throws Exception {
        String address = "00:11:22:33:44:55";
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        module.connectBT(args("address", address), results::add);
        assertEquals(0, result());
        module.initPrint();
        // Reads back, through the shadow socket's sink, what was written to the RFCOMM socket for
        // this address and the serial-port UUID.
        InputStream sink = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        // The two bytes are the 1B 40 that initPrint sends.
        assertArrayEquals(bytes(0x1B, 0x40), new byte[] {(byte) sink.read(), (byte) sink.read()});
    }

    @Test
    public void connectWhereNoPrinterIsAnswersNegative() throws Exception {
        // With nothing listening the TCP connect fails, and the malformed address makes
        // getRemoteDevice throw; both only need a negative answer.
        printer.close();
        module.connectWifi(args("IP", "127.0.0.1"), results::add);
        assertTrue((Integer) result() < 0);
        module.connectBT(args("address", "not an address"), results::add);
        assertTrue((Integer) result() < 0);
    }

    @Test
    public void printingAfterClosePortAnswersNegative() {
        connect();
        module.closePort();
        printText("x");
        assertTrue((Integer) result() < 0);
    }

    @Test
    public void printTextSendsAlignmentModeSizeAndText() throws Exception {
        connect();
        printText("Hi\n");
        assertEquals(0, result());
        assertReceived(0x1B, 0x61, 1, 0x1B, 0x21, 8, 0x1D, 0x21, 0x11, 'H', 'i', '\n');
    }

    @Test
    public void setLanguageEncodeChangesTheBytesOfText() throws Exception {
        connect();
        // The same character goes out first in the default gb2312 as A8 A6, then after the switch
        // in UTF-8 as C3 A9.
        printText("é");
        module.setLanguageEncode(args("language", "UTF-8"));
        printText("é");
        assertReceived(0x1B, 0x61, 1, 0x1B, 0x21, 8, 0x1D, 0x21, 0x11, 0xA8, 0xA6,
                0x1B, 0x61, 1, 0x1B, 0x21, 8, 0x1D, 0x21, 0x11, 0xC3, 0xA9);
    }

    @Test
    public void printBarCodeSendsTheBarcodeCommands() throws Exception {
        connect();
        module.printBarCode(args("bcType", 73, "bcData", "12", "width", 2, "height", 80, "hriPosition", 2,
                "justification", 1), results::add);
        assertEquals(0, result());
        // The 2 after 73 is the length of "12", sent ahead of the data.
        assertReceived(0x1B, 0x61, 1, 0x1D, 0x77, 2, 0x1D, 0x68, 80, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 2, '1', '2');
    }

    @Test
    public void printQRCodeStoresAndPrintsTheData() throws Exception {
        connect();
        module.printQRCode(args("bcData", "A", "sizeOfModule", 6, "errorLevel", 1, "justification", 1), results::add);
        assertEquals(0, result());
        // The store command's length is the data length plus 3: for "A" that is 4, sent low byte
        // first as 4, 0. errorLevel 1 becomes 0x31 and sizeOfModule 6 is sent as is.
        assertReceived(0x1B, 0x61, 1, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x50, 0x30, 'A', 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    @Test
    public void printBitmapBase64AndPathSendTheRasterImage() throws Exception {
        connect();
        module.printBitmapBase64(args("base64", PNG, "halftoneType", 0), results::add);
        assertEquals(0, result());
        File file = File.createTempFile("image", ".png");
        Files.write(file.toPath(), Base64.decode(PNG, Base64.NO_WRAP));
        module.printBitmapPath(args("path", file.getPath(), "halftoneType", 0), results::add);
        assertEquals(0, result());
        // For the 8 × 1 image, a row takes (8 + 7) / 8 = 1 byte and the height is 1, so the header
        // is 1D 76 30 0 1 0 1 0; the black left half sets the high four bits, 0xF0. Both calls
        // must send the same bytes.
        assertReceived(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xF0, 0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xF0);
    }

    @Test
    public void bytesThatAreNoImageAnswerBitmapNull() {
        // No port is open here; the answer for bytes that do not decode to an image is still
        // expected.
        module.printBitmapBase64(args("base64", "AQID", "halftoneType", 0), results::add);
        assertEquals("bitmap == null", result());
    }

    @Test
    public void aMissingKeyAnswersTheError() {
        connect();
        // textSize is left out, and the callback is expected to receive the exception's text
        // rather than a number.
        module.printText(args("data", "x", "alignment", 0, "attribute", 0), results::add);
        assertTrue(((String) result()).startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void writeDataKeepsEachValuesLow8Bits() throws Exception {
        connect();
        // Each value is cut to its low byte: 255 and -1 both give 0xFF, 256 gives 0 and 300 gives
        // 300 - 256 = 44.
        module.writeData(args("bData", List.of(27, 64, 255, -1, 256, 300)), results::add);
        assertEquals(0, result());
        assertReceived(0x1B, 0x40, 0xFF, 0xFF, 0, 44);
    }

    @Test
    public void readDataReturnsWhatThePrinterSent() {
        connect();
        module.writeData(args("bData", List.of(0x10, 0x04, 1)), results::add);
        module.readData(args("time", 2000), results::add);
        assertArrayEquals(bytes(0x12), (byte[]) result());
    }

    @Test
    public void getPrinterStatusAsksAndReturnsTheReply() throws Exception {
        connect();
        // realTimeItem becomes n in 10 04 n, and the reply comes back as the result.
        module.getPrinterStatus(args("realTimeItem", 1), results::add);
        assertArrayEquals(bytes(0x12), (byte[]) result());
        assertReceived(0x10, 0x04, 1);
    }

    @Test
    public void setupCallsSendTheirCommands() throws Exception {
        connect();
        module.initPrint();
        module.setCodePage(args("codePage", 17));
        module.setCharacterFont(args("characterFont", 1));
        module.setJustification(args("justification", 2));
        // Each call's command follows the previous one in call order, the parameter last: 17 code
        // page, font 1, justification 2.
        assertReceived(0x1B, 0x40, 0x1B, 0x74, 17, 0x1B, 0x4D, 1, 0x1B, 0x61, 2);
    }

    @Test
    public void paperCallsFeedCutAndGoToTheNextLabel() throws Exception {
        connect();
        module.feed(args("lines", 3));
        module.cutPaper(args("cutMode", 1));
        module.printForm();
        // Feeding 3 lines, cut mode 1 and the next-label command arrive in call order.
        assertReceived(0x1B, 0x64, 3, 0x1D, 0x56, 1, 0x1D, 0x0C);
    }

    @Test
    public void setLogLogsTheCallsAndTheBytesSent() {
        connect();
        // The module is expected to log the method name, and the writer logs each send as "send "
        // and space-separated uppercase hex.
        module.setLog(args("isPrint", true));
        module.initPrint();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("initPrint")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("send 1B 40")));
    }
}
