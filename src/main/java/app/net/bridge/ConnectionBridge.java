package app.net.bridge;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import connection.RealConnection;
import connection.RouteDatabase;
import connection.StreamAllocation;
import okhttp3.a_2;
import okhttp3.f_2;
import okhttp3.g_2;
import okhttp3.j_2;
import okhttp3.o_2;
import okhttp3.p_2;

/**
 * Access point for internal connection operations; the implementation is
 * published through {@link #instance}.
 */
public abstract class ConnectionBridge {
  /**
   * Holds the single implementation. It stays null until some code assigns it, and every call
   * through it depends on that assignment.
   */
  public static ConnectionBridge instance;

  public abstract void addLenientHeader(j_2.a_2 builder, String line);
  public abstract void addLenientLine(j_2.a_2 builder, String name, String value);
  public abstract void applySpec(g_2 spec, SSLSocket socket, boolean isFallback);
  public abstract boolean connectionBecameIdle(f_2 pool, RealConnection connection);
  public abstract RealConnection getConnection(
          f_2 pool, a_2 address, StreamAllocation sA, p_2 next);
  public abstract void putConnection(f_2 pool, RealConnection connection);
  public abstract Socket getSocket(f_2 pool, a_2 address, StreamAllocation sA);
  public abstract boolean equalsNonHost(a_2 a, a_2 b);
  public abstract int responseCode(o_2.a_2 builder);
  public abstract RouteDatabase routeDatabase(f_2 connectionPool);
}
