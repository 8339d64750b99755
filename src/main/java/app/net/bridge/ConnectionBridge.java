/*
 * Declares abstract methods for operations on OkHttp internals: lenient header parsing, applying a
 * ConnectionSpec to a TLS socket, getting, storing and idling pooled connections, and reading a
 * pool's RouteDatabase and a response builder's code. Callers reach them through the static
 * instance field, which stays null until a subclass instance is assigned to it.
 */
package app.net.bridge;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Access point for internal connection operations; the implementation is
 * published through {@link #instance}.
 */
public abstract class ConnectionBridge {
  public static ConnectionBridge instance;

  public abstract void addLenientHeader(Headers.Builder builder, String line);
  public abstract void addLenientLine(Headers.Builder builder, String name, String value);
  public abstract void applySpec(ConnectionSpec spec, SSLSocket socket, boolean isFallback);
  public abstract boolean connectionBecameIdle(ConnectionPool pool, RealConnection connection);
  public abstract RealConnection getConnection(
          ConnectionPool pool, Address address, StreamAllocation streamAllocation, Route next);
  public abstract void putConnection(ConnectionPool pool, RealConnection connection);
  public abstract Socket getSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);
  public abstract boolean equalsNonHost(Address a, Address b);
  public abstract int responseCode(Response.Builder builder);
  public abstract RouteDatabase routeDatabase(ConnectionPool connectionPool);
}
