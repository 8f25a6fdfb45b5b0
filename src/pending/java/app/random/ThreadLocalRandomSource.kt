/*
 * Gives AbstractRandom the calling thread's ThreadLocalRandom instance as its Random.
 */
package app.random

import util.random.AbstractRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : AbstractRandom() {
  override fun createRandom(): Random {
    return ThreadLocalRandom.current()
  }
}
