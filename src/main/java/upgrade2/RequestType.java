/*
 * Names three request kinds a caller can choose between: connect, control and disconnect.
 */
package upgrade2;

public enum RequestType {
  CONNECT,
  CONTROL,
  DISCONNECT
}
