/*
 * Reusable runnable that carries one package and class name, increments that activity's score on
 * the manager, and then returns itself to the manager's incrementers queue.
 */
package co.garlador.garlador;

/**
 * Increments the score of one activity on the manager's handler, then returns itself to the
 * manager's queue of free incrementers.
 */
final class FrecencyIncrementer implements Runnable {
    private final CachedActivityManager manager;
    private String packageName;
    private String className;

    FrecencyIncrementer(CachedActivityManager manager) {
        this.manager = manager;
    }

    /**
     * Must be called before posting, since run() reads these fields; an instance taken back from
     * the queue keeps its previous target until this is called.
     */
    void setTarget(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    @Override
    public void run() {
        try {
            manager.increment(packageName, className);
        } finally {
            // Offering in finally returns the instance to the pool even when increment throws.
            manager.incrementers.offer(this);
        }
    }
}
