/*
 * Gives AbstractRandom the Random returned by its RandomStorage's get, fetched anew on every
 * nextInt call.
 */
package util.random

import java.util.Random

class ThreadLocalRandom2: AbstractRandom() {
    private val implStorage = RandomStorage()

    override fun createRandom(): Random {
        return implStorage.get()
    }

}
