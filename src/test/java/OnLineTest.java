import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program's jobs in this JVM: its window, its announcements and its list. Needs a display
 * and a network that carries multicast to this host.
 */
public class OnLineTest {

    private static final String GROUP = "234.235.236.237";
    private static final int PORT = 2000;
    private static OnLine window;
    private static String host;

    @BeforeClass
    public static void startWindow() throws Exception {
        // InetAddress.toString gives "hostname/address", and the expected strings embed that exact
        // text.
        host = InetAddress.getLocalHost().toString();
        window = new OnLine("tester", "testing now");
    }

    @Test
    public void showsWindowTitledWithJoinedGroup() {
        assertTrue(window.isShowing());
        assertEquals("GROUP: 234.235.236.237 JOINED AT PORT: 2000", window.getTitle());
    }

    @Test
    public void announcesItselfToGroup() throws Exception {
        String expected = "From: tester Host: " + host + " Comment: testing now";
        // The listener binds the program's port and joins its group, so it receives the same
        // datagrams the program sends.
        MulticastSocket listener = new MulticastSocket(PORT);
        listener.joinGroup(InetAddress.getByName(GROUP));
        listener.setSoTimeout(5000);
        byte[] data = new byte[1024];
        String heard;
        long end = System.currentTimeMillis() + 5000;
        // Other datagrams may share the group, so keep reading until the exact announcement
        // arrives or 5 seconds pass. If nothing arrives at all, receive throws after its 5-second
        // timeout and the test fails.
        do {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            listener.receive(packet);
            // The buffer is reused for every packet, so only packet.getLength() bytes belong to
            // the current datagram.
            heard = new String(data, 0, packet.getLength());
        } while (!heard.equals(expected) && System.currentTimeMillis() < end);
        listener.close();
        assertEquals(expected, heard);
    }

    @Test
    public void listsDistinctAnnouncementsUntilPeerFallsSilent() throws Exception {
        // Takes the list from the view of the scroll pane, which must be the content pane's first
        // component.
        JTextArea list = (JTextArea) ((JScrollPane) window.getContentPane().getComponent(0))
            .getViewport().getView();
        // Each list line is expected to be "name --- host --- " plus only the first word of the
        // comment, so "testing now" becomes "testing".
        String own = "tester --- " + host + " --- testing\n";
        String peer = "peer --- " + host + " --- away\n";
        String unparsed = "COULD NOT PARSE MESSAGE --- COULD NOT PARSE MESSAGE --- "
            + "COULD NOT PARSE MESSAGE\n";
        MulticastSocket socket = new MulticastSocket();
        String text = list.getText();
        // Sends for up to 12 one-second rounds and stops early once the own, peer and unparsed
        // lines are all shown.
        for (int i = 0; i < 12 && !(text.contains(own) && text.contains(peer)
                && text.contains(unparsed)); i++) {
            send(socket, "From: peer Host: " + host + " Comment: away for lunch");
            send(socket, "no tags here");
            Thread.sleep(1000);
            text = list.getText();
        }
        socket.close();
        assertTrue(text, text.contains(own) && text.contains(unparsed));
        // The peer was announced many times, but equal first and last indexes prove it is listed
        // once.
        assertEquals(text, text.indexOf(peer), text.lastIndexOf(peer));
        assertTrue(text, text.contains(peer));

        // With sending stopped, the peer must drop out within 12 seconds, while the program's own
        // repeated announcement keeps it listed.
        text = await(list, t -> t.contains(own) && !t.contains(peer), 12);
        assertTrue(text, text.contains(own) && !text.contains(peer));
    }

    /** Announcements that arrive while the list is redrawn must not stop later redraws. */
    @Test
    public void keepsRedrawingWhileManyPeersAnnounce() throws Exception {
        JTextArea list = (JTextArea) ((JScrollPane) window.getContentPane().getComponent(0))
            .getViewport().getView();
        MulticastSocket socket = new MulticastSocket();
        // 3000 datagrams about 2 ms apart keep the list changing for at least 6 seconds.
        for (int i = 0; i < 3000; i++) {
            send(socket, "From: peer" + i + " Host: " + host + " Comment: here");
            Thread.sleep(2);
        }
        socket.close();
        // "peer" matches every peerN name, so this waits until all of them have expired.
        String text = await(list, t -> t.contains("tester") && !t.contains("peer"), 12);
        assertTrue(text, text.contains("tester") && !text.contains("peer"));
    }

    @Test
    public void closingWindowEndsProgram() throws Exception {
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), OnLineTest.class.getName())
            .inheritIO().start();
        try {
            // waitFor returns false on timeout, and finally kills the child in either case.
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, child.exitValue());
        } finally {
            child.destroyForcibly();
        }
    }

    /** The close test's child JVM: starts the program and clicks its window's close button. */
    public static void main(String[] args) {
        OnLine.main(new String[] {"closer", "bye"});
        // Takes the first frame as the program's window, since the child JVM opens no other
        // window.
        Frame frame = Frame.getFrames()[0];
        Toolkit.getDefaultToolkit().getSystemEventQueue()
            .postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    }

    private static void send(MulticastSocket socket, String message) throws Exception {
        byte[] bytes = message.getBytes();
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(GROUP), PORT));
    }

    private static String await(JTextArea list, Predicate<String> done, int seconds)
            throws InterruptedException {
        String text = list.getText();
        // Polls every 100 ms, so 12 seconds gives 120 polls. It returns the last text even on
        // timeout, so the caller's assertion message can show it.
        for (int i = 0; i < seconds * 10 && !done.test(text); i++) {
            Thread.sleep(100);
            text = list.getText();
        }
        return text;
    }
}
