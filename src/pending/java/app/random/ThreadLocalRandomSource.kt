package app.random

import util.random.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
  override fun b(): Random {
    // Returns the calling thread's own generator; don't hand it to other threads.
    return ThreadLocalRandom.current()
  }
}
