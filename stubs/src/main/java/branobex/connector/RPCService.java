// Stand-in for the identity-management host's API: the client of the Windows helper service.
package branobex.connector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Sends each request to the helper service over one connection, opened on first use and kept
 * until close(). A request and its response travel as Java-serialized objects: the request in an
 * envelope map with the attribute names to treat as secret and the feature flags, the
 * RpcResponse back. Errors the service reports are raised as GeneralException unless
 * checkForErrors(false) was called.
 */
public class RPCService {

    public static final String ENVELOPE_REQUEST = "request";
    public static final String ENVELOPE_ENCRYPTED = "encryptedAttributes";
    public static final String ENVELOPE_FLAGS = "featureFlags";

    private final String _host;
    private final int _port;
    private final boolean _useTls;
    private boolean _checkForErrors = true;
    private final Set<String> _encryptedAttributes = new HashSet<String>();
    private final Map<String, Object> _featureFlags = new HashMap<String, Object>();
    private AbstractConnector.ConnectorServices _connectorServices;
    private Socket _socket;
    private ObjectOutputStream _out;
    private ObjectInputStream _in;

    public RPCService(String host, int port, boolean performInit, boolean useTls,
                      boolean disableHostnameVerification, int secondaryPort, int secondaryTlsPort) {
        _host = host;
        _port = port;
        _useTls = useTls;
    }

    /** The transport encoding of a secret value; the helper service decodes it. */
    public static String encode(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public RpcResponse execute(RpcRequest request) throws GeneralException {
        Map<String, Object> envelope = new HashMap<String, Object>();
        envelope.put(ENVELOPE_REQUEST, request);
        envelope.put(ENVELOPE_ENCRYPTED, new HashSet<String>(_encryptedAttributes));
        envelope.put(ENVELOPE_FLAGS, new HashMap<String, Object>(_featureFlags));
        RpcResponse response;
        try {
            if (_socket == null) {
                _socket = _useTls ? SSLSocketFactory.getDefault().createSocket(_host, _port) : new Socket(_host, _port);
                _out = new ObjectOutputStream(_socket.getOutputStream());
                _in = new ObjectInputStream(_socket.getInputStream());
            }
            _out.writeObject(envelope);
            _out.reset();
            _out.flush();
            response = (RpcResponse) _in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            close();
            throw new GeneralException("Failed to reach IQService at " + _host + ":" + _port + ": " + e.getMessage(), e);
        }
        if (_checkForErrors && response.hasErrors()) {
            List<String> errors = response.getErrors();
            throw new GeneralException(String.join(", ", errors));
        }
        return response;
    }

    /** The dependency-data call of the auto-upgrade flow; the helper service answers it like any other call. */
    public RpcResponse executeDependancyData(RpcRequest request) throws GeneralException {
        return execute(request);
    }

    public void checkForErrors(boolean check) {
        _checkForErrors = check;
    }

    public void addEncryptedAttribute(String name) {
        _encryptedAttributes.add(name);
    }

    public void addIQServiceFeatureFlag(String name, Object value) {
        _featureFlags.put(name, value);
    }

    public void setConnectorServices(AbstractConnector.ConnectorServices services) {
        _connectorServices = services;
    }

    public void close() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                // nothing left to release
            }
            _socket = null;
            _out = null;
            _in = null;
        }
    }
}
