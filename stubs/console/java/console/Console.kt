// The start: a console that stands in for the Dart app and the phone. It runs the app under
// Robolectric and reads a script of lines from the file named by -Dscript (README).
package console

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [RecorderStandIn::class])
class Console {
  @Test
  fun run() {
    val script = System.getProperty("script")?.takeIf { it.isNotBlank() }
      ?: error("name a script: -Dscript=FILE")
    val phone = Phone(File("console-out")) { println(it) }
    for (line in File(script).readLines()) {
      val text = line.trim()
      if (text.isEmpty() || text.startsWith("#")) continue
      println("> $text")
      try {
        phone.run(text)
      } catch (e: Throwable) {
        println("! ${e.javaClass.simpleName}: ${e.message}")
      }
    }
  }
}
