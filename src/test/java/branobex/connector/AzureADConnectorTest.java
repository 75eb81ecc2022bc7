package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import branobex.object.Application;
import standin.Runner;

class AzureADConnectorTest {

    @Test
    void testConnectionAsksTheTokenEndpointTheSettingsName() throws Exception {
        Application app = Runner.application(TestFiles.json("src/test/resources/azure-app.json"));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Nothing listens there, so the refused connection shows which URL was asked.
        app.setAttribute("msGraphTokenBase", "http://127.0.0.1:" + port);
        ConnectorException e = assertThrows(ConnectorException.class, () -> new AzureADConnector(app).testConfiguration());
        assertTrue(e.getMessage().contains("http://127.0.0.1:" + port + "/example.onmicrosoft.com/oauth2/v2.0/token"), e.getMessage());
    }
}
