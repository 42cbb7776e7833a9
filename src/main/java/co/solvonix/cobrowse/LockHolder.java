/*
 * A single process-wide object that serves as a shared monitor for synchronized blocks.
 */
package co.solvonix.cobrowse;

public abstract class LockHolder {
  public final static Object lock = new Object();
}
