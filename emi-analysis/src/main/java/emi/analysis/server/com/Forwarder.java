/*
 * Relays one message: writes the header to out, then copies header.size payload bytes from in; a
 * size of zero or less sends only the header.
 */
package emi.analysis.server.com;

import emi.analysis.com.IConnection;
import emi.analysis.protocol.EMIProtocol;

import java.io.IOException;

public final class Forwarder {

    private Forwarder(){}

    public static void forward(IConnection in, IConnection out, EMIProtocol.Header header) throws IOException{
        EMIProtocol.writeHeader(out, header);
        if (header.size > 0){
            out.write(in.read(header.size));
        }
    }
}
