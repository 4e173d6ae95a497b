package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Bluetooth hub (a device that is not here), on Robolectric's Bluetooth shadows.
 * It pairs a device named like the hub, and answers each line the app writes at once: "serial"
 * with its serial, "data" with the next client report that a run queued (or an empty line), and
 * every other line (mode-, channel-, server-, client commands) with "ok". It keeps what it was
 * sent, with the channel each line went to. Its streams work from any thread.
 */
public class Hub {
  public static final String NAME = "zorex IOT hub";
  public static final ParcelUuid UUID = ParcelUuid.fromString ("00001101-0000-1000-8000-00805F9B34FB");

  public final String serial;
  /** Client reports that "data" hands out, one a call, e.g. "1-sensor-CH002-80". */
  public final ConcurrentLinkedQueue<String> reports = new ConcurrentLinkedQueue<> ();
  /** Every line received, as "CHANNEL>LINE" (the channel last set with "channel-"). */
  public final List<String> received = Collections.synchronizedList (new ArrayList<> ());
  /** Channels whose clients do not answer: lines sent to them get "fail" instead of "ok". */
  public final Set<String> silent = ConcurrentHashMap.newKeySet ();
  private final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<> ();
  private final ByteArrayOutputStream line = new ByteArrayOutputStream ();
  private String channel = "";

  private Hub (String serial) {
    this.serial = serial;
  }

  /** Enables the adapter, pairs the hub and takes over the socket that the app will open. */
  public static Hub pair (String serial) throws Exception {
    Hub hub = new Hub (serial);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter ();
    shadowOf (adapter).setEnabled (true);
    BluetoothDevice device = ShadowBluetoothDevice.newInstance ("00:11:22:33:44:55");
    shadowOf (device).setName (NAME);
    shadowOf (device).setUuids (new ParcelUuid[] {UUID});
    shadowOf (adapter).setBondedDevices (Collections.singleton (device));
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord (UUID.getUuid ());
    ShadowBluetoothSocket shadow = shadowOf (socket);
    shadow.setOutputStream (hub.new Input ());
    ReflectionHelpers.setField (shadow, "inputStream", hub.new Output ());
    return hub;
  }

  /** Lines sent to one channel, in order. */
  public List<String> sentTo (String to) {
    List<String> lines = new ArrayList<> ();
    synchronized (received) {
      for (String entry : received) {
        if (entry.startsWith (to + ">")) {
          lines.add (entry.substring (to.length () + 1));
        }
      }
    }
    return lines;
  }

  private String answer (String text) {
    // the app prefixes every line with "1-"
    String command = text.startsWith ("1-") ? text.substring (2) : text;
    received.add (channel + ">" + command);
    if (command.equals ("serial")) {
      return "serial-" + serial;
    }
    if (command.startsWith ("channel-")) {
      channel = command.substring ("channel-".length ());
    }
    if (command.equals ("data")) {
      String report = reports.poll ();
      return report == null ? "" : report;
    }
    return command.startsWith ("channel-") || command.startsWith ("mode-") || !silent.contains (channel) ? "ok" : "fail";
  }

  /** What the app writes: each complete line is answered at once. */
  private class Input extends PipedOutputStream {
    @Override
    public synchronized void write (int b) {
      if (b == '\n') {
        String reply = answer (new String (line.toByteArray (), StandardCharsets.UTF_8)) + "\n";
        line.reset ();
        for (byte r : reply.getBytes (StandardCharsets.UTF_8)) {
          replies.add (r & 0xff);
        }
      } else {
        line.write (b);
      }
    }

    @Override
    public void write (byte[] bytes, int off, int len) {
      for (int i = off; i < off + len; i++) {
        write (bytes[i]);
      }
    }

    @Override
    public void flush () {}

    @Override
    public void close () {}
  }

  /** What the app reads: the replies, with a working available(). */
  private class Output extends InputStream {
    @Override
    public int available () {
      return replies.size ();
    }

    @Override
    public int read () {
      try {
        return replies.take ();
      } catch (InterruptedException e) {
        Thread.currentThread ().interrupt ();
        return -1;
      }
    }

    @Override
    public int read (byte[] bytes, int off, int len) {
      int count = 0;
      Integer b;
      while (count < len && (b = replies.poll ()) != null) {
        bytes[off + count++] = (byte) (int) b;
      }
      return count;
    }
  }
}
