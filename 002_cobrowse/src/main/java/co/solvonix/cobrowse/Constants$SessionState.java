package co.solvonix.cobrowse;

/**
 * Declaration order defines ordinal(); reordering changes ordinal and compareTo results.
 */
public enum Constants$SessionState {
        PENDING,
        AUTHORIZING,
        ACTIVE,
        ENDED
    }
