/*
 * Gives the native stream socket implementation another class name, adding no behavior of its own.
 */
package java.net;

class PlainSocketImpl extends PERCSocketImpl {
}
