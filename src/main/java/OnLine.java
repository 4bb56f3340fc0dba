/*
 * Shows, in a window, who is currently announcing themselves on one multicast group and port. A
 * Sender thread sends this instance's name, host and comment to the group every second. A Receiver
 * thread adds each datagram it gets to the shared set. An InterfaceHandler thread redraws the text
 * area from that set every five seconds and then empties it. All access to the set is synchronized
 * on the set itself, and closing the window ends the process.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class OnLine extends JFrame {

    private final int SENDER_SLEEP_TIME = 1000;
    private final int INTERFACE_HANDLER_SLEEP_TIME = 5000;
    private String name;
    private String comment;
    private String host;
    /**
     * Holds raw message strings, so identical repeats from one peer within a display interval
     * collapse into one line.
     */
    private HashSet set = new HashSet();
    private JTextArea ta = new JTextArea();
    private int port = 2000;
    private String address = "234.235.236.237";

    public static void main(String[] args) {
        // Needs at least two arguments, the name then the comment.
        new OnLine(args[0], args[1]);
    } // end main()

	public OnLine(String name, String comment) {
        this.name = name;
        this.comment = comment;

        getContentPane().add("Center", new JScrollPane(ta));
        addWindowListener(new WindowHandler(this));
        setSize(640, 400);
        show();

        // start the receivers...
        new Receiver(this);

        // start the senders...
        new Sender(this);

        // start the interface handlers
        new InterfaceHandler(this);
    } // end constructor

    static class InterfaceHandler extends Thread {

        private final OnLine owner;
        public InterfaceHandler(OnLine owner) {
            this.owner = owner;
            start();
        }

        /**
         * With a 1000 ms send interval and a 5000 ms display interval, an active peer sends about
         * five identical messages per cycle and shows once. A peer that stops sending is gone
         * after the next clear.
         */
        public void run() {
            while (true) {
                owner.ta.setText("");
                synchronized (owner.set) {
                    for (Iterator iter = owner.set.iterator();
                        iter.hasNext() ; ) {
                        String m = (String)iter.next();
                        owner.ta.append(getItem("From:",m) + " --- " +
                                            getItem("Host:",m) + " --- " +
                                            getItem("Comment:",m) + "\n");
                    }
                    // Clearing after each redraw makes the list show only messages received since
                    // the previous cycle.
                    owner.set.clear();
                }
                try {
                    Thread.sleep(owner.INTERFACE_HANDLER_SLEEP_TIME);
                } catch (Exception ex) {
                } // end try/catch
            } // end while
        } // end run()

        private String getItem(String tag,String payload){
            try{
                StringTokenizer stringTokenizer =
                    new StringTokenizer(payload);
                while( !stringTokenizer.nextToken().
                    equals(tag) );
                return stringTokenizer.nextToken();
            }catch(Exception exception){
                return "COULD NOT PARSE MESSAGE";
            } // end try/catch
        } // end getItem()

    } // end inner class InterfaceHandler

    static class Receiver extends Thread {

        private MulticastSocket multicastSocket;
        private final OnLine owner;
        public Receiver(OnLine owner) {
            this.owner = owner;
            try {
                // Binds to the group's port so that datagrams sent to it arrive here. The title is
                // set only if both the bind and the join succeed.
                multicastSocket = new MulticastSocket(owner.port);
                multicastSocket.joinGroup(
                                    InetAddress.getByName(owner.address));
                owner.setTitle("GROUP: " + owner.address +
                                    " JOINED AT PORT: " + owner.port);
            } catch (Exception ex) {}
            start();
        } // end constructor

        public void run() {
            // If the socket could not be created, the field stays null and the thread ends at
            // once.
            while (multicastSocket != null) {
                try {
                    // A fresh 1024-byte buffer on each pass; a longer datagram is cut to this
                    // size.
                    byte[] data = new byte[1024];
                    DatagramPacket datagramPacket =
                        new DatagramPacket(data, data.length);
                    multicastSocket.receive(datagramPacket);
                    String message = new String(data,0,
                                            datagramPacket.getLength());
                    synchronized (owner.set) {
                        owner.set.add(message);
                    }
                } catch (Exception ex) {
                } // end try/catch
            } // end while
        } // end run()


    } // end inner class Receiver

    static class Sender extends Thread {

        private MulticastSocket multicastSocket;
        private final OnLine owner;
        public Sender(OnLine owner) {
            this.owner = owner;
            try {
                multicastSocket = new MulticastSocket();
                // allow 20 hops...
                multicastSocket.setTimeToLive(20);
            } catch (Exception ex) {} // end try/catch
            start();
        } // end constructor

        public void run() {
            while (true) {
                try {
                    // Sleeps before each send, so the first announcement goes out one second after
                    // start.
                    Thread.sleep(owner.SENDER_SLEEP_TIME);
                    String message = "From: " + owner.name + " Host: " +
                            InetAddress.getLocalHost().toString() +
                            " Comment: " + owner.comment;
                    byte[] byteArray = message.getBytes();
                    DatagramPacket datagramPacket =
                        new DatagramPacket(byteArray,
                                            byteArray.length,
                                            InetAddress.getByName(owner.address),
                                            owner.port);
                    multicastSocket.send(datagramPacket);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } // end try/catch
            } // end while
        } // end run()

    }  // end inner class Sender

    static class WindowHandler extends WindowAdapter {

        private final OnLine owner;
        WindowHandler(OnLine owner) {
            this.owner = owner;
        } // end constructor

        public void windowClosing(WindowEvent wEvent) {
            owner.dispose();
        } // end windowClosing()

        public void windowClosed(WindowEvent wEvent) {
            // Exits the JVM explicitly because the three worker threads loop forever and would
            // otherwise keep it alive; the status is 1.
            System.exit(1);
        } // end windowClosed()

    } // end inner class WindowHandler

} // end class OnLine
