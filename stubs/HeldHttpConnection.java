import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's HTTP connection where MicroEmulator's differs from MIDP: there, closing
 * an HttpConnection also closes the input stream opened from it, while MIDP holds the connection
 * open until its streams are closed too. MicroEmulator takes it with --impl HeldHttpConnection.
 */
public final class HeldHttpConnection extends org.microemu.cldc.http.Connection
		implements ImplementationInitialization {
	private boolean streamOpen;
	private boolean closed;

	public void registerImplementation(final Map parameters) {
		ImplFactory.registerGCF("http", new ConnectorAdapter() {
			public Connection open(final String name, final int mode, final boolean timeouts)
					throws IOException {
				return new HeldHttpConnection().openConnection(name, mode, timeouts);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public InputStream openInputStream() throws IOException {
		streamOpen = true;
		return new FilterInputStream(super.openInputStream()) {
			public void close() throws IOException {
				super.close();
				streamOpen = false;
				if (closed) {
					HeldHttpConnection.super.close();
				}
			}
		};
	}

	public void close() throws IOException {
		closed = true;
		if (!streamOpen) {
			super.close();
		}
	}
}
