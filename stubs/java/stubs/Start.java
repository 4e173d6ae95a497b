package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import mobile.mahavira.zorex.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: Main launched under Robolectric (its host) with the cloud replacement and
 * the hub stand-in running, kept going for -Dstart.seconds (default 20) so that its background
 * loops run; then the top screen is saved to target/start.png and its texts to target/start.txt.
 * Run it with the README's start command.
 */
@RunWith (RobolectricTestRunner.class)
@GraphicsMode (GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start () throws Exception {
    Cloud cloud = new Cloud ("stubs/demo.json");
    cloud.start ();
    try {
      shadowOf (RuntimeEnvironment.getApplication ()).grantPermissions (Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS);
      Hub.pair ("HUB0000001");
      Host host = new Host ();
      host.launch (Main.class, new Intent (RuntimeEnvironment.getApplication (), Main.class));
      host.waitFor (Double.parseDouble (System.getProperty ("start.seconds", "20")), () -> false);
      String texts = host.screenshot ("target/start.png");
      Files.write (Paths.get ("target/start.txt"), texts.getBytes (StandardCharsets.UTF_8));
      System.out.println ("top screen: " + host.top ().getClass ().getSimpleName () + "\n" + texts);
      host.close ();
    } finally {
      cloud.stop ();
    }
  }
}
