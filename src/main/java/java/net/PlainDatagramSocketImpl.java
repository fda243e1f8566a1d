/*
 * Gives the native datagram socket implementation another class name, adding no behavior of its
 * own.
 */
package java.net;

class PlainDatagramSocketImpl extends PERCDatagramSocketImpl {
}
