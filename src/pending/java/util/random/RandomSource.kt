/*
 * Declares a source of int values, with shared instances in the companion. defaultRandom forwards
 * each nextInt to random, which is read at call time rather than at construction, so random being
 * declared after it does not affect calls.
 */
package util.random

import java.io.Serializable

abstract class RandomSource {

    abstract fun nextInt(): Int

    companion object {

        val defaultRandom = object : RandomSource(), Serializable {
            override fun nextInt(): Int {
                return random.nextInt()
            }
        }

        val random: RandomSource = hd.b_2.a.b()
    }
}
