/*
 * Implements nextInt by asking the subclass's createRandom for a java.util.Random on each call;
 * being final, nextInt leaves subclasses only the choice of generator.
 */
package util.random

import java.util.Random

abstract class AbstractRandom : RandomSource() {
    final override fun nextInt(): Int {
        return createRandom().nextInt()
    }

    abstract fun createRandom(): Random
}
