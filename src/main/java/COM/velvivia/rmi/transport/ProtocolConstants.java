/*
 * Numeric constants for the wire protocol: a stream header value and version, the protocol-type
 * and acknowledgement bytes exchanged when a connection opens, the message-type bytes, and the two
 * return codes that follow a return message.
 */
package COM.velvivia.rmi.transport;

public interface ProtocolConstants {
      int JRMP_HEADER=0x4a524d49;
      short JRMP_VERSION=2;

      byte JRMP_STREAMPROTOCOL=0x4b;
      byte JRMP_SINGLEOPPROTOCOL=0x4c;
      byte JRMP_MULTIPLEXPROTOCOL=0x4d;
      byte JRMP_PROTOCOLACK=0x4e;
      byte JRMP_PROTOCOLNOTSUPPORTED=0x4f;

      byte JRMP_CALL=0x50;
      byte JRMP_RETURN=0x51;
      byte JRMP_PING=0x52;
      byte JRMP_PINGACK=0x53;
      byte JRMP_DGCACK=0x54;

      // return codes in a JRMP_RETURN message
      byte JRMP_NORMALRETURN=1;
      byte JRMP_EXCEPTIONRETURN=2;
}
