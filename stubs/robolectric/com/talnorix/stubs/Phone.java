// Stand-in for the phone: runs MainActivity under Robolectric (create, start, resume) and keeps it
// running in real time, the main looper's posted and delayed tasks running as they fall due, until
// the process is stopped (Ctrl-C); then it destroys the activity. The app's data folder is kept in
// the folder given by -Dphone.data, so tables and settings survive a restart as on a phone.
package com.talnorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnorix.game.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import sun.misc.Signal;

@RunWith(RobolectricTestRunner.class)
public class Phone {
  private static volatile boolean stopping;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // Ctrl-C and kill stop the loop instead of the JVM, so the activity is destroyed as on a phone
    for (String signal : new String[] {"INT", "TERM"})
      try { Signal.handle(new Signal(signal), caught -> stopping = true); } catch (IllegalArgumentException ignored) {}
    Path saved = Path.of(System.getProperty("phone.data", "target/phone"));
    Path data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().toPath();
    copy(saved, data);
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    System.out.println("Talnorix çalışıyor: http://127.0.0.1:8765/ (durdurmak için Ctrl-C)");
    long last = System.currentTimeMillis();
    while (!stopping) {
      Thread.sleep(10);
      long now = System.currentTimeMillis();
      // Unlike a phone's looper, tasks run only here, in batches: each pass moves the paused clock
      // on by the real time elapsed and runs what fell due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
    }
    app.pause().stop().destroy();
    if (Files.isDirectory(saved))
      try (Stream<Path> old = Files.walk(saved)) { old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
    copy(data, saved);
  }

  private static void copy(Path from, Path to) throws IOException {
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = to.resolve(from.relativize(file).toString());
        if (Files.isDirectory(file)) Files.createDirectories(target);
        else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
