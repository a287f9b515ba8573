/*
 * Tests the kernel upgrade path: signature checks, reading the kernel version from an image,
 * loading the upgrade file, and sending it to the terminal. Each test builds one image in memory,
 * from filler letters with the signature marker and version record at its end. The test either
 * passes it as a stream or writes it to a temporary file. For the transfer, StandInTerminal
 * records the length that the upgrade request announces and collects every chunk it receives after
 * that request.
 */
package cn.welvimex.tech.api.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.welvimex.tech.api.controller.CardInfoController;
import cn.welvimex.tech.api.dao.EventListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeTest extends LinkTest {

    static final String KERNEL = "N38-K-2.4.1-20261216-0930";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    final Calls calls = new Calls();

    /** A signed image of several upgrade chunks, ending in its 33-byte version record. */
    private static byte[] image() {
        // The last 33 bytes of the image are "VERSION:" followed by the 25-character kernel
        // string, with the 15-byte format marker just before them.
        byte[] tail = ("SIG_FMT_VER:N38" + "VERSION:" + KERNEL).getBytes(StandardCharsets.US_ASCII);
        // Three full chunks plus 50 bytes, so the last chunk is only partly full.
        byte[] image = new byte[CardInfoController.DATA_RANGE_SIZE * 3 + 50];
        for (int i = 0; i < image.length; i++) {
            // A repeating a to z pattern makes any lost or reordered byte fail the array
            // comparison.
            image[i] = (byte) ('a' + i % 26);
        }
        System.arraycopy(tail, 0, image, image.length - tail.length, tail.length);
        return image;
    }

    private String imageFile() throws IOException {
        File file = folder.newFile("kernel.bin");
        Files.write(file.toPath(), image());
        return file.getPath();
    }

    @Test
    public void signatureIsCheckedAfreshForEachFile() {
        // The static listener must be set before the check, because the unsigned stream reports -3
        // through upgradeException.
        DeviceImpl.upgradeListener = calls.listener(EventListener.UpgradeListener.class);
        assertTrue(device.isFileSigned(new ByteArrayInputStream(image())));
        assertFalse(device.isFileSigned(new ByteArrayInputStream("plain image".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(-3, calls.next("upgradeException"));
    }

    @Test
    public void kernelVersionIsReadFromTheFileOrTheCheckedStream() throws IOException {
        assertEquals(KERNEL, device.getLocalKernelVersion(imageFile()));
        device.isFileSigned(new ByteArrayInputStream(image()));
        // With no path given, the version comes from the stream that isFileSigned checked last.
        assertEquals(KERNEL, device.getLocalKernelVersion());
    }

    @Test
    public void upgradeFileIsLoadedFromPathOrStream() throws IOException {
        assertTrue(device.initializeUpgradeFile(imageFile()));
        assertTrue(device.initializeUpgradeFile(new ByteArrayInputStream(image())));
        assertFalse(device.initializeUpgradeFile(new File(folder.getRoot(), "missing.bin").getPath()));
    }

    @Test
    public void upgradeSendsTheImageInChunksWithRisingPercent() throws IOException {
        connect();
        assertTrue(device.initializeUpgradeFile(imageFile()));
        device.requestUpgrade(calls.listener(EventListener.UpgradeListener.class));
        assertEquals(true, calls.next("upgradeResult"));
        // Waits until a 100 percent report arrives, then takes every percent reported so far.
        List<Object> percents = await(() -> calls.all("upgradePercent").contains(100) ? calls.all("upgradePercent") : null);
        // The image fills more than three chunks, so at least three reports are expected.
        assertTrue(percents.size() >= 3);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.toString(), (Integer) percents.get(i) >= (Integer) percents.get(i - 1));
        }
        byte[] image = image();
        // The terminal builds this length from the request bytes, high byte first; the test
        // expects 8 more than the image.
        assertEquals(image.length + 8, terminal.getAnnouncedLength());
        // Only the first image-length bytes received are compared.
        assertArrayEquals(image, Arrays.copyOf(terminal.getImage(), image.length));
    }
}
