/*
 * A shared single-thread executor, so submitted tasks run one at a time, in order.
 */
package co.solvonix.cobrowse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RequestExecutor {
  public final static ExecutorService executor = Executors.newSingleThreadExecutor();
}
