/*
 * Gives each thread its own empty Stack on its first get(), so nested actions on one thread never
 * mix with another thread's.
 */
package co.garlador.garlador;

import java.util.Stack;

/**
 * The per-thread stack of open actions of a Diagnostics instance.
 */
class ActionStackLocal extends ThreadLocal<Stack<Action>> {
    @Override
    protected Stack<Action> initialValue() {
        return new Stack<>();
    }
}
