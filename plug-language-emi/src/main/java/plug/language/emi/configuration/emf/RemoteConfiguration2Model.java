/*
 * Connects to a local configuration server and builds a Translator for an EMI model, taken from
 * the first argument or a default path. It then feeds each received configuration to a
 * Configuration2Model observer. Each message starts with one event-type byte: end of stream stops
 * the loop, while type 1 is followed by a four-byte length and that many bytes. After each
 * configuration is handled, one 0 byte is sent back; any other type throws.
 */
package plug.language.emi.configuration.emf;

import emi.analysis.model.EMIConfiguration;
import emi.analysis.server.translator.Translator;
import emi.analysis.server.translator.TranslatorFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.eclipse.xtext.xbase.lib.Exceptions;

public class RemoteConfiguration2Model {
	public static void main(final String[] args) {
		try {
			final Socket socket = new Socket("localhost", 12347);
			final InputStream inputStream = socket.getInputStream();
			final DataInputStream in = new DataInputStream(inputStream);
			final String emiModel = args.length > 0 ? args[0] : "/home/developer/git/uml-interpreter-c/models/LevelCrossing/LevelCrossing.emi";
			final String target = "host";
			final String dwarfTool = "pahole";
			final Translator translator = TranslatorFactory.buildTranslator(emiModel, target, dwarfTool, false);
			final Configuration2Model observer = new Configuration2Model(translator);
			boolean continueLoop = true;
			while (continueLoop) {
				{
					// Both in and inputStream read the same socket stream; DataInputStream adds no
					// buffering, so mixing them keeps bytes in order.
					final int eventType = in.read();
					switch (eventType) {
					case -1:
						continueLoop = false;
						break;
					case 1:
						// readInt reads four bytes in big-endian order.
						final int size = in.readInt();
						if (size < 0) {
							throw new IOException("Invalid configuration size " + size);
						}
						final ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(size, 8192));
						final byte[] chunk = new byte[8192];
						int remaining = size;
						// a single read may return only part of the configuration
						while (remaining > 0) {
							final int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
							if (n < 0) {
								throw new EOFException("Connection closed before the configuration was complete");
							}
							received.write(chunk, 0, n);
							remaining -= n;
						}
						// Copies the received bytes into a buffer of exactly size bytes.
						final ByteBuffer bb = ByteBuffer.allocate(size);
						bb.put(received.toByteArray());
						final EMIConfiguration configuration = new EMIConfiguration(bb);
						observer.configurationChanged(configuration);
						// The acknowledgement is sent only after the observer returns, so the
						// server waits until the model is updated.
						socket.getOutputStream().write(0);
						break;
					default:
						throw new UnsupportedOperationException("Unsupported event type");
					}
				}
			}
		} catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
}
